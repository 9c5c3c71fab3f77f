/*
 * Typed property keys that Sequencer publishes through its PropertyFirer; each string is the event
 * property name listeners match on, and the class the value type.
 */
package uk.org.minerio.control;

import java.io.File;

public class SequencerProperties {
	public static final Property<String> id = new Property<String>("SequencerControl.id", String.class);
	public static final Property<String> presetId = new Property<String>("SequencerControl.pid", String.class);
	public static final Property<SequencerControl.SequencerStatus> status = new Property<SequencerControl.SequencerStatus>("SequencerControl.status", SequencerControl.SequencerStatus.class);
	public static final Property<File> preset = new Property<File>("SequencerControl.preset", File.class);
	/**
	 * Seconds elapsed in the current preset; min and max bound it, being published as 0 and the
	 * dwell in whole seconds.
	 */
	public static final Property<Integer> progress = new Property<Integer>("SequencerControl.progressValue", Integer.class);
	public static final Property<Integer> min = new Property<Integer>("SequencerControl.progressMin", Integer.class);
	public static final Property<Integer> max = new Property<Integer>("SequencerControl.progressMax", Integer.class);
	/**
	 * Zero-based position of the current preset in the sequence.
	 */
	public static final Property<Integer> index = new Property<Integer>("SequencerControl.sequenceIndex", Integer.class);
}

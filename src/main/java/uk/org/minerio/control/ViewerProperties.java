/*
 * Holds shared typed Property keys, each pairing an event name with its value class, so that
 * listeners such as VideoControlSupport can test an event with matches and read it with newValue.
 * The keys are static and final, so every component compares events against the same instances.
 */
package uk.org.minerio.control;

import java.io.File;

import uk.org.minerio.swing.State;

/**
 * A set of properties which make up the sub-set of available properties adhering to the Minerio viewers event specification
 */
public class ViewerProperties
{
    /**
     * VideoControlSupport treats a change of this key like a change of viewer control and
     * re-reports the viewer's state.
     */
    public static final Property<Host> host = new Property<Host>("ViewerControl.Host", Host.class);

    public static final Property<Integer> camera = new Property<Integer>("ViewerControl.Camera", Integer.class);
    public static final Property<String> liveResolution = new Property<String>("ViewerControl.LiveResolution", String.class);
    public static final Property<String> playbackResolution = new Property<String>("ViewerControl.PlaybackResolution", String.class);

    public static final Property<EventDBEvent> alarmEvent = new Property<EventDBEvent>("ViewerControl.AlarmEvent", EventDBEvent.class);

    public static final Property<Long> alarmStartTime = new Property<Long>("ViewerControl.AlarmStartTime", Long.class);
    public static final Property<Long> alarmEndTime = new Property<Long>("ViewerControl.AlarmEndTime", Long.class);

    /**
     * VideoControlSupport reads this key's new value and passes it to onViewerControlStateChange.
     */
    public static final Property<State> state = new Property<State>("ViewerControl.State", State.class);
    public static final Property<Integer> audioChannel = new Property<Integer>("ViewerControl.Audio", Integer.class);

    public static final Property<LayoutPlugin> viewerLayout = new Property<LayoutPlugin>("ViewerControl.ViewerLayout", LayoutPlugin.class);
    public static final Property<Long> closedRelayBitmask = new Property<Long>("ViewerControl.ClosedRelays", Long.class);
    /**
     * The query parameter controlling the video data io stream content
     */
    public static final Property<String> imageFormat = new Property<String>("ViewerControl.ImageFormat", String.class);
    /**
     * File-typed, like parLogReplayState, so its value is a filesystem location rather than a
     * name.
     */
    public static final Property<File> parLogDirectory = new Property<File>("ViewerControl.ParLogDirectory", File.class);

    public static final Property<File> parLogReplayState = new Property<File>("ViewerControl.ParLogReplayState", File.class);
    /**
     * Typed Long here, while localJulianTime is typed Integer.
     */
    public static final Property<Long> julianTime = new Property<Long>("ViewerControl.JulianTime", Long.class);
    public static final Property<Integer> localJulianTime = new Property<Integer>("ViewerControl.LocalJulianTime", Integer.class);

    /**
     * Unlike most keys here, its event name lies outside the ViewerControl. prefix, as does
     * dashSpeedUnits.
     */
    public static final Property<Layout> layout = new Property<Layout>("LayoutPlugin.Layout", Layout.class);

    public static final Property<String> dashSpeedUnits = new Property<String>("PluggableView.ViewSpeedUnitsChange", String.class);


    /**
     * Both preset keys carry a String value; loading and unloading are told apart only by the
     * event name.
     */
    public static final Property<String> loadPreset = new Property<String>("ViewerControl.LoadPreset", String.class);

    public static final Property<String> unloadPreset = new Property<String>("ViewerControl.UnloadPreset", String.class);

}

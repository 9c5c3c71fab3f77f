package uk.org.minerio.swing;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.VideoControl;
import uk.org.minerio.control.VideoControlSupport;

/**
 * 
 * <code>JVideoSlider</code> is a special type of <code>JSlider</code>
 * that controls the fast-forward and fast-reverse speed of a viewer.
 *
 * 
 */
public class JVideoSlider extends JSlider implements VideoControl, ChangeListener {

    private final VideoControlSupport vcs = new VideoControlSupport(this);
    private int[] speeds = null;
    private boolean returnToCentre = true;
    /**
     * java.util.Timer runs PendingCommand on its own background thread, not on the Swing event
     * thread.
     */
    private final Timer delayTimer = new Timer(true);
    private TimerTask pendingCommand = null;
    
    /**
     * Creates a new video slider with speeds of { -2, 1, 2, 8, 32, 128 }
     */
    public JVideoSlider() {
        super();
        int[] initialSpeeds = { -2, 1, 2, 8, 32, 128 };
        
        this.setMajorTickSpacing(1);
        this.setPaintTicks(true);
        this.setSnapToTicks(true);
        this.setPaintLabels(true);
        this.setSpeeds(initialSpeeds);
        // Registered after setSpeeds, so the range and value changes made while constructing are
        // not handled as user moves.
        this.addChangeListener(this);
    }
    
    @Override
    public void live() {
        vcs.live();
    }
    
    @Override
    public void play() {
        vcs.play();
    }
    
    @Override
    public void rewind() {
        vcs.rewind();
    }
    
    @Override
    public void ffwd() {
        vcs.ffwd();
    }
    
    @Override
    public void pause() {
        vcs.pause();
    }
    
    @Override
    public void advance() {
        vcs.advance();
    }
    
    @Override
    public void backtrack() {
        vcs.backtrack();
    }
    
    @Override
    public void disconnect() {
        vcs.disconnect();
    }
    
    /**
     * Sets the available speeds of this slider. Negative numbers are played in fast-reverse.
     * Positive numbers are played in fast-forward.
     * @param speeds the speeds that can be part of this slider
     */
    public void setSpeeds(int[] speeds) {
        // Assigned first because createLabels reads this array. A null array fails on the length
        // read below, and an empty one leaves only the centre position.
        this.speeds = speeds;
        // The range is -n..n for n speeds. 0 is the centre, and position k selects speeds[|k|-1].
        // With the default speeds, 3 gives 2 and -1 gives -2.
        this.setMinimum(speeds.length * -1);
        this.setMaximum(speeds.length);
        this.setValue(0);
        this.setLabelTable(createLabels());
    }
    
    /**
     * Returns the speeds available for this slider.
     * @return the speeds part of this slider
     */
    public int[] getSpeeds() {
        return speeds;
    }
    
    @Override
    public void onViewerControlStateChange(State newState) {
        // Not used
    }

    @Override
    public void onHostChange(State newState) {
        // Not used
    }
    
    @Override
    public void setControlSet(ControlSet newCS) {
        this.vcs.setControlSet(newCS);
    }

    @Override
    public ControlSet getControlSet() {
        return this.vcs.getControlSet();
    }
    
    @Override
    public void stateChanged(ChangeEvent e) {
        int value = this.getValue();
        ControlSet cs = this.getControlSet();
        JViewer vc = null;
        if(cs == null) {
            return;
        } else if( (vc = cs.getViewerControl()) == null) {
            return;
        }
        
        // Fixed-position mode acts only once the drag ends, so positions passed while dragging
        // send nothing.
        if(!returnToCentre) {
            if( !this.getValueIsAdjusting() ) {
                if( value == 0 ) {
                    vc.setFastForwardMultiplier(0);
                    this.pause();
                } else if( value > 0) {
                    vc.setFastForwardMultiplier(speeds[value - 1]);
                    this.ffwd();
                } else if(value < 0) {
                    // A negative position uses the same speed entry as its positive mirror but
                    // issues rewind instead of ffwd.
                    vc.setFastForwardMultiplier(speeds[Math.abs(value) - 1]);
                    this.rewind();
                }
            }
        } else {
            // Each change cancels the previous delayed command, so while dragging only a position
            // held for 500 ms is sent.
            if( this.pendingCommand != null) {
                this.pendingCommand.cancel();
                this.pendingCommand = null;
            }
            
            if( this.getValueIsAdjusting() ) {
                // A new task is needed each time because a TimerTask cannot be scheduled again
                // once it has been scheduled or cancelled.
                this.pendingCommand = new PendingCommand();
                    // Use a timer in order for the slider to respond immediately to
                    // speed changes but not have to continuously pass commands
                    // while it is being dragged (otherwise lag occurs and the slider
                    // is never smoothly adjustable)
                delayTimer.schedule(pendingCommand, 500);
            } else {
                // Release always stops playback and snaps back to the centre. From an off-centre
                // position, setValue(0) raises another change event that repeats this branch.
                this.pause();
                this.setValue(0);
                vc.setFastForwardMultiplier(0);
            }
        }
    }
    
    /**
     * Toggles whether this slider should return to centre upon release
     * of the slider's knob. If set to false, the slider simply halts
     * either in fast-forward or fast-reverse if so positioned.
     * @param b the toggle between the two options
     */
    public void setReturnToCentre(boolean b) {
        returnToCentre = b;
    }
    
    /**
     * Gets the current return to centre toggle for this slider
     * @return wheter this slider returns to centre after mouse release
     */
    public boolean isReturnToCentre() {
        return returnToCentre;
    }
    
    // Creates the labels for the JSlider based upon the self-stored speeds
    private Hashtable createLabels() {
        Hashtable labels = new Hashtable();
        
        // Key 0 is the centre, and each speed labels both its positive and negative position with
        // one shared JLabel. For example, -2 shows "x1/2" at keys 1 and -1.
        labels.put(0, new JLabel("0"));
        JLabel label = null;
        for(int i = 0; i < speeds.length; i++) {
            if(speeds[i] < 0) {
                label = new JLabel("x1/" + Math.abs(speeds[i]));
            } else {
                label = new JLabel("x" + speeds[i]);
            }
            labels.put(i + 1, label);
            labels.put((i + 1) * -1, label);
        }
        
        return labels;
    }
    
    private class PendingCommand extends TimerTask {
        
        public void run() {
            try {
                int value = JVideoSlider.this.getValue();
                ControlSet cs = JVideoSlider.this.getControlSet();
                JViewer vc = null;
                if(cs == null) {
                    return;
                } else if( (vc = cs.getViewerControl()) == null) {
                    return;
                }

                if( value == 0 ) {
                    vc.setFastForwardMultiplier(0);
                    JVideoSlider.this.pause();
                } else if( value > 0) {
                    vc.setFastForwardMultiplier(speeds[value - 1]);
                    JVideoSlider.this.ffwd();
                } else if(value < 0) {
                    vc.setFastForwardMultiplier(speeds[Math.abs(value) - 1]);
                    JVideoSlider.this.rewind();
                }
            } catch(RuntimeException e) {
                Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
            }
        }
    }
}

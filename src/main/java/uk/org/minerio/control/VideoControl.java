package uk.org.minerio.control;

import uk.org.minerio.swing.State;

/**
 * Video transport controls and viewer state notifications.
 */
public interface VideoControl extends MineRioControl
{

    void live();

    void play();

    void rewind();

    void ffwd();

    void pause();

    void advance();

    void backtrack();

    void disconnect();

    void onViewerControlStateChange(State state);

    /**
     * Receives the viewer control's State, not a host object.
     */
    void onHostChange(State host);

}//end VideoControl

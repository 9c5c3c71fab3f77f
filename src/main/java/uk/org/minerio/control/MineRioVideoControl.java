package uk.org.minerio.control;

public interface MineRioVideoControl extends MineRioControl {

    /**
     * Attaches video support in addition to the control set from MineRioControl.
     */
    void setVideoControlSupport(final VideoControlSupport support);
    VideoControlSupport getVideoControlSupport();
}

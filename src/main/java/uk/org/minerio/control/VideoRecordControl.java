package uk.org.minerio.control;

/**
 * An interface that allows objects to request video recording sessions to be started, split and
 * terminated.  Implementing objects should update their <code>getViewerControl()</code> container
 * object when a recording session changes stage, whether this is initiated by an external
 * observer or by the video recording functionality included in the base class, or requested by the
 * object itself through the observer interface.
 */
public interface VideoRecordControl extends MineRioControl
{

    /**
     * The default maximum length of a 'split' video recording in a single file specified in bytes.
     */
    long FILE_MAX_BYTES = (1024 * 1024 * 50); // 50MB

    /**
     * Specifies the updated client video recording state when notified by this control.
     * @param recordState client video recording state.
     */
    void onRecordStateChange(REC_STATES recordState);

    /**
     * Specifies the various states of a switch-centric video recording process.
     */
    enum REC_STATES
    {
        /**
         * Declaration order fixes the ordinal values. FILE_MAX_BYTES works out to 1024*1024*50 =
         * 52,428,800 bytes per split file.
         */
        START,
        SPLIT,
        TERMINATE,
        STOP
    }

}//end VideoRecordControl

/*
 * Shared constants for the sequencer: messages loaded from a resource bundle named after this
 * interface, limits for dwell times, file extensions, the status values Sequencer publishes, and
 * error codes that map to those messages. A missing bundle or key makes initialisation of the
 * interface fail.
 */
package uk.org.minerio.control;

import java.util.ResourceBundle;

public interface SequencerControl
{
    public static final ResourceBundle resources = ResourceBundle.getBundle(SequencerControl.class.getName());
    public static final String SEQUENCE_NOT_FOUND_MSG = resources.getString ("SequenceNotFoundMessage");
    public static final String SEQUENCE_FILE_IO_ERROR_MSG = resources.getString ("SequenceFileIOError");
    public static final String SEQUENCE_ERROR_MSG = resources.getString("InvalidSeqMessage");
    public static final String SEQUENCE_PRESET_FILE_NF_MSG = resources.getString("PresetNFMessage");
    public static final String SEQUENCE_SEMAPHORE_LOCK_MSG = resources.getString("SequenceSemInterrupt");
    /**
     * Dwell limits are in seconds, from 10 seconds up to one hour.
     */
    public static final int SEQUENCE_MIN_DWELL_TIME_SECS = 10;
    public static final int SEQUENCE_MAX_DWELL_TIME_SECS = 3600;
    /**
     * Extensions are given without the leading dot.
     */
    public static final String PRESET_FILE_EXTENSION = "odp";
    public static final String SEQUENCE_FILE_EXTENSION = "ops";

    /**
     * Sequencer publishes NEW on construction, INIT after building its tasks, RUN after scheduling
     * or resuming, PAUSE and STOP; the terminator publishes TERMINATE.
     */
    public static enum SequencerStatus {NEW, INIT, START, RUN, TERMINATE, STOP, PAUSE}

    ;

    /**
     * Each constant overrides getMessage to return its localized text.
     */
    public static enum SequencerErrorCodes {

        SEQ_FILE_NOT_FOUND {

            @Override
            public String getMessage() {
                return SEQUENCE_NOT_FOUND_MSG;
            }
        },
        SEQ_FILE_IO_ERROR {

            @Override
            public String getMessage() {
                return SEQUENCE_FILE_IO_ERROR_MSG;
            }
        },
        INVALID_SEQ {

            @Override
            public String getMessage() {
                return SEQUENCE_ERROR_MSG;
            }
        },
        SEQUENCE_SEMAPHORE_LOCK {

            @Override
            public String getMessage() {
                return SEQUENCE_SEMAPHORE_LOCK_MSG;
            }
        };

        public abstract String getMessage();
    }
}

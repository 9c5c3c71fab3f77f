/*
 * Deletes a single directory or file as one step of a staged workflow and reports the outcome as a
 * progress value. The static factory wraps the deletion in a rerunnable stage that builds a fresh
 * DeleteTemporaryFiles each time it runs, then passes on to the optional next stage.
 */
package uk.org.minerio.observer;

import fj.F;
import fj.data.Option;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import uk.org.minerio.i18n.Common;
import uk.org.minerio.monitorablefutures.Monitorable;
import uk.org.minerio.monitorablefutures.MonitorableExecutorService;
import uk.org.minerio.swing.IO;
import uk.org.minerio.swingflow.Progress;
import uk.org.minerio.swingflow.Rerun;
import uk.org.minerio.swingflow.Stage;
import uk.org.minerio.swingflow.TypedStage;

public class DeleteTemporaryFiles extends Monitorable<Progress<DeleteTemporaryFiles.Messages>> {
    private final File temporaryDirname;

    public DeleteTemporaryFiles(File temporaryDirname) {
        this.temporaryDirname = temporaryDirname;
    }

    /**
     * Progress message keys whose text is what the stage shows; all three are handed to the stage
     * as its possible states, and ERROR is also its failure state.
     */
    static enum Messages {
        COMPLETE(Common.COMPLETE), DELETE_TEMPORARY_FILES("Delete Temporary Files"), ERROR(Common.ERROR);

        private final String text;

        private Messages(String text) {
            this.text = text;
        }

        public String toString() {
            return text;
        }
    }

    /**
     * The executor service is not used and the deletion runs synchronously. An IOException becomes
     * a failed result at 100 of 100 that carries the exception message.
     */
    public Progress<Messages> call(MonitorableExecutorService executorService) {
        try {
            IO.deleteFile(temporaryDirname);
            return Progress._Complete(Messages.COMPLETE, "");
        } catch (final IOException e) {
            return Progress._Failed(100, 100, Messages.ERROR, e.getMessage() + "\nFor more details, see the log files.");
        }
    }

    public static Stage deleteTemporaryFiles(final File temporaryDirname, final Option<Stage> next) {
        return TypedStage.stage(Rerun.ALLOWED, "Delete Temporary Files",
                        new F<Component, Monitorable<Progress<Messages>>>() {
                            public Monitorable<Progress<Messages>> f(Component component) {
                                return new DeleteTemporaryFiles(temporaryDirname);
                            }
                        },
                        Arrays.asList(Messages.values()), Messages.ERROR, next
        );
    }
}

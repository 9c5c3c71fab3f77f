/*
 * Offers two ways to burn a disc image. One is a blocking call that runs dvdburn.exe with a drive
 * letter and an image path; the other is a swingflow stage that, on Windows, opens the image with
 * the desktop's default application. The stage reports Complete as soon as the application is
 * launched and fails with "Unsupported OS" elsewhere.
 */
package uk.org.minerio.dvd;

import fj.F;
import fj.F2;
import fj.Function;

import java.awt.Component;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.org.minerio.monitorablefutures.Monitorable;
import uk.org.minerio.monitorablefutures.MonitorableExecutorService;
import uk.org.minerio.swingflow.Progress;
import uk.org.minerio.swingflow.Rerun;
import uk.org.minerio.swingflow.Stage;
import uk.org.minerio.swingflow.TypedStage;
import uk.org.minerio.util.OperatingSystem;

public class DvdBurn {
    public static final class Option {

        private Option(String... strings) {
            this.strings = Arrays.asList(strings);
        }

        private final List<String> strings;

        public List<String> getStrings() {
            // Returns the backing list itself; it comes from Arrays.asList, so set works on it but
            // add and remove throw.
            return strings;
        }
    }

    /**
     * Factory method to set the drive letter of the DVD/CD burner
     */
    public static Option drive(char letterOfTheDriveToBurnFrom) {
        // drive('E') gives the single argument "E:".
        return new Option(letterOfTheDriveToBurnFrom + ":");
    }

    /**
     * Factory method for the image to burn
     */
    public static Option from(File iso) {
        return new Option(iso.toString());
    }

    public static void dvdBurn(final Option... options) throws IOException, InterruptedException {
        final List<String> flattened = new ArrayList<>();
        for (Option o : options) {
            flattened.addAll(o.getStrings());
        }
        // Runs dvdburn.exe with no OS check; output lines are joined but the text is not returned.
        Exec.ute("dvdburn.exe", flattened, "", new F2<String, String, String>() {
            @Override
            public String f(final String a, final String s) {
                return a.isEmpty() ? s : a + '\n' + s;
            }
        });
    }

    enum Messages {
        COMPLETE("Complete")
        , ERROR("Error")
        ;

        private final String text;

        Messages(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return this.text;
        }
    }

    /**
     * Platform-specific: on Windows opens the image with the default application, elsewhere fails.
     * @param iso the disc image to open
     * @return one Stage to run
     */
    public static Stage dvdBurn(final File iso, Stage next) throws IOException, InterruptedException {
        Monitorable<Progress<Messages>> monitorable = new Monitorable<Progress<Messages>>() {
            @Override
            public Progress<Messages> call(MonitorableExecutorService executorService) {
                try {
                    if (OperatingSystem.getOperatingSystem() == OperatingSystem.Windows) {
                        // open only hands the file to the desktop, so the stage does not wait for
                        // burning to finish.
                        Desktop.getDesktop().open(iso);
                        return Progress._Complete(Messages.COMPLETE, "");
                    }
                    else {
                        return Progress._Failed(100, 100, Messages.ERROR, "Unsupported OS");
                    }
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        };
        // The same Monitorable serves whatever component the stage passes in, since it shows no
        // dialogs.
        F<Component, Monitorable<Progress<Messages>>> monitorableFactory = Function.constant(monitorable);
        // The stage can be rerun, and next is always given as the following stage.
        return TypedStage.stage(Rerun.ALLOWED, "Launching DVD Burning Application", monitorableFactory, Arrays.asList(Messages.values()), Messages.ERROR, fj.data.Option.some(next));
    }
}

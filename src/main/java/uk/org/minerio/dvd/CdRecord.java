/*
 * Builds cdrecord.exe command lines from Option values and runs them to burn a disc image, either
 * as a swingflow stage or as a blocking call. Both entry points flatten their options into one
 * argument list and pass it to Exec.ute2. The callback logs each output line, turns "MB written"
 * lines into progress reports and answers the reload prompt. Afterwards the collected output is
 * searched for known cdrecord error texts. Known disc errors become failures or retry prompts, a
 * burnfree hint reruns with driveropts=burnfree added, and any other error output is shown in a
 * dialog.
 */
package uk.org.minerio.dvd;

import fj.Effect;
import fj.F;
import fj.F2;
import fj.P;
import fj.P2;
import fj.data.Either;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.log4j.Logger;

import uk.org.minerio.monitorablefutures.Monitorable;
import uk.org.minerio.monitorablefutures.MonitorableExecutorService;
import uk.org.minerio.monitorablefutures.MonitorableFuture;
import uk.org.minerio.swingflow.Progress;
import uk.org.minerio.swingflow.Rerun;
import uk.org.minerio.swingflow.Stage;
import uk.org.minerio.swingflow.TypedStage;
import uk.org.minerio.util.Integers;
import uk.org.minerio.util.OperatingSystem;

public class CdRecord  {

    /**
     * Texts come from a bundle named after this class, so every key read below must exist or class
     * initialisation fails with MissingResourceException.
     */
    private static final ResourceBundle resources = ResourceBundle.getBundle(CdRecord.class.getName());

    private static final String REINSERT_THE_DISC_ENSURING_IT_IS_BLANK_OR_REWRITABLE = resources.getString("ReinsertTheDiscEnsuringItIsBlankOrRewritable");

    /**
     * Used as a String.format pattern whose single argument is the process exit code.
     */
    private static final String BURNING_FAILED_WITH_EXIT_CODE_XX = resources.getString("BurningFailedWithExitCodeXX");

    private static final String OUTPUT = resources.getString("Output");

    private static final String THE_DISC_APPEARS_TO_NOT_BE_WRITABLE = resources.getString("TheDiscAppearsToNotBeWritable");

    private static final String NO_DISC_PRESENT = resources.getString("NoDiscPresent");

    private static final String BURNING_DISC_IMAGE = resources.getString("BurningDiscImage");

    /**
     * Status messages for the burning stage: the first three come from the bundle, the rest are
     * fixed English text, and toString returns that text rather than the constant name.
     */
    enum Messages {
        BURNING_DISC_IMAGE(CdRecord.BURNING_DISC_IMAGE)
        , THE_DISC_APPEARS_TO_NOT_BE_WRITABLE(CdRecord.THE_DISC_APPEARS_TO_NOT_BE_WRITABLE)
        , NO_DISC_PRESENT(CdRecord.NO_DISC_PRESENT)
        , BURNING_FAILED("Burning failed")
        , COMPLETE("Complete")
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
     * Constant for the -v option.
     */
    public static final Option v = new Option("-v");

    /**
     * Constant for ejecting.
     */
    public static final Option eject = new Option("-eject");

    /**
     * Constant for burn free.
     */
    public static final Option driverOptsBurnFree = new Option("driveropts=burnfree");

    /**
     * Constant for dummy.
     */
    public static final Option dummy = new Option("-dummy");

    /**
     * A fixed group of command-line arguments; when a suffix list is set, its first element is
     * glued onto the single prefix argument instead of being passed separately.
     */
    public static final class Option {

        private Option(String... strings) {
            this.strings = Arrays.asList(strings);
            this.oneSuffix = null;
        }

        private Option(String prefix, List<String> oneSuffix) {
            this.strings = Collections.singletonList(prefix);
            this.oneSuffix = oneSuffix;
        }

        private final List<String> strings;
        private final List<String> oneSuffix;

        /**
         * Builds a fresh list on each call, so callers may change it; for example dev of a list
         * holding "1,0,0" yields ["-dev=1,0,0"], and an empty suffix list makes get(0) throw here
         * rather than when the option is built.
         */
        public List<String> getStrings() {
            List<String> result = new ArrayList<>();
            result.addAll(strings);
            if (oneSuffix != null) {
                result.set(0, result.get(0) + oneSuffix.get(0));
            }
            return result;
        }
    }

    /**
     * Factory method for a dev option (device).
     */
    public static Option dev(List<String> device) {
        // The prefix and device are emitted as one argument, the device being the first
        // element of the list.
        return new Option("-dev=", device);//Note no space
    }

    /**
     * Factory method for an iso option
     */
    public static Option iso(File iso) {
        // The path goes in as a bare argument with no flag in front of it.
        return new Option(iso.getAbsolutePath());
    }

    /**
     * Wraps one cdrecord run as a stage that cannot be rerun, and the Component given to the
     * factory is the parent of its dialogs. The result is Complete only when Exec.ute2 returns a
     * Left; every Right ends in a failure or in the result of a retried stage.
     */
    public static TypedStage<Messages> cdRecord(final int discNumber, final int totalDiscs, final Option[] options, fj.data.Option<Stage> next) {
        final F<Component, Monitorable<Progress<Messages>>> monitorable = new F<Component, Monitorable<Progress<Messages>>>() {
            @Override
            public Monitorable<Progress<Messages>> f(final Component component) {
                return new Monitorable<Progress<Messages>>() { public Progress<Messages> call(MonitorableExecutorService executorService) {
                    // Options are flattened in array order, which is the order the arguments reach
                    // cdrecord.
                    List<String> flattened = new ArrayList<>();
                    for (Option o : options) {
                        flattened.addAll(o.getStrings());
                    }
                    Either<String, Exec.ExitCode<String>> result;
                    try {
                        // The fold starts from "" and appends each output line after a newline, so
                        // lines "a" then "b" give "a\nb"; this becomes resultSoFar.
                        result = Exec.ute2("cdrecord.exe", flattened, "", new F2<String, Exec, String>() {
                            @Override
                            public String f(final String a, final Exec exec) {
                                Logger.getLogger(getClass()).info(exec.nextLine);
                                if (exec.nextLine.contains("MB") && exec.nextLine.contains("written")) {
                                    // progress line reporting the megabytes written so far
                                    final List<String> sections = Arrays.asList(exec.nextLine.split(" "));
                                    // Reads the token four places before the first token that is
                                    // exactly "MB": for tokens [x, 12, y, z, w, MB, written] that
                                    // is index 5 - 4 = 1, giving 12. split(" ") keeps empty tokens
                                    // for repeated spaces, so the position depends on exact
                                    // spacing, and with no standalone "MB" token the index is -5
                                    // and get throws.
                                    for (int i : Integers.parseInt(sections.get(sections.indexOf("MB") - 4))) {
                                        // Progress stays at 50 of 100; only the text carries the
                                        // megabyte count.
                                        updates.offer(Progress._InProgress(50, 100, Messages.BURNING_DISC_IMAGE, i + " MB written"));
                                    }
                                }
                                // The dialog blocks until dismissed, then CR and LF are written to
                                // cdrecord's stdin and flushed so the bytes reach the process.
                                if (exec.nextLine.equals("Re-load disk and hit <CR>")) {
                                    JOptionPane.showMessageDialog(component, REINSERT_THE_DISC_ENSURING_IT_IS_BLANK_OR_REWRITABLE);
                                    try {
                                        exec.stdin.write(13);//carriage return
                                        exec.stdin.write(10);//line feed
                                        exec.stdin.flush();
                                    } catch (IOException ex) {
                                        // Rethrown unchecked because F2.f declares no checked
                                        // exceptions.
                                        throw new RuntimeException(ex);
                                    }
                                }
                                return a.isEmpty() ? exec.nextLine : a + '\n' + exec.nextLine;
                            }
                        }, "cygwin1.dll");

                    } catch (IOException ex) {
                        // This call method declares no checked exceptions, so run failures are
                        // rethrown unchecked.
                        throw new RuntimeException(ex);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                    // Each error text is searched for in the whole output in this order, so when
                    // several appear the first matching branch decides.
                    if (result.isRight()) {
                        Exec.ExitCode<String> exitCode = result.right().value();
                        if (exitCode.resultSoFar.contains("Prerecorded disk")) {
                            return Progress._Failed(100, 100, Messages.THE_DISC_APPEARS_TO_NOT_BE_WRITABLE, "");
                        } else if (exitCode.resultSoFar.contains("No disk / Wrong disk!")) {
                            return Progress._Failed(100, 100, Messages.NO_DISC_PRESENT, "");
                        } else if (exitCode.resultSoFar.contains("Cannot read drive buffer")) {
                            return Progress._Failed(100, 100, Messages.THE_DISC_APPEARS_TO_NOT_BE_WRITABLE, "");
                        } else if (exitCode.resultSoFar.contains("Cannot load media")) {
                            return Progress._Failed(100, 100, Messages.NO_DISC_PRESENT, "");
                        } else if (exitCode.resultSoFar.contains("Try to use 'driveropts=burnfree'")) {
                            // retry with burnfree added, as cdrecord suggests
                            List<Option> newOptions = new ArrayList<>(Arrays.asList(options));
                            newOptions.add(CdRecord.driverOptsBurnFree);
                            // The copied option list gets burnfree appended, leaving the caller's
                            // array untouched, and the retry stage has no next stage.
                            TypedStage<Messages> recursive = cdRecord(discNumber, totalDiscs, newOptions.toArray(new Option[newOptions.size()]), fj.data.Option.<Stage>none());
                            // The retry starts on the same executor and parent, then this stage
                            // blocks on its future so the retry's Progress becomes this stage's
                            // result.
                            recursive.start(executorService, component);

                            try {
                                return (Progress<Messages>) ((MonitorableFuture<?>) recursive.future().some()).get();
                            } catch (ExecutionException ex) {
                                throw new RuntimeException(ex);
                            } catch (InterruptedException ex) {
                                throw new RuntimeException(ex);
                            }
                        } else {
                            // Unrecognised failures show the exit code and full output in a
                            // scrolling 50 by 100 text area, then fail with the same message.
                            JPanel panel = new JPanel();
                            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
                            final String s = String.format(BURNING_FAILED_WITH_EXIT_CODE_XX, exitCode.code);
                            panel.add(new JLabel(s));
                            panel.add(new JLabel(OUTPUT + ':'));
                            JTextArea value = new JTextArea(result.right().value().resultSoFar, 50, 100);
                            panel.add(new JScrollPane(value));
                            JOptionPane.showMessageDialog(component, panel);
                            return Progress._Failed(100, 100, Messages.BURNING_FAILED, s);
                        }

                    }
                    return Progress._Complete(Messages.COMPLETE, "");
                }};
            }
        };
        // A discNumber of 2 and totalDiscs of 3 give the title "Burning disc (2 of 3)"; all
        // Messages values are declared to the stage, with ERROR as its error message.
        return TypedStage.stage(Rerun.DISALLOWED, "Burning disc (" + discNumber + " of " + totalDiscs + ')', monitorable, Arrays.asList(Messages.values()), Messages.ERROR, next);

    }


    /**
     * Run cdrecord.exe.
     * @param options options given to cdrecord.exe
     * @return cdrecord's output, or null if not running on Windows.
     */
    public static String cdRecord(final Component parent, final Effect<P2<Integer, String>> progress, final Option... options) throws IOException, InterruptedException {
        List<String> flattened = new ArrayList<>();
        for (Option o : options) {
            flattened.addAll(o.getStrings());
        }
        Either<String, Exec.ExitCode<String>> result = null;
        // Only Windows runs cdrecord.exe; elsewhere the error is logged, result stays null, every
        // check is skipped and the method returns null.
        if (OperatingSystem.getOperatingSystem() == OperatingSystem.Windows) {
            result = Exec.ute2("cdrecord.exe", flattened, "", new F2<String, Exec, String>() {
                @Override
                public String f(final String a, final Exec exec) {
                    Logger.getLogger(getClass()).info(exec.nextLine);
                    if (exec.nextLine.contains("MB") && exec.nextLine.contains("written")) {
                        // progress line reporting the megabytes written so far
                        final List<String> sections = Arrays.asList(exec.nextLine.split(" "));
                        for (int i : Integers.parseInt(sections.get(sections.indexOf("MB") - 4))) {
                            // Reports the megabytes written as the progress number, paired with
                            // the burning message text.
                            progress.e(P.p(i, BURNING_DISC_IMAGE));
                        }
                    }
                    if (exec.nextLine.equals("Re-load disk and hit <CR>")) {
                        JOptionPane.showMessageDialog(parent, REINSERT_THE_DISC_ENSURING_IT_IS_BLANK_OR_REWRITABLE);
                        try {
                            exec.stdin.write(13);//carriage return
                            exec.stdin.write(10);//line feed
                            exec.stdin.flush();
                        } catch (IOException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                    return a.isEmpty() ? exec.nextLine : a + '\n' + exec.nextLine;
                }
            }, "cygwin1.dll");
        } else {
            Logger log = Logger.getLogger(CdRecord.class);
            log.error("Burning to CD/DVD not supported on this OS", null);
        }
        if (result != null && result.isRight()) {
            Exec.ExitCode<String> exitCode = result.right().value();
            // Choosing Try again returns index 0 and reruns with unchanged options; Cancel or
            // closing the dialog falls through, so the method returns the collected output.
            Object[] optionTitle = {"Try again", "Cancel"};
            if (exitCode.resultSoFar.contains("Prerecorded disk")) {
                int n = JOptionPane.showOptionDialog(parent, THE_DISC_APPEARS_TO_NOT_BE_WRITABLE, "Disk Error", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, optionTitle, optionTitle[0]);
                if (n == 0) {
                    return cdRecord(parent, progress, options);
                }
            } else if (exitCode.resultSoFar.contains("No disk / Wrong disk!")) {
                int n = JOptionPane.showOptionDialog(parent, NO_DISC_PRESENT, "Disk Error", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, optionTitle, optionTitle[0]);
                if (n == 0) {
                    return cdRecord(parent, progress, options);
                }
            } else if (exitCode.resultSoFar.contains("Cannot read drive buffer")) {
                int n = JOptionPane.showOptionDialog(parent, THE_DISC_APPEARS_TO_NOT_BE_WRITABLE, "Disk Error", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, optionTitle, optionTitle[0]);
                if (n == 0) {
                    return cdRecord(parent, progress, options);
                }
            } else if (exitCode.resultSoFar.contains("Cannot load media")) {
                int n = JOptionPane.showOptionDialog(parent, NO_DISC_PRESENT, "Disk Error", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, optionTitle, optionTitle[0]);
                if (n == 0) {
                    return cdRecord(parent, progress, options);
                }
            } else if (exitCode.resultSoFar.contains("Try to use 'driveropts=burnfree'")) {
                // The burnfree retry runs without asking and returns whatever the rerun returns or
                // throws.
                List<Option> newOptions = new ArrayList<>(Arrays.asList(options));
                newOptions.add(CdRecord.driverOptsBurnFree);
                return cdRecord(parent, progress, newOptions.toArray(new Option[newOptions.size()]));
            } else {
                JPanel panel =  new JPanel();
                panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
                final String s = String.format(BURNING_FAILED_WITH_EXIT_CODE_XX, exitCode.code);
                panel.add(new JLabel(s));
                panel.add(new JLabel(OUTPUT + ':'));
                JTextArea value = new JTextArea(result.right().value().resultSoFar, 50, 100);
                panel.add(new JScrollPane(value));
                JOptionPane.showMessageDialog(parent, panel);
                // Thrown only after the user closes the dialog, carrying the formatted exit-code
                // message.
                throw new IOException(s);
            }

        }

        F<String, String> identity = new F<String, String>() {
            @Override
            public String f(final String x) {
                return x;
            }
        };
        // A Left is returned as it is and a Right gives its accumulated output; null means
        // cdrecord was not run.
        return result == null ? null : result.either(identity, new F<Exec.ExitCode<String>, String>() {
            @Override
            public String f(Exec.ExitCode<String> x) {
                return x.resultSoFar;
            }
        });
    }
}

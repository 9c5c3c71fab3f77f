/*
 * Builds mkisofs command lines from Option values and wraps a run in a swingflow stage that
 * reports progress. When the stage runs, its Monitorable expands the options into strings in array
 * order. It then runs the bundled mkisofs.exe through Exec on Windows, or the installed mkisofs
 * through ExecInstalled on other systems. Each output line that contains a percentage becomes an
 * in-progress update, and a normal finish ends with a Complete progress. The stage cannot be rerun
 * and continues to the next stage it is given.
 */
package uk.org.minerio.dvd;

import fj.F;
import fj.F2;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import uk.org.minerio.monitorablefutures.Monitorable;
import uk.org.minerio.monitorablefutures.MonitorableExecutorService;
import uk.org.minerio.swingflow.Progress;
import uk.org.minerio.swingflow.Rerun;
import uk.org.minerio.swingflow.Stage;
import uk.org.minerio.swingflow.TypedStage;
import uk.org.minerio.util.OperatingSystem;

public class MkIsoFs {

  public final static Option dvdVideo = new Option("-dvd-video");

  public final static Option udf = new Option("-udf");

  /**
   * Keys are source files and values are their paths inside the image. For example, an entry
   * mapping a file to "VIDEO_TS/A.IFO" writes the line "VIDEO_TS/A.IFO=" followed by that file's
   * absolute path. A new list file is written on every call to getStrings.
   */
  public static Option from(final Map<File, String> map) {
    return new Option() {
      @Override
      public List<String> getStrings() {
        try {
          File tempFile = File.createTempFile("mkisofs", "list");
          // The writer uses the platform default charset, so mkisofs reads the list in that
          // encoding.
          PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(tempFile)));
          try {
            for (Map.Entry<File, String> entry : map.entrySet())
              writer.write(entry.getValue() + '=' + entry.getKey().getAbsolutePath() + '\n');
          } finally {
            // Closing in finally flushes the list, so the file is complete before its path is
            // handed to mkisofs.
            writer.close();
          }

          return Arrays.asList("-graft-points", "-path-list", tempFile.getAbsolutePath());
        } catch (IOException e) {
          // getStrings cannot declare checked exceptions, so the IOException is wrapped.
          throw new RuntimeException(e);
        }
      }
    };
  }

  /**
   * Produces a single bare path argument with no flag attached.
   */
  public static Option from(final File dest) {
    return new Option(dest.toString());
  }

  /**
   * The bundle is loaded by class name during class initialisation, so a missing bundle or
   * PreparingDiscImage key makes MkIsoFs fail to load.
   */
  private static final ResourceBundle resources = ResourceBundle.getBundle(MkIsoFs.class.getName());

  public static final String PREPARING_DISC_IMAGE = resources.getString("PreparingDiscImage");

  /**
   * These are the labels the stage can show. PREPARING_DISC_IMAGE comes from the bundle, while
   * ERROR is a fixed string.
   */
  enum Messages {
    PREPARING_DISC_IMAGE(MkIsoFs.PREPARING_DISC_IMAGE),
    ERROR("Error");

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
   * discNumber and totalDiscs are used only in the stage title. For example, 1 and 2 give
   * "Creating disc image (1 of 2)".
   */
  public static Stage mkIsoFs(final int discNumber, final int totalDiscs, final Option[] options, final Stage next) {

    final Monitorable<Progress<Messages>> monitorable = new Monitorable<Progress<Messages>>() {

      public Progress<Messages> call(MonitorableExecutorService service) {
        // Options are expanded each time call runs, so a from(map) option writes a new list file
        // for every run.
        List<String> expanded = new ArrayList<String>();
        for (Option o : options) {
          expanded.addAll(o.getStrings());
        }

        try {
          if (OperatingSystem.getOperatingSystem() == OperatingSystem.Windows) {
            Exec.ute("mkisofs.exe", expanded, "", new F2<String, String, String>() {

              public String f(String a, String nextLine) {
                Logger.getLogger(getClass()).error(nextLine);
                // The regex keeps the first number that directly precedes a '%'. For example, "
                // 45.67% done" becomes "45.67" and then 45 after the int cast. A line with '%' but
                // no number before it is left unchanged, and Double.parseDouble throws.
                if (nextLine.contains("%")) {
                  // Extract the percentage
                  nextLine = nextLine.replaceAll("^.*?([0-9\\.]+)%.*?$", "$1");
                     updates.offer(Progress._InProgress((int)(Double.parseDouble(nextLine)), 100, Messages.PREPARING_DISC_IMAGE, ""));
                }
                // Only the progress update matters here, so the fold's accumulated value is not
                // used.
                return null;
              }
          });
          } else {
            ExecInstalled.ute("mkisofs", expanded, "", new F2<String, String, String>() {

              public String f(String a, String nextLine) {
                Logger.getLogger(getClass()).error(nextLine);
                if (nextLine.contains("%")) {
                  // Extract the percentage
                  nextLine = nextLine.replaceAll("^.*?([0-9\\.]+)%.*?$", "$1");
                     updates.offer(Progress._InProgress((int)(Double.parseDouble(nextLine)), 100, Messages.PREPARING_DISC_IMAGE, ""));
                }
                return null;
              }
          });
          }
        } catch (IOException e) {
          throw new RuntimeException(e);
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
        // Both ute methods throw on a nonzero exit, so this line is reached only when mkisofs
        // exits with code 0.
        return Progress._Complete(Messages.PREPARING_DISC_IMAGE, "");
      }
    };

    // The factory ignores the parent component and returns the same monitorable every time it is
    // asked.
    return TypedStage.stage(Rerun.DISALLOWED, "Creating disc image (" + discNumber + " of " + totalDiscs + ")", new F<Component, Monitorable<Progress<Messages>>>() {
      public Monitorable<Progress<Messages>> f(Component parent) {
        return monitorable;
      }
    }, Arrays.asList(Messages.values()), Messages.ERROR, fj.data.Option.some(next));
  }

  /**
   * Adds "-o" followed by the output path as two separate arguments.
   */
  public static Option o(final File outputFile) {
    return new Option("-o", outputFile.toString());
  }

  public static Option r() {
    return new Option("-r");
  }

  public static Option J() {
    return new Option("-J");
  }

  /**
   * Holds the literal argument strings for one mkisofs option. The constructor is private, so
   * instances come only from the factories here, and an anonymous subclass such as the one in
   * from(map) can compute getStrings lazily.
   */
  public static class Option {

    private final List<String> strings;

    private Option(String... strings) {
      // Arrays.asList gives a fixed-size list backed by the varargs array.
      this.strings = Arrays.asList(strings);
    }

    public List<String> getStrings() {
      return strings;
    }

  }

}

/*
 * Runs a command that is resolved by the operating system, not a bundled resource, with
 * VIDEO_FORMAT set to pal in the child's environment. Every stdout and stderr line is folded into
 * a single value. Two threads drain both streams at the same time into a shared one-element
 * holder, locking on it for each fold step. The caller then waits for the process and both
 * threads, throws IOException with the accumulated value on a nonzero exit, and otherwise returns
 * that value.
 */
package uk.org.minerio.dvd;

import fj.F2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ExecInstalled {


  public static <T> T ute(final String command, final List<String> args, final T defaultValue, final F2<T, String, T> fold) throws IOException, InterruptedException {
    List<String> commandPlusArgs = new ArrayList<String>();
    commandPlusArgs.add(command);
    commandPlusArgs.addAll(args);
    for (String s : commandPlusArgs)
      Logger.getLogger(ExecInstalled.class).error(s);
    ProcessBuilder builder = new ProcessBuilder(commandPlusArgs);
    // The environment starts as a copy of this JVM's, so the put below affects only the child
    // process.
    Map<String, String> env = builder.environment();
    env.put("VIDEO_FORMAT", "pal");
    final Process process = builder.start();

    // A mutable cell captured by both reader threads and locked for each fold call, so the fold is
    // never run by two threads at once.
    final List<T> result = new ArrayList<T>();
    result.add(defaultValue);

    Thread out = new Thread() {
      @Override
      public void run() {
        try {
          String line;
          BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));

          while ((line = reader.readLine()) != null)
            synchronized (result) {
              result.set(0, fold.f(result.get(0), line));
            }

        } catch (UnsupportedEncodingException e) {
          Logger.getLogger(getClass()).error("", e);
          // This exception ends only the reader thread and never reaches the caller, whose join
          // still returns.
          throw new RuntimeException(e);
        } catch (IOException e) {
          Logger.getLogger(getClass()).error("", e);
          throw new RuntimeException(e);
        }
      }
    };
    out.start();

    Thread err = new Thread() {
      @Override
      public void run() {
        try {
          String line;
          BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream(), "UTF-8"));

          while ((line = reader.readLine()) != null)
            synchronized (result) {
              result.set(0, fold.f(result.get(0), line));
            }

        } catch (UnsupportedEncodingException e) {
          Logger.getLogger(getClass()).error("", e);
          throw new RuntimeException(e);
        } catch (IOException e) {
          Logger.getLogger(getClass()).error("", e);
          throw new RuntimeException(e);
        }
      }
    };
    err.start();

    process.waitFor();
    // The joins make sure the last lines have been folded before the exit check reads the result.
    out.join();
    err.join();

    if (process.exitValue() != 0)
      throw new IOException(command + " failed with exit code " + process.exitValue() + "(more information: " + result.get(0) + ')');

    return result.get(0);
  }

}

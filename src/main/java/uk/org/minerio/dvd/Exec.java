/*
 * Runs a program that is bundled as a classpath resource and reduces its output to a single value.
 * The dependency resources are copied into the temp directory under their own names, and the
 * command resource is copied to a fresh temp file in that same directory. The program is then
 * started with the given arguments. Two reader threads drain stdout and stderr at the same time
 * and pass every line through the caller's fold into a one-element holder that they share. The
 * caller's thread waits for the process and then for both readers before it reads the holder. ute
 * throws on a nonzero exit, while ute2 also gives the fold the child's stdin, deletes the copied
 * files and returns failure as an ExitCode.
 */
package uk.org.minerio.dvd;

import fj.F2;
import fj.data.Either;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Instances are created only inside ute2, one for each output line, so that its fold can read the
 * line and also answer the child.
 */
public class Exec {
  /**
   * The child's standard input, which is the same stream for every line of one run, so writes made
   * from different lines all go to one process.
   */
  public final OutputStream stdin;
  public final String nextLine;

  private Exec(OutputStream stdin, String nextLine) {
    this.stdin = stdin;
    this.nextLine = nextLine;
  }

  /**
   * Resource names are resolved by Class.getResourceAsStream, which means relative to this package
   * unless they start with '/'. The returned value is the fold applied to defaultValue and then to
   * each output line.
   */
  public static <T> T ute(final String command, final List<String> args, final T defaultValue, final F2<T, String, T> fold, final String... dependencies) throws IOException, InterruptedException {
    {
      for (String dependency : dependencies) {
        InputStream stream = Exec.class.getResourceAsStream(dependency);
        if (stream == null) throw new IOException("Unable to find " + dependency);
        InputStream in = new BufferedInputStream(stream);
        // createTempFile below also uses java.io.tmpdir, so each dependency ends up beside the
        // copied executable. A name containing '/' needs that subdirectory to exist already, or
        // FileOutputStream throws.
        File filename = new File(new File(System.getProperty("java.io.tmpdir")), dependency);
        OutputStream out = new BufferedOutputStream(new FileOutputStream(filename));
        for (int b; (b = in.read()) != -1; out.write(b))
          ;
        out.close();
        in.close();
      }
    }
    InputStream stream = Exec.class.getResourceAsStream(command);
    if (stream == null) throw new IOException("Unable to run " + command);
    InputStream in = new BufferedInputStream(stream);
    // A unique name for each call keeps concurrent runs from overwriting each other's executable.
    File filename = File.createTempFile("exec", ".exe");
    FileOutputStream out = new FileOutputStream(filename);
    for (int b; (b = in.read()) != -1; out.write(b))
      ;
    out.close();
    in.close();
    List<String> commandPlusArgs = new ArrayList<String>();
    // The executable path must come first, followed by args in order, because ProcessBuilder
    // treats element zero as the program.
    commandPlusArgs.add(filename.getAbsolutePath());
    commandPlusArgs.addAll(args);
    for (String s : commandPlusArgs)
      Logger.getLogger(Exec.class).error(s);
    ProcessBuilder builder = new ProcessBuilder(commandPlusArgs);
    final Process process = builder.start();

    // A one-element list acts as a mutable cell that the anonymous threads can capture. Locking on
    // it lets only one thread run the fold at a time, but lines from stdout and stderr may
    // interleave in any order.
    final List<T> result = new ArrayList<T>();
    result.add(defaultValue);

    // Both streams are read at the same time, so the child cannot stall on a full pipe while the
    // other stream goes unread.
    Thread outReader = new Thread() {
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
          // The rethrow ends only this reader thread, so the caller's join still returns normally
          // and the result holds whatever was folded up to that point.
          throw new RuntimeException(e);
        } catch (IOException e) {
          Logger.getLogger(getClass()).error("", e);
          throw new RuntimeException(e);
        }
      }
    };
    outReader.start();

    Thread errReader = new Thread() {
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
    errReader.start();

    process.waitFor();
    // waitFor alone does not mean every line has been folded, so joining both readers is what
    // makes result.get(0) final.
    outReader.join();
    errReader.join();

    // The failure message includes the accumulated value. For example, a fold that concatenates
    // lines puts the program's error text into the exception.
    if (process.exitValue() != 0)
      throw new IOException(command + " failed with exit code " + process.exitValue() + "(more information: " + result.get(0) + ')');

    return result.get(0);
  }

  /**
   * Reports a nonzero exit code together with the value folded from every line that was read
   * before the readers finished.
   */
  public static final class ExitCode<T> {
    public final int code;
    public final T resultSoFar;

    public ExitCode(int code, T resultSoFar) {
      this.code = code;
      this.resultSoFar = resultSoFar;
    }
  }

  /**
   * Works like ute, but the fold receives an Exec instead of a String. It returns
   * Either.left(value) on exit code 0 and Either.right(ExitCode) otherwise, instead of throwing.
   */
  public static <T> Either<T, ExitCode<T>> ute2(final String command, final List<String> args, final T defaultValue, final F2<T, Exec, T> fold, final String... dependencies) throws IOException, InterruptedException {
    List<File> toDelete = new ArrayList<File>();
    {
      for (String dependency : dependencies) {
        InputStream stream = Exec.class.getResourceAsStream(dependency);
        if (stream == null) throw new IOException("Unable to find " + dependency);
        InputStream in = new BufferedInputStream(stream);
        File filename = new File(new File(System.getProperty("java.io.tmpdir")), dependency);
        // Dependency paths are collected here so they can be removed once the process and both
        // readers are done.
        toDelete.add(filename);
        OutputStream out = new BufferedOutputStream(new FileOutputStream(filename));
        for (int b; (b = in.read()) != -1; out.write(b))
          ;
        out.close();
        in.close();
      }
    }
    InputStream stream = Exec.class.getResourceAsStream(command);
    if (stream == null) throw new IOException("Unable to run " + command);
    InputStream in = new BufferedInputStream(stream);
    final File filename = File.createTempFile("exec", ".exe");
    FileOutputStream out = new FileOutputStream(filename);
    for (int b; (b = in.read()) != -1; out.write(b))
      ;
    out.close();
    in.close();
    List<String> commandPlusArgs = new ArrayList<String>();
    commandPlusArgs.add(filename.getAbsolutePath());
    commandPlusArgs.addAll(args);
    for (String s : commandPlusArgs)
      Logger.getLogger(Exec.class).error(s);
    ProcessBuilder builder = new ProcessBuilder(commandPlusArgs);
    final Process process = builder.start();
    // The fold may write and flush to this stream to answer prompts while output is still
    // arriving.
    final OutputStream stdin = process.getOutputStream();
    final List<T> result = new ArrayList<T>();
    result.add(defaultValue);

    Thread outReader = new Thread() {
      @Override
      public void run() {
        try {
          String line;
          BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));

          while ((line = reader.readLine()) != null)
            synchronized (result) {
              result.set(0, fold.f(result.get(0), new Exec(stdin, line)));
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
    outReader.start();

    Thread errReader = new Thread() {
      @Override
      public void run() {
        try {
          String line;
          BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream(), "UTF-8"));

          while ((line = reader.readLine()) != null)
            synchronized (result) {
              result.set(0, fold.f(result.get(0), new Exec(stdin, line)));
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
    errReader.start();

    process.waitFor();
    outReader.join();
    errReader.join();

    // Deletion waits until after the joins, so no file is removed while the child might still be
    // using it. The results of delete are ignored.
    filename.delete();
    for (File f : toDelete)
      f.delete();

    // For example, exit code 2 gives right(ExitCode(2, acc)), where acc is the fold's value at
    // that point.
    if (process.exitValue() != 0)
      return Either.right(new ExitCode<T>(process.exitValue(), result.get(0)));

    return Either.left(result.get(0));
  }

}

package uk.org.minerio.util;

import org.apache.log4j.Logger;

/**
 * Thoroughly potty way to trace the execution of boring applications
 *
 */
public class Tracer {

  // Indentation level of each thread
  private static final ThreadLocal<Integer> levels = new ThreadLocal<Integer>( );
  private static Thread lastThread;

  /**
   * Prepares a string that has the characters for the indentation level and
   * also the name of the thread that is working.
   */
  public static StringBuilder common() {
    int level = levels.get() == null ? 0 : levels.get();
    // Storing the level seeds the thread local, so the get()+1 in before is never null.
    levels.set( level );
    StringBuilder toOutput = new StringBuilder();
    // lastThread is shared, so the thread name is written each time the tracing thread changes.
    if( lastThread != Thread.currentThread() ) {
      toOutput.append( Thread.currentThread().getName() ).append( '\n' );
      lastThread = Thread.currentThread();
    }
    for( int i = 0; i < level; i++ ) {
      toOutput.append( "  " );
    }
    return toOutput;
  }
  /**
   * Traces <code>s</code> and increments the indentation level.
   */
  public static void before( String s ) {
    traceIt( "Before: " + s );
    levels.set( levels.get() + 1 );
  }
  /**
   * Returns an object, and also outputs it with other parameters.  This can be
   * inserted anywhere where you want to see what the object is and isn't
   * disruptive.
   */
  public static <T> T trace( T t ) {
    return traceIt( t );
  }
  /**
   * Outputs the object with the calling class and method
   */
  private static <T> T traceIt( T t ) {
    StringBuilder toOutput = common();

    // Index 3 is the caller of trace or before: 0 is getStackTrace, 1 is traceIt, and 2 is trace
    // or before. Reaching traceIt through any other method changes which frame this picks.
    StackTraceElement element = Thread.currentThread().getStackTrace()[3];
    // Strips the package, leaving the simple class name.
    toOutput.append( element.getClassName().replaceAll( ".*\\.", "" )
        + '.' + element.getMethodName() ).append( " " );

    toOutput.append( String.valueOf( t ) );
    Logger.getLogger( Tracer.class ).debug( toOutput );
    return t;
  }
  /**
   * Decrements the indentation level
   */
  public static void after() {
    // This must follow a before on the same thread. Otherwise get() returns null and unboxing it
    // throws.
    levels.set( levels.get() - 1 );
  }

  /**
   * When passed a runnable object, it will run it and tell you how long it took
   * nicely to the milli-second
   */
  public static void time( Runnable runnable ) {
    long start = System.currentTimeMillis();
    try {
      runnable.run();
    } finally {
      Logger.getLogger( Tracer.class ).debug( "took " + ( System.currentTimeMillis() - start ) );
    }
  }

  /**
   * This is shared by all threads, so overlapping startTiming calls reset each other's start.
   */
  static long start;

  /**
   * This method is used to start a timer, such that a timing midpoint can
   * be observed.
   */
  public static void startTiming( String description ) {
    Logger.getLogger( Tracer.class ).debug( "Started timing " + description );
    start = System.currentTimeMillis();
  }

  /**
   * Logs the time elapsed since <code>startTiming()</code>.
   */
  public static void timingMidpoint( String description ) {
    Logger.getLogger( Tracer.class ).debug( "At " + description + " we took " + ( System.currentTimeMillis() - start ) );
  }

  public static void stopTiming( String description ) {
    Logger.getLogger( Tracer.class ).debug( "Finished timing " + description + ", we took " + ( System.currentTimeMillis() - start ) );
  }
}

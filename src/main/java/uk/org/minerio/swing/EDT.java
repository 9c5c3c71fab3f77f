package uk.org.minerio.swing;

import fj.Effect;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Wraps GUI elements and ensures that
 * <ul>
 *   <li> those GUI elements can only be modified in the EventDispatchThread
 *        after they are created (currently only enforced in set) </li>
 *   <li> they can only be accessed and modified inside the EventDispatchThread
 *        when dealing with them in an {@link Effect}
 *   <li> they can be retrieved from outside the EventDispatchThread with a
 *        blocking call.
 * </ul>
 *
 * Check out {@link EDT.Task}, too.
 */
public class EDT<T> {

  private T t;

  /**
   * Creating off the Event Dispatch Thread is only logged, not refused.
   */
  private EDT(final T t) {
    this.t = t;
    if (!SwingUtilities.isEventDispatchThread()) {
      Logger.getLogger(getClass()).error("WARNING: Should not really be creating GUI elements outside the Event Dispatch Thread.");
    }
  }

  public static <T> EDT<T> create(T t) {
    return new EDT<T>(t);
  }

  /**
   * Unlike get, writing off the Event Dispatch Thread throws IllegalStateException.
   */
  public void set(T t) {
    if (SwingUtilities.isEventDispatchThread()) {
      this.t = t;
    } else {
      throw new IllegalStateException();
    }
  }

  /**
   * Reading off the Event Dispatch Thread is only logged, and the value is still returned.
   */
  public T get() {
    if (!SwingUtilities.isEventDispatchThread()) {
      Logger.getLogger(getClass()).error("WARNING: Should not really be accessing GUI elements outside the Event Dispatch Thread.");
    }
    return t;
  }

  public void onEdt(final Effect<T> effect) {
    // This runs inline on the Event Dispatch Thread because invokeAndWait throws an Error when
    // called from it. Elsewhere the caller blocks until the effect finishes.
    if (SwingUtilities.isEventDispatchThread()) {
      effect.e(t);
    } else {
      try {
        SwingUtilities.invokeAndWait(new Runnable() {
          public void run() {
            effect.e(t);
          }
        });
      } catch (InterruptedException e) {
        throw new RuntimeException(e); // TODO: better exception handling!
      } catch (InvocationTargetException e) {
        throw new RuntimeException(e); // TODO: better exception handling!
      }
    }
  }

  /**
   * Use like this:
   * <code><pre>
   * EDT&lt;JLabel&gt; label = EDT.create(new JLabel());
   * int result = new Task&lt;Integer&gt;() {
   *   protected Integer runOnEdt() {
   *     return label.get().getWidth();
   *   }
   * }.waitFor();
   * </pre></code>
   *
   */
  public static abstract class Task<T> {

    protected abstract T runOnEdt();

    /**
     * Blocks the caller until runOnEdt has finished and returns its value. It runs inline when
     * already on the Event Dispatch Thread.
     */
    public T waitFor() {
      if (SwingUtilities.isEventDispatchThread()) {
        return runOnEdt();
      } else {
        // Lists carry the result and the exception out of the anonymous Runnable, which can only
        // capture final locals.
        final List<T> result = new ArrayList<T>();
        final List<RuntimeException> exception = new ArrayList<RuntimeException>();
        try {
          SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
              // Catching here lets a RuntimeException reach the caller unchanged rather than
              // wrapped in InvocationTargetException.
              try {// TODO: AOP-style exception handling in SwingUtilities::invokeX
                result.add(runOnEdt());
              } catch (RuntimeException ex) {
                exception.add(ex);
              }
            }
          });
        } catch (InterruptedException e) {
          Logger.getLogger(getClass()).error("", e);
          exception.add(new RuntimeException(e));
        } catch (InvocationTargetException e) {
          Logger.getLogger(getClass()).error("", e);
          exception.add(new RuntimeException(e));
        }
        // An empty exception list means runOnEdt returned, so its result, possibly null, is at
        // index 0.
        if (exception.isEmpty()) {
          return result.get(0);
        } else {
          throw exception.get(0);
        }
      }
    }
  }

}

package uk.org.minerio.edp2.client;

import uk.org.minerio.common.edp.db.cache.Alarm;

/** This class is responsible for automatically accepting calls on behalf of
  * the client depending on the policies supplied. */
public abstract class AcceptanceStrategy
{

  private int _filterBitmap = 0;

  /**
   * Returns whether to auto-accept plus a cleanup action for the caller to run afterwards.
   */
  public abstract AutoAcceptAndCleanup clientShouldAutoAcceptAlarm (
      EventDistributionPoint edp, Alarm alarm);

  /**
   * True only when every bit of fs is set in the bitmap; fs of 0 always returns true.
   */
  public boolean isFilterSet (int fs)
  {
    int val = fs & _filterBitmap;
    return val == fs;
  }

  public boolean isDebugOn ()
  {
    // Any positive bitmap turns debug on; a negative bitmap (top bit set) reads as off.
    return _filterBitmap > 0;
  }

  public void setDebugFilter (int bmp)
  {
    _filterBitmap = bmp;
  }

  /** Contains both whether the client should auto-accept, and
      an object for cleaning up after the client. */
  public static final class AutoAcceptAndCleanup
  {
    /** Whether the client should auto-accept this alarm or not. */
    public final boolean accept;

    /** An object which can cleanup after the client. */
    public final Runnable runnable;

    /** @param accept whether the auto-accept was successful or not.
        @param runnable an object which can cleanup after auto-accepting an alarm. */
    public AutoAcceptAndCleanup (boolean accept, Runnable runnable)
    {
      this.accept = accept;
      this.runnable = runnable;
    }

    /** @return an AutoAcceptAndCleanup with an empty cleanup action and the given
        acceptance state. */
    public static AutoAcceptAndCleanup lift (boolean accept)
    {
      // Cleanup is never null here, so callers can run it without checking.
      return new AutoAcceptAndCleanup (accept, new Runnable () {
        public void run ()
        {
        }
      });
    }
  }
}

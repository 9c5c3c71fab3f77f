package uk.org.minerio.util;

/**
 * This class does nothing. If you want to be a {@link SystemSynchronisedTimerListener} but you're not bothered about
 * all <em>both</em> its methods then feel free to subclass this and <em>only</em> define whichever one you are
 * interested in.
 */
public class DefaultSystemSyschronisedTimerAdapter implements SystemSynchronisedTimerListener {
    /**
     * Empty bodies let a subclass override only the update it needs.
     */
    public void minuteInHourUpdate(int min) {
    }

    public void secondInMinuteUpdate(int sec) {
    }
}

package uk.org.minerio.incidentfinder;

import java.util.Calendar;
import java.util.List;

/**
 * Responsible for observing the operations of the <code>IncidentFinder</code>
 * class.
 *
 */
public interface IncidentObserver {
    /**
     * Starting and complete bracket each search; the panel relies on complete to reset its batch
     * counter.
     */
    public void incidentSearchStarting();
    public void incidentSearchComplete();

    /**
     * Called when new images are made available to be displayed.
     *
     * @param images The new images.
     */
    public void newImagesAvailable(List<IncidentImage> images, Calendar start,
        Calendar end);
}

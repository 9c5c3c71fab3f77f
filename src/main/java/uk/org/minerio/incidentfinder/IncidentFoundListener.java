package uk.org.minerio.incidentfinder;

/**
 * Th events listener interested in the <code>IncidentFoundEvents</code>
 * fired from the <code>IncidentFinderPanel</code>.
 *
 */
public interface IncidentFoundListener {
    /**
     * Called when the user indicates that an <code>IncidentImagePanel</code>
     * viewed within the <code>IncidentFinderPanel</code> has been selected.
     *
     * @param panel The single image panel representing the incident.
     */
    public void incidentFound(IncidentImagePanel panel);
}

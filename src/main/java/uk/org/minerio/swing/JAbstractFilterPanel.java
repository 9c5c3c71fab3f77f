package uk.org.minerio.swing;

import javax.swing.JPanel;

import uk.org.minerio.control.ActivityDBControlSupport;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.EventDBControlSupport;

/**
 * <p>Abstract superclass of filter ControlPanels for use in the JViewer Filter Panel area. A filter class is generally required to do at
 * least the following:</p>
 * <ul>
 * <li>Provide a component for selecting subsets of search cameras</li>
 * <li>Provide a component for selecting a subset of search sites</li>
 * <li>Maintain a set of search camera and site parameters resulting from the above selections</li>
 * <li>Provide a means of archive searching using the search parameters</li>
 * <li>Provide a means of transferring search results to the JViewer image display area</li>
 * </ul>
 * These functions may be built into the extending class, or provided by additional objects with which the parent can interact.
 * The provided searching and transferring of results is optional: a filter may do no more than provide configuration options for
 * results returned by other filters.
 */
public class JAbstractFilterPanel extends JPanel {

    private ControlSet _controlSet;
    /** a link to the parent JViewer */
    private JViewer _jViewer;
    /**
     * The text to be placed on this filter's toggle button. This defaults to "change me" and can be changed using the
     * setter and getter methods.
     */
    private String _buttonText = "change me";
    /** indicates the showing/hiding state of this filter */
    private boolean _isShowing;
    /** interface to the eventDatabase retrieval parent object */
    private EventDBControlSupport _eventSupport;
    /**
     * position of camera to be reinstated after filter viewing ends at first connect.
     */
    private int _previousActivePostion;

    /**
    * double-click initiated spot mode policy at first connect.
    */
    private boolean _previousSpotModeOnDoubleClick = true;

    /**
     * spot mode active or not at first connect.
     */
    private boolean _previousSpotModeActive;

    /**
    * flag to indicate whether viewer titles are visible or not at first connect.
    */
    private boolean _viewerTitlesAreVisibleOnEntry = true;

    /**
     * Set the JViewer parent on this filter.
     * @param jv the JViewer parent, or null to remove the reference
     */
    public final void setJViewer(JViewer jv) {
        _jViewer = jv;
    }

    /**
     * gets the JViewer parent
     * @return the JViewer parent
     */
    public final JViewer getJViewer() {
        return _jViewer;
    }

    /**
     * set the ControlSet to which this filter is connected.
     * @param cs the connected ControlSet
     */
    public void setControlSet(ControlSet cs) {
        _controlSet = cs;
    }

        /**
     * get the ControlSet to which this filter is connected.
     * @return the connected ControlSet
     */
    public final ControlSet getControlSet() {
        return _controlSet;
    }

    /**
     * Get the display text for this filter. By default this method will
     * allow the return of a previously set value.
     * It may be more convenient to override this method and always provide
     * a default name, or change the return values dynamically. Be careful
     * though: name changes will not be communicated to the filter button,
     * parent container or wrapping panels if they are already created and
     * displaying this object.
     * @return the current display text
     */
    public String getText() {
        return _buttonText;
    }

    /**
     * Set the display text for this filter. A null text is stored as an empty string.
     * If this Object is wrapped in a filter button or filter container
     * the display text will also need to change there. It is up to the user
     * to ensure this.
     * @param text the new display text
     */
    public final void setText(String text) {
        // Null is stored as an empty string, so getText never returns null after setText.
        if (text == null) {
            text = "";
        }
        this._buttonText = text;
    }

    /**
     * Called when this filter may be about to change state to showing
     */
    public void onShow() {
        _isShowing = true;
    }

    /**
     * Called when this filter may be about to change state to not showing
     */
    public void onHide() {
        _isShowing = false;
    }

    /**
     * Gets the showing/hiding state of this filter.
     * @return the showing/hiding state of this filter
     */
    @Override
    public final boolean isShowing() {
        return _isShowing;
    }

    /**
     * pass any eventDatabase reference to the filter module.
     * @param s the eventDatabase reference.
     */
    public final void setEventDBControlSupport(EventDBControlSupport s) {
        _eventSupport = s;
    }

    /**
    * gets any existing eventDatabase reference for internal diagnostics.
    * @return the EventDBControlSupport reference
    */
    public final EventDBControlSupport getEventDBControlSupport() {
        return _eventSupport;
    }

    /**
     * Use this method to obtain references to database query/retrieval functionality
     * provided by JViewer's database client, if that functionality is desired.
     * The implementation in JAbstractFilterPanel does nothing.
     * @param s the ActivityDBControlSupport reference.
     */
    public void setActivityDBControlSupport(ActivityDBControlSupport s) {
    }

    /**
     * gets the camera position that is active when the filter is initially entered.
     * it is used at exit time to set the active camera position so that a sensible
     * selection still exists on exit.
     * @return the position of the camera
     */
    protected final int getPreviousActivePosition() {
        return _previousActivePostion;
    }

    /**
    * sets the active position value at filter entry.
    */
    protected final void setPreviousActivePostion() {
        // Needs the viewer to have been set first; with no viewer this throws
        // NullPointerException.
        _previousActivePostion =_jViewer.getActivePosition();
    }

        /**
     * gets the spot mode on double click status on filter entry.
     * it is used at exit time to set spot mode on double click.
     * @return true if spot mode on double click selected
     */
    protected final boolean isSpotModeOnDoubleClick() {
        return _previousSpotModeOnDoubleClick;
    }

    /**
     * sets the spot mode on double click value on filter entry.
     */
    protected final void setSpotModeOnDoubleClick() {
        // Needs the viewer to have been set first.
        _previousSpotModeOnDoubleClick =_jViewer.isSpotModeOnDoubleClick();
    }

    /**
     * gets the spot mode active status on filter entry.
     * it is used at exit time to set spot mode active.
     * @return true if spot mode  is selected
     */
    protected final boolean isSpotModeActive() {
        return _previousSpotModeActive;
    }

    /**
     * sets the spot mode active status on filter entry.
     */
    protected final void setSpotModeActive() {
        // Needs the viewer to have been set first.
        _previousSpotModeActive =_jViewer.isSpotModeActive();
    }

    /**
    * gets the flag that indicates whether the viewer titles are visible or not.
    * @return true if the titles were visible on entry.
    */
    public final boolean isViewerTitlesAreVisibleOnEntry() {
        return _viewerTitlesAreVisibleOnEntry;
    }

        /**
    * sets the flag that indicates whether the viewer titles are visible or not.
    * @param state true if the titles were visible on entry.
    */
    public final void setViewerTitlesAreVisibleOnEntry(boolean state) {
        _viewerTitlesAreVisibleOnEntry = state;
    }

   /**
     * Use this method to inform filters that a host change is about to occur.
     */
    protected void setHostChanged(boolean hostChanged) {
    }

}

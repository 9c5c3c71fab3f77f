package uk.org.minerio.swing;

import java.util.Vector;

import javax.swing.JList;

import org.jetbrains.annotations.Nullable;

import uk.org.minerio.control.BitMask;
import uk.org.minerio.control.Camera;
import uk.org.minerio.control.CameraControl;
import uk.org.minerio.control.CameraControlSupport;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.Host;

/**
 * A checkbox list of the current host's cameras, used as a camera filter. The ticks follow a
 * camera mask (camera c is bit c - 1): rebuildCameraFilter ticks the cameras the mask holds and
 * setFilter writes the ticks back into it. Each tick or untick fires a "SelectionEvent" property
 * change.
 */
public class JCameraCheckboxList extends JCheckboxListPanel<Camera> implements CameraControl
{
    public static final String SELECTION_EVENT = "SelectionEvent";

    private final CameraControlSupport camSupport = new CameraControlSupport(this);
    /** A DB proxy holds recordings of every camera, so none is left out as disconnected. */
    private final boolean dbProxy;
    /**
     * This is the last known camera list. It is kept when no viewer control is reachable, so a
     * rebuild still has cameras to list.
     */
    private Camera[] cameras = new Camera[0];
    /**
     * This is the caller's object, not a copy. setFilter clears and refills this same mask.
     */
    private BitMask cameraMask = new BitMask();
    private boolean showingDisconnectedCameras = true;

    public JCameraCheckboxList()
    {
        this(false);
    }

    public JCameraCheckboxList(int visibleRows)
    {
        this(false);
        setVisibleRowCount(visibleRows);
    }

    public JCameraCheckboxList(boolean dbProxy)
    {
        super(EDT.create(new JList<Camera>()));
        this.dbProxy = dbProxy;
    }

    @Override
    protected void toggle(int index)
    {
        final boolean before = isSelected(index);
        super.toggle(index);
        // A toggle always flips the tick, so before and after differ and every toggle fires.
        firePropertyChange(SELECTION_EVENT, before, isSelected(index));
    }

    public void setControlSet(ControlSet cs)
    {
        camSupport.setControlSet(cs);
    }

    public ControlSet getControlSet()
    {
        return camSupport.getControlSet();
    }

    /**
     * The mask the ticks are read from and written to.
     */
    public void setCameraMask(BitMask mask)
    {
        cameraMask = mask;
        rebuildCameraFilter();
    }

    public void setShowingDisconnectedCameras(boolean show)
    {
        showingDisconnectedCameras = show;
        rebuildCameraFilter();
    }

    public boolean isShowingDisconnectedCameras()
    {
        return showingDisconnectedCameras;
    }

    /**
     * Relists the host's cameras and ticks those in the camera mask.
     */
    public void rebuildCameraFilter()
    {
        final ControlSet cs = getControlSet();
        // Without a viewer control, the cameras from the last host change are listed.
        if (cs != null && cs.getViewerControl() != null)
        {
            final Camera[] cams = cs.getViewerControl().getCameras();
            cameras = cams == null ? new Camera[0] : cams;
        }
        final Vector<Camera> entries = new Vector<Camera>();
        for (Camera camera : cameras)
            if (camera.isEnabled() || showingDisconnectedCameras || dbProxy)
                entries.add(camera);
        // setModel drops ticks of cameras that are no longer listed before the mask ticks are
        // applied.
        setModel(entries);
        for (Camera camera : entries)
            setSelected(camera, cameraMask.get(camera.getChannel() - 1));
        repaint();
    }

    /**
     * Writes the ticks into the camera mask and returns it.
     */
    public BitMask setFilter()
    {
        // The mask is cleared and only listed ticks are set, so cameras hidden from the list lose
        // their bits.
        cameraMask.clear();
        for (int i = 0; i < getNumCameras(); i++)
            if (isSelected(i))
                cameraMask.set(getSelectedCameraChannel(i) - 1);
        return cameraMask;
    }

    public int getNumCameras()
    {
        return list.get().getModel().getSize();
    }

    public boolean isEmpty()
    {
        return getNumCameras() == 0;
    }

    public boolean isSelected(int listIndex)
    {
        return isSelected(list.get().getModel().getElementAt(listIndex));
    }

    public int getSelectedCount()
    {
        int count = 0;
        for (int i = 0; i < getNumCameras(); i++)
            if (isSelected(i))
                count++;
        return count;
    }

    public int getSelectedCameraChannel(int listIndex)
    {
        return list.get().getModel().getElementAt(listIndex).getChannel();
    }

    public String getSelectedCameraTitle(int listIndex)
    {
        return list.get().getModel().getElementAt(listIndex).getTitle();
    }

    public void setStateOnAll(boolean tick)
    {
        for (int i = 0; i < getNumCameras(); i++)
            setSelected(list.get().getModel().getElementAt(i), tick);
    }

    public void changeCamera(int camera)
    {
        camSupport.changeCamera(camera);
    }

    public void onCameraChange(int camera)
    {
    }

    public void onHostChange(@Nullable Host newHost, @Nullable Camera[] cams)
    {
        // A null array becomes empty, so the rebuild never iterates null.
        cameras = cams == null ? new Camera[0] : cams;
        rebuildCameraFilter();
    }

    public void onViewerControlStateChange(State viewerControlState)
    {
    }
}

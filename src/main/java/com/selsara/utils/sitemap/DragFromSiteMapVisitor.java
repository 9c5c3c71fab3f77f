/*
 * Works out what a drag started on a site-map component will carry. The caller has the component
 * accept this visitor, then reads getDMTransferableData. A camera yields a single-camera
 * transferable, a camera group yields a camera-list transferable, and map or unit components
 * produce nothing.
 */
package com.selsara.utils.sitemap;

import com.ixvoza.swing.transfer.DMTransferHandler;
import com.ixvoza.swing.transfer.DMTransferable;

import org.apache.log4j.Logger;

public final class DragFromSiteMapVisitor
        implements SiteMapComponentVisitor
{
    private static final Logger logger = Logger.getLogger("com.selsara.utils.sitemap");
    private final MapDisplay mapDisplay;
    /**
     * Only the camera and camera-group visits assign this. Map and unit visits leave it as it was,
     * which is null for a new visitor.
     */
    private DMTransferable dmTransferable;

    public DragFromSiteMapVisitor(MapDisplay mapDisplay)
    {
        this.mapDisplay = mapDisplay;
    }

    public void visitMapComponent(MapComponent mapComponent)
    {
        // do nothing
    }

    public void visitUnitLeaf(UnitLeaf unitLeaf)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Source is unit");
        }
    }

    public void visitCameraLeaf(CameraLeaf cameraLeaf)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Source is camera");
        }
        // The map display is passed as the drag's source component, and the leaf supplies the
        // camera.
        dmTransferable = DMTransferHandler.createDMCameraTransferable(mapDisplay, cameraLeaf);
    }

    public void visitCameraGroupLeaf(CameraGroupLeaf cameraGroupLeaf)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Source is camera group - contains "
                    + cameraGroupLeaf.getUnitList().size() + " item(s)");
        }
        dmTransferable = DMTransferHandler.createDMCameraListTransferable(mapDisplay,
                cameraGroupLeaf);
    }

    public DMTransferable getDMTransferableData()
    {
        return dmTransferable;
    }
}

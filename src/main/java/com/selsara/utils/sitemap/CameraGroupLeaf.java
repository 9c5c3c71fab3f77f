/*
 * Site-map leaf for a group of camera settings entries. The superclass keeps the name, icon file,
 * position and size, and the default icon is CameraGroup.gif. getDMCameraList expands each entry
 * into one DMCamera per camera number at that entry's IP address.
 */
package com.selsara.utils.sitemap;

import com.ixvoza.domainclasses.DMCamera;
import com.ixvoza.transfer.DMCameraListSource;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This component holds ALL the information needed to display a
 * neat little icon with the properties of a camera group.
 *
 */
public final class CameraGroupLeaf
        extends SiteMapLeaf
        implements DMCameraListSource
{
    private final static Logger logger = Logger.getLogger("com.selsara.utils.sitemap");
    /**
     * The list is filled once from the constructor argument and never replaced. getUnitList
     * returns this live list, so callers' edits change the group directly.
     */
    private final List<CamSettingsData> unitList = new ArrayList<CamSettingsData>();

    public CameraGroupLeaf(String name,
            String imageFilename,
            List<CamSettingsData> data,
            int percentageX,
            int percentageY,
            int percentageImageWidth,
            int percentageImageHeight)
    {
        // Invoke the superclass to deal with the non-type-specific properties
        super(name, imageFilename, "CameraGroup.gif", percentageX,
                percentageY,
                percentageImageWidth, percentageImageHeight);
        // The caller's list is copied element by element, so later changes to that list do not
        // affect the group; a null list throws NullPointerException.
        unitList.addAll(data);
    }

    public void acceptVisitor(SiteMapComponentVisitor siteMapComponentVisitor)
    {
        siteMapComponentVisitor.visitCameraGroupLeaf(this);
    }

    public List<CamSettingsData> getUnitList()
    {
        return unitList;
    }

    public void removeAllCameras()
    {
        unitList.clear();
    }

    /**
     * For example, one entry with camera numbers {1, 2} and another with {3} yield three cameras.
     * If an entry's address cannot be resolved, its cameras are skipped rather than failing the
     * whole list.
     */
    public List<DMCamera> getDMCameraList()
    {
        List<DMCamera> dmCameraList = new ArrayList<DMCamera>();

        for (CamSettingsData data : unitList)
        {
            int[] cameraNumbers = data.getCameraNumberArray();

            for (int cameraNumber : cameraNumbers)
            {
                try
                {
                    dmCameraList.add(DMCamera.getDMCamera(
                            InetAddress.getByName(data.ipaddress),
                            cameraNumber));

                }
                catch (UnknownHostException exception)
                {
                    // Each skipped camera number logs the stack trace as an error and the address
                    // as a warning.
                    Logger.getLogger(getClass()).error("", exception);
                    logger.warn("Failed to parse ip address: " + data.ipaddress);
                }
            }
        }

        return dmCameraList;
    }
}

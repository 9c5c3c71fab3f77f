/*
 * Snapshot of a CameraLeaf: the shared name, icon and geometry go to the superclass, and the IP
 * address, camera number and resolution are held here. Every field has a setter, so a snapshot can
 * be edited before it is passed to CameraLeaf.setState.
 */
package com.selsara.utils.sitemap;

import com.selsara.utils.common.Resolution;

/**
 * CameraLeafMemento holds a snapshot of the state of a CameraLeaf,
 * adding the camera-specific properties to the superclass Memento.
 *
 */
public class CameraLeafMemento
        extends SiteMapComponentMemento
{
    private String ipAddress;
    /**
     * The camera number; CameraLeaf.setState reads it back through getCamera.
     */
    private int camera;
    private Resolution cameraResolution;

    /**
     * The geometry parameters come before the IP address, camera and resolution, which is the
     * order CameraLeaf.getState passes them in.
     */
    public CameraLeafMemento(String name,
            String imageFilename,
            int percentageX,
            int percentageY,
            int percentageImageWidth,
            int percentageImageHeight,
            String ipAddress,
            int camera,
            Resolution cameraResolution)
    {
        super(name, imageFilename, percentageX, percentageY, percentageImageWidth,
                percentageImageHeight);
        this.ipAddress = ipAddress;
        this.camera = camera;
        this.cameraResolution = cameraResolution;
    }

    public String getIpAddress()
    {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress)
    {
        this.ipAddress = ipAddress;
    }

    public int getCamera()
    {
        return camera;
    }

    public void setCamera(int camera)
    {
        this.camera = camera;
    }

    public Resolution getCameraResolution()
    {
        return cameraResolution;
    }

    public void setCameraResolution(Resolution cameraResolution)
    {
        this.cameraResolution = cameraResolution;
    }
}

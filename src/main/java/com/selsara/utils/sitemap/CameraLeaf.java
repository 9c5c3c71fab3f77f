/*
 * Site-map leaf for a single camera, identified by an IP address, a camera number and a
 * resolution, with Dome1.png as its default icon. getState and setState snapshot and restore every
 * field through CameraLeafMemento, the shared ones through the superclass. getDMCamera turns the
 * address and number into a DMCamera, which the drag visitor in this package hands to
 * DMTransferHandler.
 */
package com.selsara.utils.sitemap;

import com.selsara.utils.common.Resolution;
import com.ixvoza.domainclasses.DMCamera;
import com.ixvoza.transfer.DMCameraSource;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * This component holds ALL the information needed to display a
 * neat little icon with the properties of the camera.
 *
 */
public class CameraLeaf
        extends SiteMapLeaf
        implements DMCameraSource
{
    private static final Logger LOGGER
            = Logger.getLogger("com.selsara.utils.sitemap");
    private String ipAddress;
    private int cameraNumber;
    private Resolution cameraResolution;

    public CameraLeaf(String name,
            String imageFilename,
            String ipAddress,
            int cameraNumber,
            Resolution cameraResolution,
            int percentageX,
            int percentageY,
            int percentageImageWidth,
            int percentageImageHeight)
    {
        // Invoke the superclass to deal with the non-type-specific properties
        super(name, imageFilename, "Dome1.png", percentageX, percentageY,
                percentageImageWidth, percentageImageHeight);
        // Store the properties specific to this camera
        this.ipAddress = ipAddress;
        this.cameraNumber = cameraNumber;
        this.cameraResolution = cameraResolution;
    }

    /**
     * The memento takes the shared fields first and the camera fields last, matching
     * CameraLeafMemento's constructor order.
     */
    public CameraLeafMemento getState()
    {
        return new CameraLeafMemento(
                this.name,
                this.iconImageFilename,
                this.iconPercentageX,
                this.iconPercentageY,
                this.iconPercentageWidth,
                this.iconPercentageHeight,
                this.ipAddress,
                this.cameraNumber,
                this.cameraResolution);
    }

    public void setState(CameraLeafMemento memento)
    {
        // The superclass restores the shared properties and this method restores the three camera
        // fields, so a memento from getState returns the leaf to the captured state.
        super.setState(memento);
        this.ipAddress = memento.getIpAddress();
        this.cameraNumber = memento.getCamera();
        this.cameraResolution = memento.getCameraResolution();
    }

    public void acceptVisitor(SiteMapComponentVisitor siteMapComponentVisitor)
    {
        siteMapComponentVisitor.visitCameraLeaf(this);
    }

    public String getIpAddress()
    {
        return ipAddress;
    }

    public int getCameraNumber()
    {
        return cameraNumber;
    }

    public Resolution getCameraResolution()
    {
        return cameraResolution;
    }

    /**
     * InetAddress.getByName accepts a literal address or a host name. If it cannot resolve, only a
     * warning is logged and null is returned, so callers must handle null.
     */
    public DMCamera getDMCamera()
    {
        try
        {
            return DMCamera.getDMCamera(
                    InetAddress.getByName(ipAddress),
                    cameraNumber);
        }
        catch (UnknownHostException exception)
        {
            LOGGER.warn("Can't resolve IP Address: " + ipAddress);
        }

        return null;
    }
}

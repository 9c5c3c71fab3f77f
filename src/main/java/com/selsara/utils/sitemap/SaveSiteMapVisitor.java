package com.selsara.utils.sitemap;

import com.selsara.utils.common.RelativePath;
import com.selsara.utils.common.Resolution;
import com.selsara.utils.sitemap.jaxb.CameraDataType;
import com.selsara.utils.sitemap.jaxb.CameraGroupLeafType;
import com.selsara.utils.sitemap.jaxb.CameraLeafType;
import com.selsara.utils.sitemap.jaxb.MapComponentType;
import com.selsara.utils.sitemap.jaxb.ObjectFactory;
import com.selsara.utils.sitemap.jaxb.SiteMapComponentType;
import com.selsara.utils.sitemap.jaxb.UnitDataType;
import com.selsara.utils.sitemap.jaxb.UnitLeafType;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

/**
 * Create, fill, and add MapComponentType, UnitLeafType, CameraLeafType, and CameraGroupLeafType
 * objects to a parent SiteMapComponentType object according to MapComponent, UnitLeaf, CameraLeaf,
 * and CameraGroupLeaf objects under consideration.
 *
 * This class uses RelativePath to set all image filenames to relative pathnames instead of absolute
 * pathnames.
 */
final class SaveSiteMapVisitor implements SiteMapComponentVisitor
{

    /**
     * The logger is named after the package, so it shares its settings with SiteMapComponent.
     */
    private static final Logger logger = Logger.getLogger("com.selsara.utils.sitemap");

    private final ObjectFactory objectFactory;
    private SiteMapComponentType siteMapComponentTypeCreated;
    private final SiteMapComponentType parentSiteMapComponentType;
    /**
     * This is static, so every visitor, including the child visitors, uses the path set by the
     * last root visitor built. Building two roots with different paths at once mixes their
     * relative paths.
     */
    private static File databasePath;

    /**
     * Construct a SaveSiteMapVisitor where there is no parent SiteMapComponentType to link the
     * newly created SiteMapComponentType to, and therefore to the root of the XML tree of
     * SiteMapComponentType objects.
     *
     * @param objectFactory tool for constructing JAXB XML data objects most specifically the root
     * MapComponentType.
     * @param databasePath the directory of the XML file that the MapComponentType objects being
     * created are intended to be saved to. This is used to create relative pathnames for saving to
     * the database.
     */
    SaveSiteMapVisitor(ObjectFactory objectFactory, File databasePath)
    {
        this.objectFactory = objectFactory;
        this.siteMapComponentTypeCreated = null;

        this.parentSiteMapComponentType = null;
        // This is a static write from an instance constructor. The private child constructor
        // leaves the field alone, so children inherit the root's path.
        SaveSiteMapVisitor.databasePath = databasePath;
    }

    /**
     * Construct a SaveSiteMapVisitor where there is a parent SiteMapComponentType to link the newly
     * created SiteMapComponentType to, and therefore to the XML tree of SiteMapComponentType
     * objects.
     *
     * @param objectFactory tool for constructing JAXB XML data objects - most specifically
     * MapComponentType.
     * @param parent the SiteMapComponentType that the MapComponentType created will be linked to.
     */
    private SaveSiteMapVisitor(ObjectFactory objectFactory, SiteMapComponentType parent)
    {
        this.objectFactory = objectFactory;
        this.siteMapComponentTypeCreated = null;

        this.parentSiteMapComponentType = parent;
    }

    /**
     * Create, fill, link, and recursively fill and link this MapComponentType's children.
     *
     * @param mapComponent parallel data structure to the MapComponent to be represented by this
     * MapComponentType.
     */
    @Override
    public void visitMapComponent(final MapComponent mapComponent)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Creating MapComponentType from MapComponent");
        }
        try
        {
            final MapComponentType mapComponentType = objectFactory.createMapComponentType();
            copySiteMapComponentDataToSiteMapComponentType(mapComponent, mapComponentType);

            // A root visitor has no parent. The created object is then reachable only through
            // getSiteMapComponentTypeCreated.
            if (this.parentSiteMapComponentType != null)
            {
                this.parentSiteMapComponentType.getMap().add(mapComponentType);
            }

            final Vector<SiteMapComponent> children = mapComponent.getChildren();
            final Iterator<SiteMapComponent> iterator = children.iterator();
            // One child visitor, bound to this new node as parent, is reused for every child. Each
            // child adds itself to mapComponentType, and its own created field is overwritten each
            // time and never read.
            final SaveSiteMapVisitor childVisitor = new SaveSiteMapVisitor(objectFactory, mapComponentType);
            while (iterator.hasNext())
            {
                final SiteMapComponent child = iterator.next();
                child.acceptVisitor(childVisitor);
            }

            // This is set only after all children are linked. If a JAXBException is thrown, it
            // stays null, and the partly linked node may already be in the parent.
            siteMapComponentTypeCreated = mapComponentType;
        }
        catch (final JAXBException exception)
        {
            logger.warn("Failed to create XML object for MapComponent", exception);
        }
    }

    /**
     * Create, fill, and link a UnitLeafType under consideration.
     *
     * @param unitLeaf the model object used for creating the UnitLeafType.
     */
    @Override
    public void visitUnitLeaf(final UnitLeaf unitLeaf)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Creating UnitLeafType from UnitLeaf");
        }
        try
        {
            final UnitLeafType unitLeafType = objectFactory.createUnitLeafType();
            copySiteMapComponentDataToSiteMapComponentType(unitLeaf, unitLeafType);

            final UnitDataType unitData = objectFactory.createUnitDataType();
            unitLeafType.setUnitData(unitData);
            final List cameraDataList = unitData.getCameraData();

            unitData.setIpAddress(unitLeaf.getIpAddress());

            // The int-mask overload always returns an array, so no null check is needed here,
            // unlike the group case below.
            final int[] cameraNumbers = ParseCameraSpecifier.getCameraList(unitLeaf.getCameraMask());
            for (int i = 0;i < cameraNumbers.length;i++)
            {
                final CameraDataType cameraData = objectFactory.createCameraDataType();
                cameraData.setCameraNumber(cameraNumbers[i]);
                // Every camera on the unit gets the unit's single resolution.
                cameraData.setResolution(cameraResolutionToXMLString(unitLeaf.getCameraResolution()));
                cameraDataList.add(cameraData);
            }

            if (parentSiteMapComponentType != null)
            {
                this.parentSiteMapComponentType.getUnit().add(unitLeafType);
            }

            siteMapComponentTypeCreated = unitLeafType;
        }
        catch (final JAXBException exception)
        {
            logger.warn("Failed to create XML object for MapComponent", exception);
        }
    }

    /**
     * Create, fill, and link a CameraLeafType under consideration.
     *
     * @param cameraLeaf the model object used for creating the CameraLeafType.
     */
    @Override
    public void visitCameraLeaf(final CameraLeaf cameraLeaf)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Creating CameraLeafType from CameraLeaf");
        }
        try
        {
            final CameraLeafType cameraLeafType = objectFactory.createCameraLeafType();
            copySiteMapComponentDataToSiteMapComponentType(cameraLeaf, cameraLeafType);

            cameraLeafType.setCameraNumber(cameraLeaf.getCameraNumber());
            cameraLeafType.setIpAddress(cameraLeaf.getIpAddress());
            cameraLeafType.setCameraResolution(cameraResolutionToXMLString(cameraLeaf.getCameraResolution()));

            if (parentSiteMapComponentType != null)
            {
                this.parentSiteMapComponentType.getCamera().add(cameraLeafType);
            }

            siteMapComponentTypeCreated = cameraLeafType;
        }
        catch (final JAXBException exception)
        {
            logger.warn("Failed to create XML object for MapComponent", exception);
        }
    }

    /**
     * Create, fill, and link a CameraGroupLeafType under consideration.
     *
     * @param cameraGroupLeaf the model object used for creating the CameraGroupLeafType.
     */
    @Override
    public void visitCameraGroupLeaf(final CameraGroupLeaf cameraGroupLeaf)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Creating CameraGroupLeafType from CameraGroupLeaf");
        }
        try
        {
            final CameraGroupLeafType cameraGroupLeafType = objectFactory.createCameraGroupLeafType();
            // Each CamSettingsData entry becomes one UnitDataType. A unit with no cameras still
            // adds an empty UnitDataType.
            copySiteMapComponentDataToSiteMapComponentType(cameraGroupLeaf, cameraGroupLeafType);

            final List<CamSettingsData> camSettingsDataList = cameraGroupLeaf.getUnitList();
            final List unitDataTypeList = cameraGroupLeafType.getUnitData();

            for (int unit = 0;unit < camSettingsDataList.size();unit++)
            {
                final CamSettingsData camSettingsData = camSettingsDataList.get(unit);

                final UnitDataType unitDataType = objectFactory.createUnitDataType();
                unitDataType.setIpAddress(camSettingsData.ipaddress);
                final List cameraDataList = unitDataType.getCameraData();

                final int[] cameraNumbers = ParseCameraSpecifier.getCameraList(camSettingsData.cameraMask);
                // getCameraList(int) never returns null, but the check does no harm if cameraMask
                // is ever a String specifier.
                if (cameraNumbers != null)
                {
                    for (int i = 0;i < cameraNumbers.length;i++)
                    {
                        final CameraDataType cameraDataType = objectFactory.createCameraDataType();
                        cameraDataType.setCameraNumber(cameraNumbers[i]);
                        cameraDataType.setResolution(cameraResolutionToXMLString(camSettingsData.resolution));
                        cameraDataList.add(cameraDataType);
                    }
                }
                unitDataTypeList.add(unitDataType);
            }

            if (parentSiteMapComponentType != null)
            {
                this.parentSiteMapComponentType.getCameraGroup().add(cameraGroupLeafType);
            }

            siteMapComponentTypeCreated = cameraGroupLeafType;
        }
        catch (final JAXBException exception)
        {
            logger.warn("Failed to create XML object for MapComponent", exception);
        }
    }

    /**
     * Fill fields in the xml data object.
     *
     */
    private static void copySiteMapComponentDataToSiteMapComponentType(final SiteMapComponent siteMapComponent, final SiteMapComponentType siteMapComponentType)
    {
        siteMapComponentType.setName(siteMapComponent.getName());
        // Paths are stored relative to the XML file's directory, so the saved map can be moved
        // along with its images.
        siteMapComponentType.setIcon(RelativePath.getRelativePath(databasePath, siteMapComponent.getIconImageFilename()));
        siteMapComponentType.setMapimage(RelativePath.getRelativePath(databasePath, siteMapComponent.getMapImageFilename()));
        siteMapComponentType.setX(siteMapComponent.getIconPercentageX());
        siteMapComponentType.setY(siteMapComponent.getIconPercentageY());
        siteMapComponentType.setWidth(siteMapComponent.getIconPercentageWidth());
        siteMapComponentType.setHeight(siteMapComponent.getIconPercentageHeight());
    }

    /**
     *
     * @return utility method for accessing the newly created/filled SiteMapComponentType.
     */
    public SiteMapComponentType getSiteMapComponentTypeCreated()
    {
        return siteMapComponentTypeCreated;
    }

    /**
     * An unknown Resolution gives null, and that null is written into the XML as it is. A null
     * argument throws NullPointerException.
     */
    private static String cameraResolutionToXMLString(final Resolution cameraResolutionIndex)
    {
        if (cameraResolutionIndex.equals(Resolution.HIGH))
        {
            return "high";
        }
        if (cameraResolutionIndex.equals(Resolution.MEDIUM))
        {
            return "medium";
        }
        if (cameraResolutionIndex.equals(Resolution.LOW))
        {
            return "low";
        }

        return null;
    }
}

package com.selsara.utils.sitemap;

import com.selsara.utils.common.RelativePath;
import com.selsara.utils.common.Resolution;
import com.selsara.utils.sitemap.jaxb.CameraDataType;
import com.selsara.utils.sitemap.jaxb.CameraGroupLeafType;
import com.selsara.utils.sitemap.jaxb.CameraLeafType;
import com.selsara.utils.sitemap.jaxb.MapComponentType;
import com.selsara.utils.sitemap.jaxb.ObjectFactory;
import com.selsara.utils.sitemap.jaxb.SiteMap;
import com.selsara.utils.sitemap.jaxb.UnitDataType;
import com.selsara.utils.sitemap.jaxb.UnitLeafType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;

/**
 * Holds one site map tree in memory and converts it to and from the JAXB site map XML classes.
 * currentNode always starts at the root after construction, setRootMap or a load.
 */
public class MapData
{	
	private static Logger logger = Logger.getLogger("com.selsara.utils.sitemap");
	/**
	 * Replaced wholesale by setRootMap or a successful load; never null after construction unless
	 * a null is passed to setRootMap.
	 */
	private MapComponent rootMapComponent = null;

	/**
	 * Used for marshalling and unmarshalling.
	 * @see #loadMapData(String)
	 * @see #saveMapData(String)
	 */
	public String mapDataFilename;

	/**
	 * Used for resolving absolute/relative paths when loading icons.
	 */
	public File mapDataFilePath;
	
	public MapComponent currentNode;

	/**
	 * The constructor for MapData.
	 */
	public MapData()
	{
		rootMapComponent = new MapComponent();
		currentNode = rootMapComponent;
	}

	public void setRootMap(MapComponent aRootMapComponent)
	{
		rootMapComponent = aRootMapComponent;
		// The new root must have no parent, since it is now the top of the tree.
		rootMapComponent.parentRef = null;
		currentNode = rootMapComponent;
	}
	
	/**
	* Saves this MapData to a file.
	*/
	public void saveMapData() throws IOException, FileNotFoundException
	{
		// If we are trying to save a map that doesn't come from a file, then just return.
		if (mapDataFilename == null)
		{
			// The warning is only written when debug logging is enabled, so at normal levels a
			// missing filename is silent.
			if (logger.isDebugEnabled())
			{
				logger.warn("Can't save map data.  Map data filename is null");
			}
			return;
		}
		
		File f = new File(mapDataFilename);

		try
		{
			// Use JAXB to marshal the in-memory data structure into the site map xml file.

			// create a JAXBContext capable of handling classes generated into the
			// com.selsara.utils.sitemap.jaxb package
			JAXBContext jaxbContext = JAXBContext.newInstance("com.selsara.utils.sitemap.jaxb");

			// create a Marshaller and marshal to an output stream connected to mapDataFilename
			Marshaller marshaller = jaxbContext.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			ObjectFactory objectFactory = new ObjectFactory();

			// Convert the in-memory rootMapComponent structure into the JAXB structure to be marshalled
			SaveSiteMapVisitor saveSiteMapVisitor = new SaveSiteMapVisitor(objectFactory,
					new File(mapDataFilename).getParentFile());
			// The visitor must walk the whole tree before the result is read on the next lines.
			rootMapComponent.acceptVisitor(saveSiteMapVisitor);

			SiteMap siteMap = ObjectFactory.createSiteMap();
			siteMap.setVersion("1.0");
			// The visitor's result is cast to MapComponentType, so the root must be a map
			// component.
			siteMap.setRootMap((MapComponentType) saveSiteMapVisitor.getSiteMapComponentTypeCreated());

			// The map is marshalled into memory first, so a JAXBException leaves the previous file
			// untouched.
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			marshaller.marshal(siteMap, byteArrayOutputStream);

			// Make sure it doesn't exist yet.
			f.delete();
			FileOutputStream fileOutputStream = new FileOutputStream(mapDataFilename);
			fileOutputStream.write(byteArrayOutputStream.toByteArray());

			fileOutputStream.close();
		}
		catch (JAXBException e)
		{
			// JAXB failures are logged and reported to the caller as an IOException.
			Logger.getLogger(this.getClass()).error("", e);
			IOException ioException = new IOException("Can't save map data");
			ioException.initCause(e);
			throw ioException;
		}
		
	}

	/**
	* Saves this MapData to a given filename
	*/
	public void saveMapData(String siteMapFile) throws IOException, FileNotFoundException
	{
		if (siteMapFile == null) return;
		
		// The new name is kept even if the save then fails, so later saves and deletes target this
		// file.
		mapDataFilename = siteMapFile;
		
		saveMapData();
	}

	public void deleteMapData() throws IOException, FileNotFoundException
	{
		if (mapDataFilename == null)
		{
			if (logger.isDebugEnabled())
			{
				logger.warn("Can't delete map data.  Map data filename does not exist");
			}
			return;
		}

		File f = new File(mapDataFilename);
		// The result of delete is not checked; a missing or locked file is ignored.
		f.delete();

	}
	
	/**
	* Loads the MapData from a file.
	*/
	private boolean loadMapData() throws IOException, FileNotFoundException, ClassNotFoundException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("MapData: loadMapData - " + mapDataFilename);
		}
		
		if (mapDataFilename == null)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("mapDataFilename == null - returning");
			}
			return false;
		}

		try
		{
			JAXBContext jc = JAXBContext.newInstance("com.selsara.utils.sitemap.jaxb");

			// create an Unmashaller
			Unmarshaller unmarshaller = jc.createUnmarshaller();

			// With validation on, a document that breaks the schema fails here rather than
			// producing a partial tree.
			unmarshaller.setValidating(true);

			// use the Unmarshaller to unmarshal the input file to an instance of a class
			// generated into the com.selsara.utils.sitemap.jaxb package.
			File mapFile = new File(mapDataFilename);
			SiteMap siteMap = (SiteMap) unmarshaller.unmarshal(mapFile);

			// Convert the unmarshalled data structure into the data structure used in memory
			rootMapComponent = convertMapComponentTypeToMapComponent(siteMap.getRootMap());

		}
		catch (JAXBException e)
		{
			Throwable linkedException = e.getLinkedException();
			// A missing file is rethrown as FileNotFoundException so callers can tell it apart
			// from malformed XML.
			if (linkedException instanceof FileNotFoundException)
				throw (FileNotFoundException) linkedException;

			if (logger.isDebugEnabled())
			{
				logger.debug("Caught JAXB exception!!!");
			}
			// Any other JAXB failure leaves the previous root in place, and the method returns
			// false.
			Logger.getLogger(this.getClass()).error("", e);
			return false;
		}

		// Runs after a successful parse, resetting navigation to the new root.
		currentNode = rootMapComponent;

		return true;
	}

	/**
	* A MapComponentType is based on the jaxb interpretation of site map xml.
	* It needs to be converted into a MapComponent to be used in memory.
	* The two classes basically do the same thing, except they are
	* implemented by different ways of managing data. The MapComponentType class
	* was created for us by jaxb tools, the MapComponent class was our own
	* creation. The MapComponent class is easier to use.
	*/
	private MapComponent convertMapComponentTypeToMapComponent(MapComponentType mapComponentType)
	{
		// Relative image and icon paths resolve against mapDataFilePath, which is set only by
		// loadMapData(String).
		MapComponent mapComponent = new MapComponent(mapComponentType.getName(),
									RelativePath.getAbsolutePath(mapDataFilePath, mapComponentType.getMapimage()),
									RelativePath.getAbsolutePath(mapDataFilePath, mapComponentType.getIcon()),
									mapComponentType.getX(), 
									mapComponentType.getY(), 
									mapComponentType.getWidth(), 
									mapComponentType.getHeight());

		// Children are added grouped by kind, maps, cameras, units then camera groups, so document
		// order across kinds is not kept.
		List maps = mapComponentType.getMap();
		for (Iterator mapIterator = maps.iterator(); mapIterator.hasNext();)
		{
			mapComponent.addChild(convertMapComponentTypeToMapComponent((MapComponentType) mapIterator.next()));
		}

		List cameras = mapComponentType.getCamera();
		for (Iterator cameraIterator = cameras.iterator(); cameraIterator.hasNext();)
		{
			mapComponent.addChild(convertCameraLeafTypeToCameraLeaf((CameraLeafType) cameraIterator.next(), mapDataFilePath));
		}
		
		List units = mapComponentType.getUnit();
		for (Iterator unitIterator = units.iterator(); unitIterator.hasNext();)
		{
			mapComponent.addChild(convertUnitLeafTypeToUnitLeaf((UnitLeafType) unitIterator.next(), mapDataFilePath));
		}
		
		List cameraGroups = mapComponentType.getCameraGroup();
		for (Iterator cameraGroupIterator = cameraGroups.iterator(); cameraGroupIterator.hasNext();)
		{
			mapComponent.addChild(convertCameraGroupLeafTypeToCameraGroupLeaf((CameraGroupLeafType) cameraGroupIterator.next(), mapDataFilePath));
		}

		return mapComponent;
	}

	/**
	* A CameraLeafType is based on the jaxb interpretation of site map xml.
	* It needs to be converted into a CameraLeaf to be used in memory.
	* The two classes basically do the same thing, except they are
	* implemented by different ways of managing data. The CameraLeafType class
	* was created for us by jaxb tools, the CameraLeaf class was our own
	* creation. The CameraLeaf class is easier to use.
	*/
	private static CameraLeaf convertCameraLeafTypeToCameraLeaf(CameraLeafType cameraLeafType, File mapDataFile)
	{
		// An absent or unknown resolution string falls back to HIGH, matching
		// getCameraResolutionIndexFromCameraResolutionString.
		Resolution cameraResolution = Resolution.HIGH;
		if ("hi".equals(cameraLeafType.getCameraResolution()))
		{
			cameraResolution = Resolution.HIGH;
		}
		else if ("medium".equals(cameraLeafType.getCameraResolution()))
		{
			cameraResolution = Resolution.MEDIUM;
		}
		else if ("low".equals(cameraLeafType.getCameraResolution()))
		{
			cameraResolution = Resolution.LOW;
		}
		
		return new CameraLeaf(cameraLeafType.getName(),
				RelativePath.getAbsolutePath(mapDataFile, cameraLeafType.getIcon()),
								cameraLeafType.getIpAddress(),
								cameraLeafType.getCameraNumber(),
								cameraResolution,
								cameraLeafType.getX(),
								cameraLeafType.getY(),
								cameraLeafType.getWidth(),
								cameraLeafType.getHeight());
	}

	/**
	* A UnitLeafType is based on the jaxb interpretation of site map xml.
	* It needs to be converted into a UnitLeaf to be used in memory.
	* The two classes basically do the same thing, except they are
	* implemented by different ways of managing data. The UnitLeafType class
	* was created for us by jaxb tools, the UnitLeaf class was our own
	* creation. The UnitLeaf class is easier to use.
	*/
	private static UnitLeaf convertUnitLeafTypeToUnitLeaf(UnitLeafType unitLeafType, File mapDataFile)
	{
		UnitDataType unitData = unitLeafType.getUnitData();
		List cameraDataList = unitData.getCameraData();

		int[] cameraNumbers = new int[cameraDataList.size()];
		for (int i = 0; i < cameraDataList.size(); i++)
		{
			cameraNumbers[i] = ((CameraDataType) cameraDataList.get(i)).getCameraNumber();
		}
	
		// The listed camera numbers are folded into a single mask; an empty list gives an empty
		// array.
		int cameraMask = ParseCameraSpecifier.getCameraMaskFromCameraList(cameraNumbers);

		Resolution cameraResolution;
		if (cameraDataList.size() == 0)
		{
			// No cameras listed: default to high resolution
			cameraResolution = Resolution.HIGH;
		}
		else
		{
			// Take the resolution from the first camera
			cameraResolution = getCameraResolutionIndexFromCameraResolutionString(((CameraDataType) cameraDataList.get(0)).getResolution()); 
		}
		return new UnitLeaf(unitLeafType.getName(),
							RelativePath.getAbsolutePath(mapDataFile, unitLeafType.getIcon()),
							unitData.getIpAddress(),
							cameraMask,
							cameraResolution,
							unitLeafType.getX(),
							unitLeafType.getY(),
							unitLeafType.getWidth(),
							unitLeafType.getHeight());
	}
		
	/**
	* A CameraGroupLeafType is based on the jaxb interpretation of site map xml.
	* It needs to be converted into a CameraGroupLeaf to be used in memory.
	* The two classes basically do the same thing, except they are
	* implemented by different ways of managing data. The CameraGroupLeafType class
	* was created for us by jaxb tools, the CameraGroupLeaf class was our own
	* creation. The CameraGroupLeaf class is easier to use.
	*/
	private static CameraGroupLeaf convertCameraGroupLeafTypeToCameraGroupLeaf(CameraGroupLeafType cameraGroupLeafType, File mapDataFile)
	{
		List unitDataTypeList = cameraGroupLeafType.getUnitData();

		// Holds one CamSettingsData per UnitDataType, in document order.
		Vector camSettingsDataVector = new Vector();

		for (int unit = 0; unit < unitDataTypeList.size(); unit++)
		{
		    UnitDataType unitDataType = (UnitDataType) unitDataTypeList.get(unit);
	   		CamSettingsData camSettingsData = new CamSettingsData();

			List cameraDataList = unitDataType.getCameraData();

			camSettingsData.ipaddress = unitDataType.getIpAddress(); 

			int[] cameraNumbers = new int[cameraDataList.size()];
			for (int i = 0; i < cameraDataList.size(); i++)
			{
				cameraNumbers[i] = ((CameraDataType) cameraDataList.get(i)).getCameraNumber();
			}
		
			int cameraMask = ParseCameraSpecifier.getCameraMaskFromCameraList(cameraNumbers);
			// The group stores the mask as a string built from the numeric mask, unlike UnitLeaf,
			// which keeps the int.
			camSettingsData.cameraMask = ParseCameraSpecifier.getCameraStringConcat(cameraMask);

			if (cameraDataList.size() == 0)
			{
				// No cameras listed: default to high resolution
				camSettingsData.resolution = Resolution.HIGH;
			}
			else
			{
				// Take the resolution from the first camera
				camSettingsData.resolution = getCameraResolutionIndexFromCameraResolutionString(((CameraDataType) cameraDataList.get(0)).getResolution());
			}
			camSettingsDataVector.add(camSettingsData);
		}

		return new CameraGroupLeaf(cameraGroupLeafType.getName(),
				RelativePath.getAbsolutePath(mapDataFile, cameraGroupLeafType.getIcon()),
							   camSettingsDataVector,
							   cameraGroupLeafType.getX(),
							   cameraGroupLeafType.getY(),
							   cameraGroupLeafType.getWidth(),
							   cameraGroupLeafType.getHeight());
	}

	/**
	 * Maps "hi", "medium" and "low" to Resolution; null or any other text gives HIGH.
	 */
	private static Resolution getCameraResolutionIndexFromCameraResolutionString(String resolutionString)
	{
		if ("hi".equals(resolutionString))
		{
			return Resolution.HIGH;
		}
		else if ("medium".equals(resolutionString))
		{
			return Resolution.MEDIUM;
		}
		else if ("low".equals(resolutionString))
		{
			return Resolution.LOW;
		}
		else
		{
			return Resolution.HIGH;
		}
	}
					
	/**
	* Load the map data from a given filename
	*/
	public boolean loadMapData(String siteMapFile) throws IOException, FileNotFoundException, ClassNotFoundException
	{
		mapDataFilename = siteMapFile;

		// Computed before loading so the converters can resolve relative icon paths; null when the
		// name has no parent directory.
		mapDataFilePath = new File(mapDataFilename).getParentFile();

		return loadMapData();
	}

	/**
	* Retrieves the root map of the MapData.
	*/
	public MapComponent getRootMap()
	{
		return rootMapComponent;
	}

	/**
	* Gets the current map of the MapData.
	*/
	public MapComponent getCurrentNode()
	{
		return currentNode;
	}

	/**
	* Sets the current map of the MapData.
	*/
	public void setCurrentNode(MapComponent currentNode)
	{
		this.currentNode = currentNode;
	}

}

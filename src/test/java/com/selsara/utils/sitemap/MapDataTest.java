/*
 * Tests reading and writing Site.map files with MapData. The first test saves a tree holding a
 * camera, a camera group of two units and a sub-map with its own camera. It checks that an image
 * path in the same folder is stored relative, then reloads the file and compares every value. The
 * second test loads a well-formed file that breaks the schema and expects the current map to stay
 * unchanged.
 */
package com.selsara.utils.sitemap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsara.utils.common.Resolution;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(value = 30, unit = TimeUnit.SECONDS)
class MapDataTest
{
	@TempDir
	Path dir;

	@Test
	void siteMapWrittenAndReadBackKeepsCamerasGroupsAndSubMaps() throws Exception
	{
		File siteMap = dir.resolve("Site.map").toFile();
		// The plan image is in the same folder as Site.map, so the file stores its path as
		// relative.
		String planImage = dir.resolve("plan.gif").toString();

		MapComponent root = new MapComponent("Site", planImage, null, 0, 0, 100, 100);
		// The numbers 10, 20, 5 and 6 come back as the icon's x, y, width and height percentages,
		// as the checks below show.
		root.addChild(new CameraLeaf("Gate", null, "127.0.0.1", 3, Resolution.MEDIUM, 10, 20, 5, 6));
		CamSettingsData unit1 = new CamSettingsData();
		unit1.ipaddress = "127.0.0.1";
		// The camera mask is a plain string and must come back exactly as written.
		unit1.cameraMask = "1-3,5";
		unit1.resolution = Resolution.LOW;
		CamSettingsData unit2 = new CamSettingsData();
		unit2.ipaddress = "127.0.0.2";
		unit2.cameraMask = "2";
		unit2.resolution = Resolution.MEDIUM;
		List<CamSettingsData> units = new ArrayList<CamSettingsData>();
		units.add(unit1);
		units.add(unit2);
		root.addChild(new CameraGroupLeaf("Yard", null, units, 30, 40, 7, 8));
		MapComponent floor = new MapComponent("Floor 1", dir.resolve("floor1.gif").toString(), null, 50, 60, 9, 10);
		floor.addChild(new CameraLeaf("Door", null, "127.0.0.1", 16, Resolution.LOW, 1, 2, 3, 4));
		root.addChild(floor);

		MapData written = new MapData();
		written.setRootMap(root);
		written.saveMapData(siteMap.getPath());
		assertTrue(siteMap.length() > 0);
		String xml = new String(Files.readAllBytes(siteMap.toPath()), StandardCharsets.UTF_8);
		// image paths inside the Site.map folder are stored relative to it
		assertTrue(xml.contains("<mapimage>plan.gif</mapimage>"), xml);

		MapData read = new MapData();
		read.loadMapData(siteMap.getPath());
		MapComponent loaded = read.getRootMap();

		assertEquals("Site", loaded.getName());
		// On load the stored relative name becomes the full path under the Site.map folder again.
		assertEquals(planImage, loaded.getMapImageFilename());
		assertEquals(3, loaded.getChildren().size());

		MapComponent loadedFloor = null;
		CameraLeaf gate = null;
		CameraGroupLeaf yard = null;
		// The children are found by type, so the test does not depend on their order.
		for (SiteMapComponent child : loaded.getChildren())
		{
			if (child instanceof MapComponent) loadedFloor = (MapComponent) child;
			if (child instanceof CameraLeaf) gate = (CameraLeaf) child;
			if (child instanceof CameraGroupLeaf) yard = (CameraGroupLeaf) child;
		}

		assertEquals("Gate", gate.getName());
		assertEquals("127.0.0.1", gate.getIpAddress());
		assertEquals(3, gate.getCameraNumber());
		assertEquals(Resolution.MEDIUM, gate.getCameraResolution());
		assertEquals(10, gate.getIconPercentageX());
		assertEquals(20, gate.getIconPercentageY());
		assertEquals(5, gate.getIconPercentageWidth());
		assertEquals(6, gate.getIconPercentageHeight());

		assertEquals("Yard", yard.getName());
		// The units come back in the order they were added.
		assertEquals(2, yard.getUnitList().size());
		assertEquals("127.0.0.1", yard.getUnitList().get(0).ipaddress);
		assertEquals("1-3,5", yard.getUnitList().get(0).cameraMask);
		assertEquals(Resolution.LOW, yard.getUnitList().get(0).resolution);
		assertEquals("127.0.0.2", yard.getUnitList().get(1).ipaddress);
		assertEquals("2", yard.getUnitList().get(1).cameraMask);
		assertEquals(Resolution.MEDIUM, yard.getUnitList().get(1).resolution);

		assertEquals("Floor 1", loadedFloor.getName());
		assertEquals(50, loadedFloor.getIconPercentageX());
		assertEquals(1, loadedFloor.getChildren().size());
		// The sub-map keeps its own child camera.
		CameraLeaf door = (CameraLeaf) loadedFloor.getChildren().get(0);
		assertEquals("Door", door.getName());
		assertEquals(16, door.getCameraNumber());
		assertEquals(Resolution.LOW, door.getCameraResolution());
	}

	@Test
	void siteMapBreakingTheSchemaIsRefusedByTheValidatingLoad() throws Exception
	{
		// well-formed, but the camera lacks its required cameraNumber
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<SiteMap version=\"1.0\"><rootMap><name>Bad</name><x>0</x><y>0</y><width>100</width><height>100</height>"
				+ "<camera><name>Gate</name><x>1</x><y>2</y><width>3</width><height>4</height><ipAddress>127.0.0.1</ipAddress>"
				+ "<cameraResolution>low</cameraResolution></camera></rootMap></SiteMap>\n";
		File siteMap = dir.resolve("Site.map").toFile();
		Files.write(siteMap.toPath(), xml.getBytes(StandardCharsets.UTF_8));

		MapData mapData = new MapData();
		// Holds the empty root map that a new MapData starts with.
		MapComponent before = mapData.getRootMap();
		mapData.loadMapData(siteMap.getPath());

		// Same object means the failed load did not replace the map; the empty name and no
		// children confirm it is still the original.
		assertTrue(before == mapData.getRootMap(), "the invalid file must not replace the map");
		assertEquals(0, mapData.getRootMap().getChildren().size());
		assertEquals("", mapData.getRootMap().getName());
	}
}

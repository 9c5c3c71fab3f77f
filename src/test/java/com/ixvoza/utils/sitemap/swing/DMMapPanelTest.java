/*
 * Tests DMMapPanel used as a DMMap plugin. It saves a Site.map in Sites/Depot and then passes
 * setSiteFolder a folder one level below it. The test expects a MapPanel whose root map and
 * current node are the saved tree. A folder that does not exist gives null.
 */
package com.ixvoza.utils.sitemap.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.selsara.utils.common.Resolution;
import com.selsara.utils.sitemap.CameraLeaf;
import com.selsara.utils.sitemap.MapComponent;
import com.selsara.utils.sitemap.MapData;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import uk.org.minerio.observer.DMMap;

@Timeout(value = 30, unit = TimeUnit.SECONDS)
class DMMapPanelTest
{
	@TempDir
	Path dir;

	@Test
	void viewerPluginShowsTheNearestSiteMapAboveTheChosenFolder() throws Exception
	{
		Path site = dir.resolve("Sites/Depot");
		Path server = site.resolve("Unit1");
		// Unit1 holds no Site.map, so the map must be found in its parent folder Depot.
		Files.createDirectories(server);
		MapComponent root = new MapComponent("Depot", "", null, 0, 0, 100, 100);
		root.addChild(new CameraLeaf("Gate", null, "127.0.0.1", 2, Resolution.HIGH, 10, 20, 5, 6));
		MapData mapData = new MapData();
		mapData.setRootMap(root);
		mapData.saveMapData(site.resolve("Site.map").toString());

		final DMMap[] plugin = new DMMap[1];
		final JComponent[] shown = new JComponent[2];
		// Builds and uses the Swing objects on the event dispatch thread; the arrays carry the
		// results out, because a lambda cannot assign to local variables.
		EventQueue.invokeAndWait(() -> {
			plugin[0] = new DMMapPanel();
			shown[0] = plugin[0].setSiteFolder(server.toFile());
			shown[1] = plugin[0].setSiteFolder(new File(dir.toFile(), "missing"));
		});

		MapPanel mapPanel = (MapPanel) shown[0];
		MapComponent loaded = mapPanel.getMapControl().mapData.getRootMap();
		assertEquals("Depot", loaded.getName());
		assertEquals(1, loaded.getChildren().size());
		assertEquals("Gate", loaded.getChildren().get(0).getName());
		// After loading, the map shown is the root, not a sub-map.
		assertSame(loaded, mapPanel.getMapControl().mapData.getCurrentNode());
		assertNull(shown[1]);
	}
}

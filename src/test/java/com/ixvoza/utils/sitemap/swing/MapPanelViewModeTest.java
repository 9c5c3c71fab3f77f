/*
 * Tests mouse handling in a MapPanel showing a two-level map. It sends presses straight to the
 * display component on the event dispatch thread. A single press selects nothing. A double-click
 * on a camera fires cameraSelected, and a double-click on a sub-map makes it the current node. A
 * right-click returns to the parent map.
 */
package com.ixvoza.utils.sitemap.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.selsara.utils.common.Resolution;
import com.selsara.utils.sitemap.CameraLeaf;
import com.selsara.utils.sitemap.MapComponent;
import com.selsara.utils.sitemap.MapControl;
import com.selsara.utils.sitemap.MapControlEvent;
import com.selsara.utils.sitemap.MapControlListener;
import com.selsara.utils.sitemap.MapData;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(value = 30, unit = TimeUnit.SECONDS)
class MapPanelViewModeTest
{
	@TempDir
	Path dir;

	@Test
	void doubleClickSelectsCameraOrEntersSubMapAndRightClickGoesUp() throws Exception
	{
		MapComponent root = new MapComponent("Depot", "", null, 0, 0, 100, 100);
		root.addChild(new CameraLeaf("Gate", null, "127.0.0.1", 2, Resolution.HIGH, 10, 20, 10, 10));
		MapComponent office = new MapComponent("Office", "", null, 50, 50, 10, 10);
		office.addChild(new CameraLeaf("Desk", null, "127.0.0.1", 5, Resolution.LOW, 10, 20, 10, 10));
		root.addChild(office);
		MapData mapData = new MapData();
		mapData.setRootMap(root);
		mapData.saveMapData(dir.resolve("Site.map").toString());

		final MapControlEvent[] selected = new MapControlEvent[1];
		final String[] current = new String[3];
		EventQueue.invokeAndWait(() -> {
			MapPanel panel = new MapPanel(new SiteMapTransferHandler());
			panel.setSize(400, 400);
			// Sizing and laying out both containers gives the display 400x400 pixels, which the
			// percentage coordinates in the map are converted against.
			panel.doLayout();
			MapControl mc = panel.getMapControl();
			mc.doLayout();
			panel.setSiteFolder(dir.toFile());
			mc.addMapControlListener(new MapControlListener()
			{
				public void cameraSelected(MapControlEvent e) { selected[0] = e; }
				public void cameraGroupSelected(MapControlEvent e) { }
				public void unitSelected(MapControlEvent e) { }
			});
			// The first child of the MapControl is the component that receives the mouse events.
			Component display = mc.getComponent(0);

			// a single press only arms a drag
			press(display, 60, 100, 1, MouseEvent.BUTTON1);
			assertNull(selected[0]);
			// Gate spans 10..20 % x 20..30 % of the 400x400 display
			press(display, 60, 100, 2, MouseEvent.BUTTON1);
			current[0] = selected[0].name + " " + selected[0].camera;
			// Office spans 50..60 %
			press(display, 220, 220, 2, MouseEvent.BUTTON1);
			current[1] = mc.mapData.getCurrentNode().getName();
			// Inside Office the same point falls in Desk's 10..20% by 20..30% square, so selected
			// now holds Desk, camera 5.
			press(display, 60, 100, 2, MouseEvent.BUTTON1);
			// A right press at 300,300 is outside every child, and it moves the current node back
			// up to Depot.
			press(display, 300, 300, 1, MouseEvent.BUTTON3);
			current[2] = mc.mapData.getCurrentNode().getName();
		});

		// These checks run after invokeAndWait returns, on the test thread.
		assertEquals("Gate 2", current[0]);
		assertEquals("Office", current[1]);
		assertEquals("Desk", selected[0].name);
		assertEquals(5, selected[0].camera);
		assertEquals("127.0.0.1", selected[0].ipAddress);
		assertEquals("Depot", current[2]);
	}

	private static void press(Component display, int x, int y, int clicks, int button)
	{
		// The popup-trigger flag is set only for the right button; dispatchEvent delivers the
		// press synchronously.
		display.dispatchEvent(new MouseEvent(display, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
				0, x, y, clicks, button == MouseEvent.BUTTON3, button));
	}
}

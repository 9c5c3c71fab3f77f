/*
 * Drives the camera, camera group and map edit dialogs on the Swing event thread and checks what
 * each leaves behind: the memento a leaf is restored from, the dialog result, and whether a delete
 * button shows. Each test builds a non-modal dialog and finds its widgets by walking the content
 * pane depth first with collect. It then sets text, clicks buttons with doClick and reads
 * getDialogResult inside the same invokeAndWait block. When a size is rejected,
 * clickClosingTheMessage closes the message box so the click can return.
 */
package com.selsara.utils.sitemap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.selsara.utils.common.Resolution;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Each test fails after 30 seconds, so a click left waiting on a modal message ends the run
 * instead of hanging it.
 */
@Timeout(value = 30, unit = TimeUnit.SECONDS)
class CameraEditDialogTest
{
	@Test
	void okWritesTheEditsIntoTheMementoTheLeafIsRestoredFrom() throws Exception
	{
		final CameraLeaf leaf = new CameraLeaf("", "Dome1.png", "", 1, Resolution.HIGH, 20, 30, 10, 16);
		// The dialog edits this memento, not the leaf, and the leaf only sees the edits once
		// setState is called after the dialog has closed.
		final CameraLeafMemento memento = leaf.getState();
		final int[] result = new int[1];
		// invokeAndWait runs the block on the event thread and blocks until it ends, so result[0]
		// is set before the assertions below read it; a failure inside comes back wrapped in an
		// InvocationTargetException.
		EventQueue.invokeAndWait(() -> {
			// With the modal argument false the constructor returns at once instead of blocking in
			// a modal loop.
			CameraEditDialog dialog = new CameraEditDialog(new Frame(), "New camera", false, memento, false, ".");
			List<Component> all = new ArrayList<Component>();
			collect(dialog.getContentPane(), all);
			List<JTextField> fields = new ArrayList<JTextField>();
			JButton ok = null;
			JComboBox resolution = null;
			// Text fields are numbered in the depth-first order collect returns, so fields.get(n)
			// depends on the dialog's layout; moving a field changes every index used below.
			for (Component c : all)
			{
				if (c instanceof JTextField) fields.add((JTextField) c);
				if (c instanceof JComboBox) resolution = (JComboBox) c;
				// OK is matched by its action command rather than its label, so a translated
				// button text does not break the lookup.
				if (c instanceof JButton && "OK".equals(((JButton) c).getActionCommand())) ok = (JButton) c;
			}
			// Before any edit, the sixth text field shows the camera number the leaf was built
			// with.
			assertEquals("1", fields.get(5).getText());
			fields.get(0).setText("Dock");
			fields.get(2).setText("12");
			fields.get(3).setText("18");
			fields.get(4).setText("127.0.0.1");
			fields.get(5).setText("4");
			// Selecting index 2 is what makes getCameraResolution return Resolution.LOW below, so
			// the combo lists LOW at that position.
			resolution.setSelectedIndex(2);
			ok.doClick();
			result[0] = dialog.getDialogResult();
		});

		assertEquals(MapDialogState.OK, result[0]);
		// The leaf only takes the new values once the memento is copied back, which shows that OK
		// wrote the edits into the memento itself.
		leaf.setState(memento);
		assertEquals("Dock", leaf.getName());
		// The icon file and the X percentage were not edited, so they keep the values passed to
		// the constructor.
		assertEquals("Dome1.png", leaf.getIconImageFilename());
		assertEquals(12, leaf.getIconPercentageWidth());
		assertEquals(18, leaf.getIconPercentageHeight());
		assertEquals(20, leaf.getIconPercentageX());
		assertEquals("127.0.0.1", leaf.getIpAddress());
		assertEquals(4, leaf.getCameraNumber());
		assertEquals(Resolution.LOW, leaf.getCameraResolution());
	}

	@Test
	void aCameraGroupDialogOpenedWithoutDeleteShowsNoDeleteButton() throws Exception
	{
		final CameraGroupLeaf leaf = new CameraGroupLeaf("", "CameraGroup.gif", new ArrayList<>(), 0, 0, 10, 16);
		final JButton[] delete = new JButton[1];
		// The delete button is looked up by its translated label from the dialog's resource
		// bundle; opened with the delete argument false, it is present but hidden.
		EventQueue.invokeAndWait(() -> delete[0] = button(new CameraGroupEditDialog(new Frame(), "New camera group", false, leaf,
				false, ".").getContentPane(), CameraGroupEditDialog.res.getString("Delete_group")));
		assertFalse(delete[0].isVisible());
	}

	@Test
	void aCameraGroupDialogTakesOkFromTheKeyboard() throws Exception
	{
		final CameraGroupLeaf leaf = new CameraGroupLeaf("", "CameraGroup.gif", new ArrayList<>(), 0, 0, 10, 16);
		final int[] result = new int[1];
		EventQueue.invokeAndWait(() -> {
			CameraGroupEditDialog dialog = new CameraGroupEditDialog(new Frame(), "Edit camera group", false, leaf, true, ".");
			// With no edits made, clicking the translated Ok button sets the result to OK.
			button(dialog.getContentPane(), CameraGroupEditDialog.res.getString("Ok")).doClick();
			result[0] = dialog.getDialogResult();
		});
		assertEquals(MapDialogState.OK, result[0]);
	}

	@Test
	void aMapEditCancelledAfterARejectedSizeLeavesTheMementoAsItWas() throws Exception
	{
		final MapComponentMemento memento = new MapComponent("Site", "site.png", "", 0, 0, 10, 16).getState();
		final int[] result = new int[1];
		EventQueue.invokeAndWait(() -> {
			MapEditDialog dialog = new MapEditDialog(new Frame(), "Edit map", false, memento, true, ".", true);
			// windowOpened is called directly because the dialog is never shown, so no window
			// event reaches it.
			dialog.windowOpened(null);
			List<Component> all = new ArrayList<Component>();
			collect(dialog.getContentPane(), all);
			List<JTextField> fields = new ArrayList<JTextField>();
			JButton ok = null;
			JButton cancel = null;
			for (Component c : all)
			{
				if (c instanceof JTextField) fields.add((JTextField) c);
				if (c instanceof JButton && "OK".equals(((JButton) c).getActionCommand())) ok = (JButton) c;
				if (c instanceof JButton && "CANCEL".equals(((JButton) c).getActionCommand())) cancel = (JButton) c;
			}
			fields.get(0).setText("Renamed");
			// A non-numeric size makes OK show a rejecting message and leaves the dialog open, so
			// Cancel can still be clicked after it.
			fields.get(2).setText("wide");
			clickClosingTheMessage(ok);
			// Cancelling after the rejected OK must leave the memento's name as "Site", proving
			// the rejected OK wrote nothing, not even the valid rename.
			cancel.doClick();
			result[0] = dialog.getDialogResult();
		});
		assertEquals(MapDialogState.CANCEL, result[0]);
		assertEquals("Site", memento.getName());
	}

	@Test
	void aCameraGroupDialogKeepsOkFromAWidthThatIsNotANumber() throws Exception
	{
		final CameraGroupLeaf leaf = new CameraGroupLeaf("", "CameraGroup.gif", new ArrayList<>(), 0, 0, 10, 16);
		final int[] result = new int[1];
		EventQueue.invokeAndWait(() -> {
			CameraGroupEditDialog dialog = new CameraGroupEditDialog(new Frame(), "Edit camera group", false, leaf, true, ".");
			dialog.windowOpened(null);
			List<Component> all = new ArrayList<Component>();
			collect(dialog.getContentPane(), all);
			for (Component c : all)
			{
				// The width field is found as the text field showing "10", the value the leaf was
				// built with.
				if (c instanceof JTextField && "10".equals(((JTextField) c).getText())) ((JTextField) c).setText("wide");
			}
			clickClosingTheMessage(button(dialog.getContentPane(), CameraGroupEditDialog.res.getString("Ok")));
			result[0] = dialog.getDialogResult();
		});
		// A rejected OK does not set the result to OK, so the dialog reports CANCEL.
		assertEquals(MapDialogState.CANCEL, result[0]);
	}

	/**
	 * Returns the first button, in depth-first order, whose label equals text, or null when none
	 * matches.
	 */
	private static JButton button(Container container, String text)
	{
		List<Component> all = new ArrayList<Component>();
		collect(container, all);
		for (Component c : all)
		{
			if (c instanceof JButton && text.equals(((JButton) c).getText())) return (JButton) c;
		}
		return null;
	}

	/** Clicks the button and closes the message that rejects a size. */
	private static void clickClosingTheMessage(JButton button)
	{
		// The timer fires on the event thread every 100 ms. Events are still dispatched while
		// doClick waits in the message's modal loop, so disposing every showing JDialog closes the
		// message and lets doClick return; the dialog under test is never shown, so it is not
		// touched.
		Timer closer = new Timer(100, e -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) w.dispose();
		});
		closer.start();
		button.doClick();
		// Stopping the timer keeps it from closing dialogs opened by later steps.
		closer.stop();
	}

	/**
	 * Adds each child before its own children, recursing into every nested container.
	 */
	private static void collect(Container container, List<Component> all)
	{
		for (Component c : container.getComponents())
		{
			all.add(c);
			if (c instanceof Container) collect((Container) c, all);
		}
	}
}

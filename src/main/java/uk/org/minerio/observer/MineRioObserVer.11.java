package uk.org.minerio.observer;
import java.awt.Dimension;
import java.net.MalformedURLException;
import java.net.URL;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import uk.org.minerio.awt.Desktop;
import uk.org.minerio.control.MineRioBooleanCallback;
import uk.org.minerio.control.MineRioCallback;
import uk.org.minerio.control.MineRioLayoutCallback;
import uk.org.minerio.control.MineRioMouseWheelCallback;
import uk.org.minerio.swing.JAuxTelemetryButtons;
import uk.org.minerio.swing.JLayoutComboBox;
import uk.org.minerio.swing.JSiteTreePanel;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.swing.MineRioDevice;
import uk.org.minerio.swing.RadarStrip;
import uk.org.minerio.swing.common.ErrorTracker;
import uk.org.minerio.swing.common.JStatusBar;

public final class MineRioObserVer {

	public static final class Handler {
		public static void handle(final Throwable e) {
			// Handling is moved onto the event thread, because the dialogs and status bar below
			// are Swing components.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					handleEdt(e);
				}
			});
		}

		// Known JRE faults are either ignored or answered with an offer to update Java;
		// everything else is reported.
		private static void handleEdt(Throwable e) {
			// Adds the tracker's icon to the status bar before any filtering, so it is added even
			// for faults that are ignored below.
			JStatusBar.getMainSystemStatusBar()
					.add(referenceJustForErrorHandling.tracker.ui.icon.get(), "East");
			JStatusBar.getMainSystemStatusBar().revalidate();

			Logger.getLogger(Handler.class).error("", e);

			if (e instanceof Exception
					|| (e instanceof Error && "some on None".equals(e.getMessage()))
					|| e instanceof ExceptionInInitializerError) {
				// Only the top frame's class and method are matched, so this branch applies only
				// when the fault is thrown directly inside the font metrics call. On older
				// runtimes it offers an update, and it is never reported either way.
				if (e.getStackTrace()[0].getClassName().equals(
						"sun.font.FontDesignMetrics")
						&& e.getStackTrace()[0].getMethodName().equals("charsWidth")) {
					// Version.version("1.6.0_18").isLaterThan(running) is true only when the
					// running runtime is older than 1.6.0_18. The same pattern gates the other
					// branches.
					if (Version.version("1.6.0_18").isLaterThan(Version.version(System.getProperty("java.version")))) {
						updateJava();
					}
					return;
				} else if (e instanceof NullPointerException
						&& e.getStackTrace().length >= 2 &&
						e.getStackTrace()[1].getClassName().equals(
								"sun.swing.FilePane$2") &&
						Version.version("1.7").isLaterThan(Version.version(System.getProperty("java.version")))) {
					return;
				} else if (e instanceof NullPointerException
						&& e.getStackTrace()[0].getMethodName().equals("pidIsEqual") &&
						Version.version("1.6.0_21").isLaterThan(Version.version(System.getProperty("java.version")))) {
					updateJava();
					return;
				} else if (e instanceof SecurityException
						&&
						"Cannot locate policy or framework files!"
								.equals(
										e.getMessage())) {
					// The classpath is wrapped into the report, while the original exception is
					// kept as the cause.
					referenceJustForErrorHandling.tracker.reportError(new
							RuntimeException("classpath: " + System.getProperty("java.class.path"), e));
					return;
				} else if (e instanceof ClassCastException
						&&
						"sun.awt.Win32GraphicsConfig cannot be cast to sun.java2d.d3d.D3DGraphicsConfig"
								.equals(
										e.getMessage())) {
					return;
				} else if (e.getStackTrace()[0].getClassName().equals(
						"sun.print.Win32PrintService") &&
						e.getStackTrace()[0].getMethodName().equals(
								"getMediaTrays") &&
						Version.version("1.7").isLaterThan(Version.version(System.getProperty("java.version")))) {
					updateJava();
					return;
				} else if (e instanceof NullPointerException
						&& e.getStackTrace().length >= 3 &&
						(e
								.getStackTrace()[2]
								.getClassName()
								.equals("sun.awt.shell.Win32ShellFolderManager2")) &&
						e
								.getStackTrace()[2]
								.getMethodName()
								.equals("isFileSystemRoot") &&
						Version.version("1.6.0_21").isLaterThan(Version.version(System.getProperty("java.version")))) {
					updateJava();
					return;
				} else if (e instanceof NullPointerException
						&&
						"getColumnSortOrder"
								.equals(e.getStackTrace()[0].getMethodName()) &&
						Version.version("1.6.0_30").isLaterThan(Version.version(System.getProperty("java.version")))) {
					updateJava();
					return;
				}

				// Anything not matched above is reported. Throwables outside the outer test,
				// meaning Errors other than the listed ones, are only logged.
				referenceJustForErrorHandling.tracker.reportError(e);
			}
		}

		private static void updateJava() {
			// Exits only when Yes is chosen; the process ends even if the browser could not be
			// opened.
			int result = JOptionPane.showConfirmDialog(null, JAVA_ERROR_UPDATE);
			if (result == JOptionPane.YES_OPTION) {
				try {
					Desktop.browse(new URL("http://java.com"));
				} catch (MalformedURLException ignored) {
				}
				System.exit(0);
			}
		}
	}

	class DisconnectCallback implements MineRioCallback {
		@Override
		public void callback() {
			resetTitleBarFontSize();
			
			if (mapPanel != null)
				delayedRefreshMapPanel();
		}
	}
	
	class LayoutChangeCallback implements MineRioLayoutCallback {
		@Override
		public void enforceMaxLayoutInPlayback() {
			enforceMaxLayoutInPlayback(true);
		}
		
		@Override
		public void enforceMaxLayoutInPlayback(boolean storeLastLiveLayout) {
			// Only layouts with an index below the current one are examined, so a forced change
			// can only move to an earlier entry.
			int currentIndex = layoutComboBox.getSelectedIndex();
			
			maxLayoutInPlayback = properties.maxLayoutInPlayback.get();
			
			if (maxLayoutInPlayback != null) {
				for (int index = 0; index < layoutComboBox.getItemCount(); ++index) {
					if (index == currentIndex)
						break; // don't scale up!
					
					// The live layout is recorded only once, so restoreLastLiveLayout returns to
					// the layout from before the first reduction and not to a reduced one. The
					// value -1 means none is stored.
					if (storeLastLiveLayout && lastLiveLayout == -1)
						lastLiveLayout = layoutComboBox.getSelectedIndex();
						
					final String layoutString = layoutComboBox.getItemAt(index).toString();
					
					if (!layoutString.equals(maxLayoutInPlayback))
						continue;

					layoutComboBox.setSelectedIndex(index);
					
					if (showLayoutChangeWarning)
						showLimitedLayoutMessage();
					
					JViewer.requiresWaitBeforeRequest = true;
					
					break;
				}
				
				// Options are limited even when no reduction happened, for example when the
				// current layout is already at or below the limit.
				layoutComboBox.limitOptions(maxLayoutInPlayback);
			}
		}
		
		@Override
		public void restoreLastLiveLayout() {
			// Lifts the limit before re-selecting, so the stored index can be chosen again.
			layoutComboBox.limitOptions(null);
			if (lastLiveLayout != -1) {
				if (showLayoutChangeWarning)
					showRestoredLayoutMessage();
				
				layoutComboBox.setSelectedIndex(lastLiveLayout);
				
				lastLiveLayout = -1;
			}
		}
	}
	
	class ResetResolutionCallback implements MineRioCallback {
		@Override
		public void callback() {
			if (JSiteTreePanel.getJSiteTree().getLastValidSelectedNode() != null &&
					JSiteTreePanel.getJSiteTree().getLastValidSelectedNode().getUserObject() != null) {
				MineRioDevice selectedDevice =
						(MineRioDevice) JSiteTreePanel.getJSiteTree()
								.getLastValidSelectedNode()
								.getUserObject();
				JSiteTreePanel.getJSiteTree()
						.changeResolution(
								selectedDevice.getParameter("SITEINFO", "singleres")
								, "singleres");
			}
			else {
				// When no device is selected, resolution falls back to "hi".
				JSiteTreePanel.getJSiteTree().changeResolution("hi", "singleres");
			}
			
			// Clears any stored live layout, so a later restore does not switch layouts.
			lastLiveLayout = -1;
		}
	}

	/**
	 * Each wheel notch event extends the running zoom by 300 ms past the start time. For example,
	 * three events give 900 ms after startZoomTime. Turning the wheel the other way stops the
	 * opposite zoom first.
	 */
	class ZoomCallback implements MineRioMouseWheelCallback {
		@Override
		public void wheelMovedUp(int notches, int viewerPanelID) {
			if (zoomOutInProgress) {
				zoomOutInProgress = false;
				auxTelemetryButtons
						.getTelemetryControlSupport()
						.stopZoomOut();
			}
			
			if (!zoomInInProgress) {
				zoomInInProgress = true;
				zoomInTime = 0;
				startZoomTime = System.currentTimeMillis();
				
				auxTelemetryButtons
						.getTelemetryControlSupport()
						.startZoomIn(5);
			}
			zoomInTime += 300;
			// One thread starts per event and they all poll the shared fields. The first thread
			// whose deadline passes, or that sees the flag cleared, sends stop and clears the flag
			// for all of them.
			new Thread() {
				@Override
				public void run() {
					while (System.currentTimeMillis() < startZoomTime + zoomInTime &&
							zoomInInProgress) {
						try {
							sleep(10);
						}
						catch (Exception e) {
						}
					}
					
					auxTelemetryButtons
							.getTelemetryControlSupport()
							.stopZoomIn();
					
					zoomInInProgress = false;
				}
			}.start();
		}

		@Override
		public void wheelMovedDown(int notches, int viewerPanelID) {
			if (zoomInInProgress) {
				zoomInInProgress = false;
				auxTelemetryButtons
						.getTelemetryControlSupport()
						.stopZoomIn();
			}
			
			if (!zoomOutInProgress) {
				zoomOutInProgress = true;
				zoomOutTime = 0;
				startZoomTime = System.currentTimeMillis();
				auxTelemetryButtons.getTelemetryControlSupport().startZoomOut(5);
			}
			
			zoomOutTime += 300;
			
			// Mirrors the zoom-in path above.
			new Thread() {
				@Override
				public void run() {
					while (System.currentTimeMillis() <
							startZoomTime + zoomOutTime &&
							zoomOutInProgress)
					{
						try {
							sleep(10);
						}
						catch (Exception ignored) {
						}
					}
					
					auxTelemetryButtons
							.getTelemetryControlSupport()
							.stopZoomOut();
					
					zoomOutInProgress = false;
				}
			}.start();
		}
	}

	/**
	 * Waits 2 s off the event thread before setting the location provider. The map is then centred
	 * through invokeLater.
	 */
	private void delayedRefreshMapPanel() {
		if (mapPanel != null) {
			new Thread() {
				@Override
				public void run() {
					leftOfSplit.revalidate();
					leftOfSplit.repaint();
					try {
						sleep(2000);
					}
					catch (Exception ignored) {
					}
					
					mapPanel.setLocationProvider(properties.locationProvider.get());
					
					mapPanel.revalidate();
					mapPanel.repaint();
					
					centerEmbeddedMapScrollbars();
				}
			}.start();
		}
	}

	private void centerEmbeddedMapScrollbars() {
		if (mapEmbedded &&
				mapPanel != null) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (mapPanel != null) {
						mapPanel.revalidate();
						mapPanel.repaint();
					}
					
					Dimension portSize =
							embeddedMapPanelScrollPane
									.getViewport()
									.getSize();
					Dimension viewSize =
							embeddedMapPanelScrollPane
									.getViewport()
									.getView()
									.getSize();
					
					// Centres the view in the viewport. For example, a view 1000 wide in a 600
					// port scrolls to 200.
					embeddedMapPanelScrollPane
							.getHorizontalScrollBar()
							.setValue((viewSize.width - portSize.width) /
									2);
					embeddedMapPanelScrollPane
							.getVerticalScrollBar()
							.setValue((viewSize.height - portSize.height) /
									2);
				}
			});
		}
	}

	@NotNull
	public JViewer getViewer() {
		return viewer;
	}

	public void updateAfterOptionsChanges() {
		maxLayoutInPlayback = properties.maxLayoutInPlayback.get();
		showLayoutChangeWarning = properties.showLayoutChangeWarning.get();

		JViewer.skipFramesDuringPlayback = properties.skipFramesDuringPlayback.get();
		JViewer.skipDuplicateAudioDuringPlaybackOrLive = properties.skipDuplicateAudioDuringPlaybackOrLive.get();

		viewer.setTelemetryEnabledInMultiway(properties.enableTelemetryInMultiway.get());

		GPSStrip.speedUnits = properties.speedUnits;
		GPSStrip.showRadar = properties.showRadar;
		GPSStrip.showGPSSpeed = properties.showGPSSpeed;
		GPSStrip.fontSize = properties.titleBarFontSize.get();
		
		RadarStrip.fontSize = properties.titleBarFontSize.get();
	}
	
	/**
	 * Keeps the viewer, GPS strip and radar strip title fonts in step.
	 */
	private void updateAfterLayoutChange(int fontSize) {
		viewer.setTitleBarFontSize(fontSize);
		GPSStrip.fontSize = fontSize;
		RadarStrip.fontSize = fontSize;
	}

	/**
	 * Restores the configured font size, then re-applies all option-driven settings.
	 */
	private void resetTitleBarFontSize() {
		getViewer().setTitleBarFontSize(properties.titleBarFontSize.get());
		
		// This also resets GPSStrip.fontSize and RadarStrip.fontSize to the configured size.
		updateAfterOptionsChanges();
	}

	private void showLimitedLayoutMessage() {
		final String message = "Enforced reduction of layout during playback";
		JStatusBar.getMainSystemStatusBar().setMainMessage(message);
	}
	
	private void showRestoredLayoutMessage() {
		final String message = "Restoring live layout";
		JStatusBar.getMainSystemStatusBar().setMainMessage(message);
	}

	class ShiftPressedCallback implements MineRioBooleanCallback {
		public boolean getBoolean() {
			return shiftPressed;
		}

		/**
		 * Does nothing; shiftPressed is changed only outside this callback.
		 */
		public void setBoolean(boolean bool) {
		}
	}

	private final static String JAVA_ERROR_UPDATE;

	@NotNull
	private final JViewer viewer;

	private JAuxTelemetryButtons auxTelemetryButtons;
	final ObserverProperties properties;

	private final JPanel leftOfSplit;
	
	private final JLayoutComboBox layoutComboBox;

	private String maxLayoutInPlayback;
	
	private boolean showLayoutChangeWarning;
	
	/**
	 * The value -1 means no live layout is stored.
	 */
	private int lastLiveLayout;

	private boolean mapEmbedded;
	
	private final JScrollPane embeddedMapPanelScrollPane;
	
	private int zoomInTime;
	private int zoomOutTime;
	private boolean zoomInInProgress;
	private boolean zoomOutInProgress;
	private long startZoomTime;

	private boolean shiftPressed;
	
	/**
	 * Static, so the static Handler can reach the instance's tracker. The handler dereferences it
	 * without a null check.
	 */
	private static MineRioObserVer referenceJustForErrorHandling;

	final ErrorTracker tracker;

	private MapPanel mapPanel;
}

package uk.org.minerio.observer;
import fj.data.Option;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.jetbrains.annotations.NotNull;
import uk.org.minerio.control.Camera;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.Host;
import uk.org.minerio.control.HostData;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.control.ViewerProperties;
import uk.org.minerio.replayserver.ReplayServerParameters;
import uk.org.minerio.replayserver.ReplayServerThread;
import uk.org.minerio.swing.EDT;
import uk.org.minerio.swing.JAudioSelector;
import uk.org.minerio.swing.JAudioTransmitButton;
import uk.org.minerio.swing.JAuxTelemetryButtons;
import uk.org.minerio.swing.JCameraList;
import uk.org.minerio.swing.JDateChooserDropDown;
import uk.org.minerio.swing.JLayoutComboBox;
import uk.org.minerio.swing.JPanAndTiltButtons;
import uk.org.minerio.swing.JResolutionToggle;
import uk.org.minerio.swing.JSiteTree;
import uk.org.minerio.swing.JSiteTreePanel;
import uk.org.minerio.swing.JTelemetryPresetButtonGrid;
import uk.org.minerio.swing.JTimeSlider;
import uk.org.minerio.swing.JVideoButtons;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.swing.Worker;
import uk.org.minerio.util.PlatformUtilities;

@SuppressWarnings({ "boxing", "synthetic-access" })
public final class MineRioObserVer {
	public static final String VERSION;

	static final String LIVE;
	static final String REPLAY;
	private static final String GO_TO_PREVIOUS_EVENT_TOOLTIP;
	private static final String CLOSE_VIDEO;

	static final JFrame frame;
	@NotNull
	private final JViewer viewer;
	@NotNull
	private final ControlSet controlSet;
	private final EDT<JSiteTreePanel> siteTreePanel;
	private final JLayoutComboBox layoutComboBox;
	private final JTelemetryPresetButtonGrid telemetryPresetButtonGrid;
	private JAuxTelemetryButtons auxTelemetryButtons;
	private final JPanAndTiltButtons panAndTiltButtons;
	private EDT<JCameraList> cameraList;
	private final EDT<JVideoButtons> videoButtons;
	public ReplayServerThread replayServerThread;
	static int replayServerPort;
	final JToggleButton showHideEventsButton = makeShowHideEventsButton();
	final JButton gotoNextEventButton = makeGoToNextEventButton();
	private final JButton downloadDialogButton;
	final JButton gotoPreviousEventButton = makeGoToPreviousEventButton();
	private final JAudioSelector audioSelector;
	private final JAudioTransmitButton audioTransmitButton;
	private final JResolutionToggle resolutionToggle;
	private JDateChooserDropDown dateChooserDropDown;
	private EDT<JTimeSlider> timeSlider;
	private final JLabel corporateLogo = makeLogo();
	final EDT<JTabbedPane> tabbedPane;
	private final Logger log;
	final ObserverProperties properties;
	private final JButton imageFormatButton;
	private final JPanel leftOfSplit;
	private JPanel replayPanel;
	private EDT<Keyboard> keyboard;
	private final JPanel transcodePanel;
	private int _keyboardSetting;
	private JMenuItem export;
	final JComboBox transcodeComboBox;
	private int lastLiveLayout;
	private boolean mapEmbedded;
	private boolean mapVisible;
	private boolean _logToFile;
	final File settingsDirectory;
	private final JSiteTree siteTree;
	private boolean isInReplayServer;

	private static JButton makeGoToPreviousEventButton() {
		JButton gotoPreviousEventButton = new JButton();
		gotoPreviousEventButton.setIcon(new PreviousEventIcon(true));
		gotoPreviousEventButton.setDisabledIcon(new PreviousEventIcon(false));
		gotoPreviousEventButton.setToolTipText(GO_TO_PREVIOUS_EVENT_TOOLTIP);
		gotoPreviousEventButton.setEnabled(false);
		gotoPreviousEventButton.setFocusable(false);
		return gotoPreviousEventButton;
	}

	// _keyboardSetting selects the layout: 1 is full live, 2 is video-log replay, 3 is local
	// replay. Any other value throws.
	private Keyboard createKeyboard() {
		switch (_keyboardSetting) {
		case 1:
			return createFullKeyboard(properties.liveKeysVisible.get());
		case 2:
			return createVideoLogKeyboard();
		case 3:
			return createLocalReplayKeyboard();
		default:
			throw new IllegalStateException("Unknown keyboard type: " + _keyboardSetting);
		}
	}

	// Recording is offered only when downloads are allowed and no replay session is active.
	private boolean shouldShowRecordButton() {
		return !properties.disableVideoDownloads.get() && !isInReplayServer;
	}

	// Returns a hidden panel with no time slider. When live keys are hidden, only the live button
	// remains and the date and event controls are left out.
	private Keyboard createFullKeyboard(boolean liveKeysVisible) {
		JPanel keyboardPanel = new JPanelNoMinimumSize(new GridLayout(1, 2, 20, 0));

		JPanel column1 = new JPanel(new GridBagLayout());
		JPanel column2 = new JPanel(new GridLayout(1, 3, 5, 0));

		JPanel audio = new JPanel(new GridBagLayout());
		JPanel time = new JPanel(new GridBagLayout());
		JPanel events = new JPanel(new GridLayout(1, 4));

		videoButtons.get().setShowLiveButton(true);
		videoButtons.get().setRecordButtonVisible(shouldShowRecordButton() && properties.showVideoRecordButton.get());

		videoButtons.get().validate();
		if (!liveKeysVisible) {
			videoButtons.get().onlyShowLiveButton();
		}

		column1.add(videoButtons.get(), new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5),
				0, 0));

		// Passing null lifts any layout limit set by the local replay keyboard.
		layoutComboBox.limitOptions(null);
		column1.add(layoutComboBox, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0,
				5), 0, 0));

		column1.add(transcodePanel, new GridBagConstraints(0, 2, 1, 2, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0,
				0));

		audio.add(audioSelector, new GridBagConstraints(0, 0, 2, 1, 2.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		audio
				.add(audioTransmitButton, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
						0, 0));
		column1.add(audio, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		if (liveKeysVisible) {
			time.add(dateChooserDropDown.component, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
					new Insets(0, 0, 0, 0), 0, 0));
			column1.add(time, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			events.add(gotoNextEventButton);
			events.add(gotoPreviousEventButton);
			events.add(showHideEventsButton);
			events.add(downloadDialogButton);
			column1.add(events, new GridBagConstraints(1, 3, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		}

		keyboardPanel.add(column1);

		column2.add(panAndTiltButtons);
		column2.add(auxTelemetryButtons);
		column2.add(telemetryPresetButtonGrid);
		keyboardPanel.add(column2);
		// A width of 0 lets the grid take its width from the container, and the height is fixed at
		// 100.
		keyboardPanel.setPreferredSize(new Dimension(0, 100));
		keyboardPanel.setVisible(false);
		return new Keyboard(keyboardPanel, Option.none());
	}

	// A card layout with one card for live state, showing resolution and format, and one for any
	// other state, showing transcoding. Leaving LIVE shows the replay card, and entering LIVE
	// shows the live card.
	private JPanel makeTranscodePanel() {
		final JPanel transcodePanel = new JPanel();
		final CardLayout cards = new CardLayout();
		JPanel live = new JPanel(new GridBagLayout());
		JPanel replay = new JPanel(new GridBagLayout());

		live.add(resolutionToggle, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
		live.add(imageFormatButton, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

		replay.add(transcodeComboBox, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0,
				5), 0, 0));
		replay.add(new JPanel(), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0,
				0));

		transcodePanel.setLayout(cards);
		transcodePanel.add(live, LIVE);
		transcodePanel.add(replay, REPLAY);

		controlSet.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(final PropertyChangeEvent event) {
				if (ViewerProperties.state.matches(event)) {
					if (ViewerProperties.state.newValue(event).some().equals(uk.org.minerio.swing.State.LIVE)) {
						cards.show(transcodePanel, LIVE);
					} else if (ViewerProperties.state.oldValue(event).some().equals(uk.org.minerio.swing.State.LIVE)) {
						cards.show(transcodePanel, REPLAY);
					}
				}
			}
		});

		return transcodePanel;
	}

	// The previous slider is detached from its control set before it is replaced, so the old one
	// stops following the viewer.
	private Keyboard createVideoLogKeyboard() {
		final JPanel keyboardPanel = new JPanelNoMinimumSize(new BorderLayout());

		videoButtons.get().setShowLiveButton(false);
		videoButtons.get().setRecordButtonVisible(false);
		videoButtons.get().validate();
		if (timeSlider != null) {
			timeSlider.get().setControlSet(null);
		}
		timeSlider = EDT.create(makeTimeSlider());

		keyboardPanel.add(timeSlider.get(), BorderLayout.CENTER);
		keyboardPanel.add(videoButtons.get(), BorderLayout.WEST);

		return new Keyboard(keyboardPanel, Option.some(timeSlider.get()));
	}

	private Keyboard createLocalReplayKeyboard() {
		final JPanel retPanel = new JPanelNoMinimumSize(new GridBagLayout());

		final JPanel events = new JPanel(new GridLayout(1, 4));
		events.add(gotoNextEventButton);
		events.add(gotoPreviousEventButton);
		events.add(showHideEventsButton);
		events.add(downloadDialogButton);

		videoButtons.get().setRecordButtonVisible(false);
		videoButtons.get().setShowLiveButton(false);
		retPanel.add(videoButtons.get(), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4),
				0, 0));
		retPanel.add(events, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 4, 4), 0, 0));
		retPanel.add(audioSelector, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 4, 4), 0, 0));
		final String maxLayout = properties.maxLayoutInPlayback.get();
		// Playback layouts are capped by the maxLayoutInPlayback property.
		layoutComboBox.limitOptions(maxLayout);
		retPanel.add(layoutComboBox, new GridBagConstraints(3, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 4, 4), 0, 0));

		if (timeSlider != null) {
			timeSlider.get().setControlSet(null);
		}

		timeSlider = EDT.create(makeTimeSlider());
		retPanel.add(timeSlider.get(), new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 4, 4, 4), 0,
				0));
		retPanel.add(dateChooserDropDown.component, new GridBagConstraints(3, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
				0, 4, 4), 0, 0));

		return new Keyboard(retPanel, Option.some(timeSlider.get()));
	}

	// Built lazily once and reused. Drag is enabled and disconnected cameras are hidden.
	private JCameraList getJCameraList() {
		if (cameraList == null) {
			cameraList = EDT.create(new JCameraList());
			cameraList.get().setDragEnabled(true);
			cameraList.get().setShowDisconnectedCameras(false);
		}
		return cameraList.get();
	}

	private JPanel getReplayPanel() {
		if (replayPanel == null) {
			replayPanel = new JPanel(new BorderLayout());
			replayPanel.add(getJCameraList(), BorderLayout.CENTER);

			JButton endReplaySession = new JButton(CLOSE_VIDEO);
			endReplaySession.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent ev) {
					closeVideo();
				}
			});
			replayPanel.add(endReplaySession, BorderLayout.SOUTH);
		}
		return replayPanel;
	}

	// Setting lastLiveLayout to -1 marks that no live layout is remembered.
	private void closeVideo() {
		disconnectFromReplayServer();
		export.setVisible(false);
		resetTitleBarFontSize();
		lastLiveLayout = -1;
		JViewer.isPARFile = false;
	}

	// The root logger runs at DEBUG. File appenders are added only when _logToFile is set: the
	// main log takes DEBUG and above, and the error log takes ERROR and above. Each keeps 3
	// backups of 2048KB, so about 8MB per log at most. A failure to open a file is logged and
	// skipped.
	private Logger makeLog() {
		/*
		 * Using the root logger so that output from other libraries is also captured...
		 */
		final Logger observerLog = Logger.getRootLogger();
		observerLog.setLevel(Level.DEBUG);
		final PatternLayout plc = new PatternLayout("%d{DATE} %p - %m%n");
		final PatternLayout plf = new PatternLayout("%d{DATE} %p [%t] - %m%n");

		if (_logToFile) {
			try {
				final RollingFileAppender filelog = new RollingFileAppender(plf, logLocation().toString(), true);
				filelog.setMaxBackupIndex(3);
				filelog.setMaxFileSize("2048KB");
				filelog.setThreshold(Level.DEBUG);
				observerLog.addAppender(filelog);
			} catch (final IllegalArgumentException e) {
				Logger.getLogger(getClass()).error("", e);
			} catch (final IOException e) {
				Logger.getLogger(getClass()).error("", e);
			}
			try {
				final RollingFileAppender errorLog = new RollingFileAppender(plf, errorLogLocation().toString(), true);
				errorLog.setMaxBackupIndex(3);
				errorLog.setMaxFileSize("2048KB");
				errorLog.setThreshold(Level.ERROR);
				observerLog.addAppender(errorLog);
			} catch (final IllegalArgumentException e) {
				Logger.getLogger(getClass()).error("", e);
			} catch (final IOException e) {
				Logger.getLogger(getClass()).error("", e);
			}
		}

		Level consoleLogLevel = Level.INFO;

		// Development and snapshot builds print DEBUG to stdout, and releases print INFO. ERROR
		// and above also go to stderr, so errors appear on both streams.
		if (VERSION.equals("0.0.0-dev") || VERSION.endsWith("SNAPSHOT")) {
			consoleLogLevel = Level.DEBUG;
		}

		final ConsoleAppender stdoutlog = new ConsoleAppender(plc, "System.out");
		stdoutlog.setThreshold(consoleLogLevel);
		observerLog.addAppender(stdoutlog);

		final ConsoleAppender stderrlog = new ConsoleAppender(plc, "System.err");
		stderrlog.setThreshold(Level.ERROR);
		observerLog.addAppender(stderrlog);

		return observerLog;
	}

	private static File logLocation() {
		return new File(PlatformUtilities.getUserApplicationDataFolder("ObserVer"), "observer.log");
	}

	private static File errorLogLocation() {
		return new File(PlatformUtilities.getUserApplicationDataFolder("ObserVer"), "observerError.log");
	}

	private DMMapHandler makeMapHandler() {
		final DMMapHandler mapHandler = new DMMapHandler(frame);
		mapHandler.setControlSet(controlSet);
		mapHandler.setJTabbedPane(tabbedPane.get());
		JSiteTreePanel.getJSiteTree().addTreeSelectionListener(mapHandler);
		return mapHandler;
	}

	private JDashboardHandler makeDashboardHandler() {
		final JDashboardHandler dashHandler = new JDashboardHandler(controlSet, frame, settingsDirectory);
		dashHandler.setControlSet(controlSet);
		return dashHandler;
	}

	// Reaches the replay server through this machine's own address on replayServerPort. If the
	// local host cannot be resolved, it falls back to the IPv4 loopback on the same port. Nothing
	// happens unless the server thread is still alive.
	private void connectToReplayServer(final int keyboard) {
		Host replayServerAddress;
		try {
			replayServerAddress = Hosts.fromString(InetAddress.getLocalHost().getHostAddress() + ':' + replayServerPort);
		} catch (UnknownHostException e1) {
			log.error("Unable to get localhost address", e1);
			replayServerAddress = Hosts.fromString("127.0.0.1:" + replayServerPort);
		}
		// A local copy is taken so the null check and isAlive test see the same thread even if the
		// field is reassigned.
		final ReplayServerThread cached = replayServerThread;
		if ((cached != null) && cached.isAlive()) {
			setKeyboard(keyboard);
			final Host finalReplayServerAddress = replayServerAddress;

			// Clears the site tree selection before the left pane swaps to the camera list, or the
			// embedded map when it is shown.
			JSiteTreePanel.getJSiteTree().clearSelection();
			getJCameraList().setControlSet(controlSet);
			if (mapEmbedded && mapVisible) {
				addMapToLeftOfSplit(true);
			} else {
				leftOfSplit.remove(getJSiteTreePanel());
				leftOfSplit.add(getReplayPanel(), BorderLayout.CENTER);
				leftOfSplit.repaint();
			}

			// Drops any cached data for the replay address before the viewer is pointed at it.
			HostData.deleteHostData(finalReplayServerAddress);
			new Worker() {
				@Override
				public void doInBackground() {
					getJViewer().disconnect();
					// Set before createParFileDevice runs, so shouldShowRecordButton hides
					// recording while replaying.
					isInReplayServer = true;
					try {
						MineRioObserVer.this.siteTree.defaultSite = MineRioObserVer.this.createParFileDevice();
					} catch (Exception e) {
						Logger.getLogger(MineRioObserVer.class).error("", e);
					}

					getJViewer().setHost(Option.some(finalReplayServerAddress));
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							delayedRefreshMapPanel();
							centerEmbeddedMapScrollbars();

							// Starts playback at Julian time 1 on the first listed camera, or on
							// channel 1 when the list is empty.
							if (getJCameraList().getModel().getSize() > 0) {
								final Camera camera = (Camera) (getJCameraList().getModel().getElementAt(0));
								new Worker() {
									@Override
									public void doInBackground() {
										getJViewer().setCamera(camera.getChannel());
										getJViewer().setJulianTime(1);
										getJViewer().play();
									}
								}.execute();
							} else {
								new Worker() {
									@Override
									public void doInBackground() {
										getJViewer().setCamera(1); // Just try camera 1
										getJViewer().setJulianTime(1);
										getJViewer().play();
									}
								}.execute();
							}
						}
					});
				}
			}.execute();

			// The export item is left untouched for the video-log keyboard (2).
			if (keyboard != 2) {
				export.setVisible(!properties.disableVideoDownloads.get());
			}
		}
	}

	// Stops any running server, and disconnects the viewer from it, before replacing it. A null
	// rsp leaves replayServerThread null and keeps the previous port.
	private void setReplayServerThread(final ReplayServerParameters rsp) {
		final ReplayServerThread cached = replayServerThread;
		if (cached != null) {
			viewer.disconnect();
			cached.stopServer();
		}
		replayServerThread = rsp == null ? null : new ReplayServerThread(rsp);
		if (rsp != null)
			replayServerPort = rsp.getPort();
	}

	// Tears down any current session first. The server thread is created on the worker and the
	// rest happens in afterDone, which returns early if no thread was made.
	void handleReplayServerConnection(final ReplayServerParameters rsp) {
		disconnectFromReplayServer();
		new Worker() {
			@Override
			public void doInBackground() {
				setReplayServerThread(rsp);
			}

			@Override
			public void afterDone() {
				final ReplayServerThread localReplayServerThread = replayServerThread;
				if (localReplayServerThread == null)
					return;

				new LaunchingReplayServerDialog(frame, localReplayServerThread).setVisible(true);

				// Wait while the server is still preparing its index
				while ((localReplayServerThread.getStatus() == 0)
						|| (localReplayServerThread.getStatus() == 16)) {
					try {
						Thread.sleep(1);
					} catch (final InterruptedException exception) {
						// Try again
					}
				}
				// Keyboard 3 is the local replay layout and 2 the video-log layout, matching the
				// cases in createKeyboard. A video-log file overrides the default of 3.
				int keyboard = 3;

				if (localReplayServerThread.isVideoLogFile()) {
					keyboard = 2;
				}

				final long start = localReplayServerThread.getIndex().getFirstDataTime();
				final long end = localReplayServerThread.getIndex().getLastDataTime();
				int offset;

				// A failure to read the first UTC offset is rethrown unchecked, so the connection
				// and time slider setup below never run.
				try {
					offset = localReplayServerThread.getIndex().getFirstUTCOffset();
				} catch (final IOException e) {
					throw new RuntimeException(e);
				}

				// Spot mode on double click stays on for ordinary replay files and is turned off
				// for video-log files. disconnectFromReplayServer turns it back on.
				viewer.setSpotModeOnDoubleClick(!localReplayServerThread.isVideoLogFile());
				connectToReplayServer(keyboard);

				// timeSlider is rebuilt by the keyboard factories for keyboards 2 and 3, so it is
				// started only after connectToReplayServer has chosen the keyboard.
				if (timeSlider != null) {
					timeSlider.get().start(start, end, offset, localReplayServerThread.isVideoLogFile());
				}

			}
		}.execute();
	}

	// Stopping the server is handed to a worker, so the UI reset below does not wait for it.
	private void disconnectFromReplayServer() {
		new Worker() {
			@Override
			public void doInBackground() {
				stopReplayServer();
			}
		}.execute();
		viewer.setSpotModeOnDoubleClick(true);
		isInReplayServer = false;
		// The left pane and keyboard are restored only if the camera list is still bound to this
		// controlSet, which marks an active replay session.
		if ((getJCameraList() != null) && (getJCameraList().getControlSet() == controlSet)) {
			getJCameraList().setControlSet(null);
			// mapEmbedded is captured before removeMapFromLeftOfSplit runs, so the map can be
			// embedded again afterwards.
			final boolean needToReEmbed = mapEmbedded;
			removeMapFromLeftOfSplit(false, mapVisible);
			leftOfSplit.removeAll();
			leftOfSplit.add(corporateLogo, BorderLayout.NORTH);
			leftOfSplit.add(siteTreePanel.get(), BorderLayout.CENTER);
			leftOfSplit.revalidate();
			leftOfSplit.repaint();
			if (mapVisible && needToReEmbed) {
				addMapToLeftOfSplit(false);
			}
			// Return to the full live keyboard.
			setKeyboard(1);
		}
		export.setVisible(false);
		siteTree.defaultSite = null;
	}
}

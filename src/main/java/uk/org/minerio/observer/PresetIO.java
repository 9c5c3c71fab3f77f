/*
 * Loads and saves display presets as INI files that hold title and presentation settings,
 * connection options, the layout plugin and the list of camera connections. saveTo and loadFrom
 * use the same section and key names, so a file written by one can be read by the other. Both hold
 * the viewer's lock while they work, and loadFrom runs the Swing changes on the event dispatch
 * thread through invokeAndWait. Run as a thread, an instance loads its file into the viewer, then
 * starts live view or restarts it, and reports any IOException in a dialog.
 */
package uk.org.minerio.observer;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import uk.org.minerio.awt.ViewerConnection;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.control.ImageSources;
import uk.org.minerio.control.Layout;
import uk.org.minerio.control.LayoutPlugin;
import uk.org.minerio.control.ViewerProperties;
import uk.org.minerio.i18n.Common;
import uk.org.minerio.io.IniFile;
import uk.org.minerio.swing.AspectRatio;
import uk.org.minerio.swing.JSiteTree;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.swing.MineRioDevice;
import uk.org.minerio.swing.Protocol;

/**
 * Handles saving and loading of display presets.
 * 
 */
final class PresetIO extends Thread {
    /**
     * The section and key names below are the file format shared by saveTo and loadFrom; renaming
     * one stops older files from loading that value.
     */
    private static final String SECTION_LAYOUT = "LAYOUT";

    private static final String KEY_VIEWER_LAYOUT = "ViewerLayout";

    private static final String KEY_VIEWER_LAYOUT_LAYOUT = "ViewerLayout.Layout";

    private static final String SECTION_PRESENTATION = "PRESENTATION";

    private static final String KEY_TITLES_VISIBLE = "TitlesAreVisible";

    private static final String KEY_TITLES_INCLUDE_SYSTEM_NAME = "TitlesIncludeSystemName";

    private static final String KEY_TITLES_INCLUDE_CAMERA_NUMBER = "TitlesIncludeCameraNumber";

    private static final String KEY_TITLES_INCLUDE_CAMERA_NAME = "TitlesIncludeCameraName";

    private static final String KEY_TITLES_INCLUDE_DATE = "TitlesIncludeDate";

    private static final String KEY_TITLES_INCLUDE_TIME = "TitlesIncludeTime";

    private static final String KEY_TITLES_USE_24HR_FORMAT = "TitlesUse24HourFormat";

    private static final String KEY_HIDE_TIMEZONE = "HideTimezone";

    private static final String KEY_TITLES_USE_GMT_OFFSET = "TitlesUseGMTOffset";

    private static final String KEY_TITLE_POSITION = "TitlePosition";

    private static final String KEY_TITLE_ALIGNMENT = "TitleAlignment";

    private static final String KEY_MAINTAIN_ASPECT_RATIO = "MaintainAspectRatio";

    private static final String KEY_DEFAULT_ASPECT_RATIO = "DefaultAspectRatio";

    private static final String KEY_HORIZONTAL_GAP = "HorizontalGap";

    private static final String KEY_VERTICAL_GAP = "VerticalGap";

    private static final String SECTION_CONNECTION_OPTIONS = "CONNECTION OPTIONS";

    private static final String KEY_RESOLUTION = "Resolution";

    private static final String KEY_FORMAT = "Format";

    private static final String KEY_RATE = "Rate";

    private static final String KEY_NUMBER_OF_BUFFERS = "NumberOfBuffers";

    private static final String KEY_PACKET_SIZE = "PacketSize";

    private static final String SECTION_CONNECTIONS = "CONNECTIONS";

    private static final String KEY_NUMBER_OF_CONNECTIONS = "NumberOfConnections";

    /**
     * One key per connection slot, indexed from 0, so a preset can name at most 64 connections; a
     * larger count makes either method index past this array.
     */
    private static final String[] KEY_CONNECTION = {
        "Connection1", "Connection2", "Connection3", "Connection4", "Connection5", "Connection6", "Connection7", "Connection8",
        "Connection9", "Connection10", "Connection11", "Connection12", "Connection13", "Connection14", "Connection15", "Connection16",
        "Connection17", "Connection18", "Connection19", "Connection20", "Connection21", "Connection22", "Connection23", "Connection24",
        "Connection25", "Connection26", "Connection27", "Connection28", "Connection29", "Connection30", "Connection31", "Connection32",
        "Connection33", "Connection34", "Connection35", "Connection36", "Connection37", "Connection38", "Connection39", "Connection40",
        "Connection41", "Connection42", "Connection43", "Connection44", "Connection45", "Connection46", "Connection47", "Connection48",
        "Connection49", "Connection50", "Connection51", "Connection52", "Connection53", "Connection54", "Connection55", "Connection56",
        "Connection57", "Connection58", "Connection59", "Connection60", "Connection61", "Connection62", "Connection63", "Connection64"
    };

    /**
     * Preset file read by run; its parent folder is stored afterwards as the last-used preset
     * directory.
     */
    private final File _displayPresetFile;

    private final JViewer viewer;

    private final JFrame frame;

    private final ObserverProperties properties;

    private final JSiteTree siteTree;

    /**
     * Only stores references; nothing is read until the thread is started and run calls loadFrom.
     */
    PresetIO(final JFrame frame, final JViewer viewer, final ObserverProperties properties, final JSiteTree siteTree, final File file) {
        this.frame = frame;
        this.viewer = viewer;
        this.properties = properties;
        this.siteTree = siteTree;
        this._displayPresetFile = file;
    }

    /**
     * Applies a preset file to the viewer in three steps: the layout plugin first, then the
     * presentation settings on the event dispatch thread, then connection options and connections
     * on the calling thread. If the layout step fails, the rest of the file is skipped and no
     * listeners are notified. Parse errors in the later steps propagate as exceptions.
     */
    public static void loadFrom(final JViewer jViewer, final File f, final JSiteTree siteTree) throws IOException {
        synchronized (jViewer.lock) {

            final IniFile ini = new IniFile(f, false);

            // attempt to set new layout plugin, based on the attribute read
            // from the INI file
            final Class<?>[] constructorParmTypes = {JViewer.class};
            // The viewer is passed as the only constructor argument, so a stored plugin class must
            // have a public constructor taking a JViewer.
            final Object[] constructorParms = {jViewer};
            // Every exit path must reach endUpdate; the early return below calls it, and
            // exceptions thrown later in this method reach it through a finally block.
            jViewer.beginUpdate();
            try {
                // asSubclass throws ClassCastException when the stored name is not a LayoutPlugin,
                // which the catch below handles like any other layout failure.
                final Class<? extends LayoutPlugin> viewerLayoutClass =
                    Class.forName(ini.getParameter(SECTION_LAYOUT, KEY_VIEWER_LAYOUT)).asSubclass(LayoutPlugin.class);
                final Constructor<? extends LayoutPlugin> constructor = viewerLayoutClass.getConstructor(constructorParmTypes);
                // invokeAndWait blocks until the plugin is installed on the event dispatch thread,
                // so the later steps see the new plugin.
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        try {
                            jViewer.setLayoutPlugin(constructor.newInstance(constructorParms));
                        } catch (final InstantiationException e) {
                            throw new RuntimeException(e);
                        } catch (final IllegalAccessException e) {
                            throw new RuntimeException(e);
                        } catch (final InvocationTargetException e) {
                            throw new RuntimeException(e);
                        }
                        // The named layout is applied to the plugin that was just installed, so
                        // this has to follow setLayoutPlugin.
                        jViewer.getLayoutPlugin().setLayout(Layout.fromName(ini.getParameter(SECTION_LAYOUT, KEY_VIEWER_LAYOUT_LAYOUT)));
                    }
                });
            } catch (final Exception ex) {
                // Any failure in the layout step is logged, the update is ended and the method
                // returns; the caller sees no exception and goes on as if the load had succeeded.
                Logger.getLogger(PresetIO.class).error("", ex);
                jViewer.endUpdate();
                return;
            }

            // This try/finally pairs with beginUpdate, so endUpdate still runs when a parse error
            // or IOException is thrown below.
            try {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        // Boolean.valueOf returns true only for "true" in any case, so a missing
                        // or misspelt flag loads as false.
                        jViewer.getTitleSettings().setTitlesAreVisible(Boolean.valueOf(ini.getParameter(SECTION_PRESENTATION, KEY_TITLES_VISIBLE)));
                        jViewer.getTitleSettings().setTitlesIncludeSystemName(Boolean.valueOf(ini.getParameter(SECTION_PRESENTATION, KEY_TITLES_INCLUDE_SYSTEM_NAME)));
                        jViewer.getTitleSettings().setTitlesIncludeCameraNumber(Boolean.valueOf(ini.getParameter(SECTION_PRESENTATION, KEY_TITLES_INCLUDE_CAMERA_NUMBER)));
                        jViewer.getTitleSettings().setTitlesIncludeCameraName(Boolean.valueOf(ini.getParameter(SECTION_PRESENTATION, KEY_TITLES_INCLUDE_CAMERA_NAME)));
                        jViewer.getTitleSettings().setTitlesIncludeDate(Boolean.valueOf(ini.getParameter(SECTION_PRESENTATION, KEY_TITLES_INCLUDE_DATE)));
                        jViewer.getTitleSettings().setTitlesIncludeTime(Boolean.valueOf(ini.getParameter(SECTION_PRESENTATION, KEY_TITLES_INCLUDE_TIME)));
                        jViewer.getTitleSettings().setTitlesUse24HourFormat(Boolean.valueOf(ini.getParameter(SECTION_PRESENTATION, KEY_TITLES_USE_24HR_FORMAT)));
                        jViewer.getTitleSettings().setTitlesUseGMTOffset(Boolean.valueOf(ini.getParameter(SECTION_PRESENTATION, KEY_TITLES_USE_GMT_OFFSET)));
                        // Integer.parseInt throws on a missing or non-numeric value; inside
                        // invokeAndWait this arrives as an InvocationTargetException and is
                        // rethrown as a RuntimeException below.
                        jViewer.getTitleSettings().setTitlePosition(Integer.parseInt(ini.getParameter(SECTION_PRESENTATION, KEY_TITLE_POSITION)));
                        jViewer.getTitleSettings().setTitleAlignment(Integer.parseInt(ini.getParameter(SECTION_PRESENTATION, KEY_TITLE_ALIGNMENT)));
                        jViewer.setHorizontalGap(Integer.parseInt(ini.getParameter(SECTION_PRESENTATION, KEY_HORIZONTAL_GAP)));
                        jViewer.setVerticalGap(Integer.parseInt(ini.getParameter(SECTION_PRESENTATION, KEY_VERTICAL_GAP)));
                        jViewer.setMaintainAspectRatio(Boolean.valueOf(ini.getParameter(SECTION_PRESENTATION, KEY_MAINTAIN_ASPECT_RATIO)));
                        // The stored value has the form "WIDTHxHEIGHT", for example "16x9".
                        StringTokenizer st = new StringTokenizer(ini.getParameter(SECTION_PRESENTATION, KEY_DEFAULT_ASPECT_RATIO));
                        // nextToken("x") returns "16" and also makes "x" the delimiter, so the
                        // following nextToken() returns "9", giving a 16 by 9 aspect ratio.
                        jViewer.setAspectRatio(new AspectRatio(new Dimension(Integer.parseInt(st.nextToken("x")), Integer.parseInt(st.nextToken())), 0));
                        jViewer.setImageFormat(ini.getParameter(SECTION_CONNECTION_OPTIONS, KEY_FORMAT));
                    }
                });
            } catch (final InterruptedException e) {
                throw new RuntimeException(e);
            } catch (final InvocationTargetException e) {
                throw new RuntimeException(e);
            }

            // A single resolution key sets both live and playback resolution; saveTo writes only
            // the live resolution.
            jViewer.setLiveResolution(ini.getParameter(SECTION_CONNECTION_OPTIONS, KEY_RESOLUTION));
            jViewer.setPlaybackResolution(ini.getParameter(SECTION_CONNECTION_OPTIONS, KEY_RESOLUTION));
            jViewer.setRate(Integer.parseInt(ini.getParameter(SECTION_CONNECTION_OPTIONS, KEY_RATE)));
            jViewer.setNumberOfBuffers(Integer.parseInt(ini.getParameter(SECTION_CONNECTION_OPTIONS, KEY_NUMBER_OF_BUFFERS)));
            jViewer.setPacketSize(Integer.parseInt(ini.getParameter(SECTION_CONNECTION_OPTIONS, KEY_PACKET_SIZE)));
            // A missing count throws NumberFormatException; a count of 0 loads no connections.
            int numberOfConnections = Integer.parseInt(ini.getParameter(SECTION_CONNECTIONS, KEY_NUMBER_OF_CONNECTIONS));
            for (int c = 0; c < numberOfConnections; c++) {
                final String host;
                final int camera;
                final int position;
                Protocol protocol;
                StringTokenizer st;
                try {
                    // Each entry splits on commas into host, camera, position and an optional
                    // protocol, for example "cam-host, 2, 3, HTTP".
                    String parameter = ini.getParameter(SECTION_CONNECTIONS, KEY_CONNECTION[c]);
                    // A slot below the stored count with no entry counts as corrupt input, and the
                    // whole load stops.
                    if (parameter == null) {
                        throw new IOException("Connection " + (c + 1) + " has missing data.");
                    }
                    st = new StringTokenizer(parameter, ",");
                    host = st.nextToken().trim();
                    // When the host matches a device in the site tree, that device's properties
                    // are added to its host data and the viewer's current format and live
                    // resolution are set again to their own values.
                    final MineRioDevice mineRioDevice = siteTree.getImageServerFromAddress(Hosts.fromString(host));
                    if (mineRioDevice != null) {
                        siteTree.addImageServerPropertiesToHostData(mineRioDevice);
                        jViewer.setImageFormat(jViewer.getImageFormat());
                        jViewer.setLiveResolution(jViewer.getLiveResolution());
                    }
                    camera = Integer.parseInt(st.nextToken().trim());
                    position = Integer.parseInt(st.nextToken().trim());
                } catch (final NoSuchElementException e) {
                    // A missing host, camera or position token ends the load with the corrupt-file
                    // message that run shows to the user.
                    throw new IOException(Common.FILE_IS_CORRUPT);
                }
                try {
                    // The fourth token is optional: if it is absent, or names no Protocol
                    // constant, HTTP is used, and only the unknown-name case is logged.
                    protocol = Protocol.valueOf(st.nextToken().trim());
                } catch (final NoSuchElementException ignored) {
                    // no protocol given, default to HTTP
                    protocol = Protocol.HTTP;
                } catch (final IllegalArgumentException e) {
                    // unknown protocol, default to HTTP
                    Logger.getLogger(PresetIO.class).error("", e);
                    protocol = Protocol.HTTP;
                }
                // Connections are added one by one in file order, each at the position it was
                // saved with.
                jViewer.addConnection(ImageSources.fromHostProtocolAndCamera(Hosts.fromString(host), protocol, camera), position);
            }
            } finally {
                // Listeners are notified only after this finally block completes without an
                // exception.
                jViewer.endUpdate();
            }

            // notify listeners that a preset has been loaded
            ViewerProperties.loadPreset.changed(jViewer, null, null);
        }
    }

    /**
     * Writes the viewer's current settings and connections to the file, holding the viewer lock so
     * the connection list is read in one consistent state.
     */
    public static void saveTo(final JViewer jViewer, final File f) throws IOException {
        synchronized (jViewer.lock) {

            final IniFile ini = new IniFile(f, true);

            // presentation settings
            ini.setParameter(SECTION_PRESENTATION, KEY_TITLES_VISIBLE, String.valueOf(jViewer.getTitleSettings().isTitlesAreVisible()));
            // Booleans are written as "true" or "false" and numbers in decimal, the forms loadFrom
            // parses back.
            ini.setParameter(SECTION_PRESENTATION, KEY_TITLE_POSITION, String.valueOf(jViewer.getTitleSettings().getTitlePosition()));
            ini.setParameter(SECTION_PRESENTATION, KEY_TITLE_ALIGNMENT, String.valueOf(jViewer.getTitleSettings().getTitleAlignment()));
            ini.setParameter(SECTION_PRESENTATION, KEY_TITLES_INCLUDE_SYSTEM_NAME, String.valueOf(jViewer.getTitleSettings().isTitlesIncludeSystemName()));
            ini.setParameter(SECTION_PRESENTATION, KEY_TITLES_INCLUDE_CAMERA_NUMBER, String.valueOf(jViewer.getTitleSettings().isTitlesIncludeCameraNumber()));
            ini.setParameter(SECTION_PRESENTATION, KEY_TITLES_INCLUDE_CAMERA_NAME, String.valueOf(jViewer.getTitleSettings().isTitlesIncludeCameraName()));
            ini.setParameter(SECTION_PRESENTATION, KEY_TITLES_INCLUDE_DATE, String.valueOf(jViewer.getTitleSettings().isTitlesIncludeDate()));
            ini.setParameter(SECTION_PRESENTATION, KEY_TITLES_INCLUDE_TIME, String.valueOf(jViewer.getTitleSettings().isTitlesIncludeTime()));
            ini.setParameter(SECTION_PRESENTATION, KEY_TITLES_USE_24HR_FORMAT, String.valueOf(jViewer.getTitleSettings().isTitlesUse24HourFormat()));
            ini.setParameter(SECTION_PRESENTATION, KEY_HIDE_TIMEZONE, String.valueOf(jViewer.getTitleSettings().isHideTimezone()));
            ini.setParameter(SECTION_PRESENTATION, KEY_TITLES_USE_GMT_OFFSET, String.valueOf(jViewer.getTitleSettings().isTitlesUseGMTOffset()));
            ini.setParameter(SECTION_PRESENTATION, KEY_MAINTAIN_ASPECT_RATIO, String.valueOf(jViewer.isMaintainAspectRatio()));
            // Written as "WIDTHxHEIGHT", the form loadFrom splits on "x".
            ini.setParameter(SECTION_PRESENTATION, KEY_DEFAULT_ASPECT_RATIO, jViewer.getDefaultAspectRatio().width + "x" + jViewer.getDefaultAspectRatio().height);
            ini.setParameter(SECTION_PRESENTATION, KEY_HORIZONTAL_GAP, String.valueOf(jViewer.getHorizontalGap()));
            ini.setParameter(SECTION_PRESENTATION, KEY_VERTICAL_GAP, String.valueOf(jViewer.getVerticalGap()));

            // connection settings
            ini.setParameter(SECTION_CONNECTION_OPTIONS, KEY_RESOLUTION, jViewer.getLiveResolution());
            // loadFrom applies this format on the event dispatch thread together with the
            // presentation settings.
            ini.setParameter(SECTION_CONNECTION_OPTIONS, KEY_FORMAT, jViewer.getImageFormat());
            ini.setParameter(SECTION_CONNECTION_OPTIONS, KEY_RATE, String.valueOf(jViewer.getRate()));
            ini.setParameter(SECTION_CONNECTION_OPTIONS, KEY_NUMBER_OF_BUFFERS, String.valueOf(jViewer.getNumberOfBuffers()));
            ini.setParameter(SECTION_CONNECTION_OPTIONS, KEY_PACKET_SIZE, String.valueOf(jViewer.getPacketSize()));

            // viewer layout settings
            ini.setParameter(SECTION_LAYOUT, KEY_VIEWER_LAYOUT, jViewer.getLayoutPlugin().getClass().getName());
            // The plugin's class name is stored so loadFrom can rebuild it by reflection with
            // Class.forName.
            ini.setParameter(SECTION_LAYOUT, KEY_VIEWER_LAYOUT_LAYOUT, jViewer.getLayoutPlugin().getLayout().layout);

            // connections
            final List<ViewerConnection> connections = jViewer.getConnectionList().connections;
            // The count is written first; loadFrom reads exactly this many connection keys.
            ini.setParameter(SECTION_CONNECTIONS, KEY_NUMBER_OF_CONNECTIONS, String.valueOf(connections.size()));
            for (int c = 0; c < connections.size(); c++) {
                // Each connection's toString() becomes the entry; loadFrom expects it to split on
                // commas into host, camera, position and an optional protocol.
                ini.setParameter(SECTION_CONNECTIONS, KEY_CONNECTION[c], connections.get(c).toString());
            }

            // save() runs only after every parameter has been set.
            ini.save();
        }
    }

    /**
     * Loads the preset off the event dispatch thread, then starts live view if the viewer is idle
     * or restarts it otherwise, so new connections take effect either way. This happens even when
     * loadFrom returned early because the layout failed.
     */
    public void run() {
        try {
            PresetIO.loadFrom(viewer, _displayPresetFile, siteTree);
            if (viewer.getState().equals(uk.org.minerio.swing.State.IDLE)) {
                viewer.live();
            } else {
                viewer.restart();
            }
            // Stored only after a load that threw no IOException.
            properties.displayPresetDirectory.set(_displayPresetFile.getParentFile());
            // The tree refresh is queued on the event dispatch thread because this method runs on
            // a worker thread.
            if (viewer.getTelemetryEnabledInMultiway()) {
                //Refresh the tree in a thread-safe manner.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        siteTree.refreshSelectedNode();
                    }
                });
            }
        } catch (final IOException ex) {
            // Display the message on the EDT.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Only IOExceptions reach this dialog, for example the corrupt-file or
                    // missing-data messages; runtime exceptions from parsing are not caught here.
                    JOptionPane.showMessageDialog(frame, ex.getMessage(), MineRioObserVer.UNABLE_TO_LOAD_DISPLAY_PRESET, JOptionPane.ERROR_MESSAGE);
                }
            });
        }
    }
}

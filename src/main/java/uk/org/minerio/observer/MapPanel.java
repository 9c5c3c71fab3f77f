/*
 * Draws a pannable, zoomable map by converting between longitude/latitude and world pixels at the
 * current zoom and painting the tiles that cover the visible area around the centre. For each tile
 * it needs, paintComponent asks getTile, which returns a cached image or marks the tile as loading
 * and fetches it with loadTile on a two-thread daemon pool; the image, or the time of a failure,
 * then goes into an access-ordered cache followed by a repaint. The zoom buttons call setZoom,
 * which rescales the centre by a power of two. setCenterPosition calls lookUpAddress, which
 * rate-limits geocoding, runs it on the same pool and posts the result to the status bar on the
 * event dispatch thread; a one-shot timer repeats a lookup that had to wait.
 */
package uk.org.minerio.observer;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import fj.data.Option;

import org.apache.log4j.Logger;

import uk.org.minerio.geocoding.Geocoder;
import uk.org.minerio.swing.MineRioDialog;

/**
 * An OpenStreetMap-style tile map: 256 pixel tiles in the Web Mercator projection, fetched from
 * the tile server named by the setting (system property) "observer.mapTileServer", a URL
 * pattern with {z}, {x} and {y}; by default a tile server on this machine. Positions are world
 * pixels at the current zoom (see computePosition). With showStreetAddress, the address at the
 * centre is looked up through the location provider and shown in the dialog's status bar.
 */
public class MapPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    public static final String TILE_SERVER_PROPERTY = "observer.mapTileServer";
    public static final String DEFAULT_TILE_SERVER = "http://127.0.0.1:8089/{z}/{x}/{y}.png";
    static final int TILE_SIZE = 256;
    /**
     * At zoom 18 the world is 256 × 2^18 = 67,108,864 pixels wide, so world pixel coordinates
     * still fit in an int.
     */
    private static final int MAX_ZOOM = 18;
    /**
     * Enough for a 1920×1080 view, which touches at most 9 × 6 = 54 tiles.
     */
    private static final int CACHED_TILES = 256;
    private static final long RETRY_FAILED_TILE_MS = 10_000;
    private static final long ADDRESS_INTERVAL_MS = 2_000;

    /**
     * Name of the location provider in use (stored in the "locationProvider" option).
     */
    static String geocoder = "OpenStreetMap";

    private final MineRioDialog dialog;
    private final boolean showStreetAddress;
    private final JPanel overlayPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    /**
     * At zoom 1 the world is 512 pixels square, so a centre of (256, 256) is longitude 0, latitude
     * 0.
     */
    private int zoom = 1;
    private Point center = new Point(TILE_SIZE, TILE_SIZE);

    /** Loaded tiles by "z/x/y"; a failed tile is kept as the time it failed. */
    private final Map<String, Object> tiles = Collections.synchronizedMap(new LinkedHashMap<String, Object>(64, 0.75f, true) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
            // The map was built in access order, so the eldest entry is the tile read or written
            // longest ago and the tiles in view stay. The synchronized wrapper is needed because
            // loader threads write entries while the event thread reads them. Besides images and
            // failure times, an entry can be Boolean.TRUE while its load is queued.
            return size() > CACHED_TILES;
        }
    });
    /**
     * Tile loads and address lookups share these two threads; the threads are daemons, so they do
     * not keep the JVM running.
     */
    private final ExecutorService loader = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "MapPanel");
            t.setDaemon(true);
            return t;
        }
    });
    private boolean addressLookupRunning;
    private long lastAddressLookup;
    /**
     * Starts null, and Point.equals(null) is false, so the first lookup is not skipped as "not
     * moved".
     */
    private Point lastAddressPosition;
    /**
     * One-shot (setRepeats(false) in the constructor); fires on the event thread two seconds after
     * the last restart and tries the lookup again with the centre as it is then.
     */
    private final Timer addressTimer = new Timer((int) ADDRESS_INTERVAL_MS, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            lookUpAddress();
        }
    });

    /**
     * The location provider is written to the static field, so it applies to every MapPanel; a
     * null showStreetAddress fails on unboxing.
     */
    public MapPanel(MineRioDialog dialog, Boolean showStreetAddress, String locationProvider) {
        this.dialog = dialog;
        this.showStreetAddress = showStreetAddress.booleanValue();
        geocoder = locationProvider;
        // With no layout manager, the overlay panel shows only because it is given fixed bounds
        // below.
        setLayout(null);
        setBackground(Color.lightGray);
        addressTimer.setRepeats(false);
        JButton zoomIn = new JButton("+");
        zoomIn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setZoom(zoom + 1);
            }
        });
        JButton zoomOut = new JButton("-");
        zoomOut.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setZoom(zoom - 1);
            }
        });
        overlayPanel.setOpaque(false);
        overlayPanel.add(zoomIn);
        overlayPanel.add(zoomOut);
        overlayPanel.setBounds(0, 0, 120, 40);
        add(overlayPanel);
    }

    public static void setGeoCoder(Geocoder coder) {
        geocoder = coder.toString();
    }

    public static Geocoder getGeoCoder() {
        return Geocoder.forName(geocoder);
    }

    public void setLocationProvider(String locationProvider) {
        geocoder = locationProvider;
    }

    public JPanel getOverlayPanel() {
        return overlayPanel;
    }

    public int getZoom() {
        return zoom;
    }

    /**
     * Changes the zoom level (0 to 18), keeping the same place in the centre.
     */
    public void setZoom(int newZoom) {
        // Clamping makes "+" at zoom 18 and "-" at zoom 0 do nothing beyond a repaint.
        newZoom = Math.max(0, Math.min(MAX_ZOOM, newZoom));
        int shift = newZoom - zoom;
        if (shift > 0) {
            // Each zoom step doubles the world's size, so the centre is scaled to stay on the same
            // place: from zoom 3 to 5, (1000, 600) becomes (4000, 2400).
            center = new Point(center.x << shift, center.y << shift);
        } else if (shift < 0) {
            // The arithmetic shift rounds down: two steps out turns (1003, 601) into (250, 150).
            center = new Point(center.x >> -shift, center.y >> -shift);
        }
        zoom = newZoom;
        repaint();
    }

    public Point getCenterPosition() {
        return center;
    }

    /**
     * The position is copied, so later changes to the caller's Point do not move the map. The
     * lookup runs even when the centre is unchanged, and lookUpAddress itself returns early if
     * that spot was already looked up.
     */
    public void setCenterPosition(Point position) {
        if (!position.equals(center)) {
            center = new Point(position);
            repaint();
        }
        lookUpAddress();
    }

    /**
     * The world pixel at the current zoom of a position given as x = longitude, y = latitude.
     */
    public Point computePosition(Point2D.Double lonLat) {
        // size is the world's width in pixels; the shift is done on a long. At zoom 1, (lon 0, lat
        // 0) gives x = 180/360 × 512 = 256 and, because tan 0 + 1/cos 0 = 1 and log 1 = 0, y = 0.5
        // × 512 = 256.
        double size = TILE_SIZE * (double) (1L << zoom);
        double x = (lonLat.x + 180.0) / 360.0 * size;
        double lat = Math.toRadians(lonLat.y);
        double y = (1.0 - Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI) / 2.0 * size;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    /**
     * The longitude (x) and latitude (y) of a world pixel at the current zoom.
     */
    public Point2D.Double getLongitudeLatitude(Point position) {
        double size = TILE_SIZE * (double) (1L << zoom);
        double lon = position.x / size * 360.0 - 180.0;
        // The inverse of computePosition: at zoom 1, (256, 256) gives (0, 0) and (512, 0) gives
        // longitude 180, latitude about 85.05.
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * position.y / size))));
        return new Point2D.Double(lon, lat);
    }

    public void clearStatusBar() {
        dialog.getStatusBar().setMainMessage("");
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int tiles1D = 1 << zoom;
        // left and top are the world pixel at the panel's top-left corner.
        int left = center.x - getWidth() / 2;
        int top = center.y - getHeight() / 2;
        // floorDiv keeps a view reaching past the world's left or top edge right: left = -100
        // gives firstX = -1, drawn at px = -156.
        int firstX = Math.floorDiv(left, TILE_SIZE);
        int firstY = Math.floorDiv(top, TILE_SIZE);
        int lastX = Math.floorDiv(left + getWidth(), TILE_SIZE);
        int lastY = Math.floorDiv(top + getHeight(), TILE_SIZE);
        // Rows are clamped to the world because latitude does not wrap; outside it only the
        // background shows.
        for (int ty = Math.max(0, firstY); ty <= Math.min(tiles1D - 1, lastY); ty++) {
            for (int tx = firstX; tx <= lastX; tx++) {
                int px = tx * TILE_SIZE - left;
                int py = ty * TILE_SIZE - top;
                // Columns are not clamped, and floorMod wraps them so the map repeats sideways: at
                // zoom 1, tx = -1 draws tile 1.
                BufferedImage tile = getTile(zoom, Math.floorMod(tx, tiles1D), ty);
                if (tile != null) {
                    g.drawImage(tile, px, py, TILE_SIZE, TILE_SIZE, null);
                } else {
                    g.setColor(Color.gray);
                    g.drawRect(px, py, TILE_SIZE, TILE_SIZE);
                }
            }
        }
    }

    /**
     * The tile if it is loaded; otherwise its loading is started and null returned.
     */
    private BufferedImage getTile(final int z, final int x, final int y) {
        final String key = z + "/" + x + "/" + y;
        Object tile = tiles.get(key);
        if (tile instanceof BufferedImage) {
            return (BufferedImage) tile;
        }
        // A tile that failed less than ten seconds ago stays blank; after that it falls through
        // and is fetched again.
        if (tile instanceof Long && System.currentTimeMillis() - ((Long) tile).longValue() < RETRY_FAILED_TILE_MS) {
            return null;
        }
        if (tile == Boolean.TRUE) {
            return null; // loading
        }
        // The marker is stored before the load is queued, so repaints during the load do not queue
        // it again.
        tiles.put(key, Boolean.TRUE);
        loader.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    tiles.put(key, loadTile(z, x, y));
                    repaint();
                } catch (IOException e) {
                    Logger.getLogger(MapPanel.class).warn("Unable to load map tile " + key + ": " + e);
                    // The failure time replaces the marker, which starts the retry delay checked
                    // above.
                    tiles.put(key, Long.valueOf(System.currentTimeMillis()));
                }
            }
        });
        return null;
    }

    static URL tileUrl(int z, int x, int y) throws IOException {
        // The property is read on every call, so a changed pattern applies to the next tile
        // fetched; a malformed result throws MalformedURLException, an IOException, and getTile
        // records it as a failed tile.
        String pattern = System.getProperty(TILE_SERVER_PROPERTY, DEFAULT_TILE_SERVER);
        return new URL(pattern.replace("{z}", String.valueOf(z)).replace("{x}", String.valueOf(x))
                .replace("{y}", String.valueOf(y)));
    }

    static BufferedImage loadTile(int z, int x, int y) throws IOException {
        HttpURLConnection c = (HttpURLConnection) tileUrl(z, x, y).openConnection();
        // The timeouts bound how long a pool thread waits to connect and between reads.
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        InputStream in = c.getInputStream();
        try {
            BufferedImage image = ImageIO.read(in);
            // ImageIO.read gives null when no reader recognises the data; as an IOException, this
            // is recorded as a failed tile.
            if (image == null) {
                throw new IOException("not an image");
            }
            return image;
        } finally {
            in.close();
        }
    }

    /**
     * Shows the address at the centre in the status bar, looked up at most every two seconds and
     * only when the centre has moved.
     */
    private synchronized void lookUpAddress() {
        final long now = System.currentTimeMillis();
        // Nothing to do when addresses are off or the centre is where the last lookup was made.
        if (!showStreetAddress || center.equals(lastAddressPosition)) {
            return;
        }
        if (addressLookupRunning || now - lastAddressLookup < ADDRESS_INTERVAL_MS) {
            // Busy or too soon: restarting the timer resets its countdown, so a burst of moves
            // ends in one lookup two seconds after the last.
            addressTimer.restart();
            return;
        }
        addressLookupRunning = true;
        lastAddressLookup = now;
        // The state is set under the monitor before the task is queued, so a call arriving
        // meanwhile sees the lookup as running.
        lastAddressPosition = new Point(center);
        // Converted now, while the zoom matches the centre, because the zoom may change before the
        // task runs.
        final Point2D.Double lonLat = getLongitudeLatitude(center);
        final Geocoder coder = getGeoCoder();
        loader.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // getAddress takes latitude first, and lonLat.y is the latitude.
                    final Option<String> address = coder.getAddress(lonLat.y, lonLat.x);
                    if (address.isSome()) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                dialog.getStatusBar().setMainMessage(address.some());
                            }
                        });
                    }
                } catch (IOException e) {
                    Logger.getLogger(MapPanel.class).warn("Unable to look up the address with " + coder + ": " + e);
                } finally {
                    // Cleared under the panel's monitor, the same lock lookUpAddress holds, and in
                    // finally, so a failed lookup does not block later ones.
                    synchronized (MapPanel.this) {
                        addressLookupRunning = false;
                    }
                }
            }
        });
    }
}

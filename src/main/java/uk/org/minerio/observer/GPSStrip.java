/*
 * Overlays a GPS text strip on the viewer panels: apply builds an instance and registers its
 * comment listener with the viewer. Each comment that carries latitude, longitude and speed is
 * handled on the event dispatch thread. There, every viewer position whose connections match the
 * comment's host and camera number gets the speed formatted in the configured units and an HTML
 * string set on its subtext, which is attached to the bottom of the video card the first time. The
 * unit, radar and speed settings and the font size are static, so each construction replaces them
 * for all existing strips.
 */
package uk.org.minerio.observer;

import java.text.NumberFormat;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import uk.org.minerio.awt.ViewerConnection;
import uk.org.minerio.event.CommentEvent;
import uk.org.minerio.event.CommentListener;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.swing.JViewerPanel;
import uk.org.minerio.util.SpeedUnits;

/** Add a GPS strip to the Image Viewer.
 * This adds the capability of interpreting the comments for GPS data
 * and to show this in the panel.
 *
 */
public class GPSStrip {
    public final JViewer viewer;

    /**
     * Shared by every instance and replaced by each constructor call. It is compared with the
     * kilometre and mile unit strings, and any other value shows knots.
     */
    public static ObserverProperties.Property<String> speedUnits;

    public static ObserverProperties.Property<Boolean> showRadar;

    public static ObserverProperties.Property<Boolean> showGPSSpeed;

    /**
     * Inserted unescaped into the size attribute of the generated font element.
     */
    public static int fontSize;

    private final NumberFormat twoDecimalPlaces = NumberFormat.getNumberInstance();
    {
        twoDecimalPlaces.setMaximumFractionDigits(2);
    }

    public GPSStrip(
            JViewer viewer,
            ObserverProperties.Property<String> speedUnits,
            ObserverProperties.Property<Boolean> showRadar,
            ObserverProperties.Property<Boolean> showGPSSpeed,
            int fontSize
    ) {
        this.viewer = viewer;
        GPSStrip.speedUnits = speedUnits;
        GPSStrip.showRadar = showRadar;
        GPSStrip.showGPSSpeed = showGPSSpeed;
        GPSStrip.fontSize = fontSize;
    }

    /**
     * Public so that apply can register it. The checks run on whatever thread delivers comments,
     * and the display work is handed to the event dispatch thread.
     */
    public final CommentListener listener = new CommentListener() {
        public void processCommentEvent(final CommentEvent comment) {

            // Only comments carrying a latitude, longitude and speed
            // are shown.
            String latitude = comment.getLattitude();
            String longitude = comment.getLongitude();
            String speed = comment.getSpeed();

            // Missing or empty values leave the strip unchanged, so the last shown position stays
            // on screen.
            if (latitude == null || latitude.isEmpty()
                    || longitude== null || longitude.isEmpty()
                    || speed == null || speed.isEmpty()
                    ) {
                return;
            }

            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Viewer positions are one-based, hence panelIndex+1 for both the panel and
                    // its connections.
                    for (int panelIndex = 0; panelIndex < viewer.getNumberOfViewerPanels(); panelIndex++) {
                        JViewerPanel panel = viewer.getViewerPanelAtPosition(panelIndex+1);
                        for (ViewerConnection connection : viewer.getConnectionAtPosition(panelIndex+1)) {
                            // The camera number is compared as text, so the comment number must
                            // equal String.valueOf of the camera exactly: "3" matches but "03"
                            // does not.
                            if (comment.getHost().equals(connection.getHost())
                                    && String.valueOf(connection.getCamera()).equals(comment.getNumber())) {
                                // Convert the speed from knots into the chosen units.
                                String speedToPresent;
                                // For example, "10" becomes "18.52" plus the kilometre unit. A
                                // speed that fails to parse is logged and shown unconverted with
                                // the knots unit.
                                if (speedUnits.get().equals(SpeedUnits.KILOMETRE_SPEED_STRING)) {
                                    try {
                                        double converted = Double.parseDouble(speed)*1.852;
                                        speedToPresent = twoDecimalPlaces.format(converted)
                                                + " " + SpeedUnits.KILOMETRE_SPEED_STRING;
                                    } catch (NumberFormatException e) {
                                        Logger.getLogger(getClass()).error("", e);
                                        speedToPresent = speed + " " + SpeedUnits.KNOTS_SPEED_STRING;
                                    }
                                }
                                else
                                if (speedUnits.get().equals(SpeedUnits.MILES_SPEED_STRING)) {
                                    try {
                                        // For example, "10" gives 11.5077945, which is shown as
                                        // "11.51" with the mile unit.
                                        double converted = Double.parseDouble(speed)*1.15077945;
                                        speedToPresent = twoDecimalPlaces.format(converted)
                                                + " " + SpeedUnits.MILES_SPEED_STRING;
                                    } catch (NumberFormatException e) {
                                        Logger.getLogger(getClass()).error("", e);
                                        speedToPresent = speed + " " + SpeedUnits.KNOTS_SPEED_STRING;
                                    }
                                }
                                else {
                                    speedToPresent = speed + " " + SpeedUnits.KNOTS_SPEED_STRING;
                                }

                                // Comment values are escaped before they are placed inside the
                                // HTML markup built below.
                                String lowerDisplayString = "Lat: "+ escapeHtml(latitude) + " Long: " + escapeHtml(longitude);
                                if (showGPSSpeed.get()) {
                                    lowerDisplayString += " Speed: " + escapeHtml(speedToPresent);
                                }
                                // The radar reading goes on a second line when enabled and present.
                                if (showRadar.get()) {
                                    // The radar value goes on a second line only when the setting
                                    // is on and the comment carries one; all three branches wrap
                                    // the text in the same font element.
                                    if (!comment.getRadar().isNone()) {
                                        lowerDisplayString = "<html><font size=\""+fontSize+"\">"+lowerDisplayString + "<br>" + "RADAR: " + escapeHtml(String.valueOf(comment.getRadar().some()))+"</font></html>";
                                    }
                                    else {
                                        lowerDisplayString = "<html><font size=\""+fontSize+"\">"+lowerDisplayString+"</font></html>";
                                    }
                                }
                                else {
                                    lowerDisplayString = "<html><font size=\""+fontSize+"\">"+lowerDisplayString+"</font></html>";
                                }
                                panel.subtext.setText(lowerDisplayString);
                                // The subtext is added to the south edge of the video card only
                                // while it has no parent, so later comments just replace its text.
                                if (panel.subtext.getParent() == null) {
                                    panel.getVideoCard().add(panel.subtext,
                                            java.awt.BorderLayout.SOUTH);
                                    panel.revalidate();
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Escapes the five HTML-special characters. For example, a<b becomes a&lt;b.
     */
    private static String escapeHtml(String text) {
        // Builds a new string one character at a time; text without special characters comes back
        // unchanged, and a null argument throws at text.length().
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Entry point for the strip. Calling it again adds a second listener and replaces the shared
     * settings.
     */
    public static void apply(JViewer viewer,
                             ObserverProperties.Property<String> speedUnits,
                             ObserverProperties.Property<Boolean> showRadar,
                             ObserverProperties.Property<Boolean> showGPSSpeed,
                             int fontSize) {
        GPSStrip strip = new GPSStrip(viewer, speedUnits, showRadar, showGPSSpeed, fontSize);
        viewer.addCommentListener(strip.listener);
    }
}

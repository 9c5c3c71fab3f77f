/*
 * Collects uncaught errors for a Swing application and optionally posts them, with basic system
 * details, to a local report address. reportError records each accepted Throwable in the shared
 * exceptions map, marked as not yet sent, and drops any that arrive within a minute of the last
 * accepted one. A background thread then submits it at once if automatic sending is on. submit
 * builds the form fields, checks the configured address, posts, and on success lets the caller
 * mark the entry as sent. The paired ErrorTrackerUI reads the same map to let the user browse,
 * comment on, send or clear the entries.
 */
package uk.org.minerio.swing.common;

import fj.P1;
import fj.data.Option;

import java.awt.Color;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public final class ErrorTracker {

    /**
     * System property with the URL error reports are posted to (e.g.
     * http://127.0.0.1:8080/ApplicationReporting/report.php). It must name this machine; unset,
     * no report is sent.
     */
    public static final String REPORT_URL_PROPERTY = "uk.org.minerio.errorReportUrl";

    /**
     * The bundle is looked up by this class's full name, and every user-visible string below is
     * read from it when the class loads, so a missing key fails class initialisation with a
     * MissingResourceException.
     */
    private static final ResourceBundle resources = ResourceBundle.getBundle(ErrorTracker.class.getName());
    static final String AN_INTERNAL_ERROR_OCCURRED = resources.getString("AnInternalErrorOccurred");

    private final String productName;
    private final String version;

    /**
     * Evaluated through _1() each time it is needed, so the setting is read at the moment of
     * reporting or sending and can change while the program runs.
     */
    private final P1<Boolean> sendErrorsAutomatically;

    private static final String NO_IDENTIFYING_INFORMATION_WILL_BE_SENT_ONLY_THE_FOLLOWING = resources.getString("NoIdentifyingInformationWillBeSentOnlyTheFollowing");
    private static final String PRODUCT_NAME = resources.getString("ProductName");
    private static final String VERSION = resources.getString("Version");
    private static final String OPERATING_SYSTEM = resources.getString("OperatingSystem");
    private static final String JAVA_VENDOR = resources.getString("JavaVendor");
    private static final String JAVA_VERSION = resources.getString("JavaVersion");
    private static final String LANGUAGE = resources.getString("Language");
    private static final String COUNTRY = resources.getString("Country");
    static final String WHAT_WERE_YOU_DOING_AT_THE_TIME_OR_ANY_OTHER_USEFUL_INFORMATION = resources.getString("WhatWereYouDoingAtTheTimeOrAnyOtherUsefulInformation");
    static final String SEND = resources.getString("Send");
    /**
     * Parent for the thank-you dialog and for the error dialog built by ErrorTrackerUI.
     */
    final JFrame frame;
    private static final String THANK_YOU_FOR_REPORTING_THE_ERROR = resources.getString("ThankYouForReportingTheError");
    static final String COPY_TO_CLIPBOARD = resources.getString("CopyToClipboard");
    static final String CONFIGURE = resources.getString("Configure");
    /**
     * When present, the error dialog shows a Configure link that runs this action.
     */
    final Option<Runnable> configureAction;

    /** The key for map 'exceptions' is the exception reported
    The value is a boolean of whether the exception has been submitted. */
    final Map<Throwable, Boolean> exceptions = new LinkedHashMap<Throwable, Boolean>();

    public final ErrorTrackerUI ui = new ErrorTrackerUI(this);
    public static final String CLEAR = resources.getString("Clear");
    static final String NO_ERRORS_TO_REPORT = resources.getString("NoErrorsToReport");

    /**
     * @param configureAction This Runnable is invoked when you click the Configure button in the error reporting pane.
     */
    public ErrorTracker(JFrame frame, final String productName, String version, Option<Runnable> configureAction, P1<Boolean> sendErrorsAutomatically) {
        this.frame = frame;
        this.productName = productName;
        this.version = version;
        this.configureAction = configureAction;
        this.sendErrorsAutomatically = sendErrorsAutomatically;
    }

     /**
      * Starts at 0, so the first report always passes the one-minute check because the current
      * clock is far past 60000 ms.
      */
     private volatile long lastReportTime = 0;
    
    /** Record the exception for later and optional reporting.
     *  Users can deliberately decline to report the exception.
     *  Errors reported within a minute of the last recorded one are dropped.
     */
    public void reportError(final Throwable e) {
        final long newTime = System.currentTimeMillis();
        // Example: with the last accepted report at 1000 ms, one at 50000 ms differs by 49000 and
        // is dropped without being stored, while one at 61000 ms is accepted.
        if(newTime - lastReportTime < 60000) {
            return;
        }


        // False means not yet submitted; reporting the same Throwable object again keeps its
        // original place in the insertion-ordered map but resets it to false.
        exceptions.put(e, false);

        ui.model.updated();

        // The post runs off the caller's thread so a slow or failing network never blocks it; with
        // automatic sending off, nothing is submitted here and the entry waits for the user.
        new Thread() {
            @Override
            @SuppressWarnings("CallToThreadDumpStack")
            public void run() {
                try {
                    if (sendErrorsAutomatically._1()) {
                        if (submit(e, Option.<String>none())) {
                            exceptions.put(e, true);

                            // The model refresh after a successful send is pushed onto the Swing
                            // event thread because this code runs on the background thread.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    ui.model.updated();
                                }
                            });
                        }
                    }
                }
                catch (RuntimeException ex) {
                    Logger.getLogger(getClass()).error("", ex);
                }
            }
        }.start();

        // Only accepted reports move the timestamp, so dropped ones do not extend the quiet
        // period.
        lastReportTime = newTime;
    }

    /**
     * Shows the user the exact text that will be sent: the stack trace inside a pre block, then
     * each field taken from the map built by httpParameters, so a missing key shows as "null".
     */
    String exceptionAsHtml(String stackTrace, Map<String, String> parameters) {
        String text = "<html>" + AN_INTERNAL_ERROR_OCCURRED + "<p>" + NO_IDENTIFYING_INFORMATION_WILL_BE_SENT_ONLY_THE_FOLLOWING + "<p><pre><code>" + stackTrace;
        text += "</code></pre><p>" + PRODUCT_NAME + ": " + productName;
        text += "<br>" + VERSION + ": " + version;
        text += "<br>" + OPERATING_SYSTEM + ": " + parameters.get("OS");
        text += "<br>" + JAVA_VENDOR + ": " + parameters.get("JavaVendor");
        text += "<br>" + JAVA_VERSION + ": " + parameters.get("JavaVersion");
        text += "<br>" + LANGUAGE + ": " + parameters.get("Language");
        text += "<br>" + COUNTRY + ": " + parameters.get("Country");
        text += "</html>";
        return text;
    }

    /**
     * Builds the form fields for the POST, with the stack trace under "Text"; system properties
     * that are unset are stored as null values.
     */
    Map<String, String> httpParameters(String text) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("Text", text);
        parameters.put("ProductName", productName);
        parameters.put("Version", version);
        parameters.put("OS", System.getProperty("os.name") + ' ' + System.getProperty("os.version"));
        parameters.put("JavaVendor", System.getProperty("java.vendor"));
        parameters.put("JavaVersion", System.getProperty("java.version"));
        parameters.put("Language", System.getProperty("user.language"));
        parameters.put("Country", System.getProperty("user.country"));
        return parameters;
    }

    /**
     * Returns the full printStackTrace output, including any "Caused by" sections, captured into a
     * string.
     */
    String exceptionToString(Throwable e) {
        StringWriter s = new StringWriter();
        PrintWriter w = new PrintWriter(s);
        e.printStackTrace(w);
        w.close();
        return s.toString();
    }

    /**
     * Example: "java.lang.Error: x\n\tat A.b" gives "java.lang.Error: x"; text with no "\n" is
     * returned whole, and a "\r" before the "\n" stays in the result.
     */
    static String firstLine(String multiline) {
        int newline = multiline.indexOf("\n");
        return newline >= 0? multiline.substring(0, newline) : multiline;
    }

    /**
     * Returns true only when the post completed and its response was read; an unset address, a
     * host that is not this machine, or any IOException returns false so the entry stays unsent.
     */
    boolean submit(final Throwable throwable, Option<String> userComment) {
        String trace = exceptionToString(throwable);

        Map<String, String> parameters = httpParameters(trace);
        // The Option is iterated, so the loop body runs once when there is a comment and not at
        // all otherwise.
        for(String comment: userComment) {
            parameters.put("UserComment", comment);
        }
        
        try {
            // Reports go only to the address the setting names, and only on this machine; with no
            // setting nothing is sent.
            final String reportUrl = System.getProperty(REPORT_URL_PROPERTY, "").trim();
            if (reportUrl.isEmpty()) {
                Logger.getLogger(getClass()).info("Error report not sent: " + REPORT_URL_PROPERTY + " is not set");
                return false;
            }
            // A malformed address, or a host that cannot be resolved on the next line, throws an
            // IOException subclass and so ends in the catch below, returning false.
            final URL url = new URL(reportUrl);
            if (!InetAddress.getByName(url.getHost()).isLoopbackAddress()) {
                Logger.getLogger(getClass()).warn("Error report not sent: " + url.getHost() + " is not this machine");
                return false;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(ClientHttpRequest.post(url, parameters), "UTF-8"));

            final StringBuilder builder = new StringBuilder();
            String line;
            // The response body is rebuilt line by line, each line ending in "\n".
            while((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }

            // Feedback is shown only for sends the user started; automatic sends stay silent.
            if(!sendErrorsAutomatically._1()) {
                // A response made only of newlines, tabs and spaces counts as empty; any other
                // response is shown in an 800×600 scrolling dialog on the event thread, where the
                // label renders it as HTML if it starts with "<html>".
                if(!builder.toString().replaceAll("\n", "").replaceAll("\t", "").trim().isEmpty()) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            JLabel label = new JLabel(builder.toString());
                            label.setOpaque(true);
                            label.setBackground(Color.white);
                            JScrollPane scrollPane = new JScrollPane(label);
                            scrollPane.setMaximumSize(new Dimension(800, 600));
                            scrollPane.setPreferredSize(new Dimension(800, 600));
                            JOptionPane.showMessageDialog(frame, scrollPane, THANK_YOU_FOR_REPORTING_THE_ERROR, JOptionPane.INFORMATION_MESSAGE);
                        }
                    });
                }
                else {
                    // With an empty response, only the thank-you text is placed on the main status
                    // bar, with 5000 passed as the clear delay.
                    uk.org.minerio.swing.common.JStatusBar.getMainSystemStatusBar().setMainMessageAndClear(THANK_YOU_FOR_REPORTING_THE_ERROR, 5000);
                }
            }

            return true;
        }
        catch (IOException e) {
            Logger.getLogger(getClass()).error("", e);
            return false;
        }
    }

    /**
     * Returns a copy in the order the errors were first recorded, so later changes to the map do
     * not affect it.
     */
    public List<Throwable> exceptionsAsList() {
        return new ArrayList<Throwable>(exceptions.keySet());
    }

}

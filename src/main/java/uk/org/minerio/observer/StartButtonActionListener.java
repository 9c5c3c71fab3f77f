/*
 * Handles the download dialog's start/stop button. When the button shows the start label, it
 * checks the chosen time range and launches one of two downloads; otherwise it aborts the running
 * download on a worker. A filtered download writes to the single file named in the file field.
 * Unless audio is turned off, it first asks the connected viewer's host for its ffwd_audio
 * variable, which decides the audio parameters appended to the request. An unfiltered download
 * treats the file field as a directory and fetches raw data into it. All state is read from and
 * written to the owning dialog.
 */
package uk.org.minerio.observer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

import uk.org.minerio.control.BitMask;
import uk.org.minerio.control.Connection;
import uk.org.minerio.control.ConnectionFactories;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.swing.HttpTask;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.swing.Worker;

final class StartButtonActionListener implements ActionListener {
    private final JDownloadDialog jDownloadDialog;

    StartButtonActionListener(JDownloadDialog jDownloadDialog) {
        this.jDownloadDialog = jDownloadDialog;
    }

    public void actionPerformed(ActionEvent e)
    {
        // The button's label doubles as the state: the start label means idle, and any other label
        // means a download is running, so a click aborts it.
        if (jDownloadDialog.downloadButton.getText().equals(JDownloadDialog.START_DOWNLOAD)) {
            // Disabled at once so a second click cannot start a parallel download; in this method,
            // only the invalid-range branch below enables it again.
            jDownloadDialog.downloadButton.setEnabled(false);
            jDownloadDialog.statusBar.get().setShowProgress(false);

            // When the everything option is both shown and ticked, nothing is fetched and the
            // dialog is told straight away that the download completed.
            if (jDownloadDialog.everything.isVisible() && jDownloadDialog.everything.isSelected()) {
                jDownloadDialog.onDownloadComplete(true);
            } else {

                jDownloadDialog.statusBar.get().setShowIndeterminateProgress();
                jDownloadDialog.statusBar.get().setProgressStringPainted(false);
                jDownloadDialog.statusBar.get().setMainMessage("Download initializing...");

                // Both ends of the range must be positive; otherwise no download begins and the
                // button is enabled again so the user can retry.
                if (jDownloadDialog.timePicker.getStartDateInMillis() > 0 && jDownloadDialog.timePicker.getEndDateInMillis() > 0) {
                    final long start = jDownloadDialog.timePicker.getStartDateInMillis();
                    final long end = jDownloadDialog.timePicker.getEndDateInMillis();
                    jDownloadDialog.pauseViewer.setEnabled(false);
                    if (jDownloadDialog.filtered.getModel().isSelected()) {
                        // In filtered mode the field names a file, so only its parent directory is
                        // created; a bare file name has no parent and getParentFile returns null,
                        // hence the null check.
                        File directory = new File(jDownloadDialog.fileField.getText()).getParentFile();
                        if (directory != null && !directory.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            directory.mkdirs();
                        }

                        // The camera and audio selection becomes the bit mask, which is passed to
                        // the download and also sent as the audmask parameter.
                        final BitMask bitMask = jDownloadDialog.getCamerasAndAudio().setFilter();
                        jDownloadDialog.currentFile = new File(jDownloadDialog.fileField.getText());

                        // With audio off, the request gets no extra parameters and the host is not
                        // queried.
                        if (jDownloadDialog.noAudio.isSelected()) {
                            jDownloadDialog.downloadPARData(start, end, bitMask, jDownloadDialog.fileField.getText(), "");
                        }
                        else {
                            final JViewer vc = jDownloadDialog.getControlSet().getViewerControl();
                            try {
                                // A one-element array lets the anonymous HTTP task record its
                                // answer, since a captured local must be final; it stays false if
                                // the request fails or the reply holds no "0".
                                final boolean[] fastAudio = new boolean[] { false };
                                // The URL is the viewer's protocol and host plus the variable.cgi
                                // query; if it is malformed, control goes to the catch below.
                                final HttpTask getFfwdAudio = new HttpTask(ConnectionFactories.fromURL(new URL(vc.getProtocol().prependTo(vc.getHost().map(Hosts.toString).orSome((String) null)) + "/variable.cgi?variable=ffwd_audio")),
                                                                           vc.getConnectionTimeout()) {
                                    @Override
                                    public void onSuccessfulConnection(Connection conn) {
                                        try {
                                            final BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                                            try {
                                                String line = br.readLine();
                                                // The first reply line is split on commas; any value
                                                // exactly "0", as in "3,0,1", selects the
                                                // fast-forward form of the request.
                                                List<String> values = Arrays.asList(line.split(","));
                                                if (values.contains("0")) {
                                                    fastAudio[0] = true;
                                                }
                                            } finally {
                                                // Closing sits in its own try, so a failure to close
                                                // is only logged and does not mask the read result.
                                                try {
                                                    br.close();
                                                } catch (IOException e) {
                                                    Logger.getLogger(getClass()).error("", e);
                                                }
                                            }
                                        }
                                        catch (IOException e) {
                                            Logger.getLogger(getClass()).error("", e);
                                        }
                                    }
                                };
                                // The host query runs in doInBackground through the dialog's HTTP
                                // manager, and the download starts from afterDone, so the suffix
                                // is chosen only after fastAudio has had its chance to be set.
                                new Worker() {
                                    @Override
                                    protected void doInBackground() throws Exception {
                                        try {
                                            jDownloadDialog.httpManager.isSuccessful(Arrays.asList(getFfwdAudio));
                                        } catch (InterruptedException e1) {
                                            Logger.getLogger(getClass()).error("", e1);
                                        }
                                    }

                                    @Override
                                    public void afterDone() {
                                        // A ticked associated-audio box selects channel 1,
                                        // otherwise channel 2.
                                        final int audioChannel = jDownloadDialog.associatedAudio.isSelected() ? 1 : 2;
                                        // The audmask parameter is added only when the viewer
                                        // reports associated audio; an absent value counts as
                                        // false.
                                        final boolean isAssociatedAudio = vc.associatedAudio().orSome(false);

                                        // Example: with fast audio, a ticked box and associated
                                        // audio, the suffix is
                                        // "&ffmult=0&audmode=inline&audio=1&audmask=" followed by
                                        // the mask in hex; without fast audio, "&ffmult=0" becomes
                                        // "&control=PLAY".
                                        if (fastAudio[0]) {
                                            String suffix;

                                            if (isAssociatedAudio) {
                                                suffix = "&ffmult=0&audmode=inline&audio=" + audioChannel + "&audmask=" + bitMask.toHex();
                                            } else {
                                                suffix = "&ffmult=0&audmode=inline&audio=" + audioChannel;
                                            }

                                            jDownloadDialog.downloadPARData(start, end, bitMask, jDownloadDialog.fileField.getText(), suffix);
                                        } else {
                                            String suffix;

                                            if (isAssociatedAudio) {
                                                suffix = "&control=PLAY&audmode=inline&audio=" + audioChannel + "&audmask=" + bitMask.toHex();
                                            } else {
                                                suffix = "&control=PLAY&audmode=inline&audio=" + audioChannel;
                                            }

                                            jDownloadDialog.downloadPARData(start, end, bitMask, jDownloadDialog.fileField.getText(), suffix);
                                        }
                                    }
                                }.execute();
                            } catch (MalformedURLException ex) {
                                // If the URL cannot be built, the audio query is skipped and the
                                // download goes ahead with no extra parameters, as it does with
                                // audio off.
                                Logger.getLogger(getClass()).error("", ex);
                                jDownloadDialog.downloadPARData(start, end, bitMask, jDownloadDialog.fileField.getText(), "");
                            }
                        }
                    } else {
                        // In raw mode the field names a directory, and the whole path is created
                        // before the download writes into it.
                        File directory = new File(jDownloadDialog.fileField.getText());
                        if (!directory.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            directory.mkdirs();
                        }
                        jDownloadDialog.downloadRawDataBetween(start, end, jDownloadDialog.fileField.getText());
                    }
                } else {
                    // Clears the indeterminate progress and the initializing message shown above
                    // before the button is enabled again.
                    jDownloadDialog.statusBar.get().setShowProgress(false);
                    jDownloadDialog.statusBar.get().setMainMessage("");
                    jDownloadDialog.downloadButton.setEnabled(true);
                }
            }
        } else {
            // The abort is handed to a worker rather than run inside the click handler.
            new Worker() {
                public void doInBackground() {
                    jDownloadDialog.abortDownload();
                }
            }.execute();
        }
    }

}

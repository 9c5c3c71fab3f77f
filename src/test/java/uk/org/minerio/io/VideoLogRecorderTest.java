/*
 * Records the live view of a JViewer to a PAR file. The viewer is shown in a JFrame, connected to
 * camera 1 of a VideoServerProcess and switched to live. Recording is turned on until enough
 * frames have been shown, then the file is loaded with PARFile and its layout entry and video-log
 * records are checked. A second test checks that a recording moved to a path that cannot be
 * written stays where it was.
 */
package uk.org.minerio.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import uk.org.minerio.control.Hosts;
import uk.org.minerio.control.ImageSources;
import uk.org.minerio.event.CommentEvent;
import uk.org.minerio.event.CommentListener;
import uk.org.minerio.io.file.PARFile;
import uk.org.minerio.io.file.PartitionFile;
import uk.org.minerio.io.file.Record;
import uk.org.minerio.io.file.VideoData;
import uk.org.minerio.stubs.VideoServerProcess;
import uk.org.minerio.swing.JVideoButtonEnum;
import uk.org.minerio.swing.JVideoRecordSplitButton;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.swing.common.JStatusBar;

/**
 * Recording the live view to a video log, as the record button does it: the viewer's frames from
 * the video server stand-in go through VideoLogRecorder into a PAR file that holds the layout and
 * the frames with their comments, the file Open video plays back; a recording that cannot be
 * written to the chosen file is kept where it was recorded.
 */
@Timeout(120)
class VideoLogRecorderTest {

	@TempDir
	File temp;

	@Test
	void theLiveViewIsRecordedToAParFileWithItsLayoutAndFrames() throws Exception {
		VideoServerProcess server = new VideoServerProcess(1);
		final JViewer[] viewer = new JViewer[1];
		final JFrame[] frame = new JFrame[1];
		try {
			// The viewer and its frame are built and shown on the event thread.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					viewer[0] = new JViewer();
					frame[0] = new JFrame();
					frame[0].add(viewer[0]);
					frame[0].setSize(320, 240);
					frame[0].setVisible(true);
				}
			});
			// A concurrent set because comment events arrive from the viewer's threads; storing
			// the times also drops repeated events for the same frame.
			final Set<Long> shown = ConcurrentHashMap.newKeySet();
			viewer[0].addCommentListener(new CommentListener() {
				public void processCommentEvent(CommentEvent ce) {
					for (long t : ce.getJulianTimeAsLong()) {
						shown.add(t);
					}
				}
			});
			viewer[0].getDisplayer().setRecordingDirectory(temp);
			viewer[0].getDisplayer().setRecordingFileName("log");
			// addConnection returns an Either whose right side means the camera was connected.
			assertTrue(viewer[0].addConnection(ImageSources.fromHostProtocolAndCamera(Hosts.fromString(server.host()), viewer[0].getProtocol(), 1), 1).isRight());
			viewer[0].live();

			long started = System.currentTimeMillis();
			viewer[0].setRecordVideoLogEnabled(true);
			// Cleared after recording starts so only frames shown during the recording are
			// counted.
			shown.clear();
			long deadline = started + 30000;
			// Over more than a second: PARFile takes a file whose first and last data times (whole
			// seconds) are equal for a damaged one.
			while ((shown.size() < 5 || System.currentTimeMillis() - started < 2500) && System.currentTimeMillis() < deadline) {
				Thread.sleep(100);
			}
			viewer[0].setRecordVideoLogEnabled(false);
			assertTrue(shown.size() >= 5, "frames shown while recording: " + shown.size());

			File log = viewer[0].getDisplayer().getPARFile();
			// The log must land in the recording directory set above.
			assertEquals(temp, log.getParentFile());
			PARFile par = new PARFile(log);
			par.load();
			try {
				// -1L sets every bit of the mask argument.
				Record layout = par.getFirst(PartitionFile.DATATYPE_LAYOUT, -1L);
				assertNotNull(layout);
				assertTrue(new String(par.getEntryData(layout).getData(), "US-ASCII").contains("ViewerLayout.Layout="));

				int frames = 0;
				for (Record r = par.getFirst(PartitionFile.DATATYPE_VIDEO_LOG, -1L); r != null; r = par.getNext(PartitionFile.DATATYPE_VIDEO_LOG, -1L, r, false)) {
					// No record may predate the moment recording was switched on.
					assertTrue(r.getTimestamp() >= started, "recorded at " + r.getTimestamp());
					VideoData data = (VideoData) par.getEntryData(r);
					assertEquals("Camera 1", data.getComment().some().getChannelName());
					frames++;
				}
				assertTrue(frames >= 3, "frames in the log: " + frames);
			} finally {
				par.unload();
			}
		} finally {
			// Stops the viewer before its frame is disposed on the event thread and the server is
			// closed.
			viewer[0].stop();
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					frame[0].dispose();
				}
			});
			server.close();
		}
	}

	@Test
	void theRecordingIsKeptWhenItCannotBeWrittenToTheChosenFile() throws Exception {
		File recording = new File(temp, "log.PAR");
		// A three-byte file is enough for the move to have something to keep.
		Files.write(recording.toPath(), new byte[] { 1, 2, 3 });
		// The destination lies under a regular file, so its folder cannot exist and the move has
		// to fail.
		new JVideoRecordSplitButton(JVideoButtonEnum.RECORD).moveFile(recording, new File(recording, "chosen.PAR"));
		long deadline = System.currentTimeMillis() + 5000;
		// Waits up to 5 seconds for the status bar message, since the failure may be reported
		// after moveFile returns.
		while (!JStatusBar.getMainSystemStatusBar().getMainMessage().getText().startsWith("Recording not written") && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		assertTrue(recording.exists());
	}
}

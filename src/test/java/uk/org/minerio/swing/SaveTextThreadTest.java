package uk.org.minerio.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * "Save with text" from the viewer's context menu: the .txt file written next to the saved image
 * holds the frame's comment lines and then each user text line behind its label.
 */
@Timeout(30)
class SaveTextThreadTest {

	@TempDir
	Path dir;

	@Test
	void commentLinesAreFollowedByOneLabelledLinePerUserLine() throws Exception {
		final JViewer[] viewer = new JViewer[1];
		// JViewer is built on the event thread.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				viewer[0] = new JViewer();
			}
		});
		viewer[0].setCommentText("Site-Id: VideoServer\nNumber: 3");
		viewer[0].setUserText("gate left open\nvan at the door");
		File file = dir.resolve("frame.txt").toFile();

		// Joined before reading, so the file is complete.
		SaveTextThread thread = new SaveTextThread(viewer[0], file);
		thread.start();
		thread.join();

		assertEquals(Arrays.asList("Site-Id: VideoServer", "Number: 3",
				JViewer.USER_IMAGE_TEXT_ID_LABEL + "gate left open",
				JViewer.USER_IMAGE_TEXT_ID_LABEL + "van at the door"),
				Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
		// Pins the label's text, so a changed label fails here as well as above.
		assertEquals("User text: ", JViewer.USER_IMAGE_TEXT_ID_LABEL);
	}
}

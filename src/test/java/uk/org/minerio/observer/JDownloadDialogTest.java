/*
 * Tests JDownloadDialog against a VideoServerProcess bound to another loopback address. PAR,
 * plain-file and raw downloads are checked by reading the written files back. A downloaded PAR
 * file is exported to AVI and to a DVD-Video ISO through the ParExport stage chain. The tests also
 * cover the saved download settings, removal of an export's temporary download, and the error
 * messages for bad requests. One dialog, viewer window and server are built once in start and
 * shared, so each helper clears the status bar before waiting for "Download complete." and polls
 * the event thread for status, error boxes and file choosers.
 */
package uk.org.minerio.observer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import fj.data.Option;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import uk.org.minerio.control.BitMask;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.dvd.DvdBurn;
import uk.org.minerio.dvd.MkIsoFs;
import uk.org.minerio.i18n.Common;
import uk.org.minerio.io.ImageBuffer;
import uk.org.minerio.io.ImageWriter;
import uk.org.minerio.io.file.JPEGCommentDataTest;
import uk.org.minerio.io.file.JPEGCommentData;
import uk.org.minerio.io.file.MasterIndexFile;
import uk.org.minerio.io.file.PARFile;
import uk.org.minerio.io.file.PartitionFile;
import uk.org.minerio.io.file.Record;
import uk.org.minerio.io.file.VIDFile;
import uk.org.minerio.stubs.VideoServerProcess;
import uk.org.minerio.stubs.ViewerWindow;
import uk.org.minerio.swing.HttpManager;
import uk.org.minerio.swingflow.Stage;

/**
 * The download dialog's filtered download from the video server stand-in into a PAR file, and the
 * requests it refuses.
 */
@Timeout(120)
class JDownloadDialogTest {

	/**
	 * Set up once in start and shared by every test; tests that need their own settings build a
	 * separate dialog.
	 */
	private static VideoServerProcess server;
	private static ViewerWindow window;
	private static JDownloadDialog dialog;
	private static MineRioObserVer observer;
	private static ControlSet controlSet;

	@TempDir
	static File dir;

	@BeforeAll
	static void start() throws Exception {
		// Another loopback address than this machine's own: a server at the local host is taken for
		// the built-in replay server, whose raw files are copied from disk.
		server = new VideoServerProcess(4, "vs.bind=127.0.0.2");
		window = new ViewerWindow(320, 240);
		assertTrue(window.show(server, 1, 1).isRight());
		controlSet = window.controlSet();
		// The dialog reads only the main window's viewer; the program's start-up is not run here.
		observer = allocate(MineRioObserVer.class);
		Field viewerField = MineRioObserVer.class.getDeclaredField("viewer");
		viewerField.setAccessible(true);
		viewerField.set(observer, window.viewer);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				dialog = new JDownloadDialog(window.frame, observer, dir, HttpManager.getInstance(), new ObserverProperties());
				dialog.setControlSet(controlSet);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private static <T> T allocate(Class<T> type) throws Exception {
		// Reaches sun.misc.Unsafe by reflection and calls allocateInstance, which creates an
		// object with all fields at their defaults.
		Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		f.setAccessible(true);
		Object unsafe = f.get(null);
		return (T) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type);
	}

	@AfterAll
	static void stop() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				if (dialog != null) {
					dialog.dispose();
				}
			}
		});
		if (window != null) {
			window.close();
		}
		if (server != null) {
			server.close();
		}
	}

	private static String status() throws Exception {
		return status(dialog);
	}

	/**
	 * The status text is read on the event thread; the AtomicReference hands it back to the
	 * calling thread.
	 */
	private static String status(final JDownloadDialog d) throws Exception {
		final AtomicReference<String> text = new AtomicReference<String>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				text.set(d.statusBar.get().getMainMessage().getText());
			}
		});
		return text.get();
	}

	/** Waits for the error the dialog shows, closes it and returns its message. */
	private static String closeErrorMessage() throws Exception {
		// Tries for up to 30 seconds. Each pass queues a search of the showing dialogs and sleeps
		// 100 ms so it has run before the message is read; the dialog holding the pane is disposed
		// once its text is taken.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			final AtomicReference<String> message = new AtomicReference<String>();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					for (Window w : Window.getWindows()) {
						if (w instanceof JDialog && w.isShowing()) {
							JOptionPane pane = ViewerWindow.find((JDialog) w, JOptionPane.class);
							if (pane != null) {
								message.set(String.valueOf(pane.getMessage()));
								w.dispose();
							}
						}
					}
				}
			});
			Thread.sleep(100);
			if (message.get() != null) {
				return message.get();
			}
		}
		fail("no error shown; status: " + status());
		return null;
	}

	private static void awaitStatus(String expected) throws Exception {
		awaitStatus(dialog, expected);
	}

	private static void awaitStatus(JDownloadDialog d, String expected) throws Exception {
		// Polls every 100 ms and fails after 60 seconds, reporting the last status seen.
		long end = System.currentTimeMillis() + 60000;
		while (!expected.equals(status(d))) {
			if (System.currentTimeMillis() > end) {
				fail("status is " + status(d) + ", expected " + expected);
			}
			Thread.sleep(100);
		}
	}

	/** Starts a filtered download as the Start button does and waits for the dialog to report it done. */
	private static void download(long start, long end, BitMask cameras, File par) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Clears the status first, so a "Download complete." left by an earlier test
				// cannot end the wait at once.
				dialog.statusBar.get().setMainMessage("");
			}
		});
		dialog.downloadPARData(start, end, cameras, par.getAbsolutePath(), "");
		awaitStatus("Download complete.");
	}

	/**
	 * Camera numbers start at 1 and bits at 0: cameras(1, 3) sets bits 0 and 2, a mask of 0x5.
	 */
	private static BitMask cameras(int... numbers) {
		BitMask mask = new BitMask(64);
		for (int n : numbers) {
			mask.set(n - 1);
		}
		return mask;
	}

	@Test
	void downloadsTheChosenCamerasAndTimesIntoAParFile() throws Exception {
		File par = new File(dir, "site/VID00000.par");
		dialog.downloadPathField.setText(par.getAbsolutePath());
		// Thirty minutes ago rounded down to a whole second, with a 10-second window.
		long start = (System.currentTimeMillis() / 1000 - 1800) * 1000;
		long end = start + 10000;

		download(start, end, cameras(1, 3), par);
		assertNotNull(dialog.downloadedFiles);

		PARFile file = new PARFile(par);
		try {
			assertEquals(0x5L, file.getVideoBitmask(), "cameras 1 and 3");
			Set<Integer> channels = new TreeSet<Integer>();
			int frames = 0;
			for (Record r = file.getFirst(PartitionFile.DATATYPE_VIDEO, -1L); r != null; r = file.getNext(PartitionFile.DATATYPE_VIDEO, -1L, r, false)) {
				channels.add(r.getChannel());
				// Allows one second either side of the requested range.
				assertTrue(r.getTimestamp() >= start - 1000 && r.getTimestamp() <= end + 1000, "frame at " + r.getTimestamp() + " outside " + start + ".." + end);
				frames++;
			}
			assertEquals("[1, 3]", channels.toString());
			assertTrue(frames >= 4, frames + " frames");
		} finally {
			file.close();
		}
	}

	@Test
	void aDownloadToAFileThatIsNotAParFileCompletes() throws Exception {
		File plain = new File(dir, "plain/clip.bin");
		dialog.downloadPathField.setText(plain.getAbsolutePath());
		long start = (System.currentTimeMillis() / 1000 - 1800) * 1000;
		download(start, start + 5000, cameras(1), plain);
		assertTrue(plain.length() > 0, plain + " is empty");
	}

	@Test
	void aFrameLongerThan65535BytesKeepsItsWholeLengthInAPlainFile() throws Exception {
		// the stream writer a download to a file that is not a PAR file uses
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		ImageWriter writer = new ImageWriter(plain);
		// Zero-padded to 70000 bytes, past 65535, where a 16-bit length would keep only 70000 -
		// 65536 = 4464.
		byte[] frame = Arrays.copyOf(JPEGCommentDataTest.jpegWithComment("Number: 1\nDate: 02/03/24\nTime: 10:11:12\nMSec: 250\n"), 70000);
		ImageBuffer buffer = new ImageBuffer();
		buffer.setMIMEType(ImageBuffer.MIME_JPEG);
		buffer.copyDataFrom(frame, frame.length);
		writer.enqueue(buffer);
		writer.close();
		// The plain file starts with the frame's length as a big-endian int.
		assertEquals(70000, new DataInputStream(new ByteArrayInputStream(plain.toByteArray())).readInt());
	}

	@Test
	void theRawFilesOfATimeRangeAreDownloadedIntoTheFolder() throws Exception {
		File raw = new File(dir, "raw");
		raw.mkdirs();
		long start = (System.currentTimeMillis() / 1000 - 3000) * 1000;
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				dialog.statusBar.get().setMainMessage("");
			}
		});
		dialog.downloadRawDataBetween(start, start + 10000, raw.getAbsolutePath());
		awaitStatus("Download complete.");

		// the stand-in records one part an hour, a .vid and its .IDX, which the viewer's own reader opens
		long hour = start / 1000 / 3600 * 3600;
		File vid = new File(raw, hour + ".vid");
		assertTrue(vid.isFile() && new File(raw, hour + ".IDX").isFile(), "files in " + raw + ": " + Arrays.toString(raw.list()));
		VIDFile file = new VIDFile(vid);
		file.load();
		try {
			assertEquals(0xFL, file.getVideoBitmask(), "cameras 1 to 4");
			// Mask 1 << 2 selects camera 3 alone.
			Record r = file.getFirst(PartitionFile.DATATYPE_VIDEO, 1L << 2);
			assertEquals(3, r.getChannel());
			JPEGCommentData comment = JPEGCommentData.extractFromJFIFData(file.getEntryData(r).getData());
			assertEquals("Camera 3", comment.getChannelName());
			assertEquals(r.getTimestamp(), comment.getJulianTimeAsLong());
			Record next = file.getNext(PartitionFile.DATATYPE_VIDEO, 1L << 2, r, false);
			// Camera 3's frames in the raw part are 4000 ms apart.
			assertEquals(r.getTimestamp() + 4000, next.getTimestamp(), "the next frame of camera 3");
		} finally {
			file.unload();
		}
	}

	@Test
	void theTemporaryDownloadOfAnExportIsRemovedWhenTheDialogCloses() throws Exception {
		final File settings = new File(dir, "exportsettings");
		settings.mkdirs();
		final long start = (System.currentTimeMillis() / 1000 - 3600) * 1000;
		final AtomicReference<JDownloadDialog> export = new AtomicReference<JDownloadDialog>();
		// File > Export: the dialog without its download controls, downloading into a temporary file
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JDownloadDialog d = new JDownloadDialog(window.frame, observer, settings, HttpManager.getInstance(), new ObserverProperties());
				d.setControlSet(controlSet);
				// The time range is set straight into the dialog's fields before it is shown.
				d.startTime = start;
				d.endTime = start + 5000;
				d.setVisible(true, false);
				d.pauseViewer.setSelected(false);
				export.set(d);
			}
		});
		// camera 1 ticked as a click in the camera list does
		final java.lang.reflect.Method toggle = uk.org.minerio.swing.JCameraCheckboxList.class.getDeclaredMethod("toggle", int.class);
		toggle.setAccessible(true);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					toggle.invoke(export.get().getCamerasAndAudio(), 0);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
		final JDownloadDialog d = export.get();
		// The file field holds the temporary folder, and the download path must lie inside it.
		File temporary = new File(d.fileField.getText());
		try {
			File par = new File(d.downloadPathField.getText());
			assertTrue(par.getPath().startsWith(temporary.getPath()), par + " in " + temporary);
			d.downloadPARData(start, start + 5000, cameras(1), par.getAbsolutePath(), "");
			awaitStatus(d, "Download complete.");
			assertTrue(par.isFile(), par + " downloaded");

			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// Sends the closing event a window's close box sends; the folder may be
					// removed after it, so the check polls for up to 10 seconds.
					d.dispatchEvent(new java.awt.event.WindowEvent(d, java.awt.event.WindowEvent.WINDOW_CLOSING));
				}
			});
			long end = System.currentTimeMillis() + 10000;
			while (temporary.exists() && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			assertFalse(temporary.exists(), temporary + " removed");
			assertFalse(new File(settings, "download_settings.xml").exists(), "the temporary path is not kept as the download folder");
		} finally {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					d.dispose();
				}
			});
			FileUtils.deleteQuietly(temporary);
		}
	}

	/** Waits for the export's file chooser and approves the given file in it. */
	private static void approveChooser(final File chosen) throws Exception {
		// Polls every 100 ms on the event thread for up to 30 seconds for a showing JFileChooser,
		// then selects and approves the file.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			final AtomicReference<Boolean> done = new AtomicReference<Boolean>(false);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					for (Window w : Window.getWindows()) {
						if (w instanceof JDialog && w.isShowing()) {
							JFileChooser chooser = ViewerWindow.find((JDialog) w, JFileChooser.class);
							if (chooser != null) {
								chooser.setSelectedFile(chosen);
								chooser.approveSelection();
								done.set(true);
							}
						}
					}
				}
			});
			if (done.get()) {
				return;
			}
			Thread.sleep(100);
		}
		fail("no file chooser shown");
	}

	private static void awaitLabel(final JComponent view, String text) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			List<String> labels = EvidenceIsoExportTest.labels(view);
			if (labels.contains(text)) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("no " + text + " in " + labels);
			}
			Thread.sleep(100);
		}
	}

	/** The JPEG pictures of an MJPEG AVI, decoded. */
	private static List<BufferedImage> jpegFramesOf(File avi) throws IOException {
		byte[] data = FileUtils.readFileToByteArray(avi);
		assertEquals("RIFF", new String(data, 0, 4, "ISO-8859-1"));
		assertEquals("AVI ", new String(data, 8, 4, "ISO-8859-1"));
		List<BufferedImage> frames = new ArrayList<BufferedImage>();
		// Each JPEG runs from an FF D8 start marker to the next FF D9 end marker. Pieces ImageIO
		// cannot read come back null and are skipped, and the scan resumes after the end marker.
		for (int i = 0; i + 1 < data.length; i++) {
			if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xff) == 0xd8) {
				int j = i + 2;
				while (j + 1 < data.length && !((data[j] & 0xff) == 0xff && (data[j + 1] & 0xff) == 0xd9)) {
					j++;
				}
				BufferedImage image = ImageIO.read(new ByteArrayInputStream(data, i, j + 2 - i));
				if (image != null) {
					frames.add(image);
				}
				i = j + 1;
			}
		}
		return frames;
	}

	@Test
	void theDownloadIsExportedToAviFilesWhosePicturesDecode() throws Exception {
		File par = new File(dir, "avi/VID00000.par");
		dialog.downloadPathField.setText(par.getAbsolutePath());
		long start = (System.currentTimeMillis() / 1000 - 1200) * 1000;
		download(start, start + 10000, cameras(2, 4), par);

		final MasterIndexFile index = new MasterIndexFile(Option.<LinkedBlockingDeque<String>>none());
		index.importVideoPartition(new PARFile(par));
		final ParExport export = new ParExport(new ParExport.Parameters(index, dir.getAbsolutePath(), "avi", false), dialog.getControlSet());
		final ExecutorService threads = Executors.newSingleThreadExecutor();
		try {
			// Runs the stage chain on the executor and returns the view whose labels report
			// progress.
			JComponent view = EvidenceIsoExportTest.run(threads, export.stage(Option.<Stage>none()));
			// The chosen export name is used as the prefix of one AVI per camera, written beside
			// it.
			approveChooser(new File(dir, "export"));
			awaitLabel(view, Common.COMPLETE);
		} finally {
			threads.shutdownNow();
			index.closeAll();
		}

		for (int camera : new int[] { 2, 4 }) {
			// Files are named after the chooser's choice plus the camera number.
			File avi = new File(dir, "export_Camera_" + camera + ".avi");
			assertTrue(avi.isFile(), avi + " written");
			List<BufferedImage> frames = jpegFramesOf(avi);
			assertTrue(frames.size() >= 4, frames.size() + " pictures in " + avi);
			assertTrue(frames.get(0).getWidth() > 0 && frames.get(0).getHeight() > 0);
		}
	}

	@Test
	void theDownloadIsExportedToADvdVideoIsoAndBurningIsLeftToWindows() throws Exception {
		File par = new File(dir, "dvd/VID00000.par");
		dialog.downloadPathField.setText(par.getAbsolutePath());
		long start = (System.currentTimeMillis() / 1000 - 2400) * 1000;
		download(start, start + 5000, cameras(1), par);

		final MasterIndexFile index = new MasterIndexFile(Option.<LinkedBlockingDeque<String>>none());
		index.importVideoPartition(new PARFile(par));
		final File temporary = new File(dir, "dvdtemp");
		temporary.mkdirs();
		final File iso = new File(dir, "dvd.iso");
		// the chain UnifiedExport.createDvd builds for a DVD-Video export (ParExport, CreateDvdStructure,
		// mkisofs, burn); a last stage after the burn as worker's "Process Complete" is there
		final ParExport export = new ParExport(new ParExport.Parameters(index, temporary.getAbsolutePath(), "dvd", false), dialog.getControlSet());
		// The chain is built from its end: each stage is handed the one after it, so the burn
		// stage is made first.
		Stage burn = DvdBurn.dvdBurn(iso, DeleteTemporaryFiles.deleteTemporaryFiles(temporary, Option.<Stage>none()));
		Stage image = MkIsoFs.mkIsoFs(1, 1, new MkIsoFs.Option[] { MkIsoFs.dvdVideo, MkIsoFs.udf, MkIsoFs.o(iso), MkIsoFs.from(new File(temporary, "dvd")) }, burn);
		final Stage head = export.stage(Option.some(CreateDvdStructure.createDvdStructure(temporary, export.getFileList(), image)));
		final ExecutorService threads = Executors.newSingleThreadExecutor();
		try {
			// a file path names the export beside it
			String[] beside = new ParExport(new ParExport.Parameters(index, new File(dir, "dvd/clip").getAbsolutePath(), "dvd", false), dialog.getControlSet()).getFileList();
			// An output path naming a file gives a single export file with ".mpg" added beside it.
			assertEquals("[" + new File(dir, "dvd/clip.mpg").getAbsolutePath() + "]", Arrays.toString(beside));
			// The chain runs through image making to the burn stage, whose error label marks the
			// end; the ISO is already written by then.
			awaitLabel(EvidenceIsoExportTest.run(threads, head), "Error - Unsupported OS");
		} finally {
			threads.shutdownNow();
			index.closeAll();
		}

		// isoinfo -f lists every path in the image; exit code 0 shows the ISO could be read.
		Process p = new ProcessBuilder("isoinfo", "-f", "-i", iso.getAbsolutePath()).redirectErrorStream(true).start();
		String listing = new String(IOUtils.toByteArray(p.getInputStream()), "ISO-8859-1");
		assertEquals(0, p.waitFor());
		assertTrue(listing.contains("/VIDEO_TS/VIDEO_TS.IFO") && listing.contains("/VIDEO_TS/VTS_01_1.VOB"), listing);
	}

	@Test
	void theDownloadSettingsAreKeptForTheNextDialog() throws Exception {
		final File settings = new File(dir, "settings");
		settings.mkdirs();
		final File folder = new File(dir, "kept");
		folder.mkdirs();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JDownloadDialog first = new JDownloadDialog(window.frame, observer, settings, HttpManager.getInstance(), new ObserverProperties());
				first.setControlSet(controlSet);
				first.setVisible(true);
				// After these edits, hiding and disposing the dialog writes download_settings.xml
				// in the settings folder.
				first.fileField.setText(folder.getAbsolutePath());
				first.pauseViewer.setSelected(false);
				first.setVisible(false);
				first.dispose();
			}
		});
		assertTrue(new File(settings, "download_settings.xml").isFile());

		final AtomicReference<JDownloadDialog> second = new AtomicReference<JDownloadDialog>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				second.set(new JDownloadDialog(window.frame, observer, settings, HttpManager.getInstance(), new ObserverProperties()));
				second.get().setControlSet(controlSet);
				second.get().setVisible(true);
			}
		});
		try {
			assertFalse(second.get().pauseViewer.isSelected());
			// The kept folder comes back with a separator added to its end.
			assertEquals(folder.getAbsolutePath() + File.separator, second.get().fileField.getText());
		} finally {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					second.get().setVisible(false);
					second.get().dispose();
				}
			});
		}
	}

	@Test
	void anEmptyCameraSelectionIsRefused() throws Exception {
		File par = new File(dir, "empty/VID00000.par");
		dialog.downloadPathField.setText(par.getAbsolutePath());
		long start = System.currentTimeMillis() - 600000;

		// An empty mask; the refusal shows an error box, sets the failure status and creates no
		// file.
		dialog.downloadPARData(start, start + 10000, cameras(), par.getAbsolutePath(), "");

		assertEquals("No cameras selected.", closeErrorMessage());
		awaitStatus("Download failed: No cameras selected.");
		assertFalse(par.exists());
	}

	@Test
	void anEndBeforeTheStartIsRefused() throws Exception {
		File par = new File(dir, "backwards/VID00000.par");
		dialog.downloadPathField.setText(par.getAbsolutePath());
		long start = System.currentTimeMillis() - 600000;

		// The end lies 10 seconds before the start, which is refused the same way as an empty
		// selection.
		dialog.downloadPARData(start, start - 10000, cameras(2), par.getAbsolutePath(), "");

		assertEquals("Start time must be before finish time", closeErrorMessage());
		awaitStatus("Download failed: Start time must be before finish time");
		assertFalse(par.exists());
	}
}

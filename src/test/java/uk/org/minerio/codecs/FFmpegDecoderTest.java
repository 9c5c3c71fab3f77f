/*
 * Runs the codec classes over the native adffmpeg library end to end with a 64x48 four-colour
 * picture drawn in memory. Pictures are encoded to JPEG or BMP with ImageIO, or transcoded through
 * FFmpegEncoder, then sent through ImageDecoder. A capturing next stage collects what the decoder
 * passes on, and the centre of each quadrant is compared with its drawn colour within a tolerance.
 * Other tests exercise an encrypted frame with a wrong stored key, a corrupt packet, growth of the
 * encode buffer and native resizing.
 */
package uk.org.minerio.codecs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import fj.data.Option;
import uk.org.minerio.adffmpeg.AdffmpegDecoder;
import uk.org.minerio.adffmpeg.AdffmpegFrameInfo;
import uk.org.minerio.graphics.PixMap;
import uk.org.minerio.io.ImageBuffer;
import uk.org.minerio.io.ImageDecoder;
import uk.org.minerio.io.PipelineStage;
import uk.org.minerio.io.file.GenericVideoHeader;
import uk.org.minerio.stubs.ViewerWindow;

/**
 * Decoding and encoding through the project's codec classes over the native adffmpeg library,
 * the way io.ImageDecoder and observer.ParExport use them.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class FFmpegDecoderTest {

	private static final int W = 64;
	private static final int H = 48;
	/**
	 * Quadrant q lies in column q % 2 and row q / 2, so the order is top left, top right, bottom
	 * left, bottom right.
	 */
	private static final Color[] QUADRANTS = { Color.RED, Color.GREEN, Color.BLUE, Color.WHITE };

	@TempDir
	Path tmp;

	/** A 64x48 picture of four coloured quadrants: red, green / blue, white. */
	private static BufferedImage drawPicture() {
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		for (int q = 0; q < 4; q++) {
			g.setColor(QUADRANTS[q]);
			// For q = 3 this fills x 32 and y 24 with a 32x24 white block, which is the
			// bottom-right quarter.
			g.fillRect((q % 2) * W / 2, (q / 2) * H / 2, W / 2, H / 2);
		}
		g.dispose();
		return img;
	}

	private static byte[] jpeg(BufferedImage img) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		// High quality keeps the JPEG colour error within the tolerance of 24 used when the
		// picture is decoded.
		param.setCompressionQuality(0.95f);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes);
		writer.setOutput(out);
		writer.write(null, new IIOImage(img, null, null), param);
		out.close();
		writer.dispose();
		return bytes.toByteArray();
	}

	/** Checks the centre of each quadrant against the drawn colour. */
	private static void assertQuadrants(int[] argb, int width, int height, int tolerance) {
		for (int q = 0; q < 4; q++) {
			// Samples the middle of each quadrant, away from the edges where compression blurs
			// colours; for q = 1 with 64x48 that is x = 32 + 16 = 48, y = 0 + 12 = 12.
			int x = (q % 2) * width / 2 + width / 4;
			int y = (q / 2) * height / 2 + height / 4;
			int p = argb[y * width + x];
			Color want = QUADRANTS[q];
			String where = "quadrant " + q + " pixel " + Integer.toHexString(p);
			// Bits 16-23, 8-15 and 0-7 of the ARGB int are the red, green and blue bytes.
			assertTrue(Math.abs(((p >> 16) & 0xFF) - want.getRed()) <= tolerance, where);
			assertTrue(Math.abs(((p >> 8) & 0xFF) - want.getGreen()) <= tolerance, where);
			assertTrue(Math.abs((p & 0xFF) - want.getBlue()) <= tolerance, where);
		}
	}

	/** Runs one buffer through an ImageDecoder and returns what reached the next stage. */
	private static List<ImageBuffer> decode(ImageDecoder decoder, String mime, byte[] data) throws Exception {
		final List<ImageBuffer> passed = new ArrayList<ImageBuffer>();
		// The list is read as soon as enqueue returns, so anything the decoder passes on must
		// reach this stage during that call.
		decoder.setNextStage(Option.<PipelineStage>some(new PipelineStage() {
			@Override
			public void enqueue(ImageBuffer buffer) {
				passed.add(buffer);
			}

			@Override
			public void close() {
			}
		}));
		ImageBuffer buffer = new ImageBuffer();
		buffer.setMIMEType(mime);
		buffer.copyDataFrom(data, data.length);
		decoder.enqueue(buffer);
		return passed;
	}

	@Test
	void libraryLoadsFromTheClasspathAndPassesTheStartUpChecks() {
		// The checks Adffmpeg and MineRioObserVer make before the viewer starts
		assertEquals("2.2.19", FFmpegDecoder.getWrapperVersion());
		// sun.arch.data.model gives the running JVM's word size, 32 or 64, which is checked
		// against the loaded native library.
		assertTrue(FFmpegDecoder.AdffmpegLibraryHasArch(Integer.parseInt(System.getProperty("sun.arch.data.model"))));
	}

	@Test
	void jpegDrawnWithImageIODecodesToTheDrawnPixels() throws Exception {
		List<ImageBuffer> out = decode(new ImageDecoder(), ImageBuffer.MIME_JPEG, jpeg(drawPicture()));

		assertEquals(1, out.size());
		PixMap pixMap = out.get(0).getPictureData().some();
		assertEquals(W, pixMap.getWidth());
		assertEquals(H, pixMap.getHeight());
		// A single stand-alone JPEG picture is expected to decode as a key frame.
		assertTrue(pixMap.isKeyFrame());
		assertQuadrants(pixMap.getPixels(), W, H, 24);
	}

	/** Waits for the key prompt and answers it with the text, or cancels it when the text is null. */
	private static void answerKeyPrompt(final String text) throws Exception {
		final boolean[] answered = new boolean[1];
		// Polls every 100 ms on the event thread until a showing dialog holding a JOptionPane
		// appears; the flag stops a second pane from being answered in the same pass.
		while (!answered[0]) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					JOptionPane pane = w instanceof JDialog && w.isShowing() ? ViewerWindow.find((JDialog) w, JOptionPane.class) : null;
					if (pane != null && !answered[0]) {
						if (text != null) {
							pane.setInputValue(text);
						}
						// Setting the pane's value closes its dialog; the input value is set first
						// so the prompt returns the typed text.
						pane.setValue(text != null ? JOptionPane.OK_OPTION : JOptionPane.CANCEL_OPTION);
						answered[0] = true;
					}
				}
			});
		}
	}

	@Test
	void theKeyEnteredForAFrameTheStoredKeyCannotDecryptReplacesIt() throws Exception {
		byte[] jpeg = jpeg(drawPicture());
		byte[] key = new byte[16];
		key[15] = 1;
		Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "Blowfish"));
		byte[] encrypted = jpeg.clone();
		// NoPadding Blowfish works on whole 8-byte blocks, so only the length rounded down to a
		// multiple of 8 is encrypted. For a 1234-byte JPEG that is 1232 bytes, and the last 2 stay
		// as cloned.
		cipher.doFinal(jpeg, 0, jpeg.length - jpeg.length % 8, encrypted, 0);
		GenericVideoHeader header = new GenericVideoHeader(Option.none());
		header.setMode(GenericVideoHeader.PIC_STRUCT_MODE_JFIF);
		header.setStatus(GenericVideoHeader.STATUS_ENCRYPTED);
		header.setImageData(encrypted);
		final ImageBuffer buffer = new ImageBuffer();
		buffer.setMIMEType(ImageBuffer.MIME_JPEG);
		buffer.copyDataFrom(jpeg, jpeg.length);
		buffer.setGenericVideoHeader(header);
		// a wrong key, as from a wrong key file set in Options
		GenericVideoHeader.cipherKey = Option.some(new byte[16]);
		ExecutorService thread = Executors.newSingleThreadExecutor();
		// Decoding runs on its own thread because it blocks on the key prompt, which this thread
		// answers through the event thread.
		Future<?> decoding = thread.submit(() -> {
			new ImageDecoder().enqueue(buffer);
			return null;
		});
		try {
			answerKeyPrompt("00000000000000000000000000000001");
			// Throws a TimeoutException if the decoder has not finished within 5 seconds of the
			// answer.
			decoding.get(5, TimeUnit.SECONDS);
			assertTrue(header.canBeDecrypted());
			assertTrue(buffer.getPictureData().isSome());
		} finally {
			// the prompt asking again is cancelled
			if (!decoding.isDone()) {
				// Cancels any further prompt so the decoding thread can end before the executor is
				// shut down.
				answerKeyPrompt(null);
			}
			thread.shutdown();
			GenericVideoHeader.cipherKey = Option.none();
		}
	}

	@Test
	void mpeg4FrameFromFFmpegEncoderDecodesToTheDrawnPixels() throws Exception {
		// As ParExport transcodes: JPEG decoded to yuv420p, encoded, muxed into an AVI
		List<ImageBuffer> yuv = decode(new ImageDecoder(new String[] { "yuv420p" }), ImageBuffer.MIME_JPEG, jpeg(drawPicture()));
		PixMap pic = yuv.get(0).getPictureData().some();
		// A 4:2:0 planar picture holds a full luma plane plus two quarter-size chroma planes: 64 *
		// 48 * 3 / 2 = 4608 bytes.
		assertEquals(W * H * 3 / 2, pic.getPixelByteCount());

		File avi = tmp.resolve("camera1.avi").toFile();
		FFmpegEncoder enc = new FFmpegEncoder("mjpeg", W, H, avi.getPath(), true, "avi", "mpeg4", false, 0, 0);
		FFmpegEncoder.EncodeBuffer encoded = new FFmpegEncoder.EncodeBuffer(16);
		// The buffer starts at 16 bytes and is grown to hold a raw picture before encoding.
		encoded.ensureSize(pic.getPixelByteCount());
		int size = enc.encodeVideo(W, H, pic.getPixelBytes(), encoded);
		assertTrue(size > 0, "encoded size " + size);
		assertEquals(size, encoded.datasize);
		byte[] mpeg4 = new byte[size];
		System.arraycopy(encoded.buffer, 0, mpeg4, 0, size);
		// Muxing the encoded frame, at timestamp 1000, into the AVI returns a positive value on
		// success.
		assertTrue(enc.muxVideo(1000L, enc.getEncodedVideoWidth(), enc.getEncodedVideoHeight(), encoded) > 0);
		enc.close();

		byte[] file = Files.readAllBytes(avi.toPath());
		// An AVI file starts with "RIFF", a 4-byte size, then the form type "AVI " at bytes 8 to
		// 11.
		assertEquals("RIFF", new String(file, 0, 4, "US-ASCII"));
		assertEquals("AVI ", new String(file, 8, 4, "US-ASCII"));

		List<ImageBuffer> out = decode(new ImageDecoder(), ImageBuffer.MIME_MP4I, mpeg4);
		assertEquals(1, out.size());
		PixMap pixMap = out.get(0).getPictureData().some();
		assertEquals(W, pixMap.getWidth());
		assertEquals(H, pixMap.getHeight());
		assertTrue(pixMap.isKeyFrame());
		// The wider tolerance allows for the JPEG loss and the MPEG-4 loss adding up.
		assertQuadrants(pixMap.getPixels(), W, H, 40);
	}

	@Test
	void encodeIntoATooSmallBufferGrowsItAndKeepsTheFrame() throws Exception {
		List<ImageBuffer> yuv = decode(new ImageDecoder(new String[] { "yuv420p" }), ImageBuffer.MIME_JPEG, jpeg(drawPicture()));
		PixMap pic = yuv.get(0).getPictureData().some();
		FFmpegEncoder enc = new FFmpegEncoder("mjpeg", W, H, tmp.resolve("c.avi").toString(), true, "avi", "mpeg4", false, 0, 0);
		// A 4-byte buffer is smaller than any encoded frame, so encodeVideo has to grow it rather
		// than cut the frame.
		FFmpegEncoder.EncodeBuffer encoded = new FFmpegEncoder.EncodeBuffer(4);

		int size = enc.encodeVideo(W, H, pic.getPixelBytes(), encoded);
		enc.close();

		assertTrue(size > 4);
		assertTrue(encoded.buffer.length >= size);
		assertEquals(size, encoded.datasize);
		// The 64 spare zero bytes after the data give the decoder room to read past the packet
		// end.
		byte[] mpeg4 = new byte[size + 64];
		System.arraycopy(encoded.buffer, 0, mpeg4, 0, size);
		FFmpegDecoder dec = new FFmpegDecoder("mpeg4");
		FFmpegDecoder.Frame frame = dec.decode(mpeg4, size);
		dec.closeCodec();
		// A decoded 64x48 frame at 4 bytes per pixel is 12288 bytes.
		assertEquals(W * H * 4, frame.getSize());
	}

	@Test
	void corruptPacketIsRejectedAndNothingIsPassedOn() throws Exception {
		byte[] good = jpeg(drawPicture());
		byte[] corrupt = new byte[good.length];
		for (int i = 0; i < corrupt.length; i++) {
			// Fills the packet with a repeating arithmetic byte pattern as long as the good JPEG,
			// so it has no valid JPEG structure.
			corrupt[i] = (byte) (i * 31 + 7);
		}

		assertTrue(decode(new ImageDecoder(), ImageBuffer.MIME_JPEG, corrupt).isEmpty());

		FFmpegDecoder dec = new FFmpegDecoder("mjpeg");
		byte[] padded = new byte[corrupt.length + 64];
		System.arraycopy(corrupt, 0, padded, 0, corrupt.length);
		// The low-level decoder reports the bad packet as a frame of size 0 and width 0 rather
		// than returning null.
		FFmpegDecoder.Frame frame = dec.decode(padded, corrupt.length);
		dec.closeCodec();
		assertNotNull(frame);
		assertEquals(0, frame.getSize());
		assertEquals(0, frame.getWidth());
	}

	@Test
	void bmpDecodesWithBlackMadeTransparent() throws Exception {
		BufferedImage img = drawPicture();
		// Makes the top-left pixel black so its alpha can be checked after decoding.
		img.setRGB(0, 0, 0);
		ByteArrayOutputStream bmp = new ByteArrayOutputStream();
		ImageIO.write(img, "bmp", bmp);

		List<ImageBuffer> out = decode(new ImageDecoder(), ImageBuffer.MIME_BMP, bmp.toByteArray());

		PixMap pixMap = out.get(0).getPictureData().some();
		// Alpha is the top byte: 0 at the black pixel, 0xFF at (16, 0) inside the red quadrant.
		assertEquals(0, pixMap.getPixels()[0] >>> 24);
		assertEquals(0xFF, pixMap.getPixels()[W / 4] >>> 24);
		// BMP is lossless, so the quadrant colours must match exactly.
		assertQuadrants(pixMap.getPixels(), W, H, 0);
	}

	@Test
	void resizeImageScalesThePicture() {
		BufferedImage img = drawPicture();
		int[] argb = img.getRGB(0, 0, W, H, null, 0, W);
		byte[] in = PixMap.convertIntArrayToByteArray(argb);
		// Looks up the native pixel-format number for "argb" by name, for both frame descriptions.
		int fmt = FFmpegDecoder.av_get_pix_fmt("argb");
		AdffmpegDecoder proxy = new AdffmpegDecoder("argb");
		AdffmpegFrameInfo inInfo = new AdffmpegFrameInfo(W, H, fmt, true, 0);
		AdffmpegFrameInfo outInfo = new AdffmpegFrameInfo(W / 2, H / 2, fmt, true, 0);

		// Given a 16-byte output array, resizeImage returns the size the output needs, 32 * 24 * 4
		// = 3072 bytes.
		assertEquals((W / 2) * (H / 2) * 4, proxy.resizeImage(in, in.length, inInfo, new byte[16], outInfo));
		byte[] out = new byte[(W / 2) * (H / 2) * 4];
		int size = proxy.resizeImage(in, in.length, inInfo, out, outInfo);
		// Releases the native decoder behind the proxy.
		proxy.delete();

		assertEquals(out.length, size);
		// Scaling interpolates, so the sampled colours may drift by up to 8.
		assertQuadrants(PixMap.convertByteArrayToIntArray(out), W / 2, H / 2, 8);
	}
}

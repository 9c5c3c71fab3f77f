/*
 * Exports two frames with a shared user text to PDF and to RTF through
 * ImageProcessing.exportImagesWithText, then reads each file back. The PDF check opens the file
 * with PdfReader and extracts text page by page, so each frame's caption and the user text must
 * share that frame's page. The RTF check scans the raw file for an embedded picture and for the
 * texts.
 */
package uk.org.minerio.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import uk.org.minerio.control.ImageProcessing;

/**
 * PDF and RTF export from the viewer's context menu: one page per image, each followed by the
 * frame's text and the user's text, in a font the machine has (not only the image).
 */
@Timeout(60)
class ExportImagesWithTextTest {

	/**
	 * JUnit gives each test a fresh directory, so a file left by an earlier run is never read
	 * back.
	 */
	@TempDir
	Path dir;

	/**
	 * Both images are blank and of the same size. Only their captions differ, which lets the page
	 * checks tell the two frames apart.
	 */
	private static JViewerPopupActionListener.ImageInfo[] twoFrames() {
		return new JViewerPopupActionListener.ImageInfo[] {
				new JViewerPopupActionListener.ImageInfo("Camera 1 10:15:02", new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)),
				new JViewerPopupActionListener.ImageInfo("Camera 2 10:15:03", new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB))
		};
	}

	@Test
	void pdfHoldsEachImagesTextAndTheUserTextOnItsPage() throws Exception {
		File pdf = dir.resolve("export.pdf").toFile();

		ImageProcessing.exportImagesWithText(ImageProcessing.PDFOrRTF.PDF, "van at the gate", pdf, twoFrames());

		PdfReader reader = new PdfReader(pdf.getAbsolutePath());
		try {
			// Two frames must give exactly two pages, one per image.
			assertEquals(2, reader.getNumberOfPages());
			PdfTextExtractor extractor = new PdfTextExtractor(reader);
			String first = extractor.getTextFromPage(1);
			String second = extractor.getTextFromPage(2);
			// The message argument prints the page's extracted text when the check fails.
			assertTrue(first.contains("Camera 1 10:15:02") && first.contains("van at the gate"), first);
			assertTrue(second.contains("Camera 2 10:15:03") && second.contains("van at the gate"), second);
		} finally {
			reader.close();
		}
	}

	@Test
	void rtfHoldsTheImagesAndTheirText() throws Exception {
		File rtf = dir.resolve("export.rtf").toFile();

		ImageProcessing.exportImagesWithText(ImageProcessing.PDFOrRTF.RTF, "van at the gate", rtf, twoFrames());

		// ISO-8859-1 maps every byte to one char, so the image data never breaks decoding and the
		// ASCII text matches unchanged.
		String text = new String(Files.readAllBytes(rtf.toPath()), StandardCharsets.ISO_8859_1);
		// \jpegblip is the RTF control word for an embedded JPEG picture, so finding it shows the
		// images were written and not only the text.
		assertTrue(text.contains("\\jpegblip"), "image missing");
		assertTrue(text.contains("Camera 1 10:15:02") && text.contains("Camera 2 10:15:03"), "frame text missing");
		assertTrue(text.contains("van at the gate"), "user text missing");
	}
}

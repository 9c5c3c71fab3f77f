/*
 * Handles the viewer's popup-menu commands on a snapshot: saving one or all images with a text
 * file or as RTF/PDF, saving a reference image, printing, print preview, page setup and copying to
 * the clipboard. Each action first resolves the panel under jViewer.popupMouseEvent, then builds a
 * titled copy of that panel's background image. The save, reference and print actions reset
 * popupMouseEvent to null when they finish. The fields pj and pf are shared: page setup replaces
 * pf, and printing and preview then use that format.
 */
package uk.org.minerio.swing;

import fj.F;
import fj.data.Option;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import uk.org.minerio.awt.ViewerConnection;
import uk.org.minerio.control.ImageProcessing;
import uk.org.minerio.control.ViewerPanel;

class ItemHandler implements ActionListener {

    /**
     * One printer job for the life of this handler, so the printable and format set in page setup
     * are the ones later print actions reuse.
     */
    PrinterJob pj = PrinterJob.getPrinterJob();
    /**
     * Starts as the printer's default page; printImagePageSetup replaces it, and its imageable
     * area bounds the printed image in scaledImageWithTitle.
     */
    PageFormat pf = pj.defaultPage();
    private JViewer jViewer;
    private final SnapshotExporter snapshotExporter;

    public ItemHandler(JViewer jViewer, SnapshotExporter snapshotExporter) {
        this.jViewer = jViewer;
        this.snapshotExporter = snapshotExporter;
    }

    // get the height of the font header from given image
    private static int getHeaderHeight(BufferedImage img, float scale) {
        // Measures the line height of the image's default font scaled by scale, e.g. a 12pt font
        // at scale 0.5 becomes 6pt; the height includes ascent, descent and leading.
        Graphics2D g = (Graphics2D) img.getGraphics();
        Font f = g.getFont();
        f = f.deriveFont(scale * f.getSize2D());
        g.setFont(f);
        FontMetrics fm = g.getFontMetrics();
        return fm.getHeight();
    }

    /**
     * Fits img and a title line into the page's imageable area, never enlarging the image, and
     * returns a page-sized image with the title above the centred picture.
     */
    @SuppressWarnings( { "CastToConcreteClass" })
    private BufferedImage scaledImageWithTitle(BufferedImage img, String title) {
        float minFontSize = 10;//points
        int imWidth = img.getWidth();
        int imHeight = img.getHeight();
        double pgiWidth = pf.getImageableWidth();
        double pgiHeight = pf.getImageableHeight();

        int headerHeight = 0;
        int pImHeight, pImWidth;
        int yOffset;
        int xOffset;
        int width = imWidth;
        int height = imHeight;
        int lsImWidth, lsImHeight;
        int header;
        double scaleX, scaleY, scale;
        // Each pass widens and heightens the notional image by the last header height, which
        // lowers the scale, until picture plus header fit vertically (yOffset not negative).
        do {
            // we want to reduce the size of the image until the title
            // fits in meaningfully
            height = height + headerHeight;
            // Both sizes grow, e.g. a 468x648 image on a 468x648 area gives scale 1 and yOffset
            // (648-648-10)/2 = -5; the next pass uses 478x658, scale about 0.979, height 634, so
            // yOffset becomes (648-634-10)/2 = 2 with a 10-pixel header.
            width = width + headerHeight;

            scaleX = pgiWidth / width;
            scaleY = pgiHeight / height;
            scale = Math.min(scaleX, scaleY);
            // Capping at 1 means a small image stays at its own size and is centred on the page.
            scale = Math.min(scale, 1); // do not scale up
            header = getHeaderHeight(img, (float) scale);
            pImHeight = (int) pgiHeight;
            pImWidth = (int) pgiWidth;

            // The header is never less than 10, even when the scaled font is smaller.
            headerHeight = header > minFontSize ? header : (int) minFontSize;
            lsImWidth = (int) (scale * imWidth);
            lsImHeight = (int) (scale * imHeight);
            xOffset = (pImWidth - lsImWidth) / 2;
            yOffset = (pImHeight - lsImHeight - headerHeight) / 2;
        } while (yOffset < 0);

        Graphics g = img.getGraphics();
        Font f = g.getFont();

        // The title font size in points is set to the header height in pixels found by the loop.
        f = f.deriveFont((float) headerHeight);
        // The cast requires the viewer to produce a BufferedImage of the imageable area's size.
        BufferedImage retImage = (BufferedImage) jViewer.createImage(pImWidth, pImHeight);
        Graphics2D gc = (Graphics2D) retImage.getGraphics();
        gc.setFont(f);
        FontMetrics fm = gc.getFontMetrics();
        int w = fm.stringWidth(title);
        int offset = (retImage.getWidth() - w) / 2;

        // Fills the whole page image with the graphics' background colour before drawing.
        gc.clearRect(0, 0, retImage.getWidth(), retImage.getHeight());
        gc.setColor(Color.black);
        // The title's baseline sits at yOffset + headerHeight, and the picture starts at that same
        // y, so the title occupies the header band above it.
        gc.drawString(title, offset, yOffset + headerHeight);
        gc.drawImage(img, xOffset, yOffset + headerHeight, xOffset + lsImWidth, yOffset + headerHeight + lsImHeight, 0, 0, imWidth, imHeight, null);
        return retImage;
    }

    /**
     * Gives none when the popup event maps to no panel or the panel has no background image;
     * otherwise that image.
     */
    private Option<BufferedImage> getRefImage() {
        Option<BufferedImage> image = JViewer.getEventViewerPanel(jViewer.popupMouseEvent).bind(new F<JViewerPanel, Option<BufferedImage>>() {
            @Override
            public Option<BufferedImage> f(JViewerPanel viewerPanel) {
                return viewerPanel.getBackgroundImage();
            }
        });
        return image;
    }

    /**
     * Squeezes to a fixed 64x48 without keeping the aspect ratio: 640x480 scales by 0.1 both ways,
     * 800x800 is squashed.
     */
    private BufferedImage getThumbnailImage(BufferedImage img) {
        BufferedImage retImage = (BufferedImage) jViewer.createImage(64, 48);
        Graphics2D gc = (Graphics2D) retImage.getGraphics();
        gc.drawImage(img, 0, 0, 64, 48, 0, 0, img.getWidth(), img.getHeight(), null);
        return retImage;
    }

    private void printImagePageSetup() {
        // PrinterJob.pageDialog returns the old format on cancel, so cancelling keeps pf as it
        // was.
        pf = pj.pageDialog(pf);
        // Reinstalls the current printable with the new format.
        pj.setPrintable(jViewer.printerObj, pf);
    }

    private void printImagePagePreview() {

        for (JViewerPanel viewerPanel : JViewer.getEventViewerPanel(jViewer.popupMouseEvent)) {
            for (BufferedImage backgroundImage : viewerPanel.getBackgroundImage()) {
                BufferedImage imgWT = jViewer.imageWithTitleAndSubtitle(backgroundImage, viewerPanel.getTitleString(), viewerPanel.subtext);
                PrintImagePreviewDialog ppd = new PrintImagePreviewDialog(jViewer, pj, pf, imgWT, backgroundImage, viewerPanel.getTitleString());
                // The dialog is half the page size plus margins, e.g. a 612x792 page gives 326
                // wide and 496 high.
                int ppdWidth = (int) (pf.getWidth() / 2.0) + 20;
                int ppdHeight = (int) (pf.getHeight() / 2.0);
                ppd.setSize(ppdWidth, ppdHeight + 100);
                ppd.setVisible(true);
            }
        }
    }

    private void performSaveAllImagesAndTextAction() {
        // Clears the comment before building, so the chooser's comment field at 186 receives this
        // cleared text rather than a panel's last comment.
        jViewer.setCommentText("");
        List<BufferedImage> images = new ArrayList<BufferedImage>();
        final int PADDING = 50;
        // Starting at one padding and adding width + PADDING per image leaves 50-pixel gaps around
        // and between images, e.g. widths 400 and 300 give 50+450+350 = 850.
        int width = PADDING;
        int height = 0;
        // Ends as the last panel that contributed an image; its last-comment fields fill the
        // chooser.
        ViewerPanel aViewerPanel = null;
        for (JViewerPanel viewerPanel : jViewer.viewerPanels.get()) {
            for (BufferedImage original : viewerPanel.getBackgroundImage()) {
                if (null != original) {
                    // Only panels showing video contribute; idle panels are skipped silently.
                    if (viewerPanel.isShowingVideo()) {

                        aViewerPanel = viewerPanel;
                        BufferedImage withTitle = jViewer.imageWithTitleAndSubtitle(original, viewerPanel.getTitleString(), viewerPanel.subtext);
                        images.add(withTitle);
                        height = Math.max(height, withTitle.getHeight());
                        width += withTitle.getWidth() + PADDING;
                    }
                }
            }
        }
        if (images.size() == 1) {
            // With one image both margins are removed, e.g. 50+400+50-100 = 400, and drawing
            // starts at x 0.
            width -= PADDING * 2;
        }
        // Both conditions hold together, since aViewerPanel is set exactly when an image is added.
        if (images.isEmpty() || aViewerPanel == null) {
            JOptionPane.showMessageDialog(jViewer, "No valid image segments to save");
            return;
        }
        // Height is the tallest titled image; shorter ones are top-aligned on the white
        // background.
        BufferedImage preview = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = preview.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, width, height);
        int startX = images.size() == 1 ? 0 : PADDING;
        for (BufferedImage image : images) {
            preview.getGraphics().drawImage(image, startX, 0, null);
            startX = startX + image.getWidth() + PADDING;
        }
        // set a bunch of stuff ready for display
        snapshotExporter.getJImWTxtChooser().setCurrentDirectory(jViewer.saveDir);
        snapshotExporter.getJImWTxtChooser().setFileFilter(snapshotExporter.jpegFilter);
        snapshotExporter.getJImWTxtChooser().setPreviewImage(preview);
        snapshotExporter.getJImWTxtChooser().setUserText("");
        snapshotExporter.getJImWTxtChooser().setCommentText(jViewer.getCommentText());
        snapshotExporter.getJImWTxtChooser().setSiteId(aViewerPanel.getLastCommentSiteId());
        snapshotExporter.getJImWTxtChooser().setCameraNumber(aViewerPanel.getLastCommentCameraNumber());
        snapshotExporter.getJImWTxtChooser().setDate(aViewerPanel.getLastCommentDate());
        snapshotExporter.getJImWTxtChooser().setTime(aViewerPanel.getLastCommentTime());
        snapshotExporter.getJImWTxtChooser().setUTCOffset(aViewerPanel.getLastUTCOffset());
        snapshotExporter.getJImWTxtChooser().setMilliseconds(aViewerPanel.getLastCommentMilliseconds());
        snapshotExporter.getJImWTxtChooser().setSelectedFile(snapshotExporter.getJImWTxtChooser().getDefaultFile());
        snapshotExporter.getJImWTxtChooser().setControlButtonsAreShown(false);

        if (snapshotExporter.getJImWTxtChooser().showDialog(jViewer.getParent(), JViewer.SAVE_IMAGE_CHOOSER_BUTTON) == JFileChooser.APPROVE_OPTION) {
            // The chosen file must be confirmed when it already exists before anything is written.
            if (snapshotExporter.getJImWTxtChooser().getSelectedFile() != null && okToWrite(snapshotExporter.getJImWTxtChooser().getSelectedFile())) {
                jViewer.setUserText(snapshotExporter.getJImWTxtChooser().getUserText());
                File file = snapshotExporter.getJImWTxtChooser().getSelectedFile();
                jViewer.saveDir = snapshotExporter.getJImWTxtChooser().getCurrentDirectory();
                jViewer.fireSaveImageDirectory(jViewer.saveDir);
                // Names are lower-cased, so "Snap.JPEG" becomes "snap.jpeg" and the files written
                // are lower case.
                String lcFile = file.getName().toLowerCase(Locale.ENGLISH);
                switch (snapshotExporter.getJImWTxtChooser().getOutputFileFormat()) {
                    case JPEG:
                        String fn;
                        // Cuts at the first ".jpg", else at ".jpeg": "snap.jpeg" has no ".jpg", so
                        // it becomes "snap"; "a.jpg.jpeg" becomes "a".
                        if (lcFile.endsWith(".jpg") || lcFile.endsWith(".jpeg")) {
                            int i1 = lcFile.indexOf(".jpg");
                            int i2 = lcFile.indexOf(".jpeg");
                            fn = (i1 == -1)
                                    ? (i2 == -1) ? lcFile : lcFile.substring(0, i2)
                                    : lcFile.substring(0, i1);
                        } else {
                            fn = lcFile;
                        }
                        // Both outputs go into the chooser's current directory with the same base
                        // name, e.g. snap.jpg and snap.txt.
                        File jpgFile = new File(jViewer.saveDir, fn + ".jpg");
                        File txtFile = new File(jViewer.saveDir, fn + ".txt");
                        // When the chosen file is not the .jpg target (e.g. "snap" or
                        // "snap.jpeg"), both targets must be confirmed or nothing is saved;
                        // File.equals compares whole pathnames, so case counts where the platform
                        // is case-sensitive.
                        if (!file.equals(jpgFile) && !(okToWrite(jpgFile) && okToWrite(txtFile))) {
                            break;
                        }
                        file = jpgFile;
                        // Image and text are written on separate threads started one after the
                        // other; the user text was stored on the viewer at 198 before either
                        // starts.
                        SaveThread st = new SaveThread(preview, file);
                        st.start();
                        file = txtFile;
                        SaveTextThread stt = new SaveTextThread(jViewer, file);
                        stt.start();
                        break;
                    case RTF:
                        // The export-all receives only the lower-cased name, with no extension
                        // handling.
                        jViewer.firePDFOrRTFExportAll(ImageProcessing.PDFOrRTF.RTF, lcFile);
                        break;
                    case PDF:
                        jViewer.firePDFOrRTFExportAll(ImageProcessing.PDFOrRTF.PDF, lcFile);
                        break;
                }
            }
        }
        // Drops the popup event so a later action cannot act on a stale panel.
        jViewer.popupMouseEvent = null;
    }

    private void performSaveImgTxtAction() {
        for (JViewerPanel viewerPanel : JViewer.getEventViewerPanel(jViewer.popupMouseEvent)) {
            if (viewerPanel.isShowingVideo()) {
                // Unlike save-all, the comment is taken from this panel's last comment.
                jViewer.setCommentText(viewerPanel.getLastCommentText());
                Option<BufferedImage> backgroundImage = viewerPanel.getBackgroundImage();
                // Returns before the popupMouseEvent reset at the end of this method.
                if (backgroundImage.isNone()) {
                    return;
                }
                BufferedImage img = jViewer.imageWithTitleAndSubtitle(backgroundImage.some(), viewerPanel.getTitleString(), viewerPanel.subtext);

                // set a bunch of stuff ready for display
                snapshotExporter.getJImWTxtChooser().setPreviewImage(img);
                snapshotExporter.getJImWTxtChooser().setCurrentDirectory(jViewer.saveDir);
                snapshotExporter.getJImWTxtChooser().setFileFilter(snapshotExporter.jpegFilter);
                snapshotExporter.getJImWTxtChooser().setCommentText(jViewer.getCommentText());
                snapshotExporter.getJImWTxtChooser().setUserText("");
                snapshotExporter.getJImWTxtChooser().setSiteId(viewerPanel.getLastCommentSiteId());
                snapshotExporter.getJImWTxtChooser().setCameraNumber(viewerPanel.getLastCommentCameraNumber());
                snapshotExporter.getJImWTxtChooser().setDate(viewerPanel.getLastCommentDate());
                snapshotExporter.getJImWTxtChooser().setTime(viewerPanel.getLastCommentTime());
                snapshotExporter.getJImWTxtChooser().setUTCOffset(viewerPanel.getLastUTCOffset());
                snapshotExporter.getJImWTxtChooser().setMilliseconds(viewerPanel.getLastCommentMilliseconds());
                snapshotExporter.getJImWTxtChooser().setSelectedFile(snapshotExporter.getJImWTxtChooser().getDefaultFile());
                snapshotExporter.getJImWTxtChooser().setControlButtonsAreShown(false);
                if (snapshotExporter.getJImWTxtChooser().showDialog(jViewer.getParent(), JViewer.SAVE_IMAGE_CHOOSER_BUTTON) ==
                        JFileChooser.APPROVE_OPTION) {
                    if (snapshotExporter.getJImWTxtChooser().getSelectedFile() != null && okToWrite(snapshotExporter.getJImWTxtChooser().getSelectedFile())) {
                        jViewer.setUserText(snapshotExporter.getJImWTxtChooser().getUserText());
                        File file = snapshotExporter.getJImWTxtChooser().getSelectedFile();
                        jViewer.saveDir = snapshotExporter.getJImWTxtChooser().getCurrentDirectory();
                        jViewer.fireSaveImageDirectory(jViewer.saveDir);
                        String lcFile = file.getName().toLowerCase(Locale.ENGLISH);
                        switch (snapshotExporter.getJImWTxtChooser().getOutputFileFormat()) {
                            case JPEG:
                                String fn;
                                if (lcFile.endsWith(".jpg") || lcFile.endsWith(".jpeg")) {
                                    int i1 = lcFile.indexOf(".jpg");
                                    int i2 = lcFile.indexOf(".jpeg");
                                    fn = (i1 == -1)
                                            ? (i2 == -1) ? lcFile : lcFile.substring(0, i2)
                                            : lcFile.substring(0, i1);
                                } else {
                                    fn = lcFile;
                                }
                                File jpgFile = new File(jViewer.saveDir, fn + ".jpg");
                                File txtFile = new File(jViewer.saveDir, fn + ".txt");
                                if (!file.equals(jpgFile) && !(okToWrite(jpgFile) && okToWrite(txtFile))) {
                                    break;
                                }
                                file = jpgFile;
                                SaveThread st = new SaveThread(img, file);
                                st.start();
                                file = txtFile;
                                SaveTextThread stt = new SaveTextThread(jViewer, file);
                                stt.start();
                                break;
                            case RTF:
                                // The single-panel export gets the panel and the titled image as
                                // well as the name.
                                jViewer.firePDFOrRTFExport(ImageProcessing.PDFOrRTF.RTF, viewerPanel, img, lcFile);
                                break;
                            case PDF:
                                jViewer.firePDFOrRTFExport(ImageProcessing.PDFOrRTF.PDF, viewerPanel, img, lcFile);
                                break;
                        }
                    }
                }
            } else {
                // Panels not showing video are refused with a message.
                JOptionPane.showMessageDialog(jViewer, "Cannot save the idle image.");
            }
        }
        jViewer.popupMouseEvent = null;
    }

    private boolean okToWrite(File file) {
        // True if the file is absent or the user answers Yes; No, Cancel or closing the dialog
        // give false.
        return file.exists() == false || JOptionPane.showConfirmDialog(
                snapshotExporter.getJImWTxtChooser(), "The file " + file.getName() + " exists.  Overwrite?") ==
                JOptionPane.YES_OPTION;
    }

    private void performSaveRefImageAction(int index) {
        for (ViewerPanel viewerPanel : JViewer.getEventViewerPanel(jViewer.popupMouseEvent)) {
            // A panel position with no connection yields null, and then nothing is saved.
            ViewerConnection conn = jViewer.getConnectionList().getConnectionAtPosition(viewerPanel.getPosition()).orSome( (ViewerConnection) null);
            if (conn != null) {
                // getRefImage resolves the same popup panel again, so at most its one background
                // image is saved, with a 64x48 thumbnail.
                for (BufferedImage refImage : getRefImage()) {
                    jViewer.fireSaveReferenceImage(conn, viewerPanel, refImage, getThumbnailImage(refImage), index);
                }
            }
        }
        jViewer.popupMouseEvent = null;
    }

    private void performCopyImageToClipboard() {
        for (JViewerPanel viewerPanel : JViewer.getEventViewerPanel(jViewer.popupMouseEvent)) {
            for (BufferedImage backgroundImage : viewerPanel.getBackgroundImage()) {
                BufferedImage imgWT = jViewer.imageWithTitleAndSubtitle(backgroundImage, viewerPanel.getTitleString(), viewerPanel.subtext);
                JViewer.fireCopyImageToClipboard(imgWT);
            }
        }
    }

    /**
     * Prints the panel's image scaled to the page with its title on a separate thread; the
     * ImageCanvas becomes jViewer.printerObj, so a later page setup reinstalls it.
     */
    @SuppressWarnings( { "CastToConcreteClass" })
    private void performPrintImageAction() {
        for (ViewerPanel viewerPanel : JViewer.getEventViewerPanel(jViewer.popupMouseEvent)) {
            for (BufferedImage backgroundImage : viewerPanel.getBackgroundImage()) {
                BufferedImage img = scaledImageWithTitle(backgroundImage, viewerPanel.getTitleString());
                jViewer.printerObj = new ImageCanvas(img);
                pj.setPrintable(jViewer.printerObj, pf);
                PrintThread pt = new PrintThread(jViewer, pj);
                pt.start();
            }
        }
        jViewer.popupMouseEvent = null;
    }

    /**
     * Ignores every command unless the viewer is paused. The first six checks read the command
     * through a JMenuItem cast of the source, so the source must be a menu item; save-all is
     * reached only when none of those match.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (jViewer.getState().equals(State.PAUSED)) {
            if (((JMenuItem) e.getSource()).getActionCommand().equals(JViewer.SAVE_IMAGE_MENU_LABEL)) {
                performSaveImgTxtAction();
            } else if (((JMenuItem) e.getSource()).getActionCommand().equals(JViewer.SAVE_REF_IMAGE_MENU_LABEL)) {
                performSaveRefImageAction(JViewer.getRefImgCount());
            } else if (((JMenuItem) e.getSource()).getActionCommand().equals(JViewer.PRINT_IMAGE_MENU_LABEL)) {
                performPrintImageAction();
            } else if (((JMenuItem) e.getSource()).getActionCommand().equals(JViewer.PRINT_IMAGE_PREVIEW_MENU_LABEL)) {
                printImagePagePreview();
            } else if (((JMenuItem) e.getSource()).getActionCommand().equals(JViewer.PRINT_IMAGE_PAGE_SETUP_MENU_LABEL)) {
                printImagePageSetup();
            } else if (((JMenuItem) e.getSource()).getActionCommand().equals(JViewer.COPY_IMAGE_TO_CLIPBOARD_MENU_LABEL)) {
                performCopyImageToClipboard();
            } else if (e.getActionCommand().equals(JViewer.SAVE_ALL_SEGMENTS_MENU_LABEL)) {
                performSaveAllImagesAndTextAction();
            }
        }
    }
}

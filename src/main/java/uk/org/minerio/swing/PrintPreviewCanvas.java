/*
 * Draws a half-size page preview: a white page rectangle with imWT, the image marked "with time",
 * scaled into the page's imageable area. paintComponent also works out the print-size layout,
 * storing offsets, target sizes and a source region in fields that getPrintImage later reads.
 * getPrintImage then builds a full-scale image with a centred title line above im. setKeepAR and
 * setFitToPage only store flags, so a repaint must follow before the preview or the print image
 * reflects them.
 */
package uk.org.minerio.swing;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;

import javax.swing.JPanel;

class PrintPreviewCanvas extends JPanel {

  private final PageFormat pf;
  private final BufferedImage imWT;  // with time
  private final BufferedImage im;
  private final String title;
  private final int panelWidth;
  private final int panelHeight;
  private final int panelScale;
  private float fScale;
  private boolean keepAspectRatio;
  private boolean fitToPage;
  private int pxImOffset;
  private int pyImOffset;
  private int vImHeight;
  private int vImWidth;
  private int psImHeight;
  private int psImWidth;

  PrintPreviewCanvas(final PageFormat pformat, final BufferedImage imageWT, final BufferedImage image,
          final String t, final int w, final int h, final int s) {
    imWT = imageWT;
    im = image;
    title = t;
    pf = pformat;
    panelWidth = w;
    panelHeight = h;
    panelScale = s;
    // With a panelScale of 2 this is 0.5, so getfScale returns 1.0 and the title font keeps its
    // size until an aspect-ratio paint changes fScale.
    fScale = 1.0f / panelScale;
    setSize(panelWidth, panelHeight);
  }

  public void setKeepAR(final boolean arState) {
    keepAspectRatio = arState;
  }

  public void setFitToPage(final boolean ftpState) {
    fitToPage = ftpState;
  }

  /**
   * The result is psImWidth wide and psImHeight + h + 2 tall: the title line on top, a 2-pixel
   * gap, then the region vImWidth by vImHeight of im stretched to the print size. createImage
   * returns null unless the panel is displayable.
   */
  public BufferedImage getPrintImage() {
    Graphics2D g = (Graphics2D) im.getGraphics();
    Font f = g.getFont();
    f = f.deriveFont(getfScale() * f.getSize2D());
    g.setFont(f);
    FontMetrics fm = g.getFontMetrics();
    int h = fm.getHeight();
    int w = fm.stringWidth(title);

    BufferedImage retImage = (BufferedImage) createImage(psImWidth, psImHeight + h + 2);
    Graphics2D gc = (Graphics2D) retImage.getGraphics();
    gc.setFont(f);
    // If the title is wider than the image, offset is negative and the title's ends are clipped.
    int offset = (retImage.getWidth() - w) / 2;

    gc.clearRect(0, 0, retImage.getWidth(), retImage.getHeight()); // clear from previous use
    gc.setColor(Color.black);
    gc.drawString(title, offset, pyImOffset + h);
    gc.drawImage(im, pxImOffset, pyImOffset + h + 2,
            pxImOffset + psImWidth, pyImOffset + h + 2 + psImHeight,
            0, 0, vImWidth, vImHeight, null);

    return retImage;
  }

  @Override
  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    Graphics2D g2d = (Graphics2D) g;

    setBackground(Color.gray);
    int imWidth = imWT.getWidth();
    int imHeight = imWT.getHeight();

    // Worked example: a page 595.28 wide gives pgWidth 297.64; with panelWidth 307, x is (307 -
    // 297.64) / 2 = 4.68.
    double pgWidth = pf.getWidth() / panelScale;
    double pgHeight = pf.getHeight() / panelScale;
    double pgiWidth = pf.getImageableWidth() / panelScale;
    double pgiHeight = pf.getImageableHeight() / panelScale;
    double x = (panelWidth - pgWidth) / panelScale;
    double y = (panelHeight - pgHeight) / panelScale;

    // The difference between page and imageable size is divided by panelScale (halved at 2) to
    // place the imageable area inside the page, assuming equal margins on both sides.
    int ix = (int) x + (int) ((pgWidth - pgiWidth) / panelScale);
    int iy = (int) y + (int) ((pgHeight - pgiHeight) / panelScale);

    int ipgiWidth = (int) pgiWidth;
    int ipgiHeight = (int) pgiHeight;

    // Preview pixels per image pixel along each axis for the imageable area.
    double scaleX = pgiWidth / imWidth;
    double scaleY = pgiHeight / imHeight;
    // By default the source region is the top-left ipgiWidth by ipgiHeight pixels of the image;
    // fitToPage widens it to the whole image.
    int sImWidth = ipgiWidth;
    int sImHeight = ipgiHeight;
    int sxImOffset = ix;
    int syImOffset = iy;
    int lsImHeight = ipgiHeight;
    int lsImWidth = ipgiWidth;

    // Reset on every paint so that turning aspect-ratio off drops the offsets of a previous paint.
    pxImOffset = 0;
    pyImOffset = 0;
    // Print sizes are the preview sizes multiplied back by panelScale.
    psImHeight = ipgiHeight * panelScale;
    psImWidth = ipgiWidth * panelScale;

    // Both axes take the smaller scale, and the image is centred. For example, a 200 by 300
    // imageable area and a 400 by 300 image give scales 0.5 and 1, so both become 0.5, the image
    // is 200 by 150, and yOffset is 75.
    if (keepAspectRatio) {
      if (scaleX > scaleY) {
        scaleX = scaleY;
      } else {
        scaleY = scaleX;
      }
      // This scale also sets the title font size in getPrintImage, through getfScale.
      fScale = (float) scaleY;
      lsImWidth = (int) (scaleX * imWidth);
      lsImHeight = (int) (scaleY * imHeight);

      int xOffset = (ipgiWidth - lsImWidth) / 2;
      int yOffset = (ipgiHeight - lsImHeight) / 2;
      sxImOffset += xOffset;
      syImOffset += yOffset;

      pxImOffset += panelScale * xOffset;
      pyImOffset += panelScale * yOffset;
      // The print height leaves out a header height, measured with the font at fScale, before
      // scaling.
      psImHeight = panelScale * (int) (scaleY * (imHeight - getHeaderHeight(fScale)));
      psImWidth = panelScale * lsImWidth;
    }

    if (fitToPage) {
      sImWidth = imWidth;
      sImHeight = imHeight;
    }

    // Stored as the source region getPrintImage reads from im.
    vImWidth = sImWidth;
    vImHeight = sImHeight;

    Rectangle2D page = new Rectangle2D.Double(x, y, pgWidth, pgHeight);
    g2d.setColor(Color.white); // clear from previous use
    g2d.fill(page);

   // draw the image on a white background which represents the page
    g.drawImage(imWT, sxImOffset, syImOffset, sxImOffset + lsImWidth, syImOffset + lsImHeight,
            0, 0, sImWidth, sImHeight, null);
  }

  /**
   * Returns the line height of im's default font scaled by scale, measured through a fresh
   * graphics context on im.
   */
  private int getHeaderHeight(float scale) {
    Graphics2D g = (Graphics2D) im.getGraphics();
    Font f = g.getFont();
    f = f.deriveFont(scale * f.getSize2D());
    g.setFont(f);
    FontMetrics fm = g.getFontMetrics();

    return fm.getHeight();
  }

  /**
   * Undoes the preview reduction; for example 0.5 times 2 gives a font scale of 1.0.
   */
  private float getfScale() {
    return fScale * panelScale;
  }
}

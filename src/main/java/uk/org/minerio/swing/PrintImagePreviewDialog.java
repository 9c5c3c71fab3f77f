/*
 * Shows a modal, fixed-size preview of an image on its printed page, with check boxes for keeping
 * the aspect ratio and scaling to fit, plus Cancel and OK buttons. The constructor sizes the
 * preview panel from the page format, then layoutUI builds the PrintPreviewCanvas and the control
 * panel. A check box change is pushed into the canvas, which then repaints. OK asks the canvas for
 * a full-size print image, gives it to the viewer and the printer job, and starts a PrintThread.
 * Either button closes the dialog.
 */
package uk.org.minerio.swing;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

class PrintImagePreviewDialog extends CloseableDialog {

  private final PrinterJob pj;
  private final PageFormat pf;
  private PrintPreviewCanvas ppCanvas;
  private final BufferedImage imageWT;
  private final BufferedImage image;
  private final String title;
  private JPanel cp;
  private JCheckBox keepAR;
  private JCheckBox scaleToFit;
  private JButton cancelBtn;
  private JButton okBtn;
  private final int imagePanelWidth;
  private final int imagePanelHeight;
  /**
   * The preview is drawn at page size divided by this; the canvas multiplies back by it when
   * building the image to print.
   */
  private static final int imagePanelScale = 2;
  private final ActionListener myActionHandler = new PpActionAdapter();  // Construct action handler
  private final ItemListener myItemListener = new PpItemAdapter();
  private final JViewer jViewer;

  PrintImagePreviewDialog(JViewer jViewer, final PrinterJob pj, final PageFormat pf, final BufferedImage imWT, final BufferedImage im, final String t) {
    super();

    this.pj = pj;
    this.pf = pf;
    image = im;
    imageWT = imWT;
    title = t;
    // Worked example: a page 595 points wide gives 297 + 10 = 307 pixels, leaving about 5 pixels
    // of border on each side of the half-size page.
    imagePanelWidth = (int) (pf.getWidth() / 2.0) + 10;   // page size divided by image scale
    imagePanelHeight = (int) (pf.getHeight() / 2.0) + 10; // and allow a border of 5 pixels all round
    setTitle(JViewer.PRINT_IMAGE_DIALOG_TITLE);
    setModal(true);
    setResizable(false);
    layoutUI();
    // jViewer is read only by the OK handler, after the dialog is shown, so assigning it after
    // layoutUI is enough.
    this.jViewer = jViewer;
  }

  /**
   * Built once and cached in cp; later calls return the same panel without adding listeners again.
   */
  private JPanel getPreviewControlPanel() {
    if (cp == null) {
      cp = new JPanel();       // Constuct check boxes and button array
      keepAR = new JCheckBox(JViewer.PRINT_IMAGE_KEEP_AR_LABEL);
      scaleToFit = new JCheckBox(JViewer.PRINT_IMAGE_SCALE_TO_FIT_LABEL);
      cancelBtn = new JButton(JViewer.PRINT_IMAGE_CANCEL_BTN_LABEL);
      okBtn = new JButton(JViewer.PRINT_IMAGE_OK_BTN_LABEL);
      JPanel cb = new JPanel(new GridLayout(2, 1)); // group checkboxes in subpanel
      cb.add(keepAR);                      // layout components in control panel
      cb.add(scaleToFit);
      cp.add(cb);
      cp.add(cancelBtn);
      cp.add(okBtn);
      cancelBtn.addActionListener(myActionHandler); // register interest with listeners
      okBtn.addActionListener(myActionHandler);
      keepAR.addItemListener(myItemListener);
      scaleToFit.addItemListener(myItemListener);
    }
    return cp;
  }

  private void layoutUI() {
    ppCanvas = new PrintPreviewCanvas(pf, imageWT, image,
            title, imagePanelWidth, imagePanelHeight, imagePanelScale);
    getContentPane().add(ppCanvas, BorderLayout.CENTER); // arrange components in panels
    getContentPane().add(getPreviewControlPanel(), BorderLayout.SOUTH);
    pack();
  }

//--------------------------- Dialog event handlers ----------------------------
  private class PpActionAdapter implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {
      // Only okBtn and cancelBtn register this adapter, so the source is always one of those two
      // buttons.
      JButton source = (JButton) e.getSource();

      if (source.equals(okBtn)) {

        // getPrintImage uses offsets and sizes the canvas stored during its last paint, so the
        // image reflects the check boxes as last painted.
        jViewer.printerObj = new ImageCanvas(ppCanvas.getPrintImage()); // picked up by PrintThread
        // Because the job now holds the printable and page format, PrintThread prints without
        // showing the print dialog.
        pj.setPrintable(jViewer.printerObj, pf);

        // Printing runs off the event thread so the dialog can close straight away.
        PrintThread pt = new PrintThread(jViewer, pj);
        pt.start();
      } else {
        if (source.equals(cancelBtn)) {
          // do nothing as we simply need to close
        }
      }
      // Reached for both buttons, so OK and Cancel both close the dialog.
      dispose();
    }
  }

  private class PpItemAdapter implements ItemListener {

    @Override
    public void itemStateChanged(ItemEvent e) {
      // Only keepAR and scaleToFit register this listener, so the cast holds.
      JCheckBox checkBox = (JCheckBox) e.getItemSelectable();
      if (checkBox.equals(keepAR)) {
        ppCanvas.setKeepAR(checkBox.isSelected());
      } else if (checkBox.equals(scaleToFit)) {
        ppCanvas.setFitToPage(checkBox.isSelected());
      }
      // The repaint recomputes the layout, including the print-size fields, with the new flag.
      ppCanvas.repaint();
    }
  }
}

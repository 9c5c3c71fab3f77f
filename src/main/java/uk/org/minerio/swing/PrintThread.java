package uk.org.minerio.swing;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import org.apache.log4j.Logger;

/**
 * Prints jViewer.printerObj away from the event thread. With no job supplied, it creates one and
 * asks the user through the print dialog; a supplied job already holds the printable and the page
 * format its caller set, and prints without asking.
 */
class PrintThread extends Thread {

  PrinterJob pj;
  boolean printOk;
  private final JViewer jViewer;

  PrintThread(JViewer jViewer, PrinterJob pj) {
    super();
    this.jViewer = jViewer;
    this.pj = pj;
  }

  @Override
  public void run() {
    printImage();
  }

  public void printImage() {

    if (jViewer.printerObj != null) {

      if (pj == null) {
        pj = PrinterJob.getPrinterJob();
        pj.setPrintable(jViewer.printerObj);
        printOk = pj.printDialog();
      } else {
        printOk = true;
      }

      if (printOk) {
        jViewer.repaint();
        try {
          pj.print();
        } catch (PrinterException ex) {
          // A print failure is only logged; nothing is shown to the user.
          Logger.getLogger(getClass()).error("", ex);
        }
      }
    }
  }
}

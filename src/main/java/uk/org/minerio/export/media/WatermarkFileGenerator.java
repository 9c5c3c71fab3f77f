/*
 * Writes a sign-off watermark report for one disk of an export, as watermark.html and
 * watermark.pdf in a given temporary directory. The constructor keeps the file array for every
 * disk plus one disk number, and both table builders list only files whose disk number equals it,
 * showing name, start and end dates, entry count, cameras and digest. createWatermarkFiles is the
 * entry point: it writes the HTML first and the PDF only if that succeeded, and the PDF outcome
 * never changes the returned value. Labels come from Common, and the generation time uses the
 * default SimpleDateFormat pattern of the running JVM.
 */
package uk.org.minerio.export.media;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

import uk.org.minerio.i18n.Common;

public final class WatermarkFileGenerator {

    /**
     * Holds files for all disks; each table builder filters it by _diskNumber, so the same array
     * can serve one generator per disk.
     */
    private MineRioMediaFile[] files = null;
    private int _diskNumber = 1;
    /**
     * Printed after the address label under the machine details in both reports.
     */
    private final String host;
    /**
     * Both reports are written straight into this directory, and any earlier report of the same
     * name is overwritten.
     */
    private final File tempDirectory;

    public WatermarkFileGenerator(MineRioMediaFile[] files, int diskNumber, String host, File tempDirectory) {
        this.files = files;
        this._diskNumber = diskNumber;
        this.host = host;
        this.tempDirectory = tempDirectory;
    }

    /** 
     * Writes the HTML watermark report and, if that succeeds, the PDF 
     * watermark report for all video clips on this disk. 
     *
     * @return true if the HTML report was written
     */
    public boolean createWatermarkFiles() {
        boolean retBool = createHTMLWatermarkFile();
        if (retBool) {
            // Any PDF failure is only logged inside createPDFWatermarkFile, so it cannot turn the
            // result false.
            createPDFWatermarkFile();
        }
        return retBool;
    }

    /** 
     * This function outputs a human-readable HTML listable containing 
     * details of all output video clips. 
     *
     * @return true if the file was written
     */
    private boolean createHTMLWatermarkFile() {
        // The default pattern and locale decide how the time reads, so the HTML and PDF times may
        // differ if the minute changes between the two calls.
        SimpleDateFormat sdf = new SimpleDateFormat();
        String currentTime = sdf.format(new Date());
        // The style block sets 8pt sans-serif for the body and for the boldtable class that the
        // file table uses below.
        String htmlOutputStr = "<html><head><STYLE TYPE=\"text/css\">" +
                "<\\!--BODY, .boldtable, .boldtable TD, .boldtable TH " +
                "{font-family:sans-serif;font-size:8pt;}-->" +
                "</STYLE>" +
                "<title>" + Common.WATERMARKING_REPORT + "</title>" +
                "</head><body><h1>" + Common.WATERMARKING_REPORT + "</h1>";
        htmlOutputStr += Common.GENERATED + ' ' + currentTime + "<br><br>";
        htmlOutputStr += "<u>" + Common.MACHINE_DETAILS +
                "</u><br>" + Common.ADDRESS + ' ' + host + "<br><br>";
        // Header cells must stay in the same order as the row cells built by
        // drawHtmlWatermarkTable: file, start and end, entries, cameras, digest.
        htmlOutputStr += "<table border=1  CLASS=\"boldtable\"><tr align=\"center\"><td>" +
                Common.FILE + "</td><td align=\"right\">" + Common.START_OR_END +
                "</td><td align=\"right\">" +
                Common.ENTRIES + "</td><td align=\"right\">" +
                Common.CAMERAS + "</td><td>" + Common.DIGEST + "</td></tr>";
        htmlOutputStr += drawHtmlWatermarkTable() + "</table><br>";
        // The step value is fixed text, not computed from the files.
        htmlOutputStr += Common.WATERMARK_STEP + "256<br><br><br><br>";
        htmlOutputStr += Common.SIGNATURE +
                " __________________________________________________<br><br>";
        // A single cell padded with non-breaking spaces leaves blank lines for handwritten
        // comments.
        htmlOutputStr += "<table border=1 width=\"100%\"><tr><td>" +
                Common.INVESTIGATOR_COMMENTS +
                "<br>&nbsp<br>&nbsp<br>&nbsp<br>&nbsp<br>&nbsp<br>&nbsp" +
                "<br>&nbsp<br>&nbsp</td></tr></table>";
        htmlOutputStr += "</body></html>";
        BufferedWriter out = null;
        boolean retBool = true;
        try {
            // FileWriter uses the platform default charset for the page text.
            FileWriter fstream = new FileWriter(tempDirectory + File.separator + "watermark.html");
            out = new BufferedWriter(fstream);
            out.write(htmlOutputStr);
            // Closing flushes the BufferedWriter, and without it the page could stay in the buffer
            // and the file be left empty.
            out.close();
        } catch (Exception e) {
            // Any exception, including failure to open the file, makes the result false; out is
            // still null if the failure came before the BufferedWriter existed, so no close is
            // tried then.
            retBool = false;
            Logger.getLogger(this.getClass()).error("", e);
            if (out != null) {
                try {
                    out.close();
                } catch (java.io.IOException e1) {
                    Logger.getLogger(this.getClass()).error("", e1);
                }
            }
        }
        return retBool;
    }

    /** 
     * Builds the HTML table rows for the video clips on this disk. 
     *
     * @return the table rows
     */
    private String drawHtmlWatermarkTable() {
        // Starts empty, so a disk with no matching files yields a table with only its header row.
        String retStr = "";
        for (MineRioMediaFile mf : files) {
            if (mf.getDiskNumber() == _diskNumber) {
                // Start and end dates share one cell, separated by a line break.
                retStr += "<tr><td>" + mf.getFile().getName() +
                        "</td><td align=\"right\">" + mf.getStartDateStr() +
                        "<br>" + mf.getEndDateStr() +
                        "</td><td align=\"right\">" + mf.getNumberOfEntries() +
                        "</td><td align=\"right\">" + mf.getCameras() +
                        "</td><td>" + mf.getWatermark() + "</td></tr>\n";
            }
        }
        return retStr;
    }

    /** 
    * This function outputs a human-readable PDF listable containing 
    * details of all output video clips. 
    *
    * @return always true
    */
    private boolean createPDFWatermarkFile() {
        // step 1: creation of a document-object
        SimpleDateFormat sdf = new SimpleDateFormat();
        String currentTime = sdf.format(new Date());
        // Uses the default iText page size and margins.
        Document document = new Document();
        try {
            // step 2:
            // we create a writer that listens to the document
            // and directs a PDF-stream to a file
            PdfWriter.getInstance(document, new FileOutputStream(tempDirectory + File.separator + "watermark.pdf"));
            // step 3: we open the document
            document.open();
            // step 4: we add a paragraph to the document
            Paragraph p1 = new Paragraph(new Chunk(Common.WATERMARKING_REPORT,
                    FontFactory.getFont("Helvetica", 18)));
            document.add(p1);
            Paragraph p2 = new Paragraph(Common.GENERATED + ' ' + currentTime,
                    FontFactory.getFont("Helvetica", 12));
            document.add(p2);
            Chunk ul = new Chunk(Common.MACHINE_DETAILS);
            // Underline 0.2 units thick, drawn 2 units below the baseline.
            ul.setUnderline(0.2f, -2f);
            Paragraph p3 = new Paragraph(ul);
            document.add(p3);
            Paragraph p4 = new Paragraph(Common.ADDRESS + ' ' +
                    host, FontFactory.getFont("Helvetica", 12));
            document.add(p4);
            // A paragraph of one space serves as a blank line here and in p7 and p9.
            Paragraph p5 = new Paragraph(" ", FontFactory.getFont("Helvetica", 12));
            document.add(p5);
            // The clip table sits between the machine details and the step line, as in the HTML
            // report.
            document.add(drawPDFWatermarkTable());
            Paragraph p6 = new Paragraph(Common.WATERMARK_STEP + " 256",
                    FontFactory.getFont("Helvetica", 12));
            document.add(p6);
            Paragraph p7 = new Paragraph(" ", FontFactory.getFont("Helvetica", 12));
            document.add(p7);
            Paragraph p8 = new Paragraph(Common.SIGNATURE +
                    "__________________________________________________",
                    FontFactory.getFont("Helvetica", 12));
            document.add(p8);
            Paragraph p9 = new Paragraph(" ", FontFactory.getFont("Helvetica", 12));
            document.add(p9);
            // Adding p9 twice gives two blank lines before the divider.
            document.add(p9);
            Paragraph p10 = new Paragraph("-----------------------------------------------------------------",
                    FontFactory.getFont("Helvetica", 12));
            document.add(p10);
            Paragraph p11 = new Paragraph(Common.INVESTIGATOR_COMMENTS,
                    FontFactory.getFont("Helvetica", 14));
            document.add(p11);
        } catch (DocumentException de) {
            Logger.getLogger(this.getClass()).error(de.getMessage());
        } catch (IOException ioe) {
            Logger.getLogger(this.getClass()).error(ioe.getMessage());
        }
        // step 5: we close the document
        document.close();
        boolean retBool = true;
        return retBool;
    }

    /** 
     * Builds the PDF table listing the video clips on this disk. 
     *
     * @return PdfPTable datatable
     */
    private PdfPTable drawPDFWatermarkTable() {
        // this is the header for the table
        PdfPTable datatable = new PdfPTable(5);
        // The five relative widths add up to 100, so with the table at 100 percent of the page
        // width each is a percentage of that width.
        int headerwidths[] = {26, 27, 8, 8, 31}; // percentage
        PdfPCell cell;
        try {
            // Courier 8 is shared by every header and data cell.
            Font cellFont = FontFactory.getFont("Courier", 8);
            datatable.setWidths(headerwidths);
            datatable.setWidthPercentage(100);
            datatable.getDefaultCell().setPhrase(new Phrase("",
                    FontFactory.getFont("Courier", 8)));
            datatable.getDefaultCell().setPadding(3);
            datatable.getDefaultCell().setBorderWidth(2);
            Phrase cp = new Phrase(Common.FILE, cellFont);
            cell = new PdfPCell(cp);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            datatable.addCell(cell);
            cp = new Phrase(Common.START_OR_END, cellFont);
            cell = new PdfPCell(cp);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            datatable.addCell(cell);
            cp = new Phrase(Common.ENTRIES, cellFont);
            cell = new PdfPCell(cp);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            datatable.addCell(cell);
            cp = new Phrase(Common.CAMERAS, cellFont);
            cell = new PdfPCell(cp);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            datatable.addCell(cell);
            cp = new Phrase(Common.DIGEST, cellFont);
            cell = new PdfPCell(cp);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            datatable.addCell(cell);
            // Marks the first row as a header, which is repeated when the table runs onto a new
            // page.
            datatable.setHeaderRows(1);
            datatable.getDefaultCell().setBorderWidth(1);
            for (MineRioMediaFile mf : files) {
                if (mf.getDiskNumber() == _diskNumber) {
                    Phrase c1 = new Phrase(mf.getFile().getName(), cellFont);
                    cell = new PdfPCell(c1);
                    cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    datatable.addCell(cell);
                    // Start and end dates go in one cell on two lines.
                    String dateInfo = mf.getStartDateStr() + "\n" +
                            mf.getEndDateStr();
                    Phrase c2 = new Phrase(dateInfo, cellFont);
                    cell = new PdfPCell(c2);
                    cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    datatable.addCell(cell);
                    // Concatenating with an empty string turns the numeric count into text for the
                    // Phrase.
                    Phrase c3 = new Phrase("" +
                            mf.getNumberOfEntries(), cellFont);
                    cell = new PdfPCell(c3);
                    cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    datatable.addCell(cell);
                    Phrase c4 = new Phrase(mf.getCameras(), cellFont);
                    cell = new PdfPCell(c4);
                    cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    datatable.addCell(cell);
                    Phrase c5 = new Phrase(mf.getWatermark(), cellFont);
                    cell = new PdfPCell(c5);
                    cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    datatable.addCell(cell);
                }
            }
        } catch (DocumentException e) {
            Logger.getLogger(this.getClass()).error("", e);
        }
        return datatable;
    }
}

/*
 * Runs a small HTTP-style replay server on its own thread. It first imports video partition files,
 * vidctrl.dat disk images and an alarm.dbf event database into a shared MasterIndexFile, then
 * accepts socket connections and passes each recognised CGI request to a handler thread. The
 * constructor binds the server socket, run does the import, sorts the index and enters the accept
 * loop, and stopServer ends the loop by clearing keepServing and closing the socket. Import
 * progress and problems go to replayServerMessageQueue, which the index also writes to. The status
 * field moves from not started to importing, then to running or import failed, and finally to
 * completed.
 */
package uk.org.minerio.replayserver;

import fj.data.Option;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.log4j.Logger;

import uk.org.minerio.eventdb.EventDatabase;
import uk.org.minerio.io.file.MasterIndexFile;
import uk.org.minerio.io.file.PARFile;
import uk.org.minerio.io.file.PartitionFile;
import uk.org.minerio.io.file.VIDFile;
import uk.org.minerio.util.Strings;

/**
 * Import and serving both happen inside run, so they stay off the caller's thread once start is
 * called; progress is visible through getStatus, getIndex and the message queue.
 */
public class ReplayServerThread extends Thread {

    /**
     * Limits directory recursion in addFiles to subfolders and the file kinds that the add methods
     * can import.
     */
    private static final class ValidFileFilter implements FileFilter {

        @Override
        public boolean accept(File f) {
            boolean accept = false;

            String filename = f.getName().toLowerCase(Locale.ENGLISH);
            // The name was lower-cased first, so ".PAR", "ALARM.DBF" and "VIDCTRL.DAT" are
            // accepted as well.
            if (f.isDirectory() || filename.endsWith(".par") || filename.endsWith(".vid") || filename.endsWith(".idx")
                    || filename.equals(ALARM_DOT_DBF) || filename.equals("vidctrl.dat")) {
                accept = true;
            }
            return accept;
        }
    }

    public static final int STATUS_NOT_STARTED = 0;

    /**
     * run sets these in order: importing while files load, then running or import failed, then
     * completed once run leaves its loop.
     */
    public static final int STATUS_IMPORTING_VIDEO = 16;
    public static final int STATUS_IMPORT_FAILED = 32;
    public static final int STATUS_RUNNING = 17;
    public static final int STATUS_COMPLETED = 18;
    /**
     * An SO_TIMEOUT of zero makes accept block with no limit, so the loop only wakes for a new
     * client or when the socket is closed.
     */
    private static final int SOCKET_SO_TIMEOUT_MS = 0;
    public static final String ALARM_DOT_DBF = "alarm.dbf";
    public static final String DOT_IDX = ".idx";
    private static final FileFilter FILE_FILTER = new ValidFileFilter();
    /**
     * getPartitionFile divides a file number by this to choose its DIR folder, so files 0 to 63
     * share a folder and file 64 starts the next.
     */
    private static final int NUMBER_PARTITIONS_PER_FOLDER = 64;
    /**
     * Each prefix is compared against the request line after the part before '?' has been
     * upper-cased; every AD_ variant goes to the same handler as its plain form.
     */
    private static final String REPLAY_PIC = "GET /REPLAY_PIC.CGI";
    private static final String AD_REPLAY_PIC = "GET /AD_REPLAY_PIC.CGI";
    private static final String DISPLAY_PIC = "GET /DISPLAY_PIC.CGI";
    private static final String AD_DISPLAY_PIC = "GET /AD_DISPLAY_PIC.CGI";
    private static final String EVENTS = "GET /EVENTS.CGI";
    private static final String AD_EVENTS = "GET /AD_EVENTS.CGI";
    private static final String VARIABLE = "GET /VARIABLE.CGI";
    private static final String AD_VARIABLE = "GET /AD_VARIABLE.CGI";
    private static final String VPARTS = "GET /VPARTS.CGI";
    private static final String AD_VPARTS = "GET /AD_VPARTS.CGI";
    /**
     * Only its length of eight is used, to cut the trailing protocol token such as "HTTP/1.0" off
     * the request line.
     */
    private static final String HTML_VERSION = "HTTP/N.N";
    /**
     * Diagnostic messages are placed in this queue
     */
    public final LinkedBlockingDeque<String> replayServerMessageQueue = new LinkedBlockingDeque<String>();
    private DiskImageProperties diskImageProperties = new DiskImageProperties();
    private final DecimalFormat fileNumberFormat = new DecimalFormat("00000");
    /**
     * Holds the absolute paths of partitions and event databases already imported; the disk-image
     * and event-database paths check it to skip duplicates, and it decides whether the import
     * summary reports success.
     */
    private final Set<String> importedFiles = new HashSet<String>();
    /**
     * The index receives the same queue, so its own diagnostics appear alongside this thread's
     * messages.
     */
    protected MasterIndexFile index = new MasterIndexFile(Option.some(replayServerMessageQueue));
    /**
     * Stays null until performImport builds it, so replay picture requests depend on the import
     * having run first.
     */
    private ReplayContextPool contextPool;
    private final ReplayServerParameters parameters;
    private ServerSocket http;
    /**
     * Cleared by stopServer; both the accept loop and the import loops in addFiles and
     * addDiskImage check it, so a stop also cuts an import short.
     */
    private boolean keepServing = true;
    private EventDatabase eventDB;
    /**
     * stopServer interrupts this group; ReplayPicCGI threads are created inside it.
     */
    private final ThreadGroup childThreads = new ThreadGroup("Replay Server Threads");
    private int status = STATUS_NOT_STARTED;
    private boolean _playingFromLogFiles;
    private boolean _isDiskImage = false;

    /**
     * Sole constructor.
     *
     * @param parameters the server parameters
     */
    public ReplayServerThread(final ReplayServerParameters parameters) {
        this.parameters = parameters;
        // Binding happens here rather than in run, so the port is fixed and in use before the
        // thread starts.
        this.http = getServerSocket(parameters.getPort());
        // getServerSocket may have moved to a higher port, or the system may have chosen one when
        // port 0 was asked for, so the real bound port is written back and getPort reports it.
        parameters.setPort(http.getLocalPort());

        // The PARFile option is applied through a static call before any partition file is opened
        // during import.
        PARFile.setAvoidDuplicateAudioRecord(this.parameters.isParFileAvoidDuplicateAudioRecord());
    }

    public int getPort() {
        return parameters.getPort();
    }

    /**
     * Shut down server.
     *
     */
    public void stopServer() {
        this.keepServing = false;
        // Interrupting before closing gives running ReplayPicCGI threads a chance to notice the
        // shutdown.
        this.childThreads.interrupt();
        if (http != null && !http.isClosed()) {
            try {
                // Closing the socket makes a blocked accept in run throw a SocketException with
                // "Socket closed", which run treats as a normal end.
                http.close();
            } catch (IOException ex) {
                Logger.getLogger(getClass()).error("", ex);
            }
        }
        System.gc();
    }

    public int getStatus() {
        return this.status;
    }

    @Override
    public void run() {
        BufferedReader in = null;
        try {
            this.status = STATUS_IMPORTING_VIDEO;
            performImport();

            // The import counts as usable when either video records or an event database were
            // loaded; with neither, the failure is raised as FileNotFoundException so it reaches
            // the message queue below.
            if (this.index.isEmpty() && this.eventDB == null) {
                Logger.getLogger(getClass()).error("Index contains no records!");
                this.status = STATUS_IMPORT_FAILED;
                throw new FileNotFoundException("No valid video files found");
            }

            // The index is sorted once, after every file is added and before any request is
            // served.
            this.index.sort();
            showImportSummary();
            this.status = STATUS_RUNNING;

            while (keepServing) {
                // Blocks until a client connects or stopServer closes the socket.
                Socket client = http.accept();
                String CGI;
                try {
                    in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    // Only the first line of the request, such as "GET /EVENTS.CGI?x=1 HTTP/1.0",
                    // is read; headers are never consumed.
                    CGI = in.readLine();
                } catch (IOException ex) {
                    Logger.getLogger(getClass()).warn("Failed to read request", ex);
                    try {
                        client.close();
                    } catch (IOException closeEx) {
                        Logger.getLogger(getClass()).error("", closeEx);
                    }
                    // A read failure drops only this client; the loop keeps serving others.
                    continue;
                }

                // readLine returns null when the client closes before sending a line; the socket
                // is then left to the loop's next pass without a reply.
                if (CGI != null) {
                    // Uppercase only the request type
                    int index = CGI.indexOf("?");
                    // Only the method and path are upper-cased, so query values keep their case:
                    // "GET /events.cgi?Id=a HTTP/1.0" becomes "GET /EVENTS.CGI?Id=a HTTP/1.0"; a
                    // line with no '?' is left unchanged.
                    CGI = (index != -1) ? (CGI.substring(0, index).toUpperCase(Locale.UK) + CGI.substring(index, CGI.length())) : CGI;

                    try {
                        // Each handler starts its own thread and takes over the client socket, so
                        // this loop returns to accept at once; unknown paths get a 404.
                        if (CGI.startsWith(REPLAY_PIC) || CGI.startsWith(AD_REPLAY_PIC)) {
                            handleReplayPicRequest(CGI, client);
                        } else if (CGI.startsWith(DISPLAY_PIC) || CGI.startsWith(AD_DISPLAY_PIC)) {
                            handleDisplayPicRequest(CGI, client);
                        } else if (CGI.startsWith(VARIABLE) || CGI.startsWith(AD_VARIABLE)) {
                            handleVariableRequest(CGI, client);
                        } else if (CGI.startsWith(VPARTS) || CGI.startsWith(AD_VPARTS)) {
                            handleVPartsRequest(CGI, client, this);
                        } else if (CGI.startsWith(EVENTS) || CGI.startsWith(AD_EVENTS)) {
                            handleEventsRequest(CGI, client);
                        } else {
                            returnError404(client);
                        }
                    } catch (IndexOutOfBoundsException ex) {
                        // A request too short for the substring cuts in the handlers, or with a
                        // non-numeric CAM or non-hex SEQ value, ends up here and gets a 404
                        // instead of stopping the server.
                        Logger.getLogger(getClass()).warn("Malformed request: " + CGI, ex);
                        returnError404(client);
                    } catch (NumberFormatException ex) {
                        Logger.getLogger(getClass()).warn("Malformed request: " + CGI, ex);
                        returnError404(client);
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            // Import failure is reported through the queue and not rethrown, so run still reaches
            // the cleanup and completed status below.
            this.replayServerMessageQueue.add("WARN: " + ex.getMessage());
        } catch (SocketException e) {
            // "Socket closed" is the message produced when stopServer closes the socket during
            // accept; any other socket error is rethrown.
            if (!e.getMessage().toLowerCase(Locale.ENGLISH).equals("socket closed")) {
                throw new RuntimeException(e);
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            // The index's open files are closed on every exit path, including a thrown
            // RuntimeException.
            this.index.closeAll();
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioEx) {
                    Logger.getLogger(getClass()).error("", ioEx);
                }
            }
        }

        // Only reached when the try block ends without an uncaught exception.
        this.status = STATUS_COMPLETED;

        if (http != null && !http.isClosed()) {
            try {
                http.close();
            } catch (IOException ex) {
                Logger.getLogger(getClass()).error("", ex);
            }
        }

        if (in != null) {
            try {
                in.close();
            } catch (IOException ioEx) {
                Logger.getLogger(getClass()).error("", ioEx);
            }
        }

    }

    public MasterIndexFile getIndex() {
        return this.index;
    }

    /**
     * @return true if any of the imported video is from the logs
     */
    public boolean isVideoLogFile() {
        return this._playingFromLogFiles;
    }

    public boolean isDiskImage() {
        return this.diskImageProperties.isDiskImageDetected();
    }

    public String getDiskImageVidCtrlFile() {
        return this.diskImageProperties.getVidCtrlFilePath();
    }

    /**
     * Opens a server socket on the given port, trying the next port up while
     * the port is already in use.
     *
     * @param port the first port to try
     * @return the bound server socket
     */
    private static ServerSocket getServerSocket(final int port) {
        try {
            ServerSocket ss = new ServerSocket(port);
            ss.setSoTimeout(SOCKET_SO_TIMEOUT_MS);
            return ss;
        } catch (BindException e) {
            // Retries upward one port at a time: if 8080 is in use the next attempt is 8081, and
            // so on until a bind succeeds.
            return getServerSocket(port + 1);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    private void performImport()
            throws IOException {
        this.importedFiles.clear();
        addFiles(parameters.getFiles());
        // Built after all files are added, since the pool is given the filled index.
        this.contextPool = new ReplayContextPool(this, index, 8);
        // Marks playback as coming from log files when the index returns an entry for the layout
        // data type looked up with -1L.
        this._playingFromLogFiles = index.getFirst(PartitionFile.DATATYPE_LAYOUT, -1L) != null;
    }

    static byte[] getCameraFailImage(final int camera) {
        // Camera numbers start at 1, so camera 3 gives mask 1 << 2 = 4, and loadImage turns that
        // mask back into camera 3.
        long cameraMask = 1L << (camera - 1);
        return loadImage(ReplayServerThread.class.getResourceAsStream("camfail.jpg"), cameraMask);
    }

    /**
     * The image resource is located through the class and name given in the parameters.
     */
    byte[] getUnavailableImage(final long cameraMask) {
        return loadImage(parameters.getNoImageClass().getResourceAsStream(parameters.getNoImageImage()), cameraMask);
    }

    private static byte[] loadImage(InputStream imageSource, long cameraMask) {

        // The whole source image is read into this 262144-byte buffer (64 * 64 * 64), so larger
        // images do not fit.
        final byte[] temp = new byte[(64 * 64) * 64];
        final byte[] length = new byte[]{-1, -2, 0, 0};// header block - 2 bytes comment marker and 2 bytes comment block length.
        int remainder = temp.length;
        StringBuilder commentBuffer = new StringBuilder();
        Date now = new Date();
        String date = new SimpleDateFormat("dd/MM/yyyy").format(now);
        String time = new SimpleDateFormat("HH:mm:ss").format(now);

        // Takes the lowest set bit of the mask as the camera number: a mask of 0b1100 gives camera
        // 3, and a mask of zero leaves the default of 1.
        int camera = 1;
        for (int i = 0; i < 64; i++) {
            if ((cameraMask & (1L << (i))) != 0) {
                camera = i + 1;
                break;
            }
        }

        commentBuffer.append("Version: 0.02\r\n");
        commentBuffer.append("Site-Id: Replay Server\r\n");
        commentBuffer.append("Number: " + camera + "\r\n");
        commentBuffer.append("Name: NoImage\r\n");
        commentBuffer.append("Date: " + date + "\r\n");
        commentBuffer.append("Time: " + time + "\r\n");
        commentBuffer.append("MSec: 0\r\n");
        commentBuffer.append("Locale: GMT\r\n");
        commentBuffer.append("UTCoffset: 0\r\n");
        // The text block is inserted into the image as a comment segment, encoded with the
        // platform default charset.
        byte[] comment = commentBuffer.toString().getBytes();
        byte[] image = null;

        try {
            int offset = 0;
            int bytesRead = 0;
            // Reads until read returns -1; each pass adds the count to offset and subtracts it
            // from the remaining buffer space.
            while (bytesRead != -1) {
                bytesRead = imageSource.read(temp, offset, remainder);

                offset += bytesRead;
                remainder -= bytesRead;
            }
            // undo the -1 added by the final read
            offset++;
            // The output is the source bytes plus the four-byte marker and length header plus the
            // comment text.
            image = new byte[offset + comment.length + 4];
            // The length field counts its own two bytes plus the text, and only its low byte is
            // filled in: a 150-byte comment stores 152.
            length[3] = (byte) (comment.length + 2);
            remainder = offset - 20;
            offset = 24 + comment.length;
            // The result is the first 20 source bytes, then the 0xFF 0xFE comment header, then the
            // text, then the rest of the source, so the comment comes right after the first 20
            // bytes.
            System.arraycopy(temp, 0, image, 0, 20);
            System.arraycopy(length, 0, image, 20, 4);
            System.arraycopy(comment, 0, image, 24, comment.length);
            System.arraycopy(temp, 20, image, offset, remainder);
        } catch (IOException ex) {
            Logger.getLogger(ReplayServerThread.class).error("", ex);
            return image;
        }
        return image;

    }

    /**
     * Walks the given paths depth-first; a directory is first tried as a disk image folder, and
     * only if that fails are its filtered contents added recursively.
     */
    private void addFiles(File[] files) {
        boolean isUnload;

        if (files != null) {
            File f;
            // The first existing entry is imported with isUnload false and every later one with
            // true; the flag is local, so each recursive call starts again at false.
            isUnload = false;
            for (int i = 0; i < files.length; i++) {
                if (!keepServing) {
                    return;
                }
                f = files[i];
                // For a plain file the importers are tried in turn, video partition, then event
                // database, then disk image, and the first one that returns true stops the rest.
                if (f.exists()) {
                    if (f.isDirectory()) {
                        if (!addDiskImageFolder(f)) {
                            addFiles(f.listFiles(FILE_FILTER));
                        }
                    } else if (!(addVideoPartition(f, isUnload) || addEventDatabase(f) || addDiskImage(f))) {
                    }

                    isUnload = true;
                }
            }
        }
    }

    /**
     * A folder counts as a disk image only when video/vidctrl.dat exists and loads;
     * dbase/alarm.dbf is then picked up as its event database.
     */
    private boolean addDiskImageFolder(final File f) {
        boolean addDiskImageFolder = false;
        File videoFolder = new File(f, "video");
        File dbaseFolder = new File(f, "dbase");

        if (videoFolder.exists() && videoFolder.isDirectory()) {
            File vidctrl = new File(videoFolder, "vidctrl.dat");
            if (vidctrl.exists()) {
                addDiskImageFolder = addDiskImage(vidctrl);
            }
        }

        // The event database is only imported when the vidctrl file was
        // loaded successfully.
        if (addDiskImageFolder && dbaseFolder.exists() && dbaseFolder.isDirectory()) {
            File alarmDbf = new File(dbaseFolder, ALARM_DOT_DBF);
            if (alarmDbf.exists()) {
                addEventDatabase(alarmDbf);
            }
        }

        return addDiskImageFolder;
    }

    /**
     * Reads a vidctrl.dat whose first line starts with the number of partition lines that follow;
     * each later line with exactly five comma-separated fields becomes a partition whose file
     * number is its position after the header.
     */
    private boolean addDiskImage(File f) {
        boolean addDiskImage = false;

        if (Strings.equalsIgnoreCase(f.getName(), "vidctrl.dat") && f.exists()) {

            addDiskImage = true;
            // These properties are set before the file is read, so they stay set even when the
            // first line is missing and false is returned.
            this.diskImageProperties.setDiskImageDetected(true);
            this.diskImageProperties.setVidCtrlFilePath(f.getAbsolutePath());

            BufferedReader br;

            try {
                br = new BufferedReader(new FileReader(f));

                String firstLine = br.readLine();
                if (firstLine != null) {
                    String[] values = firstLine.split(",");
                    // A count that is not a number throws NumberFormatException, which this method
                    // does not catch.
                    final int numberOfFiles = Integer.parseInt(values[0].trim());
                    int fileNumber;
                    final String videoFolder = f.getParent();
                    String line;

                    // The loop counter is also the file number, so a line that is short or has the
                    // wrong field count still uses up a number: the third data line always maps to
                    // file 2.
                    for (fileNumber = 0; fileNumber < numberOfFiles; fileNumber++) {
                        line = br.readLine();
                        if (line == null) {
                            this.replayServerMessageQueue.add("Error importing from vidctrl.dat file: " + f.getAbsolutePath());
                        } else {
                            values = line.split(",");
                            if (values.length == 5) {
                                addVideoPartition(videoFolder, fileNumber, values);
                            }
                        }

                        if (!keepServing) {
                            break;
                        }
                    }
                } else {
                    this.replayServerMessageQueue.add("Error importing from vidctrl.dat file: " + f.getAbsolutePath());
                    addDiskImage = false;
                }

            } catch (FileNotFoundException e) {
                Logger.getLogger(getClass()).error("", e);
            } catch (IOException e) {
                this.replayServerMessageQueue.add("Error importing from vidctrl.dat file: " + f.getAbsolutePath());
            }
        }
        return addDiskImage;
    }

    /**
     * Chooses a reader by extension; an .idx file is swapped for the .vid file next to it. Returns
     * true when the file was handled, including a missing companion .vid, which is reported and
     * counted as handled so no other importer tries the .idx.
     */
    private boolean addVideoPartition(final File f, boolean isUnload) {
        boolean addVideoPartition = false;
        PartitionFile partitionFile;
        String filename = f.getName().toLowerCase(Locale.ENGLISH);

        try {
            partitionFile = null;
            if (filename.endsWith(".par")) {
                partitionFile = new PARFile(f);
            } else if (filename.endsWith(".vid")) {
                partitionFile = new VIDFile(f);
            } else if (filename.endsWith(DOT_IDX)) {
                // Obtain the corresponding vid file
                File vid = f.getName().endsWith(DOT_IDX.toUpperCase(Locale.UK)) ? new File(f.getParent(), f.getName().replaceFirst("IDX", "VID"))
                        : new File(f.getParent(), f.getName().replaceFirst("idx", "vid"));

                // The name's case decides the swap: "VID00003.IDX" becomes "VID00003.VID" and
                // "vid00003.idx" becomes "vid00003.vid".
                if (vid.exists()) {
                    partitionFile = new VIDFile(vid);
                } else {
                    this.replayServerMessageQueue.add("Missing VID file for " + f.getAbsolutePath());
                    addVideoPartition = true;
                }
            }

            if (partitionFile != null) {
                // Only a partition the index accepts is recorded as imported.
                addVideoPartition = index.importVideoPartition(partitionFile, isUnload);
                if (addVideoPartition) {
                    this.importedFiles.add(partitionFile.getAbsolutePath());
                }
            }

        } catch (IOException e) {
            this.replayServerMessageQueue.add("Error importing video partition: " + f.getAbsolutePath());
        }
        return addVideoPartition;
    }

    /**
     * Turns one vidctrl.dat line into an index entry. Field 0 is the first data time and field 1
     * the last, both in seconds, field 3 is the record count and field 4 a hexadecimal video
     * camera mask.
     */
    private void addVideoPartition(String videoFolder, int fileNumber, String[] values) throws IOException {
        // Seconds become milliseconds: 120 becomes 120000. A value of zero or less means the slot
        // holds no data, and the line is skipped.
        final long firstDataTime = Long.parseLong(values[0].trim()) * 1000L;
        long lastDataTime;
        int numberOfRecords;
        long videoBitmask;

        if (firstDataTime > 0L) {
            lastDataTime = Long.parseLong(values[1].trim()) * 1000L;
            numberOfRecords = Integer.parseInt(values[3].trim());
            // Parsed as hexadecimal through BigInteger so a full 16-digit mask fits; "ff" gives
            // 255, and longValue keeps the low 64 bits.
            BigInteger bi = new BigInteger(values[4].trim(), 16);
            videoBitmask = bi.longValue();
            PartitionFile partitionFile = getPartitionFile(videoFolder, fileNumber);

            if (partitionFile != null && !this.importedFiles.contains(partitionFile.getAbsolutePath())) {
                if (numberOfRecords == 0) {
                    // A recorded count of zero is replaced by the count the partition file
                    // reports, and the partition is only imported if that is above zero.
                    numberOfRecords = partitionFile.getNumberOfEntries();
                }

                if (numberOfRecords > 0) {
                    this.importedFiles.add(partitionFile.getAbsolutePath());
                    // When the last time is earlier than the first, the line's times cannot be
                    // used, so the index reads the partition without them.
                    if (lastDataTime < firstDataTime) {
                        index.importVideoPartition(partitionFile);
                    } else {
                        // Every audio channel bit is set, because the line carries no audio mask.
                        long audioBitmask = 0xffffffffffffffffL;
                        index.importVideoPartition(partitionFile, firstDataTime, lastDataTime, videoBitmask, audioBitmask);
                    }

                    // The partition for file number 0 is stored as the index's first partition.
                    if (0 == fileNumber) {
                        this.index.first = partitionFile;
                    }
                } else {
                    this.replayServerMessageQueue.add(partitionFile.getAbsolutePath() + " not imported because it contains no data");
                }
            }
        }
    }

    /**
     * Accepts any file named alarm.dbf, in any case, not imported before. It returns true even
     * when opening fails, so addFiles does not try it as another type; a later database replaces
     * an earlier one in eventDB.
     */
    private boolean addEventDatabase(File f) {
        boolean addEventDatabase = false;
        if (Strings.equalsIgnoreCase(f.getName(), ALARM_DOT_DBF) && !this.importedFiles.contains(f.getAbsolutePath())) {
            addEventDatabase = true;
            this.importedFiles.add(f.getAbsolutePath());
            try {
                this.eventDB = EventDatabase.open(f.getAbsolutePath());
                if (this.eventDB != null) {
                    this.replayServerMessageQueue.add("Imported event database from " + f.getAbsolutePath());
                } else {
                    this.replayServerMessageQueue.add("Problem reading event database from: " + f.getAbsolutePath());
                }
            } catch (IOException e) {
                this.replayServerMessageQueue.add("Problem reading event database from: " + f.getAbsolutePath());
            }
        }
        return addEventDatabase;
    }

    /**
     * Builds the expected path videoFolder/DIR<n>/VID<m> with n = m / 64, so file 130 is looked
     * for in the folder for DIR number 2. The .par name is tried first and the .vid name second;
     * null comes back when neither exists or the file cannot be opened.
     */
    private PartitionFile getPartitionFile(String videoFolder, int fileNumber) {
        StringBuilder filenameBuilder = new StringBuilder(videoFolder);
        String filename;
        int dirNumber = fileNumber / NUMBER_PARTITIONS_PER_FOLDER;
        filenameBuilder.append(File.separator);
        filenameBuilder.append("DIR");
        filenameBuilder.append(DiskImageProperties.fileNumberFormat.format(dirNumber));
        filenameBuilder.append(File.separator);
        filenameBuilder.append("VID");
        filenameBuilder.append(DiskImageProperties.fileNumberFormat.format(fileNumber));
        filenameBuilder.append(".par");
        filename = filenameBuilder.toString();
        File f = new File(filename);
        if (!f.exists()) {
            // Dropping the last four characters removes ".par" so ".vid" can be appended to the
            // same base name.
            filenameBuilder.setLength(filename.length() - 4);
            filenameBuilder.append(".vid");
            filename = filenameBuilder.toString();
            f = new File(filename);
        }

        PartitionFile partitionFile = null;
        if (f.exists()) {
            filename = filename.toLowerCase(Locale.ENGLISH);
            try {
                partitionFile = filename.endsWith(".par") ? new PARFile(f) : new VIDFile(f);
            } catch (IOException e) {
                this.replayServerMessageQueue.add("Error loading partition file: " + f.getAbsolutePath());
                partitionFile = null;
            }
        }
        return partitionFile;
    }

    private void handleReplayPicRequest(String CGI, Socket client) {
        if (CGI.startsWith(REPLAY_PIC)) {
            // Skips the prefix plus the '?' and cuts the eight-character protocol token; "GET
            // /REPLAY_PIC.CGI?cam=1 HTTP/1.0" leaves "cam=1".
            CGI = CGI.substring(REPLAY_PIC.length() + 1, CGI.length() - HTML_VERSION.length()).trim();
        } else {
            CGI = CGI.substring(AD_REPLAY_PIC.length() + 1, CGI.length() - HTML_VERSION.length()).trim();
        }

        // The handler runs in childThreads, so stopServer can interrupt it, and it draws replay
        // contexts from the shared pool.
        new ReplayPicCGI(this.childThreads, CGI, client, contextPool).start();
    }

    /**
     * Builds a camera bitmask for the handler: SEQ gives the mask directly in hex and CAM gives
     * one camera, with SEQ taking priority; with neither, camera 1 (mask 1) is used.
     */
    private void handleDisplayPicRequest(String CGI, Socket client) {
        long cameraMask = 1;
        int posOfSEQ = CGI.toUpperCase().lastIndexOf("SEQ=");
        int posOfCAM = CGI.toUpperCase().lastIndexOf("CAM=");

        if (posOfSEQ > -1) {
            // "SEQ=1F" gives mask 31, meaning cameras 1 to 5; lastIndexOf makes the last SEQ in
            // the line win.
            String SEQ = CGI.substring(posOfSEQ + 4, paramEnd(CGI, posOfSEQ));
            cameraMask = new BigInteger(SEQ, 16).longValue();
        } else if (posOfCAM > -1) {
            // "CAM=5" gives 1 << 4 = 16.
            String CAM = CGI.substring(posOfCAM + 4, paramEnd(CGI, posOfCAM));
            cameraMask = 1L << (Integer.parseInt(CAM) - 1);
        }

        new DisplayPicCGI(this, cameraMask, client).start();
    }

    /**
     * A value ends at the next '&', or failing that at the next space, which comes before the
     * protocol token; with neither, it runs to the end of the string.
     */
    private static int paramEnd(String CGI, int from) {
        int end = CGI.indexOf('&', from);
        if (end == -1) {
            end = CGI.indexOf(' ', from);
        }
        return (end == -1) ? CGI.length() : end;
    }

    private void handleVariableRequest(String CGI, Socket client)
            throws IOException {
        if (CGI.startsWith(VARIABLE)) {
            CGI = CGI.substring(VARIABLE.length() + 1, CGI.length() - HTML_VERSION.length()).trim();
        } else if (CGI.startsWith(AD_VARIABLE)) {
            CGI = CGI.substring(AD_VARIABLE.length() + 1, CGI.length() - HTML_VERSION.length()).trim();
        }
        // VariableCGI receives only a PrintStream over the client's output together with the
        // index.
        new VariableCGI(CGI, new PrintStream(client.getOutputStream()), index).start();
    }

    private void handleVPartsRequest(String CGI, Socket client, ReplayServerThread rsp) {
        if (CGI.startsWith(VPARTS)) {
            CGI = CGI.substring(VPARTS.length() + 1, CGI.length() - HTML_VERSION.length()).trim();
        } else if (CGI.startsWith(AD_VPARTS)) {
            CGI = CGI.substring(AD_VPARTS.length() + 1, CGI.length() - HTML_VERSION.length()).trim();
        }
        // The handler gets this server as well as the index.
        new VpartsCGI(CGI, client, index, rsp).start();
    }

    private void handleEventsRequest(String CGI, Socket client) {
        if (CGI.startsWith(EVENTS)) {
            CGI = CGI.substring(EVENTS.length() + 1, CGI.length() - HTML_VERSION.length()).trim();
        } else if (CGI.startsWith(AD_EVENTS)) {
            CGI = CGI.substring(AD_EVENTS.length() + 1, CGI.length() - HTML_VERSION.length()).trim();
        }

        try {
            // eventDB may still be null here when only video was imported.
            new EventsCGI(CGI, client, this.eventDB, index).start();
        } catch (IOException ex) {
            Logger.getLogger(getClass()).error("", ex);
        }
    }

    /**
     * Succeeds when at least one partition or event database path was recorded during import.
     */
    private boolean isImportOk() {
        return !(this.importedFiles.isEmpty());
    }

    private void showImportSummary()
            throws IOException {
        if (isImportOk()) {
            // Times are printed in long date and time style but in UTC, not the local zone.
            DateFormat localDateTimeFormatter = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
            localDateTimeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

            this.replayServerMessageQueue.add("Built and sorted master video index");
            this.replayServerMessageQueue.add("First data time in master video index is "
                    + localDateTimeFormatter.format(this.index.getFirstDataTime()));
            // Offsets are in milliseconds and are divided by 60000 for display: 3600000 is shown
            // as 60 minutes.
            this.replayServerMessageQueue.add("First UTC offset in master video index is " + (this.index.getFirstUTCOffset() / 60000)
                    + " minutes");
            this.replayServerMessageQueue.add("Last data time in master video index is "
                    + localDateTimeFormatter.format(this.index.getLastDataTime()));
            this.replayServerMessageQueue.add("Last UTC offset in master video index is " + (this.index.getLastUTCOffset() / 60000)
                    + " minutes");
            this.replayServerMessageQueue.add("Video import completed successfully");
        } else {
            this.replayServerMessageQueue.add("Import terminated");
        }
    }

    /**
     * Writes a short 404 reply and then closes the client, so callers must not use the socket
     * afterwards; failures are only logged.
     */
    static void returnError404(Socket client) {
        try {
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            out.writeBytes("HTTP/1.0 404 The requested URL was not found");
            out.writeBytes("\r\n");
            out.writeBytes("<H1>404 Not Found</H1>\r\n");
            out.writeBytes("Content-Type: text/html\r\n");
            out.writeBytes("Server: ADH-Web\r\n");
            out.writeBytes("Content-Length: 0\r\n");
            out.flush();
            out.close();
            client.close();
        } catch (IOException ex) {
            Logger.getLogger(ReplayServerThread.class).error("", ex);
        }
    }
}

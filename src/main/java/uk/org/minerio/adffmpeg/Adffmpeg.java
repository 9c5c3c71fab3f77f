package uk.org.minerio.adffmpeg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Wrapper class for the native adffmpeg library.
 * Loads the library JNI library and provides access to some required native methods
 * as well as common members.
  */
public class Adffmpeg extends AdffmpegProxy {
    protected final static String AdffmpegJNI_Version = "adffmpegJNI-2.2.19";
    public static List<Integer> ADFFMPEG_ARCH = new ArrayList<Integer>();
    
    static {
	// Only configures log4j when nothing else has added an appender, so host application logging
	// settings are left alone.
	Logger roolLogger = Logger.getRootLogger();
	if (!roolLogger.getAllAppenders().hasMoreElements()) {
	  roolLogger.setLevel(Level.INFO);
	  roolLogger.addAppender(new ConsoleAppender(new PatternLayout("%d{DATE} %p - %m%n")));
	}

        AdffmpegLoader loader = new AdffmpegLoader();
        ClassLoader classloader = Adffmpeg.class.getClassLoader();
        // The library must be loaded before any native call below, including the version check and
        // ffmpegInit.
        File adffmpegLibFile = loader.loadLibraryFromAppJar("adffmpeg", AdffmpegJNI_Version, classloader);
        // The architecture list is filled only when the proxy reports the native side as loaded;
        // otherwise ADFFMPEG_ARCH stays empty.
        if (AdffmpegProxy.getNativeLoaded() != 0)
            loader.addLibraryArch(adffmpegLibFile, ADFFMPEG_ARCH);
        // A mismatch fails class initialisation, so every later use of Adffmpeg gets a class
        // initialisation error.
        if (!nativeAndJavaVersionsMatch()) {
            throw new RuntimeException("Version mismatch between Java and native " + getWrapperVersionJava() + " != " + getWrapperVersion());
        }
        Logger.getLogger(Adffmpeg.class).debug("Native and Java versions match: 2.2.19");

        // Initial setup
        ffmpegInit();
    }

    /**
     * Allows subclasses to set up the JRE pixel buffer that is used to pass pixels to Java
     * @param pixFmtStr
     */
    protected Adffmpeg(String pixFmtStr) {
        super(pixFmtStr);
    }

    /**
     * Allows subclasses to set up a codec
     * @param codecName The codec name as registered in ffmpeg
     * @param pixFmtStr
     * @exception RuntimeException thrown if codec not found
     */
    protected Adffmpeg(String codecName, String pixFmtStr) throws RuntimeException {
        super(codecName, pixFmtStr);
    }

    protected Adffmpeg(String waveSpecs[], int numSpecs) throws RuntimeException {
        super(waveSpecs, numSpecs);
    }

    @Override
    public void avlogCB(int level, String msg) {
        // Throws for a level outside the AVLogLevel constants, so an unexpected native level
        // escapes this callback.
        AVLogLevel logLevel = AVLogLevel.swigToEnum(level);
	Logger logger = Logger.getLogger(Adffmpeg.class);
	// LOG_QUIET and any unmatched level stay at DEBUG.
	Level loggerLevel = Level.DEBUG;
        if ( ( logLevel == AVLogLevel.LOG_PANIC ) || ( logLevel == AVLogLevel.LOG_FATAL ) || ( logLevel == AVLogLevel.LOG_ERROR ) ) loggerLevel = Level.ERROR;
        else if ( ( logLevel == AVLogLevel.LOG_WARNING ) ) loggerLevel = Level.WARN;
        else if ( ( logLevel == AVLogLevel.LOG_INFO ) ) loggerLevel = Level.INFO;
        else if ( ( logLevel == AVLogLevel.LOG_DEBUG ) || ( logLevel == AVLogLevel.LOG_VERBOSE ) ) loggerLevel = Level.DEBUG;
        // Assumes msg is non-null; trim removes the trailing newline native messages usually
        // carry.
        logger.log(loggerLevel,"Adffmpeg: " + msg.trim());
    }

     /**
     * Initialises the ffmpeg muxer/demuxer and the codecs
     */
    public static void ffmpegInit() {
        AdffmpegProxy.ffmpegInit();
    }

    /**
     * Returns the version string of the native adffmpeg wrapper library
     * @return The version text
     */
    public static String getWrapperVersion() {
        // The native call fills this buffer; 64 is only the initial capacity.
        StringBuffer vsn = new StringBuffer(64);
        AdffmpegProxy.getWrapperVersion(vsn);
        return vsn.toString();
    }

    /**
     * Returns the version string of adffmpeg
     * @return The version text
     */
    public static String getAdffmpegVersion() {
        StringBuffer vsn = new StringBuffer(16);
        AdffmpegProxy.getAdffmpegVersion(vsn);
        return vsn.toString();
    }

    /**
     * Check if the native and java wrappers are the same
     * @return true if the SWIG wrapper version (java) is the same as the version
     * reported in the native library.
     */
    protected static boolean nativeAndJavaVersionsMatch() {
        // This literal must be kept equal to getWrapperVersionJava and the version in
        // AdffmpegJNI_Version.
        return "2.2.19".equals(getWrapperVersion());
    }

    /**
     * Returns the version string of the java SWIG wrapper file
     * @return The version text
     */
    protected static String getWrapperVersionJava() {
        return "2.2.19";
    }

    public static int getInputBufferPaddingSize() {
        return AdffmpegProxy.getInputBufferPaddingSize();
    }

    public static int av_get_pix_fmt(String pixFmtName) {
        return AdffmpegProxy.av_get_pix_fmt(pixFmtName);
    }

    public static String av_get_pix_fmt_name(int pix_fmt) {
        StringBuffer name = new StringBuffer(64);
        AdffmpegProxy.av_get_pix_fmt_name(name, pix_fmt);
        return name.toString();
    }

    public static int av_get_bits_per_pixel(int pix_fmt) {
        return AdffmpegProxy.av_get_bits_per_pixel(pix_fmt);
    }

    /**
     * AdffmpegLoader class
     * Class for dynamically loading DLL's or SO's packed inside the deploy jar file
     * Will determine the operating system and call the approiate loading mechanism
     * Supported operating system: windows x32 and x64, linux x32 and x64, macosx.
     *
     */
    private static class AdffmpegLoader {

        private static final int WINDOWS = 0;
        private static final int LINUX = 1;
        private static final int MACOSX = 2;
        private final int osPlatform;

        public AdffmpegLoader() {
            // Locale.ENGLISH keeps lowercasing stable under locales such as Turkish; anything
            // neither Windows nor Linux is treated as macOS.
            String os = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
            if (os.contains("windows"))
                this.osPlatform = WINDOWS;
            else if (os.contains("linux"))
                this.osPlatform = LINUX;
            else
                this.osPlatform = MACOSX;
        }

        /**
         * AdffmpegLoader.addLibraryArch
         * Works out the architecture of the packed library and adds it to the adffmpeg complete architecture list.
         * For Windows and Linux it uses a header constant to determine it, for macosx there is a process that determine the number of architectures.
         * @param outputFile the output File object where the packed library has been stored in the temp directory
         * @param libArch the Adffmpeg architecture list
         */
        private void addLibraryArch(File outputFile, List<Integer> libArch)  {
            //Architecture constants for the headers of different operating systems for x32 and x64 machines
            final int WINDOWS_Native_Arch_X64 = 0x8664;
            // These are read as a 16-bit value at a fixed offset; the Windows offset assumes a
            // fixed header layout.
            final int WINDOWS_Native_Arch_x32 = 0x014c;
            final int LINUX_Native_Arch_X64 = 0x3e;
            final int LINUX_Native_Arch_x32 = 0x03;
            final int LINUX_Native_Arch_AARCH64 = 0xb7;

            FileInputStream fin = null;
            FileChannel fc = null;
            try {
                fin = new FileInputStream(outputFile.getAbsolutePath());
                fc = fin.getChannel();
                // Maps the whole extracted file read-only just to read a few header bytes.
                MappedByteBuffer mbb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                //Setting ByteOrder to the native order, which may not match the library's header on macosx.
                mbb.order(ByteOrder.nativeOrder());

                // Stays 0 when the value matches no known constant, and 0 is still added to the
                // list.
                int arch = 0;
                if (this.osPlatform == MACOSX) {
                    getMacArch(mbb, libArch);   //can be more than one adding from here!
                } else {
                    if (this.osPlatform == WINDOWS)
                        mbb.position(0x84);
                    else if (this.osPlatform == LINUX)
                        mbb.position(0x12);
                    else
                        mbb.position(0x12);

                    // getShort is signed, so the value is masked to 16 bits before it is
                    // compared with the int constants.
                    int ch = mbb.getShort() & 0xFFFF;

                    if (this.osPlatform == WINDOWS) {
                        if (ch == WINDOWS_Native_Arch_x32)
                            arch = 32;
                        else if (ch == WINDOWS_Native_Arch_X64)
                            arch = 64;
                    } else if (this.osPlatform == LINUX) {
                        if (ch == LINUX_Native_Arch_x32)
                            arch = 32;
                        else if (ch == LINUX_Native_Arch_X64 || ch == LINUX_Native_Arch_AARCH64)
                            arch = 64;
                    }
                    libArch.add(arch);
                }
            } catch (IOException ex) {
                throw new RuntimeException("Error reading architecture from library file");
            } finally {
                try {
                    if (null != fc) {
                        // Closing the channel also closes the owning FileInputStream.
                        fc.close();//will close the fin as well
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

            }
        }

        /**
         * AdffmpegLoader.getMacArch
         * Works out the architectures of the packed library and adds them to the adffmpeg complete architecture list.
         * For MacOS a fat header helps to determine the number of architectures contained in the library and the types of architectures used.
         * It supports fat and thin headers 32 and 64 bits and 32 and 64 multi-arch headers as well as PowerPC architecture
         * @param mbb the mapped ByteBuffer that contains the packed library
         * @param libArch the Adffmpeg architecture list
         */
         private void getMacArch(MappedByteBuffer mbb, List<Integer> libArch) {
            // Names are as they stand; comparisons use the native byte order set by the caller, so
            // these are the values as seen in that order.
            final int MACMAGICNO_FAT_CIGAM = 0xbebafeca; //32 bits, 64 bits are always 0xbfbafeca
            final int MACMAGICNO_FAT_MAGIC = 0xfeedface; //32 bits, 64 bits is always 0xfeedfacf
            final int MACMAGICNO_MH_MAGIC_64 = 0xfeedfacf; //64 Bit Thin header
            final int MACMAGICNO_PPC = 0xcefaedfe; //PowerPC
            Logger logger = Logger.getLogger(Adffmpeg.class);
            mbb.position(0); //jump to beginning

            int numArch = 0;

            // The order set by the caller decides how these four bytes read; the fat branch then
            // reads the count big-endian via byteToInt.
            int magicNo = mbb.getInt();
            if (magicNo == MACMAGICNO_FAT_CIGAM) {
                byte b[] = new byte[4];
                mbb.get(b);
                // byteToInt sign-extends each byte, so a count byte of 0x80 or above corrupts the
                // result.
                numArch = byteToInt(b);
            } else if (magicNo == MACMAGICNO_FAT_MAGIC || magicNo == MACMAGICNO_MH_MAGIC_64 || magicNo == MACMAGICNO_PPC) {
                // A thin header is taken as one architecture; the loop then reads the next int as
                // its CPU type.
                numArch = 1;
            } else
                logger.warn("Unknown Magic Number: " + magicNo);

            //Architecture constants for the fat header of the MacOS for 32 and 64 bits single header and their respective fat headers (multi-arch)
            final int CPU_TYPE_I386 = 7;
            final int CPU_TYPE_I386_FAT = 0x07000000;
            final int CPU_TYPE_X86_64 = 0x01000007;
            final int CPU_TYPE_X86_64_FAT = 0x07000001;
            final int CPU_TYPE_POWERPC = 0x12000000;

            // Each fat entry is 20 bytes: 4 for the CPU type plus the 16 skipped below.
            for (int i = 0; i < numArch; i++) {
                int cpuType = mbb.getInt();
                if (cpuType == CPU_TYPE_I386 || cpuType == CPU_TYPE_I386_FAT || cpuType == CPU_TYPE_POWERPC) {
                    libArch.add(32);
                } else if (cpuType == CPU_TYPE_X86_64 || cpuType == CPU_TYPE_X86_64_FAT) {
                    libArch.add(64);
                }
                // Skipping 16 bytes past the CPU type moves to the next fat entry.
                mbb.position(mbb.position() + 16); //jump cpuSubType, offset, size, align
            }


            // Reports the list size, which includes entries added before this call.
            logger.debug("Number of Architectures found: " + libArch.size());
        }

        /**
         * Creates a temporary folder, named after the version, where Adffmpeg will be put.
         * @param version The folder of the library
         * @return the temporary folder
         */
        private File getADtmpdir(String version) {
            File adtmpdir;
            try {
                // A new folder, private to this process's user, is created for each load.
                adtmpdir = Files.createTempDirectory(version).toFile();
            } catch (IOException ex) {
                throw new IllegalStateException("Could not create temporary folder for " + version, ex);
            }
            return adtmpdir;
        }

        /**
         * Returns the library file location under the temporary dir for Adffmpeg
         * @param systemLibraryName the name of the library ie, adffmpeg.dll
         * @param adtmpdir the temporary dir for Adffmpeg
         * @return the library file location
         */
        private File createTmpLibDir(String systemLibraryName, File adtmpdir) {
            if (!adtmpdir.exists()) {
                throw new IllegalStateException("Could not create " + adtmpdir);
            }

            // The folder, named after the version and private to this load, keeps libraries of
            // different versions and users apart.
            return new File(adtmpdir, systemLibraryName);
        }

        /**
         * Look for the library on the class path
         * @param libraryfileName the name of the library ie, adffmpeg.dll
         * @param classLoader the classLoader used to open the library
         *
         * @return InputStream the Object containing the library
         * @throws UnsatisfiedLinkError Throws this if classLoader or resourceStream object is null
         */
        private InputStream openInternalLib(String libraryfileName, ClassLoader classLoader) {
            // The class loader is null for classes loaded by the bootstrap loader.
            if (classLoader == null) {
                throw new UnsatisfiedLinkError("ClassLoader is null");
            }

            String osPath = "";

            if (this.osPlatform == LINUX) {
                osPath = "linux" + "/";
            } else if (this.osPlatform == WINDOWS) {
                osPath = "windows" + "/";
            } else if (this.osPlatform == MACOSX) {
                osPath = "macosx" + "/";
            }

            String libRootDir = "nativelib/";

            final String systemLibraryPathInJar;
            if (this.osPlatform == MACOSX) {
                // macOS has no architecture folder, which fits one file holding several
                // architectures.
                systemLibraryPathInJar = libRootDir + osPath + libraryfileName;
            } else {
                String arch = System.getProperty("os.arch");
                if (arch.equals("i386")) {
                    arch = "x86";
                }
                arch = arch + "/";

                systemLibraryPathInJar = libRootDir + osPath + arch + libraryfileName;
                Logger logger = Logger.getLogger(Adffmpeg.class);
                logger.debug("Loading Library from: " + systemLibraryPathInJar);
            }

            InputStream resourceStream = classLoader.getResourceAsStream(systemLibraryPathInJar);

            if (resourceStream == null) {
                throw new UnsatisfiedLinkError("Cannot find library on classpath: " + libraryfileName);
            }

            return resourceStream;
        }

        /**
         * Copy the bytes representing the library in the jar to the file system
         * @param resourceStream the InputStream that contains the bytes of the library
         * @param outputFile the output File object where the packed library has been store, in the temp directory
         * @throws IOException
         */
        private void copyLibraryFromPackage(InputStream resourceStream, File outputFile) throws IOException {
            FileOutputStream outputStream = new FileOutputStream(outputFile);
            FileLock fl = null;
            try {
                // An exclusive lock keeps concurrent processes from interleaving writes;
                // FileOutputStream has already truncated the file before the lock is taken.
                fl = outputStream.getChannel().lock();
                byte[] buffer = new byte[1024];

                int length;
                // A read of 0 also ends the copy, as well as end of stream.
                while ((length = resourceStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }

            } finally {
                if (fl != null) {
                    fl.release();
                }
                outputStream.close();
            }
        }

        private static int byteToInt(byte[] bytes) {
            // Big-endian assembly, e.g. {0,0,0,2} gives 2; bytes are not masked with 0xff.
            return bytes[0] << 24 | bytes[1] << 16 | bytes[2] << 8 | bytes[3];
        }

        /**
         * AdffmpegLoader.loadLibraryFromAppJar
         * This method loads a library from within the application jar. The library file
         * will be extracted to the temporary directory and then loaded from there.
         * @param libraryName
         * @param version
         * @param classLoader
         *
         * @throws SecurityException
         * @throws UnsatisfiedLinkError
         */
        private File loadLibraryFromAppJar(String libraryName, String version, ClassLoader classLoader) throws SecurityException, UnsatisfiedLinkError {
            String systemLibraryName = System.mapLibraryName(libraryName);
            File adtmpdir = null;
            File outputFile = null;
            try {
                adtmpdir = getADtmpdir(version);
                outputFile = createTmpLibDir(systemLibraryName, adtmpdir);
                InputStream resourceStream = openInternalLib(systemLibraryName, classLoader);
                // available() is only an estimate for jar streams, so a differing value forces a
                // fresh copy.
                int internalLibSize = resourceStream.available();
                long outputLibSize = 0;
                if (outputFile.exists()) { //only the first time this will be 0
                    // This stream is never closed.
                    FileInputStream fin = new FileInputStream(outputFile);
                    FileChannel fc = fin.getChannel();
                    outputLibSize = fc.size();
                }

                // The folder is new for each load, so no extracted file is there to reuse and the
                // library is always copied.
                if (!outputFile.exists() || (internalLibSize != outputLibSize)) {
                    copyLibraryFromPackage(resourceStream, outputFile);
                }
                resourceStream.close();

                // The file must be fully written and closed before loading.
                System.load(outputFile.getAbsolutePath());
                Logger.getLogger(Adffmpeg.class).debug("Library Loaded at:  " + outputFile.getAbsolutePath());
            } catch (UnsatisfiedLinkError ex) {
                throw new RuntimeException(ex);
            } catch (FileNotFoundException ex) {
                throw new RuntimeException(ex);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            } finally {
                if (null != adtmpdir) {
                    // Deletion is registered even on success; the directory is deleted only if
                    // empty at exit.
                    adtmpdir.deleteOnExit();
                }

                if (null != outputFile) {
                    outputFile.deleteOnExit();
                }

            }
            // Returned so the caller can read the architecture from the loaded file.
            return outputFile;
        }
    } //END OF AdffmpegLoader Class
} //END OF ADFFMPEG

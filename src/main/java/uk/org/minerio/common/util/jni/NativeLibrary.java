package uk.org.minerio.common.util.jni;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * This class deals with the fiddly stuff involved in loading native code from
 * a JAR storing the libraries. It deals with extracting the libraries to
 * a temporary directory and delivering the libraries to the native code
 * environment. It's a bit ugly and involves bits of hacking and violates a
 * few good practices, but it saves the hassle and fiddling with standard
 * native code libraries and system paths.
 */
public final class NativeLibrary {

    private NativeLibrary() {
    }

    /**
     * Loads the library associated with the given class. This is a short
     * version of the more complete load method, but it requires no
     * parameters. The class is used as the base from which the library
     * name will be formed and is also used to provide the base of the
     * class loader. The associated library must be named after the lower
     * case simple name of the class and must have the correct OS specific
     * extension, eg ".dll" for Windows or ".so" for Linux.
     *
     * @param jniClass The class that defines the JNI methods. The simple name
     * of this class will be used to provide a name for the library and will
     * also provide the base of the class loader.
     * @throws SecurityException Thrown if a security manager denies loading
     * the library.
     * @throws java.lang.UnsatisfiedLinkError Thrown if the library cannot be
     * found, extracted or loaded.
     */
    public static void load(Class jniClass) throws SecurityException,
            UnsatisfiedLinkError {
        load(jniClass, jniClass.getSimpleName().toLowerCase());
    }

    /**
     * Loads the native library to allow the exection of the JNI type code.
     * This allows a lot of the fiddly stuff associated with deploying native
     * code within a JAR to be hidden. This does all the work of extracting
     * the libraries from the JAR into a temporary directory, making sure
     * each run extracts its own fresh copy and setting up the things
     * required to provide the native code to the virtual machine.
     *
     * @param anchorClass The class that defines the native methods. This will
     * be used by the class loader to finally extract the library file.
     * @param libraryName The simple name of the library, without the OS
     * specific prefix or extension.
     * @throws SecurityException Thrown if a security manager denies loading
     * the library.
     * @throws java.lang.UnsatisfiedLinkError Thrown if the library cannot be
     * found, extracted or loaded.
     */
    public static void load(Class anchorClass, String libraryName) throws SecurityException,
            UnsatisfiedLinkError {
        // System.mapLibraryName adds the platform prefix and extension, so "foo" becomes
        // "libfoo.so" on Linux or "foo.dll" on Windows, and that name is then looked up under
        // META-INF/lib in the JAR.
        String systemLibraryName = System.mapLibraryName(libraryName);
        // Convert to a path that can be used within the JAR.
        String systemLibraryPathInJar = "META-INF/lib/" + systemLibraryName;
        ClassLoader classLoader = anchorClass.getClassLoader();
        // The library is extracted under its own name into a newly created private directory
        // inside the temp directory, so each run gets a fresh copy that no other user can replace.
        File outputFile;
        try {
            File tempDir = Files.createTempDirectory("nativelib").toFile();
            tempDir.deleteOnExit();
            outputFile = new File(tempDir, systemLibraryName);
            // The directory is new, so no old file exists there and the library is always
            // extracted.
            if (!outputFile.exists() || outputFile.delete()) {
                // A class from the bootstrap loader has no class loader and so cannot find
                // resources. This case is reported as a link error rather than a
                // NullPointerException.
                if (classLoader == null) {
                    throw new UnsatisfiedLinkError("Supplied anchor class has no classloader: "
                            + anchorClass.getName());
                }
                InputStream resourceStream = classLoader.getResourceAsStream(systemLibraryPathInJar);
                if (resourceStream == null) {
                    throw new UnsatisfiedLinkError("Cannot find library on classpath: "
                            + systemLibraryName);
                }
                BufferedInputStream input = new BufferedInputStream(resourceStream);
                BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(outputFile));
                int b;
                // The copy goes one byte at a time, but the buffered streams keep it from making
                // one system call per byte.
                for (b= input.read(); b != -1; b = input.read()) {
                    output.write(b);
                }
                // The streams are only closed on this normal path. If read or write throws, both
                // are left open and the catch below converts the failure into a link error.
                input.close();
                output.flush();
                output.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new UnsatisfiedLinkError("Unable to extract library from JAR: "
                    + systemLibraryName);
        }
        // The library has to be loaded by its absolute path, because System.load does not search
        // library paths.
        System.load(outputFile.getAbsolutePath());
        // Scheduling deletion after the load lets the JVM try to remove the file at exit. Where
        // the OS keeps a loaded library locked, the file may be left behind in its private
        // temporary directory.
        outputFile.deleteOnExit();
    }
}

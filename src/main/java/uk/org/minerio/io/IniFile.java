package uk.org.minerio.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.util.Strings;

/**
 * A class for storing information in a Windows or Linux style INI file.
 * <p/>
 * INI files provide an easy, standard format in which to store information on disc, and this class
 * attempts to provide an easy yet effective mechanism for reading, modifying, and writing INI files.
 * <p/>
 * The INI file is always considered to be initially empty in terms of the data it contains. When the
 * IniFile instance is initialised, it loads the contents of the INI file into an in-memory data
 * structure which exists solely for this instance of the {@link IniFile} class. As the in-memory
 * data structure is modified, it no longer resembles the content of the INI file. Therefore, it
 * must be written back to disc using {@link #save} for these new values to be retained.
 * <p/>
 * The INI file format dictates that there are two structural entities - sections and parameters.
 * Sections are like groups of parameters. A parameter is a (key, value) pair.
 * <p/>
 * <STRONG>Note:</STRONG> This class is <STRONG>not</STRONG> thread safe.
 */
public class IniFile {

    /**
     * Bundle lookup runs at class load, so a missing resource fails every use of IniFile.
     */
    private static final ResourceBundle res = java.util.ResourceBundle.getBundle(IniFile.class.getName());

    private static final String sitesDirectoryInaccessible = res.getString("SitesDirectoryInaccessible");

    /**
     * The start of a section in an INI file.
     */
	private static final String SECTION_PREFIX = "[";

    /**
     * The end of a section in an INI file.
     */
	private static final String SECTION_POSTFIX = "]";

    /**
     * A comment line in an INI file.
     */
	private static final String COMMENT_PREFIX = ";";

    /**
     * Separates the key and value in a (key, value) parameter pair.
     */
	private static final String EQUALS = "=";

    /**
     * A vector of sections.
     */
	private final Vector sections = new Vector();

    /**
     * Handle to the INI file.
     */
    protected File iniFile = null;

    /**
     * Constructs a fully initialised INI file from the given file.
     * <p/>
     * If the file does not exist on disc, it may only be created if the createFlag is <TT>true</TT>.
     *
     * @param file
     *            the INI file
     * @param create
     *            <TT>true</TT> if the INI file is to be created should it not exist
     * @throws IOException
     *             if an I/O error occurs
     */
    public IniFile(File file, boolean create) throws IOException {
        // Rejects a null file up front instead of failing later on exists().
        if (file == null) {
            throw new NullPointerException();
        }
        // A missing file is allowed only when create is true; it is then written for the first
        // time by save.
        if (!file.exists() && (create == false)) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        iniFile = file;
        if (file.exists()) {
            load();
        }
    }

    /**
     * Loads an INI file into memory.
     * <p/>
     * The contents of the file are loaded into an in-memory data structure which exists solely for the duration of this
     * class instance. As the in-memory data structure is modified and diverges from the INI file content, the data
     * structure must be written to disc using {@link #save} for these changes to persist.
     *
     * @throws IOException
     *             if an I/O error occurs
     */
    public void load() throws IOException {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(iniFile), "UTF-8"));
            String currentSection = null;
            String line = null;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                // Takes the text between the first and last characters as the name, without
                // checking that the last is "]"; "[]" is too short and falls through to key
                // parsing.
                if (line.startsWith(SECTION_PREFIX) && (line.length() > 2)) { // found a section?
                    currentSection = line.substring(1, line.length() - 1);
                } else if (line.startsWith(COMMENT_PREFIX)) { // NOP: ignore comments
                } else { // else a property pair
                    int splitPos = line.indexOf(EQUALS);
                    // Keys and values are kept untrimmed apart from the whole line, so "a = b"
                    // stores key "a " and value " b".
                    if (splitPos != -1) { // line ignored if no '=' found
                        String key = line.substring(0, splitPos);
                        String value = line.substring(splitPos + 1, line.length());
                        String curValue = getParameter(currentSection, key);
                        // Only the first occurrence of a key in a section is kept; later
                        // duplicates are ignored.
                        if (curValue == null) {
                            // Keys found before any section header are stored under a null section
                            // name.
                            setParameter(currentSection, key, value);
                        }
                    }
                }
            }
            // On the success path the reader is closed here; the catch closes it only when reading
            // fails.
            br.close();
        } catch (IOException ex) {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex1) {
                    Logger.getLogger(getClass()).error("", ex1);
                }
            }
            throw ex;
        }
    }

    /**
     * Write the INI file back to disc.
     * <p/>
     * The INI file corresponding to this instance is first deleted and then recreated from the in-memory representation
     * the data. All modifications are made to this in-memory only representation.
     *
     * @throws IOException
     *             if an I/O error occurs
     */
    public void save() throws IOException {
        // Deletes before checking the directory, so a failure below leaves no file on disc at all.
        iniFile.delete();

        if (!iniFile.getParentFile().exists()) {
            Logger.getLogger(getClass()).error("PARENT FILE NON-EXISTENT AFTER DELETING INI FILE: " +
                                               iniFile.toString() +
                                               " - INI FILE NOT RE-SAVED");
            throw new IOException(sitesDirectoryInaccessible);
        }

        // Written as UTF-8 to match load; comments and blank lines read earlier are not kept.
        PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(iniFile), "UTF-8"));
        list(out);
        out.close();
        if (out.checkError()) {
            throw new IOException(iniFile.getAbsolutePath());
        }
    }

    /**
     * Sets a parameter value in this INI file.
     * <p/>
     * If the section with the given heading cannot be found then it is created along with the
     * parameter contained within it.
     *
     * @param section
     *            the section heading
     * @param key
     *            the key of the (key, value) pair
     * @param value
     *            the value of the (key, value) pair
     */
    public void setParameter(String section, String key, String value) {
        Section s = findSection(section);
        if (s != null) {
            s.setProperty(key, value);
        } else {
            s = new Section(section);
            s.setProperty(key, value);
            sections.addElement(s);
        }
    }

    /**
     * Get a parameter value from this INI file.
     *
     * @param section
     *            the section heading
     * @param key
     *            the key of the (key, value) pair
     * @return the parameter's value or <TT>null</TT> if the (key, value) pair could not be found
     */
    @Nullable
    public String getParameter(String section, String key) {
        Section s = findSection(section);
        return s != null ? s.getProperty(key) : null;
    }

    /**
     * Write the contents of the INI file to the given <TT>PrintWriter</TT> in the correct format.
     * <p/>
     * Note that this is a convenience mehod which writes the contents of the in-memory data representation structure
     * to the given stream.
     *
     * @param out
     *            output stream to which the INI file is written
     */
    public void list(PrintWriter out) {
        int numSections = sections.size();
        // Sections are written in the order they were first created.
        for (int i = 0; i < numSections; i++) {
            Section s = (Section) sections.elementAt(i);
            out.println(SECTION_PREFIX + s.getName() + SECTION_POSTFIX);
            Property[] properties = s.getProperties();
            int numProperties = properties.length;
            for (int j = 0; j < numProperties; j++) {
                out.println(properties[j].getKey() + EQUALS + properties[j].getValue());
            }
        }
        out.flush();
    }

    /**
     * Find a section by heading within this INI file representation.
     *
     * @param section
     *            the section heading, a <TT>String</TT>
     * @return the {@link Section} associated with the given heading, or <TT>null</TT> if cannot be found
     */
    @Nullable
    private Section findSection(String section) {
        int numSections = sections.size();
        for (int i = 0; i < numSections; i++) {
            Section s = (Section) sections.elementAt(i);
            // Section names match case-insensitively, so "[Main]" and "[main]" share one section.
            if (Strings.equalsIgnoreCase(s.getName(), section)) {
                return s;
            }
        }
        return null;
    }


}

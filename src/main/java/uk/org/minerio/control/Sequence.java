package uk.org.minerio.control;

import fj.data.Option;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import uk.org.minerio.util.MineRioLog;
import uk.org.minerio.util.Strings;

/**
 * Sequence support utility class for MineRio Connected PTZ devices. This
 * singleton class supports the reading and writing of PTZ preset sequences in
 * the MineRio Sequence file format (extension ".ops") within the Java virtual
 * machine.
 * 
 */
public final class Sequence implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * All state is held in static fields, so every reference to this instance shares one sequence,
    * one looping flag and one file.
    */
   private static final Sequence _instance = new Sequence();

   private static String _dirName;

   private static File _seqFile;
   
   private static String _fileName;

   private static boolean _loop = false;

   private static List<Preset> _presets;


   /**
    * Class constructor method. This constructor instantiates the
    * singleton Sequence instance. There is only one instance of this class
    * at runtime.
    * 
    */
   private Sequence() {
   }

   /**
    * This static method exposes the single instance of this class. There can
    * only be one instance of this class actively operating on a collection
    * of preset Sequence objects at any one time.
    * 
    * @return This object reference.
    */
   public static Sequence getInstance() {
      return _instance;
   }
   
   /**
    * Resets PTZ preset sequence to its default state.
    * 
    */
   public void resetSequence() {
      // The looping flag is reset here, but the directory, file name and cached file are kept.
      _loop = false;
      clearSequence();
   }

   /**
    * This public method attempts to load the denoted PTZ preset sequence
    * from disk.
    *          <p>
    *          <ul>
    *          <li>If the preset sequence file cannot be found then the
    *          sequence array will be empty. If it exists but cannot be opened
    *          then an exception is thrown.
    *          <li>If a preset file name cannot be resolved within the provided
    *          sequence file then an error is logged and loading stops, leaving
    *          only the presets read so far.
    *          <li>If the provided dwell time is not a valid integer to denote
    *          time or its value is less than 10 then this method will
    *          substitute the default of 10.
    *          </ul>
    *          </p>
    * 
    * @param dirName String - The directory name.
    * @param fileName String - The OnScreenProgramme (OPS) file name.
    * 
    * @throws FileNotFoundException If the denoted Sequence file exists but cannot be opened.
    */
   public List<Preset> loadSequence(
         final String dirName, final String fileName) throws FileNotFoundException {
      // The list is cleared here, so a missing file leaves an empty sequence. The no-argument
      // overload, by contrast, leaves the list unchanged.
      clearSequence();
      _dirName = dirName;
      _fileName = fileName;
      // Clearing the cached file makes getSequenceFile rebuild it from the new directory and file
      // names. Without this, the previous file would be loaded again.
      _seqFile = null;
      return loadSequence();
   }
   
   /**
    * This public method attempts to load the denoted PTZ preset sequence 
    * from disk.
    *          <p>
    *          <ul>
    *          <li>If the preset sequence file cannot be found then the
    *          sequence array is left unchanged. If it exists but cannot be
    *          opened then an exception is thrown.
    *          <li>If a preset file name cannot be resolved within the provided
    *          sequence file then an error is logged and loading stops, leaving
    *          only the presets read so far.
    *          <li>If the provided dwell time is not a valid integer to denote
    *          time or its value is less than 10 then this method will
    *          substitute the default of 10.
    *          </ul>
    *          </p>
    * 
    * @param file File - The sequence file.
    * 
    * @throws FileNotFoundException If the denoted Sequence file exists but cannot be opened.
    */
   public List<Preset> loadSequence(final File file) throws FileNotFoundException {
      _seqFile = file;
      return loadSequence();
   }
   
   /**
    * This method synchronises the current state of a PTZ preset sequence and 
    * writes it to the target file in the PTZ preset sequence (OPS) file format. 
    *
    * @param file String - The target preset sequence file.
    * 
    * @throws FileNotFoundException If an error occurs whilst trying to save the sequence list. 
    */
   public void saveSequence(final String file) throws FileNotFoundException {
      final String fType = ".ops";
      File outFile;
      // The extension check ignores case, so "PAT.OPS" is kept as is, while "patrol" becomes
      // "patrol.ops". The English locale keeps the lowercase mapping independent of the default
      // locale.
      if(!file.toLowerCase(Locale.ENGLISH).endsWith(fType)) {
         outFile = new File(file+fType);
      }
      else {
         outFile = new File(file);
      }
      writeFile(outFile);
   }
      
   /**
    * This method attempts to retrieve the denoted preset sequence from disk
    * and loads it into the local sequence array.
    * <p>
    * <ul>
    * <li>If the preset sequence file cannot be found then the sequence array
    * is left unchanged. If it exists but cannot be opened then an exception
    * is thrown.
    * <li>If a preset file name cannot be resolved within the provided sequence
    * file then an error is logged and loading stops, leaving only the presets
    * read so far.
    * <li>If the provided dwell time is not a valid integer to denote time or
    * its value is less than 10 then this method will substitute the default
    * of 10.
    * </ul>
    * </p>
    * 
    * @throws FileNotFoundException If the denoted Sequence file exists but cannot be opened.
    */
   private List<Preset> loadSequence() throws FileNotFoundException {
      // The list is cleared only when the file exists. A missing file keeps the current presets.
      if(getSequenceFile().exists()) {
         clearSequence();
         readFile(getSequenceFile());
      }
      return getSequence();
   }

   /**
    * This method loads an implied PTZ preset sequence.
    * <ul>
    * <li>The only valid states for this loading mechanism are that the provided
    *     file objects represent PTZ preset files and that they exist.
    * <li>The default dwell time is assumed for each preset file in the provided
    *     file array.
    * </ul>
    * 
    * @param files File[] - The file array.
    * 
    * @throws FileNotFoundException If one of the denoted preset files does not exist.  
    */
   public List<Preset> loadSequence(final File[] files) throws FileNotFoundException {
      // The list is emptied before validation, so a missing file part way through leaves only the
      // presets added before it.
      clearSequence();
      for(final File file : files) {
         if(!file.exists()) {
            throw new FileNotFoundException("Preset - "+file.getAbsolutePath());
         }
         getSequence().add(
            new Preset(file.getAbsoluteFile().getParentFile().getAbsolutePath(), file.getName(), 10));
      }
      return getSequence();
   }

   /**
    * This method retrieves the active preset control sequence.
    * <p>
    * Where no explicit internal state exists then the dwell time is
    * automatically set to a default dwell time.
    * </p>
    * 
    * @param dirName String - The directory name.
    * @param files String[] - The file array.
    * 
    * @throws FileNotFoundException If one of the denoted preset files does not exist.  
    */
   public List<Preset> getSequence(
         final String dirName, final String[] files) throws FileNotFoundException {
      _dirName = dirName;
      clearSequence();
      for(final String file : files) {
         // Each name is checked relative to dirName before it is added. The first missing file
         // stops the loop, leaving the earlier entries in the list.
         if(!(new File(_dirName, file)).exists()) {
            throw new FileNotFoundException("Preset - "+_dirName+File.separator+file);
         }
         getSequence().add(new Preset(_dirName, file, 10));
      }
      return getSequence();
   }
   
   /**
    * This method retrieves the active preset control sequence.
    * <p>
    * Where no explicit internal state exists then the dwell time is
    * automatically set to a default dwell time.
    * </p>
    * 
    * @param dirName String - The directory name.
    * @param files List&lt;String&gt; - The file list.
    * 
    * @throws FileNotFoundException If one of the denoted preset files does not exist.  
    */
   public List<Preset> getSequence(
         final String dirName, final List<String> files) throws FileNotFoundException {
      _dirName = dirName;
      clearSequence();
      for(final String file : files) {
         if(!(new File(_dirName, file)).exists()) {
            throw new FileNotFoundException("Preset - "+_dirName+File.separator+file);
         }
         getSequence().add(
            new Preset(_dirName, file, 10));
      }
      return getSequence();
   }
   
   /**
    * This method allows a modified PTZ preset control sequence to be loaded 
    * into the local preset sequence list.
    * <p>
    * On invocation this method performs an immediate replacement of the
    * current preset sequence table with the provided file array.
    * </p>
    * 
    * @param dirName String - The directory name.
    * @param files String[] - The file array.
    * 
    * @throws FileNotFoundException If one of the denoted preset files does not exist.  
    */
   public List<Preset> updateSequence(
         final String dirName, final String[] files) throws FileNotFoundException {
      _dirName = dirName;
      clearSequence();
      for(final String file : files) {
         if(!(new File(_dirName, file)).exists()) {
            throw new FileNotFoundException("Preset - "+_dirName+File.separator+file);
         }
         getSequence().add(new Preset(_dirName, file, 10));
      }
      return getSequence();
   }
 
   /**
    * This method allows a modified PTZ preset control sequence to be loaded 
    * into the local preset sequence list.
    * <p>
    * On invocation this method performs an immediate replacement of the
    * current preset sequence table with the provided file list.
    * </p>
    * 
    * @param dirName String - The directory name.
    * @param files List&lt;String&gt; - The file list.
    * 
    * @throws FileNotFoundException If one of the denoted preset files does not exist.  
    */
   public List<Preset> updateSequence(
         final String dirName, final List<String> files) throws FileNotFoundException {
      _dirName = dirName;
      clearSequence();
      for(final String file : files) {
         if(!(new File(_dirName, file)).exists()) {
            throw new FileNotFoundException("Preset - "+_dirName+File.separator+file);
         }
         getSequence().add(
            new Preset(_dirName, file, 10));
      }
   	return getSequence();
   }

   /**
    * This class describes a single member of a PTZ preset sequence. 
    * It includes preset referencing information which includes a preset file 
    * name and its associated dwell time.
    * 
    *
    */
   public static class Preset {
   	
   	private String presetPathName;
   	private String presetFileName;
   	private String id;
   	private int dwellTime;
   
   	/**
   	 * Class constructor method
   	 */
   	public Preset(final String pfn, final int dt) {
   		super();
   		presetFileName = pfn;
   		// presetFileName must be assigned before setID, because setID reads it. Reversing these
   		// two lines would throw a NullPointerException.
   		setID(pfn);
   		dwellTime = dt;
   	}
   
   	/**
   	 * Class constructor method
   	 */
   	public Preset(final String pdir, final String pfn, final int dt) {
   		this(pfn, dt);
   		presetPathName = pdir;
   	}
           
   	/**
   	 * Sets the directory where the PTZ preset file is located.
   	 * 
   	 * @param pathName String - This is an absolute path name.
   	 */
   	public void setPresetPathName(final String pathName) {
   		presetPathName = pathName;
   	}
   
   	/**
   	 * Sets the PTZ preset file name.
   	 * 
   	 * @param fileName String - The file name shall be denoted as a relative path,
   	 * with respect the last name in the directory name, e.g.
   	 * <br />
   	 * If the file location is {@code "D:\patrol\pat.ptz"} then then file
   	 * name should be {@code "pat.ptz"}.
   	 */
   	public void setPresetFileName(final String fileName) {
   		presetFileName = fileName;
   	}
   
   	/**
   	 * Sets the dwell time for the PTZ preset.
   	 * 
   	 * @param time int - A valid integer value in seconds.
   	 */
   	public void setPresetDwellTime(final int time) {
   		dwellTime = time;
   	}
   
   	/**
   	 * Retrieves the name of the PTZ preset file without the file extension (*.ptz). 
   	 * 
   	 * @return String - The abbreviated file name.
   	 */
   	public String getPresetId() {
   		return id;
   	}
   
   	/**
   	 * Retrieves the integer periodic time value used when recalling the
   	 * Preset position. This value is specified in seconds.
   	 * 
   	 * @return int - The dwell time in seconds.
   	 */
   	public int getPresetDwellTime() {
   		return dwellTime;
   	}
   
   	/**
   	 * Retrieves the PTZ preset file's name.
   	 * 
   	 * @return String - The file name. 
   	 */
   	public String getPresetFileName() {
   		return presetFileName;
   	}
   	
      /**
       * Retrieves the containing PTZ preset file's directory name. 
       * 
       * @return String - The directory name. 
       */
      public String getPresetPathName() {
         return presetPathName;
      }
   	
      /**
       * Retrieves the PTZ preset file's dwell time in milliseconds. 
       * 
       * @return long - The dwell time in milliseconds.
       */
   	public long getDTMilliseconds() {
   		// The long literal makes the multiplication happen in long arithmetic, so large dwell
   		// times do not overflow int. For example, 30 gives 30000.
   		return dwellTime * 1000L;
   	}
   
   	/**
   	 * Retrieves the name of the PTZ preset file without the file extension (*.ptz). 
   	 * 
   	 * @return String - The abbreviated file name.
   	 */
   	public String getID() {
   		return id;
   	}
   
   	/**
   	 * Sets the name of the PTZ preset file without the file extension (*.ptz). 
   	 * 
   	 * @param name String - The file name to trim to create an Id.
   	 */
   	public void setID(final String name) {
   		// The id is the name up to the first dot, so "pat.ptz" gives "pat" and "a.b.ptz" gives
   		// "a". The dot position is read from presetFileName but applied to name. The constructor
   		// sets both to the same string, so they agree there.
   		id = presetFileName.indexOf('.') != -1 ? name.substring(0, presetFileName.indexOf('.')) : name;
   	}
   }
   
   /**
    * Retrieves the active preset control sequence.
    * 
    * @return List<Preset> - The current preset sequence.
    */
   public static List<Preset> getSequence() {
      // The list is created lazily and wrapped for synchronized access to individual calls.
      // Iterating over it, as writeFile does, is not covered by that wrapper.
      if(_presets == null) {
         _presets = Collections.synchronizedList(new ArrayList<Preset>());
      }
      return _presets;
   }

   /**
    * Replaces the current preset control sequence with the provided sequence.
    * 
    * @param presets List - The preset sequence to assume.
    * 
    * @throws NullPointerException When a null reference is passed for <i>presets</i>.
    */
   public static void setSequence(final List<Preset> presets) throws NullPointerException {
      if(presets == null) {
         throw new NullPointerException("Sequence null reference!");
      }
      // The caller's list is stored directly, so later clear and add calls made by this class
      // change that same list.
      _presets = presets;
   }

   /**
    * Retrieves the current sequence looping state. 
    * 
    * @return boolean - This value is true when sequence looping is enabled, or false otherwise.
    */
   public static boolean isLooping() {
      return _loop;
   }

   /**
    * Sets the current sequence looping state. 
    * 
    * @param looping boolean - True to enable continuous sequence looping, or false otherwise.
    */
   public static void setLooping(final boolean looping) {
      _loop = looping;
   }

   /**
    * Sets the name of the directory that this sequencer control object is to inspect. 
    * 
    * @param dirName String - The directory name.
    */
   public static void setDirectoryName(final String dirName) {
      _dirName = dirName;
   }

   /**
    * Sets the name of the sequence file to be read.
    * 
    * @param fileName String - The sequence filename.
    */
   public static void setFileName(final String fileName) {
      _fileName = fileName;
   }

   /**
    * Gets the directory name.
    * 
    * @return String - The sequence directory name.
    */
   private static String getDirectoryName() {
      return _dirName;
   }

   /**
    * Gets the file name.
    * 
    * @return String - The sequence file name.
    */
   private static String getFileName() {
      return _fileName;
   }
   
   /**
    * Get the sequence file
    * @return File - The sequence file.
    */
   private static File getSequenceFile() {
      // The file is built from _dirName and _fileName only once. Later changes to those names have
      // no effect until _seqFile is reset to null.
      if(_seqFile == null) {
         _seqFile = new File(_dirName, _fileName);
      }
      return _seqFile;
   }
   
   /**
    * Set the sequence file
    * @param file File - The sequence file.
    */
   private static void setSequenceFile(final File file) {
      _seqFile = file;
   }

   /**
    * Resets the sequence Preset array.
    * 
    */
   private void clearSequence() {
      getSequence().clear();
   }

   /**
    * Accessor method for the current sequence file as a File object.
    * 
    * @return Option<File> representation of the current PTZ sequence file.
    */
   public Option<File> getFile() {
      // This stays empty until a file has been set or resolved by a load.
      return Option.fromNull(_seqFile);
   }
   
   //Helper for reading Sequence files.
   private void readFile(final File file) throws FileNotFoundException {
      String line = null;
      int lastSpace;
      final BufferedReader reader = new BufferedReader(new FileReader(file));
      try {
         while((line = reader.readLine()) != null) {
            // The first line written by writeFile is the looping flag, so a line that is exactly
            // "true" or "false" (any case) sets _loop instead of adding a preset. This check runs
            // for every line, so such a line anywhere in the file wins over earlier ones.
            if(Strings.equalsIgnoreCase(line, "true")) {
               _loop = true;
            }
            else if(Strings.equalsIgnoreCase(line, "false")) {
               _loop = false;
            }
            else {
               // Split at the last space, not the first, so preset names that contain spaces
               // survive. For example, "North Gate.ptz 30" gives the name "North Gate.ptz" and a
               // dwell of 30.
               lastSpace = line.lastIndexOf(' ');
               int dwellTime = -1;
               String filename = null;
               // A line with no space (including a blank line) makes lastIndexOf return -1, so
               // substring throws and filename stays null. A bad dwell value also leaves filename
               // set and dwellTime at -1. Both cases are logged and parsing continues with the
               // next line.
               try {
                  filename = line.substring(0, lastSpace);
                  dwellTime = Integer.parseInt(line.substring(lastSpace + 1));
               }
               catch(final NumberFormatException e) {
                  MineRioLog.logError(
                        Sequence.class,
                        SequencerControl.SequencerErrorCodes.SEQ_FILE_NOT_FOUND.getMessage(),
                        e);
               }
               catch(final StringIndexOutOfBoundsException e) {
                  MineRioLog.logError(
                        Sequence.class,
                        SequencerControl.SequencerErrorCodes.SEQ_FILE_NOT_FOUND.getMessage(),
                        e);
               }
               // Preset names are resolved against _dirName, even when the file was loaded through
               // loadSequence(File). Throwing here ends the read and leaves the presets added so
               // far in the list. The finally block still closes the reader.
               if(filename != null && !(new File(_dirName, filename)).exists()) {
                  throw new FileNotFoundException(SequencerControl.SEQUENCE_PRESET_FILE_NF_MSG);
               }
               // Enforces a minimum dwell of 10 seconds. This also turns the -1 from a failed
               // parse into 10, so dwellTime is always positive after this line.
               dwellTime = Math.max(10, dwellTime);
               if(filename != null && dwellTime > 0) {
                  // This constructor leaves the path name null, so the directory must be taken
                  // from _dirName.
                  getSequence().add(new Preset(filename, dwellTime));
               }
            }
         }
      }
      catch(final IOException ex) {
         MineRioLog.logError(
               Sequence.class, 
               SequencerControl.SequencerErrorCodes.SEQ_FILE_IO_ERROR.getMessage(), 
               ex);
      }
      finally {
         try {
            reader.close();
         }
         catch(final IOException ex) {
            MineRioLog.logError(
                  Sequence.class,
                  SequencerControl.SequencerErrorCodes.SEQ_FILE_IO_ERROR.getMessage(),
                  ex);
         }
      }
   }
   
   private void writeFile(final File file) throws FileNotFoundException {
      // Formatter(File) creates or truncates the target file. The output is the looping flag
      // followed by one "name dwell" line per preset, which is the layout readFile parses back.
      final Formatter fmt = new Formatter(file);
      fmt.format("%b%n", _loop);
      for(final Preset preset : getSequence()) {
         // Only the file name is written, not the path name. On reload, names are resolved against
         // the current directory.
         fmt.format("%s %d%n", preset.getPresetFileName(), preset.getPresetDwellTime());
      }
      fmt.close();
   }
}

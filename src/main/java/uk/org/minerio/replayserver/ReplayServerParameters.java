package uk.org.minerio.replayserver;

import java.io.File;

/**
 * A class to hold all the parameter values for a replay server, along with default settings.
 */
public class ReplayServerParameters {
	
	/**
	 * The array is kept as given, not copied, so callers share it with this object.
	 */
	private final File[] files;
	private boolean simulate = false;
	/**
	 * Recursive folder search is on by default.
	 */
	private boolean recurse = true;
	/**
	 * Defaults to 80, the standard HTTP port, unless setPort changes it.
	 */
	private int port = 80;
	private boolean rebuildEventDB = false;

	private String noImageImage = "Noimage.jpg";
	/**
	 * Class paired with noImageImage; defaults to ReplayServerThread.
	 */
	private Class<?> noImageClass = ReplayServerThread.class;
	/**
	 * Duplicate audio record avoidance defaults to on.
	 */
	private boolean parFileAvoidDuplicateAudioRecord = true;
	
	/**
	 * Instantiates a new replay server parameters.
	 * 
	 * @param files a list of files to replay.
	 */
	public ReplayServerParameters(File[] files) {
		this.files = files;
	}
	
	/**
	 * Creates replay server parameters with simulation enabled.
	 * Only one file may be specified.
	 * 
	 * @param file - the file to play in the simulation.
	 */
	public ReplayServerParameters(File file) {
		files = new File[1];
		files[0] = file;
		simulate = true;
	}
	
	
	/**
	 * Return the list of files.
	 * 
	 * @return the files
	 */
	public File[] getFiles() {
		return files;
	}

	
	/**
	 * @param simulate the simulate to set
	 */
	public void setSimulation(boolean simulate) {
		this.simulate = simulate;
	}

	/**
	 * @return the simulate
	 */
	public boolean isSimulation() {
		return simulate;
	}
	
	/**
	 * @param recurse the recurse to set. (Enables recursive searching of folders for .par files)
	 */
	public void setRecurseFolders(boolean recurse) {
		this.recurse = recurse;
	}

	/**
	 * @return the recurse
	 */
	public boolean isRecurseFolders() {
		return recurse;
	}

	/**
	 * @param rebuild the rebuildEventDB to set
	 */
	public void setRebuildEventDBFromVideo(boolean rebuild) {
		rebuildEventDB = rebuild;
	}

	/**
	 * @return the rebuildEventDB
	 */
	public boolean isRebuildEventDBFromVideo() {
		return rebuildEventDB;
	}

	/**
	 * @param port the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @param noImageImage the noImageImage to set
	 */
	public void setNoImageImage(String noImageImage) {
		this.noImageImage = noImageImage;
	}

	/**
	 * @param noImageClass the noImageClass to set
	 */
	public void setNoImageClass(Class<?> noImageClass) {
		this.noImageClass = noImageClass;
	}

	/**
	 * @return the noImageImage
	 */
	public String getNoImageImage() {
		return noImageImage;
	}

	/**
	 * @return the noImageClass
	 */
	public Class<?> getNoImageClass() {
		return noImageClass;
	}

	/**
	 * Avoid duplicate raw audio in the stream if an audio record matches another audio record exactly.
	 * @param avoidDuplicate - avoid duplicate audio packets in audio stream replay
	 */
	public void setParFileAvoidDuplicateAudioRecord(boolean avoidDuplicate) {
		this.parFileAvoidDuplicateAudioRecord = avoidDuplicate;
		
	}
	
	public boolean isParFileAvoidDuplicateAudioRecord() {
		return parFileAvoidDuplicateAudioRecord;
	}
}

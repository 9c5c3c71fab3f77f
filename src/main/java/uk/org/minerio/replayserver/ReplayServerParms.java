package uk.org.minerio.replayserver;

import java.io.File;

/**
 * Parameters for a Replay Server.
 * <P>
 * You need to supply the files to serve at minimum. Other
 * settings keep their defaults unless changed.
 */
public class ReplayServerParms {

    /**
     * Stays null until a constructor assigns it; the array is held as given.
     */
    private File[] files = null;
    private boolean simulate = false;
    /**
     * Subfolders are searched unless switched off.
     */
    private boolean recurse = true;
    /**
     * Default listening port; it is stored with no range check.
     */
    private int port = 80;
    private boolean rebuildEventDB = false;
    
    
    /**
     * Create a parameters object for the server.
     * 
     * @param files Folder or list of contiguous files
     */
    public ReplayServerParms(File[] files) {
        this.files = files;
    }
    
    /**
     * Create a parameters object for the server from a single file.
     * <P>
     * Simulation mode is switched on. 
     * 
     * @param file File containing quant.dat etc header
     */
    public ReplayServerParms(File file) {
        // A lone file is wrapped in a one-element array so getFiles has the same shape either way.
        files = new File[1];
        files[0] = file;
        // The single-file constructor is the only one that turns simulation on by default.
        simulate = true;
    }

    /**
     * Get the files
     * @return Files to serve
     */
    public File[] getFiles() {
        return files;
    }
    
    /**
     * Switch data simulation mode on or off.
     * 
     * @param simulate true to enable simulation, false for normal operation
     */
    public void setSimulation(boolean simulate) {
        this.simulate = simulate;
    }

    /**
     * Get the simulation state
     * @return true if simulation mode is on
     */
    public boolean isSimulation() {
        return simulate;
    }
    
    /**
     * Switch the recursion of the folders provided on or off.
     * 
     * @param recurse true for all subfolders, false for only files in top level folder
     */
    public void setRecurseFolders(boolean recurse) {
        this.recurse = recurse;
    }

    /**
     * Get the setting of this parameter
     * @return true if all nested folders will be searched, false otherwise.
     */
    public boolean isRecurseFolders() {
        return recurse;
    }

    /**
     * Make the server attempt to build event database from the video file data. 
     * 
     * @param rebuild true to rebuild the events database.
     */
    public void setRebuildEventDBFromVideo(boolean rebuild) {
        this.rebuildEventDB = rebuild;
    }

    /**
     * Get the setting of this parameter
     * @return true if database should be rebuilt
     */
    public boolean isRebuildEventDBFromVideo() {
        return rebuildEventDB;
    }
    
    /**
     * Set the port that will be listened on. 
     * <P>
     * The default port is port 80.
     * 
     * @param port Port (e.g. 80)
     */
    public void setPort(int port) {
        this.port = port;
    }
    
    /**
     * Get the port that will be used.
     * @return Port (e.g. 80)
     */
    public int getPort() {
        return port;
    }

    
}

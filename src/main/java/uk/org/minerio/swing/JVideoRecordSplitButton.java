/*
 * Provides a split button that starts and stops video recording and, through its drop-down,
 * chooses where and under what name recordings go and reaches the last recorded file. Clicking the
 * button toggles between startRecord and stopRecord. These flip the button state and the record
 * item's label, switch recording on or off on the viewer control inside a Worker, and announce the
 * change through the record property. Menu choices reach one shared RecordHandler, which tells the
 * items apart by their label text and passes settings to the displayer reached through the video
 * support's control set. On stop, a recording left in the default file can be saved under a chosen
 * name: its PAR file or numbered fileset is copied there on a new thread, and the result becomes
 * the last recorded file that the browse and replay items act on. Recording, settings and saving
 * all need setVideoControlSupport to have been called first.
 */
package uk.org.minerio.swing;

import com.jidesoft.swing.JideMenu;
import com.jidesoft.swing.JideSplitButton;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Executor;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.MineRioVideoControl;
import uk.org.minerio.control.Property;
import uk.org.minerio.control.PropertyFirer;
import uk.org.minerio.control.VideoControlSupport;
import uk.org.minerio.control.VideoRecordControl;
import uk.org.minerio.control.ViewerProperties;
import uk.org.minerio.io.FileProcessing;
import uk.org.minerio.swing.common.JStatusBar;
import uk.org.minerio.util.OperatingSystem;

public class JVideoRecordSplitButton extends JideSplitButton implements MineRioVideoControl
{
    /**
     * Labels come from the bundle named after JVideoButtons, so this button shares its text with
     * that class.
     */
    private final static ResourceBundle resources = ResourceBundle.getBundle(JVideoButtons.class.getName());
    
    /** standard property for enabling/disabling file recording */
    public final static Property<Boolean> record = new Property<Boolean>(resources.getString("Record"), Boolean.class);
    
    private final static String RECORD_ON_MENU_LABEL = resources.getString("Record_on_");
    private final static String RECORD_OFF_MENU_LABEL = resources.getString("Record_off_");
    private final static String RECORD_DIRECTORY_MENU_LABEL = resources.getString("Record_options_");
    private final static String RECORD_DIRECTORY_SUB_MENU_LABEL = resources.getString("Record_dir_");
    private final static String RECORD_FILE_SUB_MENU_LABEL = resources.getString("Record_file_");
    private final static String RECORD_TEMP_FILE_SUB_MENU_LABEL = resources.getString("Record_temp_file_");
    private final static String RECORD_FILE_LOCAL_TIME_SUB_MENU_LABEL = resources.getString("Record_local_time_file_");    
    private final static String RECORD_FILE_UTC_TIME_SUB_MENU_LABEL = resources.getString("Record_utc_time_file_");
    
    /**
     * Menu parts are built lazily by the getters below and kept here, so each getter hands back
     * the same instance on every call.
     */
    private JMenu _recMenu;
    private JideMenu _recPopupMenu;
    private JMenuItem _recordItem;
    private JCheckBoxMenuItem _recDirItem;
    private ButtonGroup _btnGroup;
    private JRadioButtonMenuItem _recFileItem, _recTempFileItem, _recLocalTimeItem, _recUTCTimeItem;
    /**
     * One handler instance serves the record item, the directory item and all four naming items.
     */
    private RecordHandler _recHandler;
    
    /**
     * Source of the control set; until it is set, getControlSet returns null and any action that
     * reaches the displayer cannot run.
     */
    private VideoControlSupport _videoSupport=null;

    /**
     * Builds the drop-down in order: record on/off item, separator, record options menu, then the
     * last recorded file menu. The button's own action listener toggles recording.
     */
    public JVideoRecordSplitButton(JVideoButtonEnum vbEnum)
    {
        setIcon(vbEnum.getIcon());
        setHorizontalAlignment(SwingConstants.LEADING);
        add(getRecordItem());
        addSeparator();
        add(getRecordMenu());
        //record has separate 'set-file' method - on stop record. 
        add(getLastRecordMenu());
        addActionListener(new DefaultRecordAction());       
    }

    /**
     * implementation resolved control set is that returned from video support.
     * @return
     */
    public ControlSet getControlSet()
    {
        // Reads the field once so that the null check and the call use the same reference.
        VideoControlSupport vcs = _videoSupport;
        ControlSet cs = null;
        if (vcs != null)
            cs = vcs.getControlSet();
        return cs;        
    }
    
    /**
     * do nothing - resolved by video support.
     * @param newCS
     */
    public void setControlSet(ControlSet newCS)
    {
        
    }
    
    public void setVideoControlSupport(VideoControlSupport vcs)
    {
        _videoSupport = vcs;
    }
    
    public VideoControlSupport getVideoControlSupport()
    {
        return _videoSupport;
    }
    
    /**
     * Only TERMINATE is acted on, by stopping the recording; every other state is ignored.
     */
    public void onRecordStateChange(VideoRecordControl.REC_STATES newState)
    {
        switch (newState)
        {
            case TERMINATE:
                stopRecord();
        }
    }
    
    /**
     * Routes property events through this component's firePropertyChange, so listeners registered
     * on the button receive the record, directory and replay notifications.
     */
    private final PropertyFirer firer=new PropertyFirer(){
        public void firePropertyChange(String name, Object oldValue, Object newValue)
        {
            JVideoRecordSplitButton.this.firePropertyChange(name, oldValue, newValue);
        }
    };
    
    /**
     * synonym for {@link #setButtonSelected(boolean)} 
     * @param s
     */
    public void setSelected(boolean s)
    {
        // Keeps the state read by DefaultRecordAction through isButtonSelected in step with any
        // setSelected call.
        setButtonSelected(s);
    }   

    /**
     * The directory checkbox sits above a separator; the four naming choices below it share one
     * ButtonGroup, so only one naming mode is selected at a time.
     */
    private JMenu getRecordMenu()
    {
        if (_recMenu == null)
        {
            _recMenu = new JMenu(RECORD_DIRECTORY_MENU_LABEL);

            _recMenu.add(getRecDirItem());
            _recMenu.addSeparator();
            _recMenu.add(getRecFileItem());            
            _recMenu.add(getRecTempFileItem());
            _recMenu.add(getRecLocalTimeItem());
            _recMenu.add(getRecUTCTimeItem());          
        }
        return _recMenu;
    }
    
    private JMenuItem getRecordItem()
    {
        if (_recordItem == null)
        {
            // No action command is set, so the handler sees the label text; startRecord and
            // stopRecord swap that text between the on and off labels, so this one item both
            // starts and stops.
            _recordItem = new JMenuItem(RECORD_ON_MENU_LABEL);
            _recordItem.addActionListener(getRecHandler());
        }
        return _recordItem;
    }
    
    private ButtonGroup getBtnGroup()
    {
        if (_btnGroup == null)
        {
            _btnGroup = new ButtonGroup();
        }
        return _btnGroup;
    }
    
    private RecordHandler getRecHandler()
    {
        if (_recHandler == null)
        {
            _recHandler = new RecordHandler();
        }
        return _recHandler;
    }
    
    private JCheckBoxMenuItem getRecDirItem()
    {
        if (_recDirItem == null)
        {
            _recDirItem = new JCheckBoxMenuItem(RECORD_DIRECTORY_SUB_MENU_LABEL, false);
            _recDirItem.addActionListener(getRecHandler());
        }
        return _recDirItem;
    }
    
    private JRadioButtonMenuItem getRecFileItem()
    {
        if (_recFileItem == null)
        {
            _recFileItem = new JRadioButtonMenuItem(RECORD_FILE_SUB_MENU_LABEL, false);
            _recFileItem.addActionListener(getRecHandler());
            getBtnGroup().add(_recFileItem);
        }
        return _recFileItem;
    }
    
    private JRadioButtonMenuItem getRecTempFileItem()
    {
        if (_recTempFileItem == null)
        {
            //we always start recording to default location so this should be checked
            _recTempFileItem = new JRadioButtonMenuItem(RECORD_TEMP_FILE_SUB_MENU_LABEL, true);
            _recTempFileItem.addActionListener(getRecHandler());
            getBtnGroup().add(_recTempFileItem);    
        }
        return _recTempFileItem;
    }
    
    private JRadioButtonMenuItem getRecLocalTimeItem()
    {
        if (_recLocalTimeItem == null)
        {
            _recLocalTimeItem = new JRadioButtonMenuItem(RECORD_FILE_LOCAL_TIME_SUB_MENU_LABEL, false);
            _recLocalTimeItem.addActionListener(getRecHandler());
            getBtnGroup().add(_recLocalTimeItem);
        }
        return _recLocalTimeItem;
    }
    
    private JRadioButtonMenuItem getRecUTCTimeItem()
    {
        if (_recUTCTimeItem == null)
        {
            _recUTCTimeItem = new JRadioButtonMenuItem(RECORD_FILE_UTC_TIME_SUB_MENU_LABEL, false);
            _recUTCTimeItem.addActionListener(getRecHandler());
            getBtnGroup().add(_recUTCTimeItem);         
        }
        return _recUTCTimeItem;
    }
    
    //{START LAST RECORDED STUFF}  
    private File _lastRecorded = null;
    private JMenuItem _lastRecordMenu = null;
    private JTextField _showLocationOfLastRecordedFileMenu = null;
    private LastRecordHandler _lastRecallHandler = null;
    private String _fileExplorerLocation = null;
    
    /**
     * Shared by the browse and replay items, which it tells apart by their action commands.
     */
    private LastRecordHandler getLastRecordHandler()
    {
        if (_lastRecallHandler == null)
            _lastRecallHandler = new LastRecordHandler(); 
        return _lastRecallHandler;
    }
    
    
    /**
     * Returns null on any system other than Windows, so the caller must check before adding the
     * item.
     */
    private JMenuItem getBrowseToLastFileMenu()
    {
        JMenuItem mi = null;
        if (OperatingSystem.getOperatingSystem() == OperatingSystem.Windows)
        {
            mi = new JMenuItem("Browse to file...");
            mi.addActionListener(getLastRecordHandler());
            mi.setActionCommand("browse");
            String path = System.getProperty("java.library.path");
            // Derives the explorer path from java.library.path: in ";C:\WINDOWS;" pathPos is the
            // colon, pathPos-1 is the drive letter, and pathPos+9 ends just before the semicolon,
            // giving "C:\WINDOWS" plus "\explorer.exe". The match is case-sensitive, and when it
            // is absent _fileExplorerLocation stays null.
            int pathPos = path.indexOf(":\\WINDOWS;");
            if (pathPos != -1) // if we have come over a windows machine then there should be no reason for this not to be here.
                _fileExplorerLocation = path.substring(pathPos-1, pathPos+9) + "\\explorer.exe";
        }
        return mi;
    }
    
    private JTextField getLastRecordedFileTextField()
    {
        if (_showLocationOfLastRecordedFileMenu == null)
        {
            _showLocationOfLastRecordedFileMenu = new JTextField("Nothing recorded in this session");
            _showLocationOfLastRecordedFileMenu.setEditable(false);
        }
        return _showLocationOfLastRecordedFileMenu;
    }
    
    /**
     * The File passed here is what browse and replay later act on; null disables them again.
     */
    private void setLastRecordedFileLocation(File lrfl)
    {
        _lastRecorded = lrfl;
        if (lrfl != null)
        {
            // The cast holds because getLastRecordMenu builds a JMenu. The text field is not a
            // JMenuItem, so only the browse and replay items are switched.
            Component[] cs = ((JMenu) getLastRecordMenu()).getMenuComponents();
            for (Component c : cs)
            {
                if (c instanceof JMenuItem)
                {
                    c.setEnabled(true);
                    c.repaint();
                }
            }
            // Shows the full path of the newly recorded file in the read-only field at the top of
            // the menu.
            getLastRecordedFileTextField().setText(lrfl.getAbsolutePath());
    
        }
        else
        {
            Component[] cs = ((JMenu) getLastRecordMenu()).getMenuComponents();
            for (Component c : cs)
            {
                if (c instanceof JMenuItem)
                {
                    c.setEnabled(false);
                }
            }
            getLastRecordedFileTextField().setText("No file.");
        }
    }
    
    private JMenuItem getLastRecordMenu()
    {
        if (_lastRecordMenu == null)
        {
            // Holds the path field, an optional browse item and the replay item; both items start
            // disabled until a recording sets the last file.
            _lastRecordMenu = new JMenu("Last Recorded File");
            _lastRecordMenu.add(getLastRecordedFileTextField());
            JMenuItem m1 = getBrowseToLastFileMenu();
            if (m1 != null)
            {
                m1.setEnabled(false);
                _lastRecordMenu.add(m1);
            }
            JMenuItem m3 = new JMenuItem("Replay last recorded file");
            m3.setEnabled(false);
            m3.setActionCommand("replay");
            m3.addActionListener(getLastRecordHandler());
            _lastRecordMenu.add(m3);
        }
        return _lastRecordMenu;
    }
    
    //{END LAST RECORDED STUFF}
    
    /* use properties to interact with full video buttons control set... */
    private class RecordHandler implements ActionListener
    {       
        private void setRecordDirectory()
        {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            // Opens the chooser at the displayer's current recording directory when one is known.
            File dir = getControlSet().getViewerControl().getDisplayer().getRecordingDirectory();
            if (dir != null)
                chooser.setCurrentDirectory(dir);
            int returnVal = chooser.showOpenDialog(getParent());
            // Any result other than approval, including cancel, sends recording back to the
            // default location.
            if(returnVal == JFileChooser.APPROVE_OPTION)
            {
                File f = chooser.getSelectedFile();
                // Only an existing directory is accepted; anything else gets a message and leaves
                // the setting unchanged.
                if (f.isDirectory())
                {
                    getControlSet().getViewerControl().getDisplayer().setRecordingDirectory(f);  
                    notifyRecordDirectory(f);
                }
                else
                {
                    JOptionPane.showMessageDialog(JVideoRecordSplitButton.this, f+" does not exist.");         
                }     
            }
            else
            {
                getControlSet().getViewerControl().getDisplayer().setRecordToDefaultLoc();
            }
        }
        
        private void notifyRecordDirectory(File f)
        {
            // Tells listeners the new directory, with null as the old value.
            ViewerProperties.parLogDirectory.changed(firer, null, f);
        }
        
        private void setRecordFileName()
        {
            String fileName = JOptionPane.showInputDialog("Enter filename:");
            // A null result means the dialog was cancelled, which keeps the current name; an empty
            // string is still passed on.
            if (fileName != null)
            {
               getControlSet().getViewerControl().getDisplayer().setRecordingFileName(fileName);
            }    
        }
        
        private void setLocalTimeFileName()
        {
                getControlSet().getViewerControl().getDisplayer().setLocalTimeFileName();
        }
        
        private void setUTCTimeFileName()
        {
            getControlSet().getViewerControl().getDisplayer().setUTCTimeFileName();
        }
        
        /**
         * handle various actions off the record menu
         */
        public void actionPerformed(ActionEvent e)
        {
            // Dispatch compares action commands to labels; with none set, each menu item's command
            // is its text. The cast relies on this handler being attached only to menu items.
            if (((JMenuItem)e.getSource()).getActionCommand().equals(RECORD_DIRECTORY_SUB_MENU_LABEL))
            {    
                setRecordDirectory();               
            }
            else if (((JMenuItem)e.getSource()).getActionCommand().equals(RECORD_FILE_SUB_MENU_LABEL))
            {
                setRecordFileName();
            }
            else if (((JMenuItem)e.getSource()).getActionCommand().equals(RECORD_TEMP_FILE_SUB_MENU_LABEL)) 
            {  
               getControlSet().getViewerControl().getDisplayer().setRecordToDefaultFile();
            }
            else if (((JMenuItem)e.getSource()).getActionCommand().equals(RECORD_FILE_LOCAL_TIME_SUB_MENU_LABEL)) 
            {
                setLocalTimeFileName();
            }            
            
            else if (((JMenuItem)e.getSource()).getActionCommand().equals(RECORD_FILE_UTC_TIME_SUB_MENU_LABEL))
            {
                setUTCTimeFileName();
            }            
            
            else if (((JMenuItem)e.getSource()).getActionCommand().equals(RECORD_ON_MENU_LABEL))
            {
                // Reached from the record item while it shows the on label; the off label below
                // stops instead.
                startRecord();
            }
            else if (((JMenuItem)e.getSource()).getActionCommand().equals(RECORD_OFF_MENU_LABEL))
            {
                stopRecord();
            }
        }
    }
    
    private void setRecordFile()
    {
        // Offers files and directories, but a directory choice is ignored below.
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        chooser.setMultiSelectionEnabled(false);
        File dir = getControlSet().getViewerControl().getDisplayer().getRecordingDirectory();
        if (dir != null)
        {
            chooser.setCurrentDirectory(dir);
            // Preselects the current PAR file only when a recording directory is known.
            chooser.setSelectedFile(getControlSet().getViewerControl().getDisplayer().getPARFile());
        }
        int returnVal = chooser.showSaveDialog(getParent().getParent().getParent().getParent());
        if(returnVal == JFileChooser.APPROVE_OPTION)
        {
            File f = chooser.getSelectedFile();
            if (!f.isDirectory())
            {               
               // Appends the extension unless the name already ends with it: "run1" becomes
               // "run1.PAR", and because endsWith is case-sensitive "run1.par" becomes
               // "run1.par.PAR".
               File pf = f.getName().endsWith(".PAR") ? f : new File(f.getAbsolutePath()+".PAR");
               // Files are moved only when the target differs from the current PAR file; choosing
               // that file itself keeps it in place.
               if (!pf.getAbsolutePath().equals(getControlSet().getViewerControl().getDisplayer().getPARFile().getAbsolutePath()))
               {
                   closeRecord(pf);
               }
               // Runs whether or not a move was started, so the last file shown is always the
               // chosen target. A cancelled dialog leaves the last file unchanged.
               setLastRecordedFileLocation(pf);
            }
        }
    }
    
    
    private void stopRecord()
    {
        // The button and label reset at once, before recording is actually switched off in the
        // worker.
        setSelected(false);
        getRecordItem().setText(RECORD_ON_MENU_LABEL);
        new Worker()
        {
            public void doInBackground()
            {
                try
                {
                    getControlSet().getViewerControl().setRecordVideoLogEnabled(false);
                }
                catch (IOException e)
                {
                    Logger.getLogger(getClass()).error("", e);
                }
            }
            
            public void afterDone()
            {
                // A recording that went to the default file is offered for saving under a chosen
                // name; otherwise its own PAR file becomes the last recorded file.
                if (getControlSet().getViewerControl().getDisplayer().isRecordToDefaultFile())
                {
                    setRecordFile();
                }
                else
                {
                    setLastRecordedFileLocation(getControlSet().getViewerControl().getDisplayer().getPARFile());
                }
                // Runs after setRecordFile and setLastRecordedFileLocation, which both read the
                // current PAR file or files.
                getControlSet().getViewerControl().getDisplayer().resetPARFiles();
                // Announces the stop only after the file handling above has finished.
                record.changed(firer, true, false);
            }
        }.execute();
    }
    
    private void startRecord()
    {
        setSelected(true);        
        getRecordItem().setText(RECORD_OFF_MENU_LABEL);
        new Worker()
        {
            public void doInBackground()
            {
                try
                {
                    getControlSet().getViewerControl().setRecordVideoLogEnabled(true);
                    // Fired only when enabling recording did not throw, so a failed start never
                    // reports record as on.
                    record.changed(firer, false, true);
                }
                catch (IOException e)
                {
                    Logger.getLogger(getClass()).error("", e);
                    // The message and button reset are posted with invokeLater so they run on the
                    // Swing event dispatch thread.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            JOptionPane.showMessageDialog(JVideoRecordSplitButton.this, "Cannot write to PAR file.  Please specify another destination.");
                            setSelected(false);
                            getRecordItem().setText(RECORD_ON_MENU_LABEL);
                            // A further worker switches recording off again so the viewer matches
                            // the reset button.
                            new Worker()
                            {
                                @Nullable
                                public void doInBackground()
                                {
                                    try
                                    {
                                        getControlSet().getViewerControl().setRecordVideoLogEnabled(false);
                                    }
                                    catch (IOException e)
                                    {
                                        Logger.getLogger(getClass()).error("", e);
                                    }
                                }
                            }.execute();
                        }
                    });
                    
                }
            }            
        }.execute();
    }
    
    /**
     * Creates the popup menu on the first call and returns that same instance on every later call.
     */
    public JideMenu getRecordPopupMenu()
    {
        if (_recPopupMenu == null)
        {
            _recPopupMenu = new JideMenu();          
        }
        return _recPopupMenu;
    }
    
    private class LastRecordHandler implements ActionListener
    {
        
        private void performBrowseOption()
        {
            // Does nothing until a file has been recorded and an explorer path was found, which
            // only happens on Windows.
            if (_lastRecorded != null && _fileExplorerLocation != null)
            {
                // separate arguments so a folder path containing spaces stays one argument
                final String[] execommand = new String[] { _fileExplorerLocation, _lastRecorded.getParent() };

                // Launching runs on its own thread, so the action handler returns straight away.
                new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            Runtime.getRuntime().exec(execommand);
                        }
                        catch (IOException e)
                        {
                            Logger.getLogger(getClass()).error("", e);
                        }
                    }
                }.start();
            }
        }
        
        private void performReplayOption()
        {
            // Fires the last recorded file as the new replay value, with null as the old value.
            ViewerProperties.parLogReplayState.changed(firer, null, _lastRecorded);
        }
        
        public void actionPerformed(ActionEvent event)
        { 
            // A null event is ignored, and so is any command other than browse or replay.
            if (event != null)
            {
                String command = event.getActionCommand();
                if (command.equals("browse"))
                {
                    performBrowseOption();
                }
                else if (command.equals("replay"))
                {
                    performReplayOption();
                }
            }
        }
    }
    
    /**
     * Builds n numbered names from a path containing ".PAR": "C:\rec\run.PAR" with n=3 gives
     * run_0.PAR, run_1.PAR and run_2.PAR. The substring throws if ".PAR" is absent.
     */
    private static List<File> getFileset(String fname, int n)
    {
        List<File> files = new ArrayList<File>();
        for (int i=0;i<n;i++)
        {
            File file = new File(fname.substring(0,fname.indexOf(".PAR"))  + "_" + i + ".PAR");
            files.add(file);
        }
        return files;
    }
    
    private void closeRecord(File opFile)
    {
        // A fileset is copied to names numbered in the same order as the displayer's PAR files; a
        // single recording moves its first PAR file to the chosen name.
        if (getControlSet().getViewerControl().getDisplayer().isPARFileset())
        {
            List<File> dList=getFileset(opFile.getAbsolutePath(), getControlSet().getViewerControl().getDisplayer().getPARFiles().size());
            moveFileset(getControlSet().getViewerControl().getDisplayer().getPARFiles(), dList);
        }
        else
        {
            moveFile(getControlSet().getViewerControl().getDisplayer().getPARFiles().get(0), opFile);
        }               
    }
    
    private void moveFileset(final List<File> sfileset, final List<File> dfileset)
    {
        // Copying runs on a new thread so that stopping does not wait on the disk.
        new ThreadPerTaskExecutor().execute(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Each file is copied, reported and deleted in turn; an exception ends the
                    // loop, so earlier files are already moved while the failing one and the rest
                    // keep their sources and the list is not cleared.
                    for (int i=0;i<sfileset.size();i++)
                    {
                        FileProcessing.copyFile(sfileset.get(i), dfileset.get(i));
                        JStatusBar.getMainSystemStatusBar().setMainMessageAndClear("Recording completed. File written to: " + dfileset.get(i).getAbsolutePath(), 3000);
                        sfileset.get(i).delete();
                    }
                    sfileset.clear();
                }
                catch (FileNotFoundException ex)
                {
                    Logger.getLogger(getClass()).error("", ex);
                    getLog().debug("File copy error - " + ex.getMessage());
                }
                catch (IOException ex)
                {
                    Logger.getLogger(getClass()).error("", ex);
                    getLog().debug("File copy error - " + ex.getMessage());
                }
            }
        });        
    }
    
    /**
     * Created on first use by getLog.
     */
    private Logger _log = null;
    
    private Logger getLog()
    {
        if (_log == null)
        {
            _log = Logger.getLogger(JVideoRecordSplitButton.class);
        }
        return _log;
    }
    
    /**
     * Move and delete the source file once the copy has succeeded
     * @param s source
     * @param d destination
     */
    public void moveFile(final File s, final File d)
    {
        // Runs the copy on a new thread; on failure the status bar names both the intended target
        // and the kept source file.
        new ThreadPerTaskExecutor().execute(new Runnable()
        {
            public void run()
            {
                try
                {
                    FileProcessing.copyFile(s, d);
                    JStatusBar.getMainSystemStatusBar().setMainMessageAndClear("Recording completed. File written to: " + d.getAbsolutePath(), 3000);
                    // The source is deleted only once the copy has succeeded, so a failed copy
                    // keeps the recording.
                    s.delete();
                }
                catch (FileNotFoundException ex)
                {
                    getLog().debug("File copy error - " + ex.getMessage());
                    JStatusBar.getMainSystemStatusBar().setMainMessage("Recording not written to " + d.getAbsolutePath() + ". It is kept in " + s.getAbsolutePath());
                }
                catch (IOException ex)
                {
                    getLog().debug("File copy error - " + ex.getMessage());
                    JStatusBar.getMainSystemStatusBar().setMainMessage("Recording not written to " + d.getAbsolutePath() + ". It is kept in " + s.getAbsolutePath());
                }
            }
        });
    }
    
    /**
     * Starts a fresh thread for each task, with no pooling or queue.
     */
    static class ThreadPerTaskExecutor implements Executor
    {
        public void execute(Runnable r) {
            new Thread(r).start();
        }
    }
    
    /**
     * toggle between start/stop record
     */
    class DefaultRecordAction implements ActionListener
    {
        public void actionPerformed(ActionEvent arg0)
        {
            // The selected state set by startRecord and cleared by stopRecord decides the
            // direction, so each click reverses the last one.
            if (JVideoRecordSplitButton.this.isButtonSelected())
            {
                JVideoRecordSplitButton.this.stopRecord();
            }
            else
            {
                JVideoRecordSplitButton.this.startRecord();
            }
        }
    }
}

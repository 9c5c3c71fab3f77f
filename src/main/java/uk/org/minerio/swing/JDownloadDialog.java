/*
 * Swing dialog that collects a time range, a time-zone offset, a destination and either a camera
 * selection (filtered, one .PAR file) or FTP login details (raw, files into a directory), then
 * hands the request to a DownloadControlSupport and shows its progress. Widgets are built lazily
 * by getters and put together once by createUI on the first setVisible(true). Each later show
 * reloads the start and end times, the destination and the camera list. The download button
 * switches between start and abort by comparing its own text with the bundle strings, and the
 * onDownload* callbacks and the inner DownloadEventListener reset that text, drive the status bar
 * and FTP progress table, and pause and later resume the viewer. The control set is held inside
 * the support object, and a camera listener is added to it on each show and removed only when the
 * window is closed.
 */
package uk.org.minerio.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.DownloadControl;
import uk.org.minerio.control.DownloadControlSupport;
import uk.org.minerio.control.ViewerControl;
import uk.org.minerio.event.DownloadUpdateListener;
import uk.org.minerio.event.DownloadUpdateManager;

/**
*	Dialog box that allows downloading of video in either FTP or PAR format. <br>
*	*WARNING: make sure to call removePropertyChangeListeners from any ControlSet
*	before disposing of ControlSet.*
*/
public class JDownloadDialog extends JDialog implements DownloadControl, ItemListener {


	/**
	 * Keys into the bundle loaded by getResource, not display text; getString throws
	 * MissingResourceException for a key that is absent from the bundle, so the values here must
	 * match the bundle's keys exactly as spelled.
	 */
	private static final String TITLE = "Title";
	private static final String START_DOWNLOAD = "StartDownload";
	private static final String ABORT = "AbortDownload";
	private static final String FILTERED_DOWNLOAD = "FilteredDownload";
	private static final String RAW_DOWNLOAD = "RawDownload";
	private static final String SAVE_FILE_AS = "SaveFileAs";
	private static final String ANONYMOUS = "Anonymous";
	private static final String FTP_PASSWORD = "FtpPassword";
	private static final String IDLE = "Idle";
	private static final String PAUSE_DURING_DOWNLOAD = "PauseDuringDownload";
	private static final String SELECT_DOWNLOAD_TYPE = "SelectDownloadType";
	private static final String SELECT_TIME_PERIOD = "SelectTimePeriod";
	private static final String DATE_FORMAT = "DateFormat";
	private static final String FROM = "From";
	private static final String LABEL_TO = "LabelTo";
	private static final String GMT_OFFSET_IN_MINUTES = "GmtOffestInMinutes";
	private static final String BROWSE = "Browse";
	private static final String ENTER_FTP_LOGIN = "EnterFtpUsernamePassword";
	private static final String FTP_USERNAME_LABEL = "FtpUsernameLabel";
	private static final String FTP_PASSWORD_LABEL = "FtpPasswordLabel";
	private static final String OVERALL_PROGRESS = "OverallProgress";
	private static final String CURRENT_STATUS = "CurrentStatus";
	private static final String NO_FILENAME_SPECIFIED =  "NoFilenameSpecified";
	private static final String NO_CAMERAS_SELECTED = "NoCamerasSelected";
	private static final String FILE_ALREADY_EXISTS = "FileAlreadyExists";
	private static final String CONFIRM = "Confirm";
	private static final String USER_CANCELLED = "UserCancelled";
	private static final String FILES_TO_DOWNLOAD = "FilesToDownload";
	private static final String DOWNLOADING = "Downloading";
	private static final String DOWNLOADING_TO = "DownloadingTo";
	private static final String DOWNLOAD_COMPLETE = "DownloadComplete";
	private static final String ERROR = "Error";
	private static final String DOWNLOAD_FAILED = "DownloadFailed";
	private static final String SAVE_FILES_IN = "SaveFilesIn";
	private static final String SAVE_CAMERAS_TO_DOWNLOAD = "SelectCamerasToDownload";
	private static final String PANEL = "Panel";
	private static final String FTP_PROGRESS = "FTPProgress";
	private static final String PLEASE_WAIT = "PleaseWait";
	private static final String OPENING = "Opening";
	private static final String CLOSING = "Closing";
	private static final String CLOSE = "Close";

	/**
	 * GMT offsets in minutes offered in the time-zone combo; each becomes a LocalTZ, so -570 shows
	 * as "-09:30" and yields -34200 seconds. The local offset is preselected only when it equals
	 * one of these entries.
	 */
	private static final int[] TZS = {
		-720, -660, -600, -570, -540, -480, -420, -360, -300, -240, -210, -180, -150,
		-120, -60, 0, 60, 120,
		180, 210, 240, 270, 300, 330, 345, 360, 390, 420,
		480, 540, 570, 600, 630, 660,
		690, 720, 765, 780, 825, 840
	};

	private JPanel _cameraPanel = null;
	private JPanel _destinationPanel = null;
	private JPanel _timePickerPanel = null;
	private JPanel _downloadTypePanel = null;
	private JPanel _ftpPanel = null;
	private JPanel _downloadButtonPanel = null;
	private JPanel _ftpDownloadTablePanel = null;
	private JRadioButton _filtered = null;
	private JRadioButton _raw = null;
	private JStatusBar _statusBar = null;
	private TitledBorder _fileTitle = null;
	private JTextField _fileField = null;
	private JFileChooser _fileChooser = null;
	private JTextField _usernameTextField = null;
	private JPasswordField _passwordTextField = null;
	private JButton _downloadButton = null;

	/**
	 * A hand-off slot rather than a lasting setting: setDownloadLocation and getDownloadLocation
	 * write it, setVisible copies it into the file name field and then clears it, and the download
	 * methods overwrite it with the path in use.
	 */
	private File _destinationFile = null;
	private ResourceBundle _resources = null;
	private DownloadControlSupport _contolSupport = null;
	private JCameraCheckboxList _cameras = null;
	/**
	 * Start and end of the range as given by callers; every show pushes both into the picker, and
	 * nulls are replaced with defaults only on the first show.
	 */
	private Date _startTime = null;
	private Date _endTime = null;
	private JDateTimeRangePicker _timePicker = null;
	/**
	 * True until the first setVisible(true), which builds the UI and defaults the times exactly
	 * once.
	 */
	private boolean _firstShow = true;
	private JCheckBox _pauseViewer = null;
	/**
	 * Viewer state saved by onDownloadStart before pausing; compared against the ViewerControl.*
	 * strings to resume the viewer on completion or failure.
	 */
	private String _previousViewerState = null;
	private JTable _ftpDownloadTable = null;
	private CameraPropertyChangeListener _cameraChangeListener = null;
	private JComboBox _timezoneOffset = null;
	private ProgressCellRenderer _progressRenderer = null;

	/**
	*	Constructs a new <code>JDownloadDialog</code>.
	*
	*	@param f a handle onto the parent frame for this component.
	*/
	public JDownloadDialog(Frame f){
		// Only size and placement are set here; the widgets are created by createUI on the first
		// show.
		super(f);
		setSize(480, 640);
		setLocationRelativeTo(f);
		
		// On close the running download is aborted, the camera listener is taken off the control
		// set and the progress model's clear() is called, so a reopened dialog does not keep a
		// second listener or the old table contents.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				abortDownload();
				if (getControlSet() != null)
					getControlSet().removePropertyChangeListener(getCameraChangeListener());
				if (getFtpDownloadTable().getModel() instanceof DownloadUpdateManager)
					((DownloadUpdateManager)getFtpDownloadTable().getModel()).clear();
			}
			public void windowClosed(WindowEvent e){}
			public void windowOpened(WindowEvent e) {}
			public void windowIconified(WindowEvent e) {}
			public void windowDeiconified(WindowEvent e) {}
			public void windowActivated(WindowEvent e) {}			
			public void windowDeactivated(WindowEvent e) {}
		});

		addComponentListener(new ComponentAdapter() {
			public void componentHidden(ComponentEvent e){}
			public void componentMoved(ComponentEvent e){}
			public void componentResized(ComponentEvent e){}
			// Reapplies the view for the selected radio button on every show, e.g. after
			// setFilteredDownload(false) before the first show, when the item listeners are not
			// attached yet and setVisible has forced the filter view.
			public void componentShown(ComponentEvent e){
				if (getFilteredRadioButton().isSelected())
					switchToFilterView();
				else
					switchToRawView();
			}
		});
		
 		// Closing hides the dialog instead of disposing of it; JDialog then calls
 		// setVisible(false), which aborts the download as well, and the built UI is reused on the
 		// next show.
 		setDefaultCloseOperation(HIDE_ON_CLOSE);
		
	}
	
	/**
	*	Private method used to create the UI of this dialog box.
	*/
	private void createUI(){

		// Called once, from the first setVisible(true); the getters below create and configure
		// each panel on first use and return the same instance afterwards.
		setTitle(getResource().getString(TITLE));
		Container cp = getContentPane();
		JPanel mainPanel = new JPanel(new BorderLayout());
		JPanel downloadPanel = new JPanel();

		cp.add(mainPanel);

		// One column of stacked panels. Only the camera list (row 3) and the FTP progress table
		// (row 5) have weighty 1.0, so they take all spare height, and since only one of them is
		// visible at a time it gets all of it.
		JPanel mainCenter = new JPanel(new GridBagLayout());
		mainCenter.add(getDownloadType(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		mainCenter.add(getDateTimePickerPanel(), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		mainCenter.add(getDestinationPanel(), new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		mainCenter.add(getCameraPanel(), new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		mainCenter.add(getFTPPanel(), new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		mainCenter.add(getFtpDownloadTablePanel(), new GridBagConstraints(0, 5, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		mainCenter.add(getDownloadButtonPanel(), new GridBagConstraints(0, 7, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		mainPanel.add(mainCenter, BorderLayout.CENTER);
		mainPanel.add(getStatusBar(), BorderLayout.SOUTH);

	}

	/**
	 * A single lazily made instance, so the very object added to the control set on show can be
	 * removed in windowClosing.
	 */
	private CameraPropertyChangeListener getCameraChangeListener(){
		if (_cameraChangeListener == null)
			_cameraChangeListener = new CameraPropertyChangeListener();
		return _cameraChangeListener;
	}

	private JStatusBar getStatusBar(){
		if (_statusBar == null){
			_statusBar = new JStatusBar();
		}
		return _statusBar;
	}

	/**
	 * True only when the current look-and-feel description matches the skin name, case ignored;
	 * used to recolour the progress table header.
	 */
	private boolean isSkinned(){
		boolean retBool = true;
		if (!javax.swing.UIManager.getLookAndFeel().getDescription().equalsIgnoreCase("Skin Look and Feel"))
			retBool = false;
		return retBool;
	}

	private File getDestinationFile(){
		return _destinationFile;
	}

	private void setDestinationFile(File f){
		_destinationFile = f;
	}

	private JFileChooser getFileChooser(){
		if (_fileChooser == null)
			_fileChooser = new JFileChooser();
		return _fileChooser;
	}

	private JTextField getFileNameTextField(){
		if (_fileField == null){
			_fileField = new JTextField();
		}
		return _fileField;
	}

	private TitledBorder getFileTitle(){
		if (_fileTitle == null){
			_fileTitle = BorderFactory.createTitledBorder(getResource().getString(SAVE_FILE_AS));
		}
		return _fileTitle;
	}

	private JDateTimeRangePicker getDateRangePicker(){
		if (_timePicker == null)
			_timePicker = new JDateTimeRangePicker(true);
		return _timePicker;
	}

	/**
	 * Created once with this dialog as owner, and the progress listener is registered at that
	 * moment, so every later download reports to the table and status bar. The control set lives
	 * here, so setControlSet and getControlSet also create this object.
	 */
	private DownloadControlSupport getDownloadControlSupport(){
		if (_contolSupport == null){
			_contolSupport = new DownloadControlSupport(this);
			_contolSupport.addDownloadUpdateListener(new DownloadEventListener());
		}
		return _contolSupport;
	}

	private ResourceBundle getResource(){
		// The bundle's base name is this class's fully qualified name, so its properties files sit
		// beside the class in the same package.
		if (_resources == null)
			_resources = ResourceBundle.getBundle(JDownloadDialog.class.getName());
		return _resources;
	}

	private JPanel getCameraPanel(){
		if (_cameraPanel == null){
			_cameraPanel = new JPanel(new BorderLayout());
		}
		return _cameraPanel;
	}

	private JRadioButton getFilteredRadioButton(){
		if (_filtered == null){
			_filtered = new JRadioButton(getResource().getString(FILTERED_DOWNLOAD));
		}
		return _filtered;
	}

	private JRadioButton getRawRadioButton(){
		if (_raw == null){
			_raw = new JRadioButton(getResource().getString(RAW_DOWNLOAD));
		}
		return _raw;
	}

	private JCheckBox getPauseViewerCheckbox(){
		if (_pauseViewer == null){
			_pauseViewer = new JCheckBox(getResource().getString(PAUSE_DURING_DOWNLOAD));
		}
		return _pauseViewer;
	}

	private JButton getDownloadButton(){
		if (_downloadButton == null){
			_downloadButton = new JButton(getResource().getString(START_DOWNLOAD));
		}
		return _downloadButton;
	}

	/**
	 * Rows and columns cannot be selected, so the table only displays; its model is replaced by
	 * the download manager when a download starts.
	 */
	private JTable getFtpDownloadTable(){
		if (_ftpDownloadTable == null){
			_ftpDownloadTable = new JTable();
			if (isSkinned())
				_ftpDownloadTable.getTableHeader().setBackground(new Color(71, 71, 123));
			_ftpDownloadTable.setColumnSelectionAllowed(false);
			_ftpDownloadTable.setRowSelectionAllowed(false);
		}
		return _ftpDownloadTable;
	}

	private JPanel getFtpDownloadTablePanel(){
		if (_ftpDownloadTablePanel == null){
			_ftpDownloadTablePanel = new JPanel(new BorderLayout());
			TitledBorder titleBorder = BorderFactory.createTitledBorder(getResource().getString(FTP_PROGRESS));
			_ftpDownloadTablePanel.setBorder(titleBorder);

			JScrollPane dlScrollPane = new JScrollPane(getFtpDownloadTable());

			_ftpDownloadTablePanel.add(dlScrollPane, BorderLayout.CENTER);
		}
		return _ftpDownloadTablePanel;
	}

	/**
	 * Filtered is preselected; both buttons report to itemStateChanged, which swaps the visible
	 * panels.
	 */
	private JPanel getDownloadType(){
		if (_downloadTypePanel == null){
			_downloadTypePanel = new JPanel(new GridLayout(1, 2));
			TitledBorder titleBorder = BorderFactory.createTitledBorder(getResource().getString(SELECT_DOWNLOAD_TYPE));
			ButtonGroup bg = new ButtonGroup();
			bg.add(getFilteredRadioButton());
			bg.add(getRawRadioButton());
			bg.setSelected(getFilteredRadioButton().getModel(), true);
			getFilteredRadioButton().addItemListener(this);
			getRawRadioButton().addItemListener(this);
			_downloadTypePanel.setBorder(titleBorder);
			_downloadTypePanel.add(getFilteredRadioButton());
			_downloadTypePanel.add(getRawRadioButton());
		}
		return _downloadTypePanel;
	}

	private JComboBox getTimeZoneOffsetCombo(){
		if (_timezoneOffset == null){
			Calendar calendar = Calendar.getInstance();
			Vector v = new Vector(TZS.length);
			// Local offset in minutes including daylight saving, e.g. ZONE_OFFSET 3600000 plus
			// DST_OFFSET 3600000 is 7200000 ms, divided by 60000 gives 120, which selects the
			// "02:00" entry.
			int currentOffset = (calendar.get(calendar.ZONE_OFFSET) + calendar.get(calendar.DST_OFFSET)) / 60000;
			LocalTZ currentTz = null;
			for (int tz : TZS){
				LocalTZ tzo = new LocalTZ(tz);
				if (tz == currentOffset)
					currentTz = tzo;
				v.add(tzo);
			}
			_timezoneOffset = new JComboBox(v);
			_timezoneOffset.setSelectedItem(currentTz);
		}
		return _timezoneOffset;
	}

	private JPanel getDateTimePickerPanel(){
		if (_timePickerPanel == null){

			_timePickerPanel = new JPanel(new BorderLayout());

			JLabel gmtLabel = new JLabel(getResource().getString(GMT_OFFSET_IN_MINUTES) + "  ");
			gmtLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
			gmtLabel.setHorizontalAlignment(SwingConstants.RIGHT);

			TitledBorder titleBorder = BorderFactory.createTitledBorder(getResource().getString(SELECT_TIME_PERIOD));
			getDateRangePicker().setMainTitle(null);
			getDateRangePicker().setAlignment(1);
			getDateRangePicker().setAllowStartReset(false);
			getDateRangePicker().setAllowEndReset(false);
			getDateRangePicker().setStartDateTitle(getResource().getString(FROM));
			getDateRangePicker().setEndDateTitle(getResource().getString(LABEL_TO));
			getDateRangePicker().setTimeFormat(getResource().getString(DATE_FORMAT));

			// The field is used directly because the getDateRangePicker calls above have already
			// created it.
			_timePickerPanel.add(_timePicker, BorderLayout.NORTH);

			JPanel eastPanel = new JPanel(new BorderLayout());

			eastPanel.add(gmtLabel, BorderLayout.CENTER);
			eastPanel.add(getTimeZoneOffsetCombo(), BorderLayout.EAST);

			_timePickerPanel.add(eastPanel, BorderLayout.SOUTH);

			_timePickerPanel.setBorder(titleBorder);

		}
		return _timePickerPanel;
	}


	private JPanel getDestinationPanel(){

		if (_destinationPanel == null){

			_destinationPanel = new JPanel(new GridBagLayout());

			JButton fileButton = new JButton(getResource().getString(BROWSE));

			//get the appropriate file chooser for the task.
			getFileChooser().setFileSelectionMode(JFileChooser.FILES_ONLY);
			// Starts in file mode with the PAR filter; switchToFilterView and switchToRawView
			// change both when the download type changes.
			getFileChooser().setFileFilter(new PARFileFilter());
			
			fileButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					// The typed text seeds the chooser's selected file and directory, so Browse
					// opens where the field already points.
					setDestinationFile(new File(getFileNameTextField().getText()));
					
					getFileChooser().setSelectedFile(getDestinationFile());
					getFileChooser().setCurrentDirectory(getDestinationFile());
					getFileChooser().rescanCurrentDirectory();
					
					if (getFileChooser().showSaveDialog(JDownloadDialog.this) == JFileChooser.APPROVE_OPTION){
						
						String path = getFileChooser().getSelectedFile().getAbsolutePath();
						
						// Only filtered downloads need a .PAR name, and the check ignores case, so
						// "clip.par" is kept while "clip" becomes "clip.PAR"; raw downloads keep
						// the chosen directory as it is.
						if (getFilteredRadioButton().isSelected()){
							if (!path.toLowerCase().endsWith(".par"))
								path = path + ".PAR";
						}
												
						getFileNameTextField().setText(path);
					}
				}
			});

			_destinationPanel.setBorder(getFileTitle());
			_destinationPanel.add(getFileNameTextField(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			_destinationPanel.add(fileButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		}
		return _destinationPanel;
	}

	/**
	 * Built once, bound to the control set current at that moment, refreshed with
	 * rebuildCameraFilter and added to the camera panel so switchToFilterView can show it.
	 */
	private JCameraCheckboxList getCameras(){
		if (_cameras == null){
			_cameras = new JCameraCheckboxList();
			_cameras.setControlSet(getControlSet());
			_cameras.rebuildCameraFilter();
			getCameraPanel().add(_cameras, BorderLayout.CENTER);
		}
		return _cameras;
	}

	private JPanel getFTPPanel(){
		if (_ftpPanel == null){
			_ftpPanel = new JPanel(new GridBagLayout());
			TitledBorder titleBorder = BorderFactory.createTitledBorder(getResource().getString(ENTER_FTP_LOGIN));
			JLabel usernameLabel = new JLabel(getResource().getString(FTP_USERNAME_LABEL));
			JLabel passwordLabel = new JLabel(getResource().getString(FTP_PASSWORD_LABEL));

			_ftpPanel.setBorder(titleBorder);
			_ftpPanel.add(usernameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			_ftpPanel.add(getUsernameTextField(), new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			_ftpPanel.add(passwordLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			_ftpPanel.add(getPasswordTextField(), new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			// Hidden until switchToRawView decides whether FTP login is needed.
			_ftpPanel.setVisible(false);
		}
		return _ftpPanel;
	}

	private JPanel getDownloadButtonPanel(){
		if (_downloadButtonPanel == null){
			_downloadButtonPanel = new JPanel(new BorderLayout());

			getDownloadButton().addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					long start = 0;
					long end = 0;
					// The selected entry's value is the offset in seconds (see LocalTZ), e.g.
					// "01:00" gives 3600.
					LocalTZ tz = (LocalTZ)getTimeZoneOffsetCombo().getSelectedItem();
					int realOffset = tz.getValue();
					Calendar.getInstance();
					// The button text doubles as state: it reads START_DOWNLOAD until
					// onDownloadStart relabels it, and onDownloadComplete or onDownloadFail set it
					// back; any other text makes the click an abort.
					if (getDownloadButton().getText().equals(getResource().getString(START_DOWNLOAD))){
						// Picker times become epoch seconds shifted back by the chosen offset,
						// undoing the shift added in setVisible when the same zone is selected,
						// e.g. a start of 1000000 s shown with local offset 3600 s reads back as
						// 1003600 and becomes 1000000 again.
						start = getDateRangePicker().getStartDate().getTime() / 1000;
						end = getDateRangePicker().getEndDate().getTime() / 1000;
						start -= realOffset;
						end -= realOffset;
						// Locked while a download runs so the pause choice read by onDownloadStart
						// is still the one checked by the end callbacks; abortDownload and those
						// callbacks unlock it.
						getPauseViewerCheckbox().setEnabled(false);
						if (getFilteredRadioButton().getModel().isSelected()){
							// PAR output is a single file, so only its parent directory is
							// created; getParentFile is null for a bare name and then nothing is
							// made.
							File directory = new File(getFileNameTextField().getText()).getParentFile();
							if (directory != null && !directory.exists())
								directory.mkdirs();
							// The ticked cameras are reduced to a long; downloadPARDataBetween
							// treats 0 as no camera selected.
							long bitMask = getCameras().setFilter().toLong();
							downloadPARDataBetween(start, end, bitMask, getFileNameTextField().getText());
						} else {
							// Raw output goes into the named directory itself, created with any
							// missing parents before the transfer is requested.
							File directory = new File(getFileNameTextField().getText());
							if (!directory.exists())
								directory.mkdirs();
							downloadRawDataBetween(start, end, getFileNameTextField().getText(), getUsernameTextField().getText(), new String(getPasswordTextField().getPassword()));
						}
					} else {
						abortDownload();
					}
				}
			});

			_downloadButtonPanel.add(getPauseViewerCheckbox(), BorderLayout.CENTER);
			JPanel east = new JPanel(new BorderLayout());
			east.add(new JPanel(), BorderLayout.EAST);
			east.add(getDownloadButton(), BorderLayout.CENTER);
			_downloadButtonPanel.add(east, BorderLayout.EAST);
			//pad for nice positioning.
			_downloadButtonPanel.add(new JPanel(), BorderLayout.WEST);
		}
		return _downloadButtonPanel;
	}

	private void setPreviousViewerState(String state){
		_previousViewerState = state;
	}

	private String getPreviousViewerState(){
		return _previousViewerState;
	}

	/**
	 * Checks before handing on: the path must not be an existing directory or have an empty name,
	 * the camera mask must be non-zero, a .PAR suffix is added when missing and an existing file
	 * needs confirmation. Each rejection goes through onDownloadFail, which shows an error and
	 * resets the button.
	 */
	public void downloadPARDataBetween(long start, long end, long cameras, String destination){
		setDestinationFile(new File(destination));
		if (!getDestinationFile().isDirectory() && !getDestinationFile().getName().equals("")){
			if (cameras == 0){
				onDownloadFail(getResource().getString(NO_CAMERAS_SELECTED));
				return;
			}
			// Case is ignored, so "/v/a.par" is kept while "/v/a" becomes "/v/a.PAR"; the
			// destination file is rebuilt from the new name before the existence check.
			if (!destination.toUpperCase().endsWith(".PAR"))
				destination = destination + ".PAR";
			setDestinationFile(new File(destination));
			if (getDestinationFile().exists()){
				// Only an explicit No cancels, reported as a user cancellation; Yes goes on to the
				// same path.
				if (JOptionPane.showConfirmDialog(this, getResource().getString(FILE_ALREADY_EXISTS), getResource().getString(CONFIRM), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION){
					onDownloadFail(getResource().getString(USER_CANCELLED));
					return;
				}
			}
			getDownloadControlSupport().downloadPARDataBetween(start, end, cameras, getDestinationFile().getAbsolutePath());
		} else {
			onDownloadFail(getResource().getString(NO_FILENAME_SPECIFIED));
		}
	}

	/**
	 * No checks here: the path is made absolute and passed with the FTP login straight to the
	 * support object.
	 */
	public void downloadRawDataBetween(long start, long end, String destination, String ftpUsername, String ftpPassword){
		setDestinationFile(new File(destination));
		getDownloadControlSupport().downloadRawDataBetween(start, end, getDestinationFile().getAbsolutePath(), ftpUsername, ftpPassword);
	}
	
	public String[] getFilesContainingVideoBetween(long start, long end){
		return getDownloadControlSupport().getFilesContainingVideoBetween(start, end);
	}

	/**
	 * The pause checkbox is re-enabled before the support object is asked to stop; this also runs
	 * when no download is in progress, from hiding and from window closing.
	 */
	public void abortDownload(){
		getPauseViewerCheckbox().setEnabled(true);
		getDownloadControlSupport().abortDownload();
	}

	/**
	 * Pauses the viewer only when the checkbox is ticked and a viewer exists, saving its state for
	 * the end callbacks. The status bar gets a 0 to total range, and the button gets its abort
	 * label, which turns the next click into an abort.
	 */
	public void onDownloadStart(int totalFilesToDownload){
		ControlSet cs = getControlSet();
		if (getPauseViewerCheckbox().isSelected() && cs != null && cs.getViewerControl() != null){
			setPreviousViewerState(cs.getViewerControl().getState());
			cs.getViewerControl().pause();
		}
		getStatusBar().setMainMessage("Downloading ");
		getStatusBar().setShowProgress(0, totalFilesToDownload);
		getStatusBar().setProgressStringPainted(true);
		getDownloadButton().setText(getResource().getString(ABORT));
	}

	public void onDownloadUpdate(int noFilesDownloaded, int totalFilesToDownload, String currentFile){
		// The +1 counts the file now in progress, e.g. with 0 of 5 done the progress value is 1
		// while the first file transfers.
		this.getStatusBar().updateProgressValue(noFilesDownloaded + 1);
		this.getStatusBar().setMainMessage(getResource().getString(DOWNLOADING) + " " + currentFile);
	}

	/**
	 * Resumes the viewer from the saved state only for live, playback, rewind and forward; any
	 * other saved state leaves the viewer paused.
	 */
	public void onDownloadComplete(){
		ControlSet cs = getControlSet();
		getStatusBar().setShowProgress(false);
		getStatusBar().setMainMessageAndClear(getResource().getString(DOWNLOAD_COMPLETE), 15000);
		getDownloadButton().setText(getResource().getString(START_DOWNLOAD));
		getPauseViewerCheckbox().setEnabled(true);

		if (getPauseViewerCheckbox().isSelected() && cs != null && cs.getViewerControl() != null && getPreviousViewerState() != null){
			if (getPreviousViewerState().equals("ViewerControl.LIVE"))
				cs.getViewerControl().live();
			else if (getPreviousViewerState().equals("ViewerControl.PLAYBACK"))
				cs.getViewerControl().play();
			else if (getPreviousViewerState().equals("ViewerControl.REWIND"))
				cs.getViewerControl().rewind();
			else if (getPreviousViewerState().equals("ViewerControl.FORWARD"))
				cs.getViewerControl().fastForward();
		}

	}

	/**
	 * Reached both from the checks in downloadPARDataBetween and from the support object; the
	 * modal error comes first, then the button, checkbox and viewer are restored the same way as
	 * in onDownloadComplete.
	 */
	public void onDownloadFail(String reason){
		ControlSet cs = getControlSet();
		JOptionPane.showMessageDialog(this, reason, getResource().getString(ERROR), JOptionPane.ERROR_MESSAGE);
		getStatusBar().setMainMessage(getResource().getString(DOWNLOAD_FAILED) + " " + reason);
		getDownloadButton().setText(getResource().getString(START_DOWNLOAD));
		getPauseViewerCheckbox().setEnabled(true);
		if (getPauseViewerCheckbox().isSelected() && getPreviousViewerState() != null && cs != null && cs.getViewerControl() != null){
			if (getPreviousViewerState().equals("ViewerControl.LIVE"))
				cs.getViewerControl().live();
			else if (getPreviousViewerState().equals("ViewerControl.PLAYBACK"))
				cs.getViewerControl().play();
			else if (getPreviousViewerState().equals("ViewerControl.REWIND"))
				cs.getViewerControl().rewind();
			else if (getPreviousViewerState().equals("ViewerControl.FORWARD"))
				cs.getViewerControl().fastForward();
		}
	}

	/**
	 * Stored in the support object; the camera list keeps the set it was bound to when first
	 * built.
	 */
	public void setControlSet(ControlSet cs){
		getDownloadControlSupport().setControlSet(cs);
	}

	public ControlSet getControlSet(){
		return getDownloadControlSupport().getControlSet();
	}

	private Date getStartTime(){
		return _startTime;
	}

	/**
	 * Used on every show to reset the picker; a null is replaced with a default only on the first
	 * show.
	 */
	public void setStartTime(Date startTime){
		_startTime = startTime;
	}

	private Date getEndTime(){
		return _endTime;
	}

	public void setEndTime(Date endTime){
		_endTime = endTime;
	}

	private JTextField getUsernameTextField(){
		if (_usernameTextField == null)
			_usernameTextField = new JTextField(getResource().getString(ANONYMOUS));
		return _usernameTextField;
	}

	public void setFTPUsername(String ftpUsername){
		getUsernameTextField().setText(ftpUsername);
	}

	private JPasswordField getPasswordTextField(){
		if (_passwordTextField == null)
			_passwordTextField = new JPasswordField(getResource().getString(FTP_PASSWORD));
		return _passwordTextField;
	}

	public void setFTPPassword(String ftpPassword){
		getPasswordTextField().setText(ftpPassword);
	}

	/**
	 * A null path keeps the previous value; the path is held only until the next setVisible(true)
	 * copies it into the file name field.
	 */
	public void setDownloadLocation(String path){
		if (path != null){
			setDestinationFile(new File(path));
		}
	}

	public String getDownloadLocation(){
		// Returns "" when the field is empty or names no parent directory, and otherwise a
		// directory path ending in the platform separator.
		String retStr = "";
		// Side effect: the field's text becomes the pending destination, which the next
		// setVisible(true) writes back into the field.
		setDestinationFile(new File(getFileNameTextField().getText()));
		if (getDestinationFile().isDirectory())
			retStr = getFileNameTextField().getText();
		else
			retStr = getDestinationFile().getParent() == null ? "" : getDestinationFile().getParent();
		if (!retStr.equals("")){
			// E.g. "/data/out/clip.PAR" is not a directory, so its parent "/data/out" is taken and
			// becomes "/data/out/" with a "/" separator.
			String fs = System.getProperty("file.separator");
			if (!retStr.endsWith(fs))
				retStr = retStr + fs;
		}
		return retStr;
	}

	/**
	 * The same hand-off as setDownloadLocation; the path appears in the field on the next show.
	 */
	public void setFilteredDownloadFile(String filteredFile){
		setDownloadLocation(filteredFile);
	}

	/**
	 * setSelected fires itemStateChanged once the item listeners are attached, which switches the
	 * panels.
	 */
	public void setFilteredDownload(boolean b){
		if (b)
			getFilteredRadioButton().setSelected(true);
		else
			getRawRadioButton().setSelected(true);
	}

	/**
	 * Showing follows this order: build the UI once, default the times, put both times shifted by
	 * the local GMT offset into the picker, rebuild the camera list, show any pending destination,
	 * reset the button, then attach the camera listener. Hiding aborts any download.
	 */
	public void setVisible(boolean s){

		if (s){
			ControlSet cs = getControlSet();
			Calendar calendar = Calendar.getInstance();
			JCameraCheckboxList cameras = new JCameraCheckboxList();
			cameras.setControlSet(cs);
			//Local offset from GMT in milliseconds, including daylight saving.
			long offset = calendar.get(calendar.ZONE_OFFSET) + calendar.get(calendar.DST_OFFSET);

			if (_firstShow){
				createUI();
				// Default start: the viewer's current Julian time in seconds scaled to
				// milliseconds, else the end time, else now; the end then defaults to the start,
				// giving an empty range.
				if (getStartTime() == null){
					if (cs != null && cs.getViewerControl() != null)
						setStartTime(new Date(cs.getViewerControl().getCurrentJulianTime() * 1000L));
					else
						setStartTime(getEndTime() != null ? getEndTime() : new Date());
				}
				if (getEndTime() == null)
					setEndTime(getStartTime());
				switchToFilterView();
				_firstShow = false;
			}

			// Shifts both times forward by the local offset, e.g. 3600000 ms moves 10:00 to 11:00;
			// the download button subtracts the selected zone's offset in seconds to undo it.
			Date sDate = new Date(getStartTime().getTime() + offset);
			Date eDate = new Date(getEndTime().getTime() + offset);

			getDateRangePicker().setStartDate(sDate);
			getDateRangePicker().setEndDate(eDate);

			getCameras().rebuildCameraFilter();

			// A pending destination is used up: a directory gets a trailing separator so it reads
			// as a folder, then the slot is cleared; with none pending the field is emptied.
			if (getDestinationFile() != null){
				if (getDestinationFile().isDirectory()){
					getFileNameTextField().setText(getDestinationFile().getAbsolutePath() + File.separator);
				} else {
					getFileNameTextField().setText(getDestinationFile().getAbsolutePath());
				}
				setDestinationFile(null);
			} else {
				getFileNameTextField().setText(null);
			}

			getDownloadButton().setText(getResource().getString(START_DOWNLOAD));
			
			// Registered on every show when a control set is attached; the listener is removed
			// only in windowClosing, so the warning in the class comment applies.
			if (cs != null)
				cs.addPropertyChangeListener(getCameraChangeListener());

		} else {

			abortDownload();

		}

		super.setVisible(s);

	}

	/**
	 * getCameras() makes sure the camera list exists and sits in its panel before that panel is
	 * shown.
	 */
	private void switchToFilterView(){
		getFileChooser().setFileSelectionMode(JFileChooser.FILES_ONLY);
		getFileChooser().setFileFilter(new PARFileFilter());
		getFileTitle().setTitle(getResource().getString(SAVE_FILE_AS));
		getCameras();
		getCameraPanel().setVisible(true);
		getFtpDownloadTablePanel().setVisible(false);
		getFTPPanel().setVisible(false);
	}

	private void switchToRawView(){
		// Raw downloads choose a directory with no file filter, and the FTP login stays hidden
		// when the support object reports a local host.
		getFileChooser().setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		getFileChooser().setFileFilter(getFileChooser().getAcceptAllFileFilter());
		getFileTitle().setTitle(getResource().getString(SAVE_FILES_IN));
		getCameraPanel().setVisible(false);
		getFtpDownloadTablePanel().setVisible(true);
		if (getDownloadControlSupport().isLocalHost())
			getFTPPanel().setVisible(false);
		else
			getFTPPanel().setVisible(true);

	}

	/**
	*	Method used to configure the dialog so that the correct panes are visible
	*	depending on the selected state of the download type buttons.
	*/
	public void itemStateChanged(ItemEvent e){
		// Switching fires one DESELECTED and one SELECTED event, so acting on SELECTED alone
		// switches once per change; doLayout re-lays out the dialog after the panels change
		// visibility.
		if (e.getStateChange() == ItemEvent.SELECTED){
			/* The radio button that fired the event is selected. The other radio button is not selected. */
			if (e.getSource() == getFilteredRadioButton()){
				switchToFilterView();
			} else {
				switchToRawView();
			}
			doLayout();
		}
	}

	/**
	 * Turns off auto-resize and sizes every column but the last to its widest text; the last gets
	 * the remaining table width but at least 100, e.g. width 600 with the others at 450 gives 150,
	 * while 550 gives 100.
	 */
	private synchronized void initColumnSizes(JTable table, TableModel model){
		table.setAutoResizeMode(table.AUTO_RESIZE_OFF);
		TableColumn c = null;
		FontMetrics fm = table.getFontMetrics(table.getFont());
		int tableWidth = table.getWidth();
		int totalWidth = 0;
		for (int i = 0; i < table.getColumnCount() - 1; i++){
			c = table.getColumn(table.getColumnName(i));
			int colWidth = determineColumnWidth(c, model, fm);
			c.setPreferredWidth(colWidth);
			totalWidth += colWidth;
		}
		//The last column takes the remaining width, but no less than 100.
		c = table.getColumn(table.getColumnName(table.getColumnCount() - 1));
		int lastColWidth = tableWidth - totalWidth;
		lastColWidth = lastColWidth < 100 ? 100 : lastColWidth;
		c.setPreferredWidth(lastColWidth);

	}

	private int determineColumnWidth(TableColumn col, TableModel model, FontMetrics fm){
		// find the maximum length cell and use that as the standard
		// throw in . to keep them off the edges just a little bit.
		String value = (String)col.getHeaderValue();
		// The header must be a String. Each side is padded with a dot after trimming, so " Name "
		// is measured as ".Name."; every row's toString is measured the same way and the widest
		// wins.
		int headerWidth = fm.stringWidth("." + value.trim() + ".");
		int columnNumber = col.getModelIndex();
		int max = headerWidth;
		int columnWidth = 0;
		int nrows = model.getRowCount();
		String cell = "";
		for (int i = 0; i < nrows; i++){
			value = model.getValueAt(i, columnNumber).toString();
			columnWidth = fm.stringWidth("." + value.trim() + ".");
			if (columnWidth > max){
				max = columnWidth;
			}
		}
		//Add another padding factor of 4.
		return max + 4;
	}

	/**
	 * One shared instance with a range of 0 to 100, set on the progress column each time a
	 * download starts.
	 */
	private ProgressCellRenderer getProgressRenderer(){
		if (_progressRenderer == null){
			_progressRenderer = new ProgressCellRenderer(0, 100);
		}
		return _progressRenderer;
	}

	private class PARFileFilter extends FileFilter{

		public boolean accept(File f){
			// Directories pass so the chooser can navigate; files pass when the name ends in .par,
			// case ignored.
			return f.isDirectory() || f.getName().toLowerCase().endsWith(".par");
		}

		public String getDescription(){
			return "PAR files";
		}

	}

	private class DownloadEventListener implements DownloadUpdateListener {

		/**
		 * Swaps the table to the manager's model, renders its progress column with the shared bar
		 * and sizes columns from its rows, then calls onDownloadStart(100) so the status bar works
		 * in percent. A first file of size 0 switches the status bar to indeterminate progress
		 * with no text.
		 */
		public synchronized void downloadStarted(DownloadUpdateManager dum){
			getFtpDownloadTable().setModel(dum);
			getFtpDownloadTable().getColumn(dum.PROGRESS_COLUMN).setCellRenderer(getProgressRenderer());
			initColumnSizes(getFtpDownloadTable(), dum);
			getFtpDownloadTable().repaint();
			onDownloadStart(100);
			if (dum.getFiles() != null && dum.getFiles().size() > 0 && ((DownloadUpdateManager.DownloadFile)dum.getFiles().get(0)).getFileSize() == 0){
				getStatusBar().setShowIndeterminateProgress();
				getStatusBar().setProgressStringPainted(false);
			}
		}

		public void downloadUpdate(DownloadUpdateManager dum){
			// A percent above 0 moves the bar; at 0 it is set only when the first file's size is
			// known, so an indeterminate bar is left alone.
			if (dum.getTotalPercent() > 0){
				getStatusBar().updateProgressValue(dum.getTotalPercent());
			} else if (dum.getFiles() != null && dum.getFiles().size() > 0 && ((DownloadUpdateManager.DownloadFile)dum.getFiles().get(0)).getFileSize() != 0) {
				getStatusBar().updateProgressValue(0);
			}
			DownloadUpdateManager.DownloadFile currentFile = dum.getCurrentFile();
			if (currentFile != null)
				getStatusBar().setMainMessage(getResource().getString(DOWNLOADING) + " " + getResource().getString(DOWNLOADING_TO) + currentFile.getFilename());
			getFtpDownloadTable().repaint();
		}

		public void downloadCompleted(DownloadUpdateManager dum){
			onDownloadComplete();
			getFtpDownloadTable().repaint();
		}

		/**
		 * Names the file being opened when the manager has a current file, otherwise shows only
		 * the wait text.
		 */
		public void fileDownloadStarting(DownloadUpdateManager dum){
			DownloadUpdateManager.DownloadFile currentFile = dum.getCurrentFile();
			if (currentFile != null)
				getStatusBar().setMainMessage(getResource().getString(PLEASE_WAIT) + " " + getResource().getString(OPENING) + " " + currentFile.getFilename());
			else
				getStatusBar().setMainMessage(getResource().getString(PLEASE_WAIT));
		}

		/**
		 * Names the file being closed when there is a current file, otherwise shows only the wait
		 * text.
		 */
		public void fileDownloadEnding(DownloadUpdateManager dum){
			DownloadUpdateManager.DownloadFile currentFile = dum.getCurrentFile();
			if (currentFile != null)
				getStatusBar().setMainMessage(getResource().getString(PLEASE_WAIT) + " " + getResource().getString(CLOSING) + " " + currentFile.getFilename());
			else
				getStatusBar().setMainMessage(getResource().getString(PLEASE_WAIT));
		}
	}

	private class CameraPropertyChangeListener implements PropertyChangeListener{

		/**
		 * Rebuilds the camera list when the control set's viewer or the viewer's host changes;
		 * other properties are ignored.
		 */
		public void propertyChange(PropertyChangeEvent evt){
			ViewerControl vc = getControlSet() == null ? null : getControlSet().getViewerControl();
			if (evt.getPropertyName().equals("ControlSet.Viewer") || evt.getPropertyName().equals("ViewerControl.Host")){
				getCameras().rebuildCameraFilter();
			}
		}

	}

	/**
	 * Time-zone choice for the combo: shows hh:mm and carries the offset in seconds.
	 */
	private class LocalTZ {

		private int min = 0;
		private String str = null;
		
		/**
		 * E.g. -570: absmin 570, hours 9, mins 30, giving "-" + "0" + "9:" + "30" = "-09:30".
		 * Positive offsets get no sign, so 345 gives "05:45".
		 */
		public LocalTZ(int tzmins){
			min = tzmins;
			str = new String();
			int absmin = Math.abs(min);
			int hours = absmin / 60;
			int mins = absmin % 60;
			if (min < 0)
				str = "-";
			if (hours > -10 && hours < 10)
				str += "0";
			str += hours + ":";
			if (mins < 10)
				str += "0";
			str += mins;
			// From here on the value is in seconds, so -570 becomes -34200 and getValue returns
			// seconds, not the minutes passed in.
			min *= 60;
		}
		
		public int getValue(){
			return min;
		}
		
		public String toString(){
			return str;
		}
		
	}

	/**
	 * Draws an integer cell value as a progress bar; the same instance is returned for every cell
	 * and reconfigured on each call.
	 */
	public class ProgressCellRenderer extends JProgressBar implements TableCellRenderer{

		public ProgressCellRenderer(){
			super(JProgressBar.HORIZONTAL);
			setBorderPainted(false);
			setStringPainted(true);
			// Background copied from the progress table so the empty part of the bar matches the
			// table.
			setBackground(getFtpDownloadTable().getBackground());
		}

		public ProgressCellRenderer(int min, int max){
			super(JProgressBar.HORIZONTAL, min, max);
			setBorderPainted(false);	
			setStringPainted(true);
			setBackground(getFtpDownloadTable().getBackground());
		}
        
		/**
		*	Gets the table cell renderer component for this contained progress bar.
		*	@param table the table for this component
		*	@param value the value to set for this renderer
		*	@param isSelected set if this cell is selected
		*	@param hasFocus set if this cell has the focus
		*	@param row the number of this row
		*	@param column the number for this column
		*/
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){
            
			String str; 
			int n = 0;

			// Non-numeric values are parsed from their text; text that is not an integer leaves n
			// at 0, so the bar shows empty.
			if (!(value instanceof Number)) {
				if (value instanceof String) {
					str = (String) value;
				} else {
					str = value.toString();
				}
                
				try { 
					n = Integer.valueOf(str);
				} catch (NumberFormatException ex) {
				}

			} else {
				
				n = ((Number)value).intValue();
				
			}

			// -1 hides the text and shows an empty bar; any other value is shown with its percent
			// text, e.g. 42 in the 0 to 100 range shows 42%.
			if (n == -1) {
				setStringPainted(false);
				setValue(0);
			} else {
				if (!isPaintingTile())
					setStringPainted(true);
				setValue(n);
			}

			return this;
        
		}
    }

}

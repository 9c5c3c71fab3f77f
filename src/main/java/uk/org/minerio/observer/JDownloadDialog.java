/*
 * Runs a video download dialog: the user picks a download type (cameras filtered over a time
 * range, raw server files, or, when a replay server thread exists, everything in the open PAR
 * files), a time range and a destination folder. The actual transfer is handed to a lazily created
 * DownloadControlSupport on a new thread, and it reports back through the DownloadControl
 * callbacks, which update the status bar on the event thread. After a successful download, the
 * files are imported into a master index, and an export stage pipeline may run. The settings live
 * in one cached JDOM document that DownloadEditorSettings reads and writeSettingsFile saves back
 * to download_settings.xml. setControlSet must be called before the dialog is first shown, because
 * showing it reads the control set and its viewer host.
 */
package uk.org.minerio.observer;

import fj.data.Option;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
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
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.control.BitMask;
import uk.org.minerio.control.Camera;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.DownloadControl;
import uk.org.minerio.control.DownloadControlSupport;
import uk.org.minerio.control.DownloadProtocol;
import uk.org.minerio.control.Host;
import uk.org.minerio.control.VideoDomain;
import uk.org.minerio.event.DownloadFile;
import uk.org.minerio.event.DownloadUpdateManager;
import uk.org.minerio.i18n.Common;
import uk.org.minerio.io.file.MasterIndexFile;
import uk.org.minerio.io.file.PARFile;
import uk.org.minerio.io.file.VIDFile;
import uk.org.minerio.monitorablefutures.MonitorableExecutorService;
import uk.org.minerio.replayserver.DiskImageProperties;
import uk.org.minerio.replayserver.ReplayServerThread;
import uk.org.minerio.swing.CloseableDialog;
import uk.org.minerio.swing.EDT;
import uk.org.minerio.swing.ForbiddenException;
import uk.org.minerio.swing.HttpManager;
import uk.org.minerio.swing.IO;
import uk.org.minerio.swing.JCameraCheckboxList;
import uk.org.minerio.swing.JDateTimeRangePicker;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.swing.Worker;
import uk.org.minerio.swing.common.JStatusBar;
import uk.org.minerio.swingflow.Stage;
import uk.org.minerio.swingflow.SwingFlow;

/**
 * Dialog for downloading video.
 */
@SuppressWarnings({"TypeMayBeWeakened"})
public final class JDownloadDialog extends CloseableDialog implements DownloadControl, ItemListener
{
	// Every label below is looked up once, when the class is initialised, in the user's locale; a
	// missing key makes getString throw and the class fails to load.
	private static final ResourceBundle resources = ResourceBundle.getBundle(JDownloadDialog.class.getName(), StaticObserverProperties.getUserLocale());
	private static final String TITLE = resources.getString("Title");
	public static final String START_DOWNLOAD = resources.getString("StartDownload");
	private static final String ABORT = resources.getString("AbortDownload");
	private static final String SAVE_FILE_AS = resources.getString("SaveFileAs");
	private static final String FILE_LOCATION = resources.getString("FileLocation");
	private static final String PAUSE_DURING_DOWNLOAD = resources.getString("PauseDuringDownload");
	private static final String SELECT_DOWNLOAD_TYPE = resources.getString("SelectDownloadType");
	private static final String SELECT_TIME_PERIOD = resources.getString("SelectTimePeriod");
	private static final String LABEL_TO = resources.getString("LabelTo");
	private static final String NO_CAMERAS_SELECTED = resources.getString("NoCamerasSelected");
	private static final String FILE_ALREADY_EXISTS = resources.getString("FileAlreadyExists");
	private static final String CONFIRM = resources.getString("Confirm");
	public static final String USER_CANCELLED = resources.getString("UserCancelled");
	public static final String DOWNLOADING = resources.getString("Downloading");
	public static final String DOWNLOADING_TO = resources.getString("DownloadingTo");
	private static final String DOWNLOAD_COMPLETE = resources.getString("DownloadComplete");
	private static final String DOWNLOAD_FAILED = resources.getString("DownloadFailed");
	private static final String SAVE_FILES_IN = resources.getString("SaveFilesIn");
	public static final String PLEASE_WAIT = resources.getString("PleaseWait");
	public static final String OPENING = resources.getString("Opening");
	public static final String CLOSING = resources.getString("Closing");
	private static final String NO_AUDIO = resources.getString("NoAudio");
	private static final String ASSOCIATED_AUDIO = resources.getString("AssociatedAudio");
	private static final String CHALLENGE_AUDIO = resources.getString("ChallengeAudio");
	private static final String SELECT_DOMAIN_TYPE = resources.getString("SelectDomainType");
	private static final String PRIMARY_DOMAIN = resources.getString("PrimaryDomain");
	private static final String SECONDARY_DOMAIN = resources.getString("SecondaryDomain");
	// Name of the root element used when no readable settings file exists.
	private static final String XML_ROOT_NODE = "DownloadSettings";
	// Serves both as the resource key for the filtered label and as the value stored in the
	// settings as the download type.
	public static final String FILTERED_DOWNLOAD_KEY = "FilteredDownload";
	private static final String RAW_DOWNLOAD_KEY = "RawDownload";
	private final JPanel cameraPanel = new JPanel(new BorderLayout());
	private JPanel destinationPanel;
	private JPanel timePickerPanel;
	// Shown only when the observer has a replay server thread; see getDateTimePickerPanel.
	public final JRadioButton everything = new JRadioButton(Common.EXPORT_EVERYTHING_IN_THE_OPEN_PAR_FILES, false);
	private JPanel downloadTypePanel;
	private JPanel domainPanel;
	public JRadioButton noAudio;
	public JRadioButton associatedAudio;
	public final JRadioButton challengeAudio = new JRadioButton(CHALLENGE_AUDIO);
	private JPanel downloadButtonPanel;
	private JPanel rawDownloadTablePanel;
	// Instance initialisers run after all static fields are set, so FILTERED_DOWNLOAD and
	// RAW_DOWNLOAD, declared further down, already hold their text here.
	public final JRadioButton filtered = new JRadioButton(FILTERED_DOWNLOAD);
	private final JRadioButton raw = new JRadioButton(RAW_DOWNLOAD);
	public final JRadioButton primaryDomain = new JRadioButton(PRIMARY_DOMAIN);
	public final JRadioButton secondaryDomain = new JRadioButton(SECONDARY_DOMAIN);
	public final EDT<JStatusBar> statusBar = EDT.create(new JStatusBar());
	private final TitledBorder fileTitle = BorderFactory.createTitledBorder(SAVE_FILE_AS);
	public final JTextField fileField = new JTextField();
	private JLabel downloadPathLabel = new JLabel(FILE_LOCATION);
	public final JTextField downloadPathField = new JTextField();
	private final JFileChooser fileChooser = new JFileChooser();
	private final UnifiedExport newDownloadButtonPanel;
	public final JButton downloadButton = new JButton(START_DOWNLOAD);
	// Shared mutable target: it is reassigned by the browse button, updateDownloadPath,
	// downloadPARData, downloadRawDataBetween and setVisible, and read by the download threads and
	// onDownloadComplete.
	private File destinationFile;
	// Set only when the dialog is shown without download controls; onDownloadComplete deletes it
	// after an everything download.
	private File tempFile;
	private DownloadControlSupport controlSupport;
	// Starts empty; getCamerasAndAudio fills it on first use.
	private final EDT<JCameraCheckboxList> cameras = EDT.create((JCameraCheckboxList) null);
	// Range bounds in milliseconds as returned by the time picker; zero means not yet set, and
	// setVisible then seeds them from the viewer.
	public long startTime;
	public long endTime;
	public JDateTimeRangePicker timePicker;
	// Makes createUI run only on the first show.
	private boolean firstShow = true;
	public final JCheckBox pauseViewer = new JCheckBox(PAUSE_DURING_DOWNLOAD);
	// Viewer state captured when a download pauses the viewer; it is applied again on completion
	// or failure.
	private uk.org.minerio.swing.State previousViewerState;
	private JTable rawDownloadTable;
	private CameraPropertyChangeListener cameraChangeListener;
	private EDT<ProgressCellRenderer> progressRenderer;
	private StartButtonActionListener startButtonActionListener;
	// Cached settings document and root element, both filled lazily by getDocument and getRoot.
	private Document d;
	private Element root;
	private DownloadEditorSettings downloadEditorSettings;
	// Public and assigned from outside; onDownloadComplete iterates it for every non-everything
	// download, so it must be set before then.
	public Iterable<DownloadFile> downloadedFiles;
	public File currentFile;
	// When set, the ISO at this path is opened with the desktop handler after the processing flow
	// dialog is dismissed.
	public static String isoToBurn = null;
	// Deleted, if it exists, when the window is closing.
	public static File temporaryDirname=null;
	private JLabel warningLabel;
	private JDialog warningDialog;
	// Seconds left on the warning dialog; reset to 10 at each download start and counted down once
	// per second.
	private int countDown = 10;
	private final File downloadSettingsXML;
	private static final String FILTERED_DOWNLOAD = resources.getString(FILTERED_DOWNLOAD_KEY);
	private static final String RAW_DOWNLOAD = resources.getString(RAW_DOWNLOAD_KEY);
	public final HttpManager httpManager;
	private final MineRioObserVer observer;
	final ObserverProperties _properties;

	public JDownloadDialog(JFrame frame, MineRioObserVer observer, File settingsDirectory, HttpManager httpManager, ObserverProperties properties)
	{
		super(frame);
		_properties = properties;
		this.observer = observer;
		this.httpManager = httpManager;
		// The range picker is bound to the observer's viewer.
		timePicker = new JDateTimeRangePicker(observer.getJViewer(), true);
		// The export panel starts with the ISO-only flag stored in the properties; the closing
		// listener saves it back.
		newDownloadButtonPanel = new UnifiedExport(_properties.exportIsoOnly.get());
		downloadSettingsXML = new File(settingsDirectory, "download_settings.xml");
		// Creates the settings object up front, so later calls to the getter reuse it.
		getDownloadEditorSettings();
		warningLabel = new JLabel();
		warningLabel.setHorizontalAlignment(SwingConstants.CENTER);
		// A non-modal child, so the user can keep using this dialog while the warning and its
		// countdown are shown.
		warningDialog = new JDialog(this);
		warningDialog.setModal(false);
		warningDialog.setSize(600, 140);
		warningDialog.setLocationRelativeTo(null);
		warningDialog.setLayout(new BorderLayout());
		warningDialog.setTitle("DVD Data Warning");
		// Fills in the label with the current countdown value before the label is first added.
		updateWarningText();
		warningDialog.add(warningLabel, BorderLayout.CENTER);
		// Both window listeners run on closing, before the HIDE_ON_CLOSE default hides the dialog
		// through the overridden setVisible. This one stops any transfer and detaches the camera
		// listener that setVisible attached.
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				abortDownload();
				if(getControlSet()!=null)
					getControlSet().removePropertyChangeListener(getCameraChangeListener());
				// The table model is not set here; it is cleared only when it is a
				// DownloadUpdateManager.
				if (getRawDownloadTable().getModel() instanceof DownloadUpdateManager)
					((DownloadUpdateManager)getRawDownloadTable().getModel()).clear();
			}
		});
		// Each time the dialog appears, the saved download type reselects filtered or raw. That
		// fires itemStateChanged, which switches the view; everything is never restored this way.
		addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentShown(ComponentEvent e)
			{
				(FILTERED_DOWNLOAD_KEY.equals(getDownloadEditorSettings().getDownloadType()) ? filtered : raw).setSelected(true);
			}
		});

		setDefaultCloseOperation (JFrame.HIDE_ON_CLOSE);
		// Saves the ISO-only choice into the properties and removes any temporary directory the
		// export left behind; a failed delete is logged, not raised.
		addWindowListener (new WindowAdapter() {
			@Override
			public void windowClosing (WindowEvent event) {
				_properties.exportIsoOnly.set(newDownloadButtonPanel.getExportIsoCheckBox().isSelected());
				if (temporaryDirname!=null) {
					if (temporaryDirname.exists()) {
						try {
							IO.deleteFile(temporaryDirname);
							Logger.getLogger(JDownloadDialog.class).info("Delete temp file: "+temporaryDirname, null);
						} catch (IOException e) {
							Logger.getLogger(JDownloadDialog.class).error("Error when trying to delete temp file: "+temporaryDirname, e);
						}
					}
				}
			}
		});
		// Sizes the dialog with only the warning setup done; createUI adds the real content on
		// first show, and setVisible packs again.
		pack();
	}

	private DownloadEditorSettings getDownloadEditorSettings()
	{
		if(downloadEditorSettings==null)
			downloadEditorSettings = new DownloadEditorSettings(this);
		return downloadEditorSettings;
	}

	// Cached after first use, so later edits to the settings go into the same document that
	// writeSettingsFile saves.
	public Element getRoot()
	{
		if(root==null)
			root = getDocument().getRootElement();
		return root;
	}
	
	// Parses the settings file once. A missing file, unreadable file or malformed XML leaves the
	// document null, and a new document with a DownloadSettings root is built instead. So on a
	// first run with no file, callers get an empty root and never a null.
	private Document getDocument()
	{
		if(d==null && downloadSettingsXML!=null)
		{
			SAXBuilder sb = new SAXBuilder();
			try
			{
				d = sb.build(downloadSettingsXML);
			} catch (JDOMException ignored)
			{
				d = null;
			} catch (IOException ignored)
			{
				d = null;
			}
		}
		if(d==null)
		{
			Element root = new Element(XML_ROOT_NODE);
			d = new Document(root);
		}
		return d;
	}
	// Called once, from setVisible on first show. It stacks eight rows in one GridBag column:
	// type, domain, time, destination, camera filter, raw table, export panel, buttons. Only the
	// camera panel and raw table have vertical weight, so they share any extra height, and since
	// only one of them is visible per view, that one takes it.
	private void createUI()
	{
		setTitle(TITLE);
		Container cp = getContentPane();
		JPanel mainPanel = new JPanel(new BorderLayout());
		cp.add(mainPanel);
		JPanel mainCenter = new JPanel(new GridBagLayout());
		
		mainCenter.add( getDownloadType(),new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0) );
		mainCenter.add( getDomainType(),new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0) );
		mainCenter.add( getDateTimePickerPanel(),new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0) );
		mainCenter.add( getDestinationPanel(),new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0) );
		mainCenter.add( cameraPanel,new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0) );
        mainCenter.add( getRawDownloadTablePanel(),new GridBagConstraints(0, 5, 1, 1, 1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0) );
		mainCenter.add( newDownloadButtonPanel.newDownloadButtonPanel,new GridBagConstraints(0, 6, 1, 1, 1.0, 0.0,
				GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0) );
        // Zero horizontal weight with a SOUTHEAST anchor keeps the button row at its preferred
        // width in the bottom right corner.
        mainCenter.add( getDownloadButtonPanel(),new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0,
                GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 1), 0, 0) );
		
		mainPanel.add(mainCenter,BorderLayout.CENTER);
		mainPanel.add(statusBar.get(), BorderLayout.SOUTH);
	}

	private CameraPropertyChangeListener getCameraChangeListener()
	{
		if (cameraChangeListener == null)
		{
			cameraChangeListener = new CameraPropertyChangeListener(this);
		}
		return cameraChangeListener;
	}

	// Created on first use, with this dialog as the control and HTTP as the protocol; the event
	// listener is attached only then, so it is registered once. getControlSet and setControlSet
	// also go through here.
	private DownloadControlSupport getDownloadControlSupport()
	{
		if(controlSupport==null)
		{
			controlSupport = new DownloadControlSupport(this, true, DownloadProtocol.HTTP);
			controlSupport.addDownloadUpdateListener(new DownloadEventListener(this));
		}
		return controlSupport;
	}
	
	// Rows and columns cannot be selected; the model is supplied elsewhere.
	public JTable getRawDownloadTable()
	{
		if (rawDownloadTable == null)
		{
			rawDownloadTable = new JTable();
			rawDownloadTable.setColumnSelectionAllowed(false);
			rawDownloadTable.setRowSelectionAllowed(false);
		}
		return rawDownloadTable;
	}
	
	private JPanel getRawDownloadTablePanel()
	{
		if (rawDownloadTablePanel == null) {
			rawDownloadTablePanel = new JPanel(new BorderLayout());
			JScrollPane dlScrollPane = new JScrollPane(getRawDownloadTable());
			rawDownloadTablePanel.add(dlScrollPane, BorderLayout.CENTER);
		}
		return rawDownloadTablePanel;
	}
	
	// All three type buttons share one group, with filtered preselected, and all of them report to
	// itemStateChanged. With one fixed row, GridLayout ignores the column count, so the three
	// buttons sit side by side.
	private JPanel getDownloadType()
	{
		if(downloadTypePanel==null) {
			downloadTypePanel = new JPanel(new GridLayout(1, 2));
			TitledBorder titleBorder = BorderFactory.createTitledBorder(SELECT_DOWNLOAD_TYPE);
			ButtonGroup bg = new ButtonGroup();
			bg.add(filtered);
			bg.add(raw);
			bg.add(everything);
			bg.setSelected(filtered.getModel(), true);
			filtered.addItemListener(this);
			raw.addItemListener(this);
			everything.addItemListener(this);
			downloadTypePanel.setBorder(titleBorder);
			downloadTypePanel.add(filtered);
			downloadTypePanel.add(raw);
			downloadTypePanel.add(everything);
		}
		return downloadTypePanel;
	}
	
	// Both domain buttons start disabled and neither is selected, because ButtonGroup ignores a
	// false selection. switchToRawView enables or selects them once it knows which domains hold
	// files.
	private JPanel getDomainType()
	{
		if(domainPanel == null) {
			domainPanel = new JPanel(new GridLayout(1, 2));
			domainPanel.setBorder(BorderFactory.createTitledBorder(SELECT_DOMAIN_TYPE));
			ButtonGroup dg = new ButtonGroup();
			primaryDomain.setEnabled(false);
			secondaryDomain.setEnabled(false);
			dg.add(primaryDomain);
			dg.add(secondaryDomain);
			dg.setSelected(primaryDomain.getModel(), false);
			domainPanel.add(primaryDomain);
			domainPanel.add(secondaryDomain);	
			domainPanel.setVisible(true);
			domainPanel.setEnabled(false); // disabled by default
		}
		return domainPanel;
	}
	
	private JPanel getDateTimePickerPanel()
	{
		if(timePickerPanel==null)
		{
			timePickerPanel = new JPanel(new BorderLayout());
			TitledBorder titleBorder = BorderFactory.createTitledBorder(SELECT_TIME_PERIOD);
            timePicker.setMainTitle(null);
            timePicker.setAlignment(1);
			timePicker.setStartDateTitle(Common.FROM);
			timePicker.setEndDateTitle(LABEL_TO);
			// Only "date" changes are acted on: they copy both ends of the range into startTime
			// and endTime. In raw mode they also query the server's file list again for the new
			// range.
			timePicker.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent e) {
					if (e.getPropertyName().equals("date"))	{
						startTime = timePicker.getStartDateInMillis();
						endTime = timePicker.getEndDateInMillis();
						if (raw.isSelected()) {
							try {
								switchToRawView();
							}catch (InvocationTargetException e1) {
								Logger.getLogger(getClass()).error("", e1);
							}catch (InterruptedException e1) {
								Logger.getLogger(getClass()).error("", e1);
							}
						}
					}				
				}
			});
            timePickerPanel.add(timePicker,BorderLayout.NORTH);
            timePickerPanel.setBorder(titleBorder);
			// When the replay server exists, any click on a type button enables the time picker
			// only if everything is not selected, since an everything export ignores the range.
			if (observer.replayServerThread !=null) { // remain in sync with "everything" button
				ActionListener listener = new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						timePicker.setEnabled(!everything.isSelected());
					}
				};
				everything.addActionListener(listener);
				raw.addActionListener(listener);
				filtered.addActionListener(listener);
			}
			everything.setVisible(observer.replayServerThread!=null);
		}
		return timePickerPanel;
	}

	// Two rows: the destination folder with its Browse button, and below it the full file path
	// derived from folder, host and camera.
	private JPanel getDestinationPanel()
	{
		if (destinationPanel == null) {
			destinationPanel = new JPanel(new GridLayout(2, 1));
			JButton fileButton = new JButton(Common.BROWSE);
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

			fileButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The chooser opens at whatever the field holds; on approval, the field, the
					// ISO export folder and the derived path are all updated together.
					destinationFile = new File(fileField.getText());
					fileChooser.setSelectedFile(destinationFile);
					fileChooser.setCurrentDirectory(destinationFile);
					fileChooser.rescanCurrentDirectory();
					if (fileChooser.showOpenDialog(JDownloadDialog.this) == JFileChooser.APPROVE_OPTION) {
						fileField.setText(fileChooser.getSelectedFile().getAbsolutePath());
						newDownloadButtonPanel.setIsoExportDirectory(new File(fileField.getText()));
						updateDownloadPath();
					}
				}
			});
			JPanel tp;
			downloadPathLabel = new JLabel(FILE_LOCATION);
			downloadPathLabel.setVisible(true);
			destinationPanel.setBorder(fileTitle);
			downloadPathField.setEnabled(true);
			downloadPathField.setEditable(true);
			tp = new JPanel(new GridBagLayout());
			tp.add(fileField, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			tp.add(fileButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			JPanel bp = new JPanel(new GridBagLayout());
			bp.add(downloadPathLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 5, 2, 0), 0, 0));
			bp.add(downloadPathField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 5, 2, 0), 0, 0));
			destinationPanel.add(tp);
			destinationPanel.add(bp);
		}
		return destinationPanel;
	}

	// Built once, on first call. It requires a control set whose viewer has a host, because some()
	// is taken on that Option. A SelectionEvent from the list recomputes the download path. The
	// audio buttons are created here too, so noAudio and associatedAudio stay null until this
	// runs; no audio is the default.
	public JCameraCheckboxList getCamerasAndAudio() {
		if (cameras.get() == null) {
			cameras.set(new JCameraCheckboxList(getControlSet().getViewerControl().getHost().some().getHostData().isDBProxyEnabled()));
			cameras.get().setControlSet(getControlSet());
			cameras.get().rebuildCameraFilter();
			cameras.get().setShowingDisconnectedCameras(false);
			cameras.get().setBorder(null);
			cameraPanel.setBorder(BorderFactory.createTitledBorder("Camera Filter"));  // this will be surrounded by titled border: message says camera filter
			cameraPanel.add(cameras.get(), BorderLayout.CENTER);
			cameras.get().addPropertyChangeListener("SelectionEvent", new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
					updateDownloadPath();
				}
			});
			ButtonGroup audioGroup = new ButtonGroup();
			noAudio = new JRadioButton(NO_AUDIO);
			associatedAudio = new JRadioButton(ASSOCIATED_AUDIO);
			audioGroup.add(noAudio);
			audioGroup.add(associatedAudio);
			audioGroup.add(challengeAudio);
			noAudio.setSelected(true);

			JPanel audioPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			audioPanel.add(noAudio);
			audioPanel.add(associatedAudio);
			audioPanel.add(challengeAudio);
			cameraPanel.add(audioPanel, BorderLayout.SOUTH);
		}
		return cameras.get();
	}

	// Does nothing until at least one camera is selected, and the loop runs at most once since the
	// host name is an Option. For example, with the field set to "/exports" and host "site",
	// destination becomes "/exports/site//" plus the VID file name, which File shortens to a
	// single separator. The file name is "VID", then fileNumberFormat applied to 0, then ".par".
	private void updateDownloadPath() {
		if (cameras.get().getSelectedCount() > 0) {
			String destination = fileField.getText();
			String fileName = "VID" + DiskImageProperties.fileNumberFormat.format(0L) + ".par";
			for (String name : getHostName()) {
				String hostName = File.separator + name + File.separator;
				destination = destination + hostName + File.separator + fileName;
				destinationFile = new File(destination);
				downloadPathField.setText(destinationFile.getAbsolutePath());
			}
		}
	}

	// Uses the host's configured name, or the text of its known InetAddress when the name is
	// empty. With the database proxy on, a subfolder for the selected camera is added: its title,
	// else its device address, else its zero-config address, else its channel.
	private Option<String> getHostName()
	{
		final ControlSet controlSet = getControlSet();
		if (controlSet == null) {
			return Option.none();
		}
		final JViewer viewerControl = controlSet.getViewerControl();
		if (viewerControl == null) {
			return Option.none();
		}
		Option<Host> possibleHost = viewerControl.getHost();
		for (Host host : possibleHost) {
			String hostName = host.getHostData().getHostName();
			if (null == hostName || hostName.isEmpty()) {
				for (InetAddress inetAddressIfKnown : host.getInetAddressIfKnown()) {
					hostName = inetAddressIfKnown.toString();
				}
			}
			if (host.getHostData().isDBProxyEnabled()) {
				//Use Cameras to get details to use for the folder name;
				Camera c = host.getHostData().getCameras()[cameras.get().getSelectedIndex()];
				hostName += File.separator;
				hostName += (null != c.getTitle() && !c.getTitle().isEmpty()) ?
						c.getTitle() : (null != c.getDev_address() && !c.getDev_address().isEmpty()) ?
						c.getDev_address() : (null != c.getZero_Config_address() && !c.getZero_Config_address().isEmpty()) ?
						c.getZero_Config_address() : c.getChannel();
			}
			return Option.some(hostName);
		}
		return Option.none();
	}


	private StartButtonActionListener getStartButtonActionListener()
	{
		if(startButtonActionListener==null)
		{
			startButtonActionListener = new StartButtonActionListener(this);
		}
		return startButtonActionListener;
	}
	
	// Three equal columns: the pause checkbox, an empty spacer and the start button.
	private JPanel getDownloadButtonPanel()		{
		if(downloadButtonPanel==null)
		{
			downloadButtonPanel = new JPanel(new GridLayout(0, 3));
			downloadButton.addActionListener(getStartButtonActionListener());
			downloadButtonPanel.add(pauseViewer);
			downloadButtonPanel.add(new JPanel());//empty panel in middle
			downloadButtonPanel.add(downloadButton);
		}
		return downloadButtonPanel;
	}

	@Override
	public void downloadPARData(final long start, final long end, final BitMask cameras, String destination, final String suffix) {
		if (cameras.isEmpty() && !(everything.isVisible() && everything.isSelected())) {  // nothing to download
			onDownloadFail(NO_CAMERAS_SELECTED);
			return;
		}
		destinationFile = new File(downloadPathField.getText());
		File parent = new File(destinationFile.getParent());
		final boolean parentExisted = parent.exists();
		if (!parentExisted) parent.mkdirs();
		if (destinationFile.exists()) {
			if (JOptionPane.showConfirmDialog(this, FILE_ALREADY_EXISTS, CONFIRM, JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
				onDownloadFail(null);
				return;
			}
			destinationFile.delete();
			final String finalDestination = destinationFile.getName().toLowerCase(Locale.ENGLISH);
			File[] files = destinationFile.getParentFile().listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.getName().toLowerCase(Locale.ENGLISH).startsWith(finalDestination.substring(0, finalDestination.indexOf(".par"))+'_');
				}
			});
			for (File file:files) file.delete();
		}
		// The transfer runs on its own thread so the dialog stays responsive; progress comes back
		// through the callbacks.
		new Thread() {
			@Override
			public void run() {
				getDownloadControlSupport().downloadPARData(start, end, cameras, destinationFile.getAbsolutePath(), suffix);
			}
		}.start();
	}


	@Override
	public void downloadRawDataBetween(final long start, final long end, String destination)
	{	
		destinationFile = new File(destination);

		new Thread() {
			@Override
			public void run() {
				DownloadControlSupport support = getDownloadControlSupport();
                support.setSelectedDomain(primaryDomain.isSelected() ? VideoDomain.PRIMARY : secondaryDomain.isSelected() ? VideoDomain.SECONDARY : VideoDomain.UNDEFINED);
				support.downloadRawDataBetween(start, end, destinationFile.getAbsolutePath());
			}
		}.start();
	}

	@Override
	public String [] getFilesContainingVideoBetween(long start,long end) throws ForbiddenException, SocketTimeoutException
	{
		return getDownloadControlSupport().getFilesContainingVideoBetween(start, end);
	}

	@Override
	public void abortDownload()
	{
		pauseViewer.setEnabled(true);
		new Worker() {
			@Override
			public void doInBackground() {
				getDownloadControlSupport().abortDownload();
			}
		}.execute();
	}
	
	@Override
	public void onDownloadStart(final int totalFilesToDownload)
	{
		final ControlSet cs = getControlSet();
		JViewer vc;
		if (pauseViewer.isSelected() && null!=cs && null!=(vc=cs.getViewerControl()))
		{
			previousViewerState = vc.getState();
			final JViewer vc1 =vc;
			new Worker() {
				@Override
				public void doInBackground() {
					vc1.pause();
				}
			}.execute();
		} 
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				statusBar.get().setHideIndeterminateProgress();
				statusBar.get().setShowProgress(false);
				statusBar.get().setMainMessage(DOWNLOADING + ' ');
				statusBar.get().setShowProgress(0, totalFilesToDownload);
				statusBar.get().setProgressStringPainted(true);
				downloadButton.setEnabled(true);
				downloadButton.setText(ABORT);
				if(!newDownloadButtonPanel.keepIso.isSelected()) {
					countDown = 10;
					warningDialog.setVisible(true);
					new Thread() {
						@Override
						public void run() {
							while(countDown > 0) {
								try {
									sleep(1000);
								} catch (Exception e) {
								}
								countDown--;
								updateWarningText();
							}
							warningDialog.setVisible(false); 
						}
					}.start();
				}
			}
		});
	}

	// The countdown number is placed in bold below the warning, inside HTML so the label centres
	// and wraps.
	private void updateWarningText() {
		warningLabel.setText("<html><p style=\"text-align:center\"><b>Warning!</b> Do not close the main \"Download video...\" dialog until DVD burn complete - otherwise the DVD .iso will be deleted before it has had chance to burn.</p><br><p style=\"text-align:center\"><b>" + countDown +"</b></p></html>");
	}

	@Override
	public void onDownloadUpdate(final int noFilesDownloaded, final int totalFilesToDownload, final String currentFile)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				statusBar.get().updateProgressValue(noFilesDownloaded+1);
				File f = new File(currentFile);
				if (JDownloadDialog.this.currentFile==null || !JDownloadDialog.this.currentFile.equals(f)) {
					JDownloadDialog.this.currentFile = f;
					statusBar.get().setMainMessage(DOWNLOADING + ' ' +JDownloadDialog.this.currentFile.getName());
				}
			}
		});
	}

	@Override
	public void onDownloadUpdate(final String message)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				statusBar.get().setMainMessage(message);
			}
		});
	}

	@Override
	public void onDownloadComplete(boolean succeeded)
	{
		final ControlSet cs = getControlSet();
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				statusBar.get().setShowProgress(false);
				statusBar.get().setMainMessage(DOWNLOAD_COMPLETE);
			}
		});
		if (!succeeded) return;

		final MasterIndexFile index = new MasterIndexFile(Option.none());
		if (everything.isVisible() && everything.isSelected()) {
			if (tempFile!=null && tempFile.exists())
				tempFile.delete(); // clean up the temporary file
		} else {
			for (DownloadFile file : downloadedFiles) {
				try {
					if (!file.getFullPathFilename().equals(DownloadUpdateManager.ALL)) {
						// massage finds where the reported file name actually landed relative to
						// the destination.
						File theFile = massage(destinationFile, file.getFilename());
						if (theFile.getName().toLowerCase(Locale.ENGLISH).endsWith(".par"))
							index.importVideoPartition(new PARFile(theFile));
						if (theFile.getName().toLowerCase(Locale.ENGLISH).endsWith(".vid"))
							index.importVideoPartition(new VIDFile(theFile));
					}
				} catch (IOException e) {
					// Import failures are rethrown unchecked and end the completion handler early.
					throw new RuntimeException(e);
				}
			}
		}
		 if (newDownloadButtonPanel.processingRequired()) { // process the files
			// A single thread runs the stages in order; the wrapper logs and reports any task
			// failure.
			final MonitorableExecutorService executorService = MonitorableExecutorService.monitorable(catchAndDump(Executors.newSingleThreadExecutor()));

			if (everything.isVisible() && everything.isSelected()) {
				// An everything export processes the replay server's own index and never asks to
				// delete temporary PAR files.
				ReplayServerThread replayServerThread = observer.replayServerThread;
				if(replayServerThread != null) {
					final Option<Stage> stage;
					final MasterIndexFile replayServerIndex = replayServerThread.getIndex();
					
					try {
						stage = newDownloadButtonPanel.worker(replayServerIndex, fileField.getText(), false);
					}catch (IOException e) {
						throw new RuntimeException(e);
					}catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
					for (Stage s : stage) {
						// Prerequisites are linked before the flow is built, so each stage waits
						// for the one before it.
						final SwingFlow flow = new SwingFlow(executorService, addPrerequisites(s));
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								JComponent view = flow.view(500);
								flow.start(view);
								JOptionPane.showMessageDialog(JDownloadDialog.this, view);
							}
						});
					}
				}
			} else {
				final Option<Stage> stage;
				try {
					// The delete flag passed here comes from isTempPARDelete.
					stage = newDownloadButtonPanel.worker(index, fileField.getText(), isTempPARDelete());
				}catch (IOException e) {
					throw new RuntimeException(e);
				}catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				for (Stage s : stage) {
					final SwingFlow flow = new SwingFlow(executorService, addPrerequisites(s));
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							JComponent view = flow.view(500);
							flow.start(view);
							// The message dialog is modal, so the ISO is opened only after the
							// user dismisses the flow view.
							JOptionPane.showMessageDialog(JDownloadDialog.this, view);
                            
                            /* Open the ISO image with the desktop's default handler */
                            if (isoToBurn != null) // Do we have a valid ISO image to look at?
							{
								File file = new File(isoToBurn);
								if (file.exists())
								{
									String OSName = System.getProperty("os.name");
									if (OSName.equals("Windows 7"))
                                    {
                                    }
									try {
										Desktop.getDesktop().open(file);
									}catch (IOException e) {e.printStackTrace();}
								}
							}
						}
					});
				}
			}
		}

		downloadButton.setText(START_DOWNLOAD);
		downloadButton.setEnabled(true);
		pauseViewer.setEnabled(true);
		JViewer vc;
		if (pauseViewer.isSelected() && null!=cs && null!=(vc=cs.getViewerControl()) && null!=previousViewerState) {
			previousViewerState.applyTo(vc);
		}
	}

	// Wraps an executor so each task's RuntimeException or Error is logged, passed to the default
	// uncaught handler, then rethrown. Shutdown and termination calls pass straight through.
	private ExecutorService catchAndDump(final ExecutorService executorService) {
		return new AbstractExecutorService() {
			public void shutdown() {
				executorService.shutdown();
			}

			@NotNull
			public List<Runnable> shutdownNow() {
				return executorService.shutdownNow();
			}

			public boolean isShutdown() {
				return executorService.isShutdown();
			}

			public boolean isTerminated() {
				return executorService.isTerminated();
			}

			public boolean awaitTermination(long timeout, @NotNull TimeUnit unit) throws InterruptedException {
				return executorService.awaitTermination(timeout, unit);
			}

			public void execute(@NotNull final Runnable command) {
				executorService.execute(new Runnable() {
					public void run() {
						try {
							command.run();
						} catch (RuntimeException e) {
							Logger.getLogger(getClass()).error("", e);
							Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
							throw e;
						} catch (Error e) {
							Logger.getLogger(getClass()).error("", e);
							Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
							throw e;
						}
					}
				});
			}
		};
	}

	// Walks every stage reachable from the given one and registers each stage as a prerequisite of
	// each of its next stages; it returns the same object so it can be used inline.
	static Stage addPrerequisites(Stage stages) {
		for (Stage stage : stages) {
			for (Stage next : stage.next()) {
				next.addPrerequisite(stage);
			}
		}
		return stages;
	}
	
	// Tries, in order: the name inside dest when dest is a folder; the name as given when it
	// contains a separator and exists; the name beside dest in dest's parent; otherwise dest
	// itself. For example, dest "/out/site/V.par" and name "W.vid" give "/out/site/W.vid" when
	// that exists.
	private static File massage(File dest, String filename) {
		File file = new File(dest, filename);
		if (dest.isDirectory() && file.exists()) return file;

		File absoluteFile = new File(filename);
		if (absoluteFile.exists() && filename.contains(File.separator)) return absoluteFile;

		File sibling = new File(dest.getParent(), filename);
		if (sibling.exists()) return sibling;
		return dest;
	}

	@Override
	public void onDownloadFail(@Nullable final String reason)
	{
		final ControlSet cs = getControlSet();
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				if (reason == null)
					statusBar.get().setMainMessage(USER_CANCELLED);
				else {
					JOptionPane.showMessageDialog(JDownloadDialog.this, reason, Common.ERROR, JOptionPane.ERROR_MESSAGE);
					statusBar.get().setMainMessage(DOWNLOAD_FAILED +' '+ reason);
				}
				statusBar.get().setShowProgress(false);
				downloadButton.setEnabled(true);
				downloadButton.setText(START_DOWNLOAD);
			}
		});
		pauseViewer.setEnabled(true);
		JViewer vc;
		if (pauseViewer.isSelected() && null!=previousViewerState && null!=cs && null!=(vc=cs.getViewerControl()))
		{
			final JViewer vc1 = vc;
			new Worker() {
				@Override
				public void doInBackground() {
					previousViewerState.applyTo(vc1);
				}
			}.execute();
		}
	}

	@Override
	public boolean resumeAutomatically()
	{
		return true;
	}

	@Override
	public boolean splitAt50Megabytes()
	{
		return true;
	}

	@Override
	public VideoDomain getServerDomain()
	{
		return VideoDomain.UNDEFINED;
	}

	@Override
	public void setControlSet(ControlSet cs)
	{
		getDownloadControlSupport().setControlSet(cs);
		newDownloadButtonPanel.setControlSet(cs);
	}

	@Override
	public ControlSet getControlSet()
	{
		return getDownloadControlSupport().getControlSet();
	}

	// A null path is ignored and the previous destination kept.
	public void setDownloadLocation(File path)
	{
		if(path!=null)
			this.destinationFile = path;
	}

	// Returns the field when it names a folder, otherwise its parent, with a separator added at
	// the end. For example, "/out/V.par" gives "/out/". A bare name with no parent gives null.
	// Also resets destinationFile from the field.
	public String getDownloadLocation()
	{
		destinationFile = new File(fileField.getText());
		String retStr = destinationFile.isDirectory() ? fileField.getText() : destinationFile.getParent();
		if(retStr!=null && !retStr.isEmpty()) {
			final String fs = System.getProperty("file.separator");
			if (!retStr.endsWith(fs)) retStr += fs;
		}
		return retStr;
	}

	// Copies path, window bounds and the pause choice into the settings, then writes the whole
	// cached document; write errors are only logged.
	public void writeSettingsFile()
	{
		try
		{
			getDownloadEditorSettings().setRawPath(getDownloadLocation());
			getDownloadEditorSettings().setXpos(getX());
			getDownloadEditorSettings().setYpos(getY());
			getDownloadEditorSettings().setWidth(getWidth());
			getDownloadEditorSettings().setHeight(getHeight());			
			getDownloadEditorSettings().setPauseVideo(pauseViewer.isSelected());
			XMLOutputter outputter = new XMLOutputter();
			FileWriter writer = new FileWriter(downloadSettingsXML);
			outputter.output(getDocument(), writer);
			writer.close();
		}
		catch (IOException e)
		{
			Logger.getLogger(getClass()).error("", e);
		}
	}

	// On show, the saved path and pause choice are loaded, and the first show builds the UI with
	// the range defaulting to the viewer's current time. Hiding the controls selects export mode:
	// filtered only, raw table hidden, and a new random temp PAR file that is deleted on exit. The
	// field then receives destinationFile, which is cleared afterwards. A camera change listener
	// is added to the control set on each show.
	public void setVisible(boolean s, boolean showDownloadControls) {
		if(s) {
			ControlSet cs = getControlSet();
			EDT.create((JCameraCheckboxList) null);
			JCameraCheckboxList cameras = new JCameraCheckboxList();
			cameras.setControlSet(cs);
			DownloadEditorSettings des = getDownloadEditorSettings();
			setDownloadLocation(new File(des.getRawPath()));
			pauseViewer.setSelected(des.isPauseVideo());
			if(firstShow) {
				createUI();
				if(startTime==0) {
					JViewer vc = null;
					if(cs!=null && null!=(vc=cs.getViewerControl()))
					{
						startTime = vc.getCurrentJulianTime();
					}
					if(endTime==0)
						endTime = startTime;
				}
				switchToFilterView();
				firstShow = false;
			}
			getDownloadType().setVisible(showDownloadControls);
			getDestinationPanel().setVisible(showDownloadControls);

			if(!showDownloadControls) {
				getDownloadEditorSettings().setDownloadType(FILTERED_DOWNLOAD_KEY);
                getRawDownloadTablePanel().setVisible(false);
                filtered.setSelected(true);
				// Draws random numbers until a name that does not exist turns up; if a drawn name
				// exists, that file is deleted and another number drawn.
				while (true) {
					String tmpfilename = System.getProperty("java.io.tmpdir") + File.separator + "tmp" +
							String.valueOf((new Random()).nextInt(Integer.MAX_VALUE) ) + ".PAR";
					destinationFile = new File(tmpfilename);
					if (!destinationFile.exists()) break;
					destinationFile.delete();
				}
				destinationFile.deleteOnExit();
				tempFile = destinationFile; // tempFile is used to determine if temporary PAR file needs to be deleted.
			} else {
				if (filtered.isSelected()) {
					getDownloadEditorSettings().setDownloadType(FILTERED_DOWNLOAD_KEY);
				} else {
					getDownloadEditorSettings().setDownloadType(RAW_DOWNLOAD_KEY);					
				}
			}
			timePicker.setStartDateInMillis(startTime);
			timePicker.setEndDateInMillis(endTime);
			getCamerasAndAudio().rebuildCameraFilter();
			getCamerasAndAudio().setVisible(filtered.isSelected());
			String path=null;
			// A folder gets a trailing separator, for example "/exports" becomes "/exports/".
			if(destinationFile!=null) {
				path = destinationFile.getAbsolutePath();
				if (destinationFile.isDirectory())
					path += File.separator;
				destinationFile = null;
			}
			fileField.setText(path);
			newDownloadButtonPanel.setIsoExportDirectory(new File(fileField.getText()));
			updateDownloadPath();
			downloadButton.setText(START_DOWNLOAD);
			getControlSet().addPropertyChangeListener(getCameraChangeListener());
		} else {
			// Hiding always aborts; settings are saved only in normal mode, while export mode
			// removes the temp files instead.
			abortDownload();
			if(getDestinationPanel().isVisible())
				writeSettingsFile();
			if (!getDestinationPanel().isVisible()) {
				destinationFile = new File(fileField.getText()); // the temp path, e.g. tmp123.PAR
				new Worker() {
					@Override
					protected void doInBackground() throws Exception {
						for (File file:destinationFile.getParentFile().listFiles(new FilenameFilter() {
							@Override
							public boolean accept(File dir, String name) {
								// Matches names starting with the temp name up to its first dot, e.g.
								// "tmp123" for "tmp123.PAR"; this runs only when the destination panel
								// is hidden (File > Export).
								return name.startsWith(destinationFile.getName().substring(0, destinationFile.getName().indexOf('.')));
							}
						})) {
							// the temp path is a folder: the download lands in its per-host folder
							IO.deleteFile(file);
						}
					}
				}.execute();
			}
		}
		// Only showing repacks; the dialog is centred on its parent either way.
		if(s)
			pack();
		setLocationRelativeTo(getParent());
		super.setVisible(s);
	}
	

	// Selection changes also fire deselect events, which are ignored. Any selected source other
	// than everything or filtered is treated as raw. Everything does not change the saved type.
	public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			if (e.getSource().equals(everything)) {
				switchToEverythingView();
			} else if (e.getSource().equals(filtered)) {
				switchToFilterView();
				getDownloadEditorSettings().setDownloadType(FILTERED_DOWNLOAD_KEY);
			} else {
				try {
					switchToRawView();
				}catch (InvocationTargetException e1) {
					Logger.getLogger(getClass()).error("", e1);
				}catch (InterruptedException e1) {
					Logger.getLogger(getClass()).error("", e1);
				}
				getDownloadEditorSettings().setDownloadType(RAW_DOWNLOAD_KEY);
			}
			doLayout();
		}
	}
		
    // Turns off auto-resize and sets each column but the last to its widest text. The last column
    // takes the rest of the table width, at least 100: with a width of 600 and 450 used it gets
    // 150; with 560 used it gets 100. The table needs at least one column.
    public synchronized void initColumnSizes(JTable table, TableModel model)
    {
        TableColumn column;
        int tableWidth;
        
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        
        FontMetrics fm = table.getFontMetrics(table.getFont());
        
        tableWidth=table.getWidth();
        int totalWidth=0;
        for (int i = 0; i < table.getColumnCount()-1; i++) {
                column = table.getColumn(table.getColumnName(i));
                int colWidth = determineColumnWidth(column, model, fm);
                column.setPreferredWidth(colWidth);
                totalWidth+=colWidth;
        }
        column = table.getColumn(table.getColumnName(table.getColumnCount()-1));
        int lastColWidth = tableWidth-totalWidth;
        lastColWidth = lastColWidth < 100? 100 : lastColWidth;
        column.setPreferredWidth(lastColWidth);
        
    }
	// True when the picker's range differs from the startTime and endTime fields while everything
	// is visible but not selected; the value is passed to the export worker as its delete flag.
	private boolean isTempPARDelete() {
		return (timePicker.getStartDateInMillis()!=startTime || timePicker.getEndDateInMillis()!=endTime) && everything.isVisible() && !everything.isSelected();
	}

	// The camera list is built first so it exists even though the panel is hidden; domainPanel
	// must already exist, so createUI has to have run.
	private void switchToEverythingView() {
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fileTitle.setTitle(SAVE_FILES_IN);
		getCamerasAndAudio();
		domainPanel.setEnabled(false);
		cameraPanel.setVisible(false);
		getRawDownloadTablePanel().setVisible(false);
	}

	private void switchToFilterView() {
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fileTitle.setTitle(SAVE_FILES_IN);
		getCamerasAndAudio();
		domainPanel.setEnabled(false);
		cameraPanel.setVisible(true);
		getRawDownloadTablePanel().setVisible(false);
	}

	// A field naming a file or a .par name is cut back to its folder. The file list is then
	// queried on a background thread, while the table appears at once. A secondary server falls
	// through from SECONDARY into PRIMARY, so both domains are queried; other servers query only
	// their own.
	private void switchToRawView() throws InvocationTargetException, InterruptedException {
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fileChooser.setFileFilter(fileChooser.getAcceptAllFileFilter());
		fileTitle.setTitle(SAVE_FILES_IN);
		File file = new File(fileField.getText());
		if ((file.exists() && !file.isDirectory()) || file.getName().toLowerCase(Locale.ENGLISH).endsWith(".par")) {
			fileField.setText(file.getParentFile().getAbsolutePath());
			newDownloadButtonPanel.setIsoExportDirectory(new File(fileField.getText()));
			updateDownloadPath();
		}
		cameraPanel.setVisible(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final DownloadControlSupport support = getDownloadControlSupport();
				String [][] tempVidFiles = new String[2][]; // store files which have been found in each domain;
				boolean [] isReturnedFiles = new boolean[2];
				try {					
					switch (support.getServerDomain()) {
					case SECONDARY:
					{
						support.setSelectedDomain(VideoDomain.SECONDARY);
						tempVidFiles[1] = support.getFilesContainingVideoBetween(startTime, endTime);
						isReturnedFiles[1] = (null != tempVidFiles[1] && tempVidFiles[1].length != 0);  
					}
					case PRIMARY:
					{
						support.setSelectedDomain(VideoDomain.PRIMARY);
						tempVidFiles[0] = support.getFilesContainingVideoBetween(startTime, endTime);
						isReturnedFiles[0] = (null != tempVidFiles[0] && tempVidFiles[0].length != 0);  
					}
					break;
					default: {
						support.setSelectedDomain(VideoDomain.UNDEFINED);
						tempVidFiles[0] = support.getFilesContainingVideoBetween(startTime, endTime);
						isReturnedFiles[0] = (null != tempVidFiles[0] && tempVidFiles[0].length != 0);  
					}
					break;
					}
					// With one source of files, that domain is selected and both buttons are
					// locked; with none, the buttons stay as they were.
					if (support.getServerDomain() == VideoDomain.UNDEFINED || !isReturnedFiles[0] || !isReturnedFiles[1]) { // everything is straightforward because there's just one source of data (no file naming conflicts)
						if (isReturnedFiles[0]) {
							primaryDomain.setSelected(true);
							primaryDomain.setEnabled(false);
							secondaryDomain.setEnabled(false);
						} else if (isReturnedFiles[1]) {
							secondaryDomain.setSelected(true);
							primaryDomain.setEnabled(false);
							secondaryDomain.setEnabled(false);
						}						
					} else { //both domains return data 
						// When both domains have files and the secondary play times cover the
						// whole range, primary is preselected and the user may choose; otherwise
						// secondary is forced.
						if (support.domainFilePlayTimes[1][0] <= startTime &&
								support.domainFilePlayTimes[1][1] >= endTime) { // play times cover the time selected
							primaryDomain.setSelected(true);
							primaryDomain.setEnabled(true);
							secondaryDomain.setEnabled(true);
						} else {
							secondaryDomain.setSelected(true);
							primaryDomain.setEnabled(false);
							secondaryDomain.setEnabled(false);
						}
					}
				} catch (ForbiddenException ex) {
					Logger.getLogger(getClass()).error("", ex);
				} catch (SocketTimeoutException ex) {
					Logger.getLogger(getClass()).error("", ex);
				}
            }
		}).start();
        getRawDownloadTablePanel().setVisible(true);
	}

    // Measures the header and every cell with a dot on each side as padding, keeps the widest, and
    // adds 4; a widest measure of 80 returns 84. The header must be a String and no cell may be
    // null.
    private static int determineColumnWidth(TableColumn col, TableModel model, FontMetrics fm)
    {
        int headerWidth;
        int columnNumber;
        int max;
        String value;
        value = (String)col.getHeaderValue();
        headerWidth=fm.stringWidth('.' + value.trim() + '.');
        columnNumber=col.getModelIndex();
        max= headerWidth;
        int nrows = model.getRowCount();

        for (int i=0; i < nrows; i++) {
              value = model.getValueAt(i,columnNumber).toString();
              int columnWidth = fm.stringWidth('.'+value.trim()+'.');
              if (columnWidth > max) max = columnWidth;
        }
        return max + 4;
    }

	// Created once, with a 0 to 100 range.
	public EDT<ProgressCellRenderer> getProgressRenderer() {
		if (progressRenderer==null)
			progressRenderer = EDT.create(new ProgressCellRenderer(this, 0,100));
		return progressRenderer;
	}
	// A missing element, or any text other than "true" in any case, gives false.
	public static boolean getBoolean(Element e)
	{
		boolean retBool = false;
		if(e!=null)
			retBool = Boolean.parseBoolean(e.getTextTrim());
		return retBool;
	}
	// A missing element gives 0; text that is not an integer also gives 0 and is logged.
	public static int getInt(Element e)
	{
		int retInt = 0;
		if(e!=null)
		{
			try
			{
				retInt = Integer.parseInt(e.getTextTrim());
			} catch (NumberFormatException e1)
			{
                Logger.getLogger(JDownloadDialog.class).error("", e1);
			}
		}
		return retInt;
	}
	// Get-or-add by name: an existing child with e's name is returned and e is left unattached;
	// otherwise e is added to parent and returned. A null e returns null.
	public static Element getElement(Element e, Element parent)
	{
		Element retElement = e;
		if(e!=null)
		{
        	String name = e.getName();
			Element newElement = parent.getChild(name);
        	if(newElement!=null)
        		retElement = newElement;
        	else
        		parent.addContent(e);
		}
		return retElement;
	}

	@Override
	public void setVisible(boolean visible) {
		setVisible(visible, true); // show the download location and pause-video controls by default
	}
}

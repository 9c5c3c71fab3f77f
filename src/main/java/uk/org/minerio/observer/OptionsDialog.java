/*
 * Builds a modal, fixed-size tabbed dialog that edits an ObserverProperties object in place. Each
 * control is seeded from one property when its tab is built, and a listener writes every later
 * change straight back, so most settings apply before OK is pressed. initialise stores the
 * properties and then builds all eleven tabs eagerly, so _properties must be set before any create
 * method runs. The OK handler commits a pending transcode-table edit, writes the toolbar location,
 * sets the return code and disposes; callers then read the return code, transcode profiles and EDP
 * change flag. Some handlers also push values into static state on JSiteTree, MapPanel and
 * GenericVideoHeader, or call back into the observer.
 */
package uk.org.minerio.observer;

import fj.data.Option;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import uk.org.minerio.control.Layout;
import uk.org.minerio.control.TranscodeProfiles;
import uk.org.minerio.geocoding.Geocoder;
import uk.org.minerio.geocoding.google.GoogleGeocoder;
import uk.org.minerio.geocoding.openStreetMap.OpenStreetMapGeocoder;
import uk.org.minerio.i18n.Common;
import uk.org.minerio.io.FileProcessing;
import uk.org.minerio.io.file.GenericVideoHeader;
import uk.org.minerio.swing.CloseableDialog;
import uk.org.minerio.swing.JSiteTree;
import uk.org.minerio.swing.LooseGridLayout;
import uk.org.minerio.swing.State;
import uk.org.minerio.util.Enumerations;
import uk.org.minerio.util.SpeedUnits;
import uk.org.minerio.util.Strings;

final class OptionsDialog extends CloseableDialog {
    /**
     * The only return code the dialog stores itself. OKButtonHandler passes it to setReturnCode
     * just before dispose, so callers compare getReturnCode against it once the modal dialog has
     * returned.
     */
    public static final int OK_OPTION = 0;
    
    /**
     * Loaded once, when the class initialises, in the locale
     * StaticObserverProperties.getUserLocale() returns at that moment. Every label constant below
     * comes from it, so a key missing from the bundle throws MissingResourceException during class
     * initialisation. Because these strings are static finals, a locale chosen in the language tab
     * cannot relabel this dialog within the same run.
     */
    private static final ResourceBundle resources = 
        ResourceBundle.getBundle(OptionsDialog.class.getName(), StaticObserverProperties.getUserLocale());
    private static final String DIALOG_TITLE = resources.getString("DialogTitle");
    /**
     * These tab titles are public so a caller can pass one as the selectedTab constructor
     * argument. createTabbedSheet matches that argument against the localised titles using equals.
     */
    public static final String BEHAVIOUR = resources.getString("Behaviour");
    public static final String PLAYBACK_TAB = resources.getString("Playback");
    public static final String TELEMETRY_TAB = resources.getString("Telemetry");
    private static final String LANGUAGE_TAB = resources.getString("Language");
    private static final String LANGUAGE_SELECTION = resources.getString("LanguageSelection");
    private static final String SELECT_LANGUAGE = resources.getString("SelectLanguage");
    private static final String RESET_LANGUAGE = resources.getString("ResetLanguage");
    private static final String RESET_TO_DEFAULT_LANGUAGE = resources.getString("ResetToDefaultLanguage");
    private static final String LANGUAGE_CHANGES_TAKE_EFFECT = resources.getString("LanguageChangesTakeEffect");
    private static final String NETWORK_TAB = resources.getString("NetworkTab");
    private static final String ARC_TAB = resources.getString("ARCTab");
    private static final String APPEARANCE = resources.getString("Appearance");
    private static final String LOCATION_SERVICE = resources.getString("LocationService");
    private static final String SYSTEM_PROPERTY = resources.getString("SystemPropertyTab");
    
    private static final String NETWORK_OPTIONS = resources.getString("NetworkOptions");

    private static final String ADVERTISE_SITELIST_ON_NETWORK =
            resources.getString("AdvertiseSitelistOnNetwork");
    private static final String SET_TIMEOUT = resources.getString("SetTimeout");
    private static final String PLAY_WITH_FRAME_DROP = resources.getString("PlayWithFrameDrop");
    private static final String IMAGE_SERVER_TREE = resources.getString("ImageServerTree");
    private static final String GOOGLE_EARTH_LINK = resources.getString("GoogleEarthLink");
    private static final String CHOOSE_LINK_FOLDER =
            resources.getString("ChooseGELinkFolder");
    private static final String ARC_PAR_LOG_TREE = resources.getString("ArcParLogTree");
    private static final String DEFAULT_VIDEO_LOG_FOLDER = resources.getString("DefaultVideoLogFolder");
    private static final String CHOOSE_FOLDER = resources.getString("ChooseFolder");
    private static final String CHOOSE_SITE_FOLDER = resources.getString("ChooseSiteFolder");
    private static final String EVENT_DATABASE = resources.getString("EventDatabase");
    private static final String SET_EVENTS_PER_PAGE = resources.getString("SetEventsPerPage");
    private static final String SET_EVENT_PRE_ALARM = resources.getString("SetEventPreAlarm");
    private static final String SET_EVENT_SEARCH_TIMEOUT = resources.getString("SetEventTimeout");
    private static final String CHOOSE_ACTION_ON_EVENT_SELECT =
            resources.getString("ChooseActionOnEventSelect");
    private static final String LIVE = resources.getString("Live");
    private static final String PLAY = resources.getString("Play");
    private static final String PAUSE = resources.getString("Pause");
    private static final String FAST_FORWARD = resources.getString("FastForward");
    private static final String REWIND = resources.getString("Rewind");

    private static final String DISPLAY_OPTIONS = resources.getString("DisplayOptions");
    private static final String LOCATION_SERVICE_OPTIONS = 
            resources.getString("LocationServiceOptions");
    private static final String SELECT_LOCATION_PROVIDER = 
            resources.getString("SelectLocationProvider");
    private static final String CHOOSE_IMAGE_HEADER_COLOURS=
            resources.getString("ChooseImageHeaderColours");
    private static final String SHOW_ACTIVE_VMD_ZONES =
            resources.getString("ShowActiveVMDZones");
    private static final String SHOW_VSD_OVERLAY =
            resources.getString("ShowVSDOverlay");
    private static final String SHOW_GRAPHICS_OVERLAY =
            resources.getString("ShowGraphicsOverlay");
    private static final String MAINTAIN_ASPECT_RATIO =
            resources.getString("MaintainAspectRatio");
    private static final String USE_24_HOUR_FORMAT =
            resources.getString("Use24HourFormat");
    private static final String HIDE_TIMEZONE =
        resources.getString("HideTimezone");
    private static final String SHOW_GPS_SPEED = 
        resources.getString("ShowGPSSpeed");
    private static final String SHOW_RADAR =
            resources.getString("ShowRadar");
    private static final String TITLE_BAR_FONT_SIZE =
            resources.getString("TitleBarFontSize");
    private static final String SHOW_MILLISECONDS_IN_PAUSE =
            resources.getString("ShowMillisecondsInPause");
    private static final String SHOW_STREET_ADDRESS_IN_MAP =
            resources.getString("ShowStreetAddress");
    
    private static final String IMAGE_PANEL_BORDER_WIDTH =
            resources.getString("ImagePanelBorderWidth");
    private static final String SHOW_STORE_PRESET_BUTTON =
            resources.getString("ShowStorePresetButton");
    private static final String SHOW_VIDEO_RECORD_BUTTON =
            resources.getString("ShowVideoRecordButton");
    private static final String SHOW_RAW_TELEMETRY_COMMAND_BUTTON =
            resources.getString("ShowRawTelemetryCommandButton");
    private static final String EXAMPLE = resources.getString("Example");
    private static final String CHANGE_FOREGROUND = resources.getString("ChangeForeground");
    private static final String CHANGE_BACKGROUND = resources.getString("ChangeBackground");
    
    private static final String ALARM_POLICY = resources.getString("AlarmPlayPolicy");
    private static final String SELECT_ALARM_POLICY = resources.getString("SelectAlarmPolicy");
    private static final String ENTER_SECONDS = resources.getString("EnterSeconds");
    private static final String ENTER_TIMES = resources.getString("EnterTimes");
    
    private static final String NEGATIVE_VALUE_ERROR_MESSAGE = resources.getString("NegativeValueErrorMessage");
    private static final String VALUE_FIELD_ERROR_MESSAGE = resources.getString("ValueFieldErrorMessage");
    

    /* EDP properties */
    private static final String EMBEDDED_DATA_SETTINGS = resources.getString("EmbeddedDataSettings");
    private static final String EMBEDDED_SHOW_STATS = resources.getString("showStats");
    private static final String EDP_ADDRESS = resources.getString("edpAddress");
    private static final String EDP_PORT = resources.getString("edpPort");
    private static final String ACTION_ON_ALARM = resources.getString("actionOnAlarm");
    private static final String LOGOUT_OF_EDP_TO_CHANGE = resources.getString("LogoutToChangeEdpSettings");
    

    // Text for the Display Preset dialog
    private static final String DISPLAY_PRESET_TITLE = resources.getString("DisplayPresetFile");
    private static final String DISPLAY_PRESET_TEXT1 = resources.getString("DisplayPresetText1");
    private static final String DISPLAY_PRESET_TEXT2 = resources.getString("DisplayPresetText2");
    /**
     * Browse buttons show this fixed literal rather than a bundle string, so it is the same in
     * every locale.
     */
    private static final String ELLIPSIS = "...";

    private static final String DISPLAY_PRESET_FILE_DIALOG_TITLE = resources.getString("DisplayPresetFileDialogTitle");
    private static final String DISPLAY_PRESET_FILE_TITLE = resources.getString("DisplayPresetFileTitle");
    private static final String DISPLAY_SEQUENCE_FILE_TITLE = resources.getString("DisplaySequenceFileTitle");

    // Strings for the control toolbar location
    private static final String SET_LOCATION_CONTROL_TOOLBAR = resources.getString("ControlToolBarLocation");
    private static final String CONTROL_TOOLBAR_LOCATION_NORTH = resources.getString("ControlToolBarLocationNorth");
    private static final String CONTROL_TOOLBAR_LOCATION_SOUTH = resources.getString("ControlToolBarLocationSouth");
    private static final String CONTROL_TOOLBAR_LOCATION_EAST = resources.getString("ControlToolBarLocationEast");
    private static final String CONTROL_TOOLBAR_LOCATION_WEST = resources.getString("ControlToolBarLocationWest");
    
    private final static String SPEED_UNITS_LABEL = resources.getString("SpeedUnitsDisplay");
    
    private static final String DISCONNECT_OPTIONS_TITLE = resources.getString("DisconnectOptionsTitle");
    private static final String DISCONNECT_SHOW_BLANKING_IMAGE = resources.getString("DisconnectShowBlankingImage");
    
    private final static String TRANSCODE_OPTIONS = resources.getString("TranscodeOptions");
    private final static String ENTER_TRANSCODE_PROFILE_NAME = resources.getString("EnterTranscodeProfileName");
    private final static String PROFILE_NAME_CAN_ONLY_CONTAIN = resources.getString("ProfileNameCanOnlyContain");
    private final static String NAME = resources.getString("Name");
    private final static String PARAMETERS = resources.getString("Parameters");
    private final static String INVALID_PARAMETER_STRING = resources.getString("InvalidParameterString");
    private final static String ERROR = resources.getString("Error");
    private final static String DUPLICATE_PROFILE_NAME = resources.getString("DuplicateProfileName");
    
    private static final String FAST_FORWARD_WITH_PFRAMES = resources.getString("FastForwardWithPFrames");
    private static final String AUTOMATIC_NETWORK_DISCOVERY = resources.getString("AutomaticNetworkDiscovery");
    private static final String AUTOMATIC_NETWORK_DISCOVERY_CHANGES_TAKE_EFFECT =
            resources.getString("AutomaticNetworkDiscoveryChangesTakeEffect");

    private static final String HTTP_PROXY_DETAILS = resources.getString("HttpProxyDetails");
    private static final String HOSTNAME = resources.getString("Hostname");
    private static final String PORT = resources.getString("Port");
    private static final String USERNAME = resources.getString("Username");
    private static final String PASSWORD = resources.getString("Password");
    private static final String UPDATE_SITE = resources.getString("UpdateSite");
    private static final String SEND_ERROR_REPORTS_AUTOMATICALLY = resources.getString("SendErrorReportsAutomatically");
    private static final String N0_LOCATION_SERVICE_PROVIDER_FOUND_ERROR_MESSAGE = resources.getString("NoLocationServiceProviderFoundErrorMessage");
    private static final String SHOW_CAMERAS_ONLY_FROM_SELECTED_SERVER = resources.getString("ShowCamerasOnlyFromSelectedServer");
    private static final String ERROR_REPORTING_OPTIONS = resources.getString("ErrorReportingOptions");
    private static final String UPDATE_OPTIONS = resources.getString("UpdateOptions");
    private static final String NEW_DRIVE_OPTIONS = resources.getString("NewDriveOptions");
    private static final String NO_LOCATION_SERVICE_SELECTED = resources.getString("NoLocationServiceSelected");
    private static final String NO_NETWORK_ADDRESS_SELECTED = resources.getString("NoNetworkAddressSelected");
    private static final String PROPERTY_NAME_STRING = resources.getString("PropertyName");
    private static final String PROPERTY_VALUE_STRING = resources.getString("PropertyValue");
    private static final String PARTITION_FILE_PLAY_BACK_OPTIONS = resources.getString("PartitionFilePlayBackOptions");
    private static final String TELEMETRY_IN_MULTIWAY_OPTIONS = resources.getString("TelemetryInMultiwayOptions");
    private static final String ENABLE_TELEMETRY_IN_MULTIWAY = resources.getString("EnableTelemetryInMultiway");
    private static final String AVOID_PARTITION_FILE_DUPLICATE_AUDIO_RECORD = resources.getString("AvoidPartitionFileDuplicateAudioRecord");
    private static final String SKIP_DUPLICATE_AUDIO_DURING_PLAYBACK_OR_LIVE = resources.getString("SkipDuplicateAudioDuringPlaybackOrLive");
    private static final String VIDEO_RENDER = resources.getString("VideoRender");
    private static final String AUTO_PLAY_AUDIO = resources.getString("AutoPlayAudio");
    private static final String MAX_LAYOUT_IN_PLAYBACK = resources.getString("MaxLayoutInPlayback");
    private static final String SHOW_LAYOUT_CHANGE_WARNING = resources.getString("ShowLayoutChangeWarning");
    private static final String SKIP_FRAMES_DURING_PLAYBACK = resources.getString("SkipFramesDuringPlayback");
    private static final String DO_NOT_WARN_USER_ON_TEMPORARY_IMAGE_SERVER_DELETION = resources.getString("DoNotWarnOnExit");
    private static final String OVERLAY_TEXT = resources.getString("OverlayText");
    private static final String SHOW_EMBEDDED_TEXT_ON_IMAGE = resources.getString("ShowEmbeddedTextOnImage");
    private static final String SHOW_SINGLE_LINE_ONLY  = resources.getString("ShowSingleLineOnly");
    private static final String TRUNCATE_COMMENT_COUNT  = resources.getString("TruncateCommentCount");
    private static final String TIMEOUT_LISTENING_ON = resources.getString("TimeoutListeningOn");
    private static final String TIMEOUT_TIME_LIMIT = resources.getString("TimeoutTimeLimit");
    private static final String TIMEOUT_WARNING_LIMIT = resources.getString("TimeoutWarningLimit");
    
    /**
     * Items of the speed-units combo. The chosen string is stored unchanged in the speedUnits
     * property, and getSpeedUnitsCombo can only preselect a stored value that equals one of these.
     */
    private static final String[] SPEED_OPTIONS = {SpeedUnits.KNOTS_SPEED_STRING, 
        SpeedUnits.KILOMETRE_SPEED_STRING, 
        SpeedUnits.MILES_SPEED_STRING};
    
    /**
     * Kept as fields rather than locals for two reasons. OKButtonHandler must finish an active
     * cell edit on this table, and getTranscodeProfiles and setTranscodeProfiles read and refill
     * the same model after construction.
     */
    private final TranscodeProfileTableModel transcodeProfileTableModel = new TranscodeProfileTableModel();
    private final JTable table = new JTable(transcodeProfileTableModel);
    /**
     * Called back by the playback, telemetry and title-bar handlers through
     * updateAfterOptionsChanges. It is also used to reach the viewer for immediate font-size
     * changes.
     */
    private MineRioObserVer observer;
    
    /**
     * The properties being edited. Assigned in initialise before any tab is built; every handler
     * changes this shared object directly rather than a copy.
     */
    private ObserverProperties _properties;
    /**
     * Holds OK_OPTION once OK is pressed; it is written only through setReturnCode.
     */
    private int _returnCode;

    /* EDP state */
    private final boolean _edpLoggedIn; // are we logged into the EDP?
    // local copies of the EDP address and port as they were when the dialog opened,
    // so that changes can be detected
    private String _edpAddresses;
    /**
     * Both snapshots are taken in createARCOptions, which runs during construction.
     * getEdpSettingsChanged therefore compares against the values shown when the dialog opened.
     */
    private int _edpPort;
    
    /**
     * Was the EDP address or port changed?
     * @return true if either one was changed
     */
    public boolean getEdpSettingsChanged() {
        // Only end states are compared. An unchanged address with port 5000 at opening and 5001
        // now gives true, while changing the port and typing the old value back gives false.
        // equals is called on the current address property, so that value is expected to be
        // non-null.
        if (!_properties.edpAddresses.get().equals(_edpAddresses)
                || _properties.edpPort.get() != _edpPort)
            return true;
        else
            return false;
    }
    
    /**
     * Created lazily by getLocationControlToolBar. The combo shown in the appearance tab and the
     * one read by getControlToolBarLocation on OK are therefore the same instance.
     */
    private JComboBox _controlToolBarCombo;
    private JComboBox _speedUnitsCombo;
    /**
     * Button labels for the update-site row and the title of the encryption panel, loaded with the
     * other bundle strings.
     */
    private final static String DEFAULT = resources.getString("Default");
    private final static String DISABLE = resources.getString("Disable");
    private final static String ENCRYPTION = resources.getString("Encryption");
    private final static String BLOWFISH_KEYFILE = resources.getString("BlowfishKeyfile");
    
    /**
     * The order of assignments matters. observer and _edpLoggedIn are set before initialise
     * because the tab builders read them. setLocationRelativeTo runs after pack so the dialog is
     * centred using its final size. The SocketException comes from listing network interfaces in
     * createNetworkOptions.
     */
    OptionsDialog(JFrame parentFrame, ObserverProperties properties, MineRioObserVer observer,
            boolean edpLoggedIn, String selectedTab) throws SocketException {
        super(parentFrame);
        this.observer = observer;
        this._edpLoggedIn = edpLoggedIn;
        
        initialise(properties, selectedTab);
        setLocationRelativeTo(parentFrame);
    }
    
    /**
     * Reflects over the public fields of Color and returns the name of the first Color-typed field
     * equal to c, or unknown if none matches. Color defines lower- and upper-case constants with
     * equal values, such as red and RED, and getFields returns fields in no fixed order, so either
     * name may come back. A custom colour such as new Color(1, 2, 3) matches no constant and gives
     * unknown.
     */
    private static String getColorName(Color c) {
        // Look for a public Color constant equal to the given colour and return its name.
        for (Field f : Color.class.getFields()) {
            try {
                // The type test runs first, so f.get(null) only reads Color-typed fields. In Color
                // these are static constants, so no instance is needed.
                if (f.getType() == Color.class && f.get(null).equals(c))
                    return f.getName();
            } catch (IllegalAccessException e) {
                // Do nothing, ignore the exception.
                // We are only interested in accessible fields.
            }
        }
        
        return "unknown";
    }
    
    /**
     * Stores the properties before building anything, because every create method reads
     * _properties. The tabs go in the centre and the OK row at the bottom. Modality makes
     * setVisible block the caller until dispose. pack sizes the dialog to the largest tab, and
     * setResizable(false) then keeps that size.
     */
    private void initialise(ObserverProperties properties, String selected) throws SocketException {
        Container contentPane = getContentPane();
        
        _properties = properties;
        
        contentPane.setLayout(new BorderLayout());
        contentPane.add(createTabbedSheet(selected), BorderLayout.CENTER);
        contentPane.add(createButtons(), BorderLayout.SOUTH);
        setTitle(DIALOG_TITLE);
        setModal(true);
        setResizable(false);
        pack();
    }
    
    private final JTabbedPane jTabbedPane = new JTabbedPane();
    
    public JTabbedPane getJTabbedPane() {
        return jTabbedPane;
    }
    
    /**
     * Builds all eleven tabs eagerly in a fixed order, so every control is seeded from the
     * properties at construction time, not when its tab is first shown. The loop then selects each
     * tab whose title equals selected. With no match the first tab stays selected; if titles
     * repeated, the last match would win.
     */
    private JComponent createTabbedSheet(String selected) throws SocketException {
        jTabbedPane.addTab(BEHAVIOUR, createBehaviourTab());
        jTabbedPane.addTab(PLAYBACK_TAB, createPlaybackTab());
        jTabbedPane.addTab(TELEMETRY_TAB, createTelemetryTab());
        jTabbedPane.addTab(LANGUAGE_TAB, createLanguageTab());
        jTabbedPane.addTab(NETWORK_TAB, createNetworkOptionsTab());
        jTabbedPane.addTab(ARC_TAB, createARCOptionsTab());
        jTabbedPane.addTab(APPEARANCE, createAppearanceTab());
        jTabbedPane.addTab(OVERLAY_TEXT, createOverlayTab());
        jTabbedPane.addTab(LOCATION_SERVICE, createLocationServiceTab());
        jTabbedPane.addTab(Common.SYSTEM, systemTab());
        jTabbedPane.addTab(SYSTEM_PROPERTY, systemPropertyTab());
        for (int i=0; i<jTabbedPane.getTabCount(); i++) {
            // The comparison is against localised titles, so a caller must pass the same bundle
            // string, for example PLAYBACK_TAB, rather than a fixed English word.
            if (jTabbedPane.getTitleAt(i).equals(selected))
                jTabbedPane.setSelectedIndex(i);
        }
        return jTabbedPane;
    }
    
    /**
     * Layout pattern shared by several tabs. The content sits in row 0 with weighty 0, and an
     * empty panel in row 1 with weighty 1 takes all spare height, which keeps the content at the
     * top however tall the dialog is.
     */
    private JPanel createOverlayTab() {
        JPanel jPanel = new JPanel(new GridBagLayout());
        jPanel.add(createOverlayOptions(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        jPanel.add(new JPanel(), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        return jPanel;
    }
    
    /**
     * Three checkboxes bound to properties through checkBoxFor, each on its own row. The column 0
     * labels have weightx 1 and take the spare width; column 1 holds the boxes. row is
     * pre-incremented inside each constraints call, so the rows are 0, 1 and 2.
     */
    private JComponent createOverlayOptions() {
        int row = 0;
        JPanel jPanel = new JPanel(new GridBagLayout());
        JCheckBox showEmbeddedTextCheckBox = checkBoxFor(_properties.showEmbeddedTextOverlay); 
        JCheckBox showSingleLineOnlyCheckBox = checkBoxFor(_properties.showSingleLineOnly);
        JCheckBox truncateCommentCountCheckBox = checkBoxFor(_properties.truncateCommentCount);
        jPanel.setBorder(BorderFactory.createTitledBorder(LANGUAGE_SELECTION));
        jPanel.add(new JLabel(SHOW_EMBEDDED_TEXT_ON_IMAGE), new GridBagConstraints(0, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 0), 0, 0));
        jPanel.add(showEmbeddedTextCheckBox, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 5, 2, 0), 0, 0));
        final JLabel label = new JLabel(SHOW_SINGLE_LINE_ONLY);
        jPanel.add(label, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 0), 0, 0));
        jPanel.add(showSingleLineOnlyCheckBox, new GridBagConstraints(1, row, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 0), 0, 0));
        final JLabel label1 = new JLabel(TRUNCATE_COMMENT_COUNT);
        jPanel.add(label1, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 0), 0, 0));
        jPanel.add(truncateCommentCountCheckBox, new GridBagConstraints(1, row, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 0), 0, 0));
        return jPanel;
    }

    private JComponent createLanguageTab() {
        JPanel jPanel = new JPanel(new GridBagLayout());
        jPanel.add(createLanguageOptions(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        jPanel.add(new JPanel(), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        return jPanel;
    }
    
    /**
     * The combo listener is attached only after createLanguageComboBox has preselected the stored
     * locale, so opening the dialog neither writes the property nor shows the notice. Any later
     * selection stores that item's locale at once and shows the notice. Reset stores the JVM
     * default locale and selects index 0, which createLanguageComboBox always fills with that
     * default. setSelectedIndex also fires the combo's action listener, which stores the same
     * locale again and shows the notice.
     */
    private JComponent createLanguageOptions() {
        int row = 0;
        final JPanel jPanel = new JPanel(new GridBagLayout());
        final JComboBox languageCombo = createLanguageComboBox();
        
        languageCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                final Locale extractedLocale = 
                        ((LanguageComboItem) languageCombo.getSelectedItem()).getLocale();
                
                _properties.userLocale.set(extractedLocale);
                JOptionPane.showMessageDialog(null, LANGUAGE_CHANGES_TAKE_EFFECT);
            }
        });
        
        final JButton resetToDefaultLanguageButton = new JButton(RESET_LANGUAGE);
        resetToDefaultLanguageButton.addActionListener(new ActionListener() {
           @Override
           public void actionPerformed(ActionEvent e) {
               _properties.userLocale.set(Locale.getDefault());
               
               languageCombo.setSelectedIndex(0);
           }
        });
        resetToDefaultLanguageButton.setToolTipText(RESET_TO_DEFAULT_LANGUAGE);
        
        jPanel.setBorder(BorderFactory.createTitledBorder(LANGUAGE_SELECTION));
        jPanel.add(new JLabel(SELECT_LANGUAGE), new GridBagConstraints(0, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 0), 0, 0));
        jPanel.add(languageCombo, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 5, 2, 0), 0, 0));
        final JLabel label = new JLabel();
        jPanel.add(label, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 0), 0, 0));
        jPanel.add(resetToDefaultLanguageButton, new GridBagConstraints(1, row, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 0), 0, 0));
        return jPanel;
    }
    
    /**
     * Item 0 is always the JVM default locale. Each listed code whose language differs from the
     * default's, ignoring case, is then appended, so the default language never appears twice.
     * With a default of en_GB, the combo holds en_GB followed by fourteen codes, en being skipped.
     * The stored userLocale is preselected with Locale.equals, which compares language, country
     * and variant, so a stored plain en would not match en_GB. With no match, the first added
     * item, the default, stays selected.
     */
    private JComboBox createLanguageComboBox() {
        final JComboBox combo = new JComboBox();
        final String[] languages = {"az", "cs", "de", "en", "es", "fr", "hr", "hu", "it", "nl", "pl", "pt", "ro", "ru", "sv"};
        
        // The default language needs to be first.
        combo.addItem(new LanguageComboItem(Locale.getDefault()));
        
        // After the default language add all of the other supported languages.
        for (final String language : languages) {
            if (!Locale.getDefault().getLanguage().equalsIgnoreCase(language))
                combo.addItem(new LanguageComboItem(new Locale(language)));
        }
        
        for (int index = 0; index < combo.getItemCount(); ++index) {
            if (((LanguageComboItem) combo.getItemAt(index)).getLocale().equals(_properties.userLocale.get())) {
                combo.setSelectedIndex(index);
                break;
            }
        }
        
        return combo;
    }
    
    /**
     * The network options keep their natural height in row 0. The proxy and transcode panels both
     * have weighty 1, so GridBagLayout splits any spare height between them. A SocketException
     * from createNetworkOptions is passed on to the constructor.
     */
    private JPanel createNetworkOptionsTab() throws SocketException {
        int row = 0;
        JPanel networkTab = new JPanel(new GridBagLayout());
        networkTab.add(createNetworkOptions(), new GridBagConstraints(0, row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        JComponent component = createProxyOptions();
        networkTab.add(component, new GridBagConstraints(0, ++row, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        JComponent component1 = createTranscodeOptions();
        networkTab.add(component1, new GridBagConstraints(0, ++row, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        return networkTab;
    }
    
    private JPanel createARCOptionsTab() {
        JPanel arcTab = new JPanel(new GridBagLayout());
        arcTab.add(createARCOptions(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        arcTab.add(new JPanel(), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        return arcTab;
    }

    /**
     * Stacks seven titled panels, each in its own row through ++row. All have weighty 0 and there
     * is no filler row, so GridBagLayout centres the whole group in any spare space rather than
     * growing one panel.
     */
    private JComponent createBehaviourTab() {
        int row = 0;
        JPanel jPanel = new JPanel(new GridBagLayout());
        jPanel.add(createEventDatabaseOptions(), new GridBagConstraints(0, row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        JComponent component = createStatsOptions();
        jPanel.add(component, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        JComponent component1 = createCameraDisplayOptions();
        jPanel.add(component1, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        JComponent component2 = createTimeoutOptions();
        jPanel.add(component2, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        JComponent component3 = createDisplayPresetOptions();
        jPanel.add(component3, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        JComponent component4 = autoPlayOptions();
        jPanel.add(component4, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        JComponent component5 = createAlarmPlayPolicyOptions();
        jPanel.add(component5, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        return jPanel;
    }

    private JComponent createPlaybackTab() {
        JPanel jPanel = new JPanel(new GridBagLayout());
        jPanel.add(createVideoPartitionPlaybackOptions(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        jPanel.add(new JPanel(), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        return jPanel;
    }
    
    private JComponent createTelemetryTab() {
        JPanel jPanel = new JPanel(new GridBagLayout());
        jPanel.add(createTelemetryTabOptions(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        jPanel.add(new JPanel(), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        return jPanel;
    }
 
    /**
     * Unlike the folder fields elsewhere, this key-file field is editable. Typing and the browse
     * button both reach BlowfishKeyfileHandler, which stores the path and reloads the key on every
     * change. The browse button looks for files rather than directories and offers a filter for
     * the keyfile extension.
     */
    private JComponent blowfishOptions() {
        int row = 0;
        JPanel jPanel = new JPanel(new GridBagLayout());
        JTextField blowfishKeyFile = new JTextField(_properties.blowfishKeyfile.get());
        JButton browseButton = new JButton(ELLIPSIS);
        
        blowfishKeyFile.setEditable(true);
        blowfishKeyFile.getDocument().addDocumentListener(new BlowfishKeyfileHandler());
        // The cast widens the filter so Option.some produces Option<FileFilter>, the type
        // BrowseButtonHandler takes. FileNameExtensionFilter matches names ending in .keyfile
        // regardless of case and lets directories through for navigation.
        browseButton.addActionListener(new BrowseButtonHandler(blowfishKeyFile, false, Option.some((FileFilter) new FileNameExtensionFilter("Blowfish Keyfiles", "keyfile"))));
        
        jPanel.setBorder(BorderFactory.createTitledBorder(ENCRYPTION));

        jPanel.add(new JLabel(BLOWFISH_KEYFILE), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
        jPanel.add(blowfishKeyFile, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 5, 0, 0), 0, 0));
        jPanel.add(browseButton, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(2, 0, 0, 5), 0, 0));
        return jPanel;
    }
    
    /**
     * Holds only a titled border. systemTab places it with horizontal fill, so it shows as a
     * labelled strip across the tab.
     */
    private JComponent createVideoRender() {
        int row = 0;
        JPanel jPanel = new JPanel(new GridBagLayout());
        jPanel.setBorder(BorderFactory.createTitledBorder(VIDEO_RENDER));

        return jPanel;
    }
    
    /**
     * Five titled panels stacked with weighty 0, then an empty panel with weighty 1 that takes the
     * remaining height and keeps them at the top.
     */
    private JComponent systemTab() {
        int row = 0;
        JPanel jPanel = new JPanel(new GridBagLayout());
        jPanel.add(updateOptions(), new GridBagConstraints(0, row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        JComponent component = createErrorReportOption();
        jPanel.add(component, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        JComponent component1 = createServerDatabaseOptions();
        jPanel.add(component1, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        JComponent component2 = blowfishOptions();
        jPanel.add(component2, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        JComponent component3 = createVideoRender();
        jPanel.add(component3, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
        JPanel panel = new JPanel();
        jPanel.add(panel, new GridBagConstraints(0, ++row, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        return jPanel;
    }
    
    /**
     * Builds a read-only, sortable table with one row per public field of the properties object's
     * runtime class, holding the field name and the property's current value as text. Each field
     * is cast to ObserverProperties.Property, so every public field must hold one. Values are read
     * once while the dialog is built, so changes made in other tabs while it is open do not appear
     * here.
     */
    private JComponent systemPropertyTab() {
        int tableRowCount=0;
        final String[] columnName = {PROPERTY_NAME_STRING, PROPERTY_VALUE_STRING};
        // The row count comes from getFields, matching the number of fields the loop visits, with
        // two columns for name and value.
        final Object[][] tableValue = new Object[_properties.getClass().getFields().length][2];
        final JPanel jPanel = new JPanel(new BorderLayout());
        final Field[] fields  = _properties.getClass().getFields();
        
        try {
            for (final Field field : fields) {
                final Object obj = ((ObserverProperties.Property) field.get(_properties)).get();

                tableValue[tableRowCount][0] = field.getName();
                if (obj instanceof String ||
                        obj instanceof Integer ||
                        obj instanceof Boolean ||
                        obj instanceof Float ||
                        obj instanceof Double) {
                    // Each branch writes column 1 and then advances tableRowCount, so the counter
                    // always equals the number of completed rows.
                    tableValue[tableRowCount++][1] = String.valueOf(obj);
                }
                else if(obj instanceof Color){
                    Color color = (Color)obj;
                    // Colours are shown by the name of a matching Color constant, or as unknown
                    // when none matches.
                    tableValue[tableRowCount++][1] = getColorName(color);
                } else if(obj instanceof State){
                    State state = (State)obj;
                    tableValue[tableRowCount++][1] = state.toString();
                } else if(obj instanceof File){
                    File file = (File)obj;
                    tableValue[tableRowCount++][1] = file.getAbsolutePath();
                } else if(obj instanceof Level){
                    Level level = (Level)obj;
                    tableValue[tableRowCount++][1] = level.toString();
                } else if(obj instanceof JSiteTree.AlarmPlayPolicy) {
                    JSiteTree.AlarmPlayPolicy alarmPlayPolicy = (JSiteTree.AlarmPlayPolicy)obj;
                    tableValue[tableRowCount++][1] = alarmPlayPolicy.toString();
                } else if(obj instanceof Dimension) {
                    Dimension dimension = (Dimension)obj;
                    // getHeight and getWidth return doubles and the height comes first. A
                    // dimension 800 wide and 600 high therefore appears as 600.0, 800.0.
                    tableValue[tableRowCount++][1] = new String(dimension.getHeight() + ", " + dimension.getWidth());
                } else{ 
                    // Any other type is put in the cell as the object itself, and JTable displays
                    // it through its toString.
                    tableValue[tableRowCount++][1] = ((ObserverProperties.Property) field.get(_properties)).get();
                }
            }
        } catch (IllegalAccessException e) {
            // The catch surrounds the whole loop, so an inaccessible field ends the scan there.
            // Rows not yet filled stay null and show as empty cells.
            Logger.getLogger(getClass()).error("", e);
        }

        final JTable propertyTable = new JTable(tableValue,columnName);
        // setAutoCreateRowSorter lets the user sort by a column. setEnabled(false) blocks
        // selection and cell editing; an edit would only change this table's own array, never the
        // properties.
        propertyTable.setAutoCreateRowSorter(true);
        propertyTable.setEnabled(false);
        final JScrollPane scrollPane = new JScrollPane(propertyTable);
        
        jPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        jPanel.add(scrollPane, BorderLayout.CENTER);
        
        return jPanel;
    }
        
    /**
     * One checkbox bound to sendErrorReportsAutomatically through checkBoxFor. The row index is
     * fixed at 0 because the panel has a single row.
     */
    private JComponent createErrorReportOption() {
        final int row = 0;
        final JPanel jPanel = new JPanel(new GridBagLayout());
        
        jPanel.setBorder(BorderFactory.createTitledBorder(ERROR_REPORTING_OPTIONS));
        jPanel.add(new JLabel(SEND_ERROR_REPORTS_AUTOMATICALLY), new GridBagConstraints(0, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
        jPanel.add(checkBoxFor(_properties.sendErrorReportsAutomatically), new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 0, 2, 0), 0, 0));
        
        return jPanel;
    }
    
    /**
     * MigLayout places the label, the 60-column site field and two buttons in one row, and wrap
     * ends that row. The field is bound through textFieldFor. The buttons store either the
     * property's default or the value passed to buttonFor, then rewrite the field. That rewrite
     * fires the field's own listener, which stores the same text again, keeping field and property
     * in step.
     */
    private JComponent updateOptions() {
        final JPanel jPanel = new JPanel(new MigLayout());
        final JTextField textField;
        jPanel.setBorder(BorderFactory.createTitledBorder(UPDATE_OPTIONS));

        jPanel.add(new JLabel(UPDATE_SITE));
        jPanel.add(textField = textFieldFor(_properties.updateSite, 60));
        jPanel.add(buttonForDefault(_properties.updateSite, DEFAULT, textField));
        jPanel.add(buttonFor(_properties.updateSite, "", DISABLE, textField), "wrap");
        
        return jPanel;
    }
    
    /**
     * Offers two geocoders and scans them from last to first for one whose toString equals the
     * stored provider name, ignoring case. If none matches, a fresh OpenStreetMap geocoder goes to
     * setSelectedItem. A non-editable combo only changes selection if that object equals a listed
     * one; otherwise the first item, itself the OpenStreetMap geocoder, stays selected. The
     * warning is logged but the property is not rewritten. The item listener is attached last, so
     * opening the dialog does not call MapPanel.setGeoCoder.
     */
    private JComponent createLocationServiceTab() {
        int row = 0;
        boolean foundLocationServer = false;
        final JPanel parent = new JPanel(new GridBagLayout());
        final JPanel locationServicePanel = new JPanel(new MigLayout("", "[]push[]", ""));
        final Geocoder[] geocoders = {new OpenStreetMapGeocoder(), new GoogleGeocoder()};
        final JComboBox actionOnEventSelect = new JComboBox(geocoders);
        // equalsIgnoreCase is called on this value, so the stored provider name must be non-null.
        final String optionMapString = getProperties().locationProvider.get();
        
        for (int i = actionOnEventSelect.getItemCount()-1; i>=0 ; i--) {
            final Geocoder geocoder = (Geocoder) actionOnEventSelect.getItemAt(i);

            if (optionMapString.equalsIgnoreCase(geocoder.toString())) {
                actionOnEventSelect.setSelectedItem(geocoder);
                foundLocationServer = true;
                break;
            }
        }
        
        if (!foundLocationServer) {
            // The stored provider is unknown, so fall back to OpenStreetMap.
            final Geocoder tempGeocoder = new OpenStreetMapGeocoder();
            actionOnEventSelect.setSelectedItem(tempGeocoder);
            Logger.getLogger(getClass()).warn(
                    N0_LOCATION_SERVICE_PROVIDER_FOUND_ERROR_MESSAGE+" "+tempGeocoder.toString());
        }

        actionOnEventSelect.addItemListener(new ActionOnLocationserviceEventHandler());
        locationServicePanel.add(new JLabel(SELECT_LOCATION_PROVIDER));
        locationServicePanel.add(actionOnEventSelect);
        locationServicePanel.setBorder(BorderFactory.createTitledBorder(LOCATION_SERVICE_OPTIONS));

        parent.add(locationServicePanel, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

        JComponent component2 = createGoogleEarthOptions();
        parent.add(component2, new GridBagConstraints(0, ++row, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        
        final JPanel panel = new JPanel();
        parent.add(panel, new GridBagConstraints(0, ++row, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        
        return parent;
    }
    
    /**
     * Makes a button that stores a fixed value in a property and then shows it in toUpdate through
     * the property's own toString function, so the text matches the stored form. When toUpdate is
     * bound by textFieldFor, that setText fires its document listener, which stores the same text
     * in the property again.
     */
    private <T> Component buttonFor(final ObserverProperties.Property<T> property, final T newValue, final String text, final JTextField toUpdate) {
        final JButton button = new JButton(text);
        
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                property.set(newValue);
                toUpdate.setText(property.toString.f(property.get()));
            }
        });
        
        return button;
    }
            
    /**
     * Same as buttonFor, but stores the property's defaultValue, which is read when the button is
     * pressed rather than when it is built.
     */
    private <T> JButton buttonForDefault(final ObserverProperties.Property<T> property, final String text, final JTextField toUpdate) {
        final JButton button = new JButton(text);

        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                property.set(property.defaultValue);
                toUpdate.setText(property.toString.f(property.get()));
            }
        });
        
        return button;
    }
    
    /**
     * Two-way binding for a Boolean property. The box is seeded before the listener is attached,
     * so building the dialog writes nothing. Afterwards every ItemEvent, selection or deselection,
     * stores the box's current state. The seed unboxes property.get(), so the property must not
     * hold null.
     */
    private JCheckBox checkBoxFor(final ObserverProperties.Property<Boolean> property) {
        final JCheckBox box = new JCheckBox();
        
        box.setSelected(property.get());
        box.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                property.set(box.isSelected());
            }
        });
        
        return box;
    }
    
    /**
     * Binds a text field to a String property. Every insert, remove or attribute change stores the
     * whole document text, so the property follows each keystroke rather than waiting for OK.
     * setText removes the old content before inserting the new, so the property briefly holds an
     * intermediate value between those two events.
     */
    private JTextField textFieldFor(final ObserverProperties.Property<String> property, int columns) {
        final JTextField field = new JTextField(property.get(), columns);
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                try {
                    property.set(e.getDocument().getText(0, e.getDocument().getLength()));
                } catch (BadLocationException e1) {
                    // The BadLocationException is wrapped in an unchecked exception because
                    // DocumentListener methods declare no checked exceptions.
                    throw new RuntimeException(e1);
                }
            }
        });
        
        return field;
    }

    /**
     * Builds the ARC panel: a read-only log-folder field changed only through its browse button,
     * the EDP address, port and action-on-alarm controls, and a label showing the working
     * directory. It also snapshots the EDP address and port into _edpAddresses and _edpPort.
     * getEdpSettingsChanged depends on this method having run during construction.
     */
    private JComponent createARCOptions() {
        final JPanel jPanel = new JPanel(new GridBagLayout());
        final JTextField rootFolder = new JTextField(_properties.arcParLogDirectory.get().getAbsolutePath());
        final JButton browseButton = new JButton(ELLIPSIS);
        /* EDP properties */
        final JTextField edpAddress = new JTextField();
        // Range 1 to 65535 with an initial value of 1. setValue replaces that with the stored port
        // before the listener exists, so seeding writes nothing. With grouping turned off, 8080
        // shows as 8080 without a thousands separator.
        final JSpinner edpPort = new JSpinner(new SpinnerNumberModel(1,1,65535,1));
        ((JSpinner.NumberEditor) edpPort.getEditor()).getFormat().setGroupingUsed(false); // no commas
        edpPort.setValue(_properties.edpPort.get());
        final JComboBox actionOnRemoteEvent = new JComboBox();
        _edpPort = _properties.edpPort.get();
        _edpAddresses = _properties.edpAddresses.get();
        
        // Read-only, so the text changes only through the browse button. ARCLogFolderHandler then
        // stores the new path as a File.
        rootFolder.setEditable(false);
        rootFolder.getDocument().addDocumentListener(new ARCLogFolderHandler());
        // Directories only, and Option.none means no file filter is set on the chooser.
        browseButton.addActionListener(new BrowseButtonHandler(rootFolder, true, Option.<FileFilter> none()));
        
        edpAddress.setText(_properties.edpAddresses.get());
        edpAddress.getDocument().addDocumentListener(new AddressHandler());
        // EDP settings can only be edited while not logged in to the EDP.
        edpAddress.setEnabled(!_edpLoggedIn);
        edpPort.addChangeListener(new PortHandler());
        edpPort.setEnabled(!_edpLoggedIn);
        actionOnRemoteEvent.addItem(PLAY);
        actionOnRemoteEvent.addItem(LIVE);
        actionOnRemoteEvent.addItem(PAUSE);
        actionOnRemoteEvent.addItem(FAST_FORWARD);
        actionOnRemoteEvent.addItem(REWIND);
        // Maps the stored State to the item order added just above: PLAY 0, LIVE 1, PAUSED 2,
        // FORWARD 3, REWIND 4. ActionOnRemoteEventHandler maps the same indices back, so adding or
        // reordering items means changing both places. Any other state leaves the first item,
        // PLAY, shown without storing it.
        if (_properties.actionOnRemoteEvent.get().equals(State.PLAY)) {
            actionOnRemoteEvent.setSelectedIndex(0);
        } else if (_properties.actionOnRemoteEvent.get().equals(State.LIVE)) {
            actionOnRemoteEvent.setSelectedIndex(1);
        } else if (_properties.actionOnRemoteEvent.get().equals(State.PAUSED)) {
            actionOnRemoteEvent.setSelectedIndex(2);
        } else if (_properties.actionOnRemoteEvent.get().equals(State.FORWARD)) {
            actionOnRemoteEvent.setSelectedIndex(3);
        } else if (_properties.actionOnRemoteEvent.get().equals(State.REWIND)) {
            actionOnRemoteEvent.setSelectedIndex(4);
        }
        // Attached after the preselection, so seeding the combo does not write the property.
        actionOnRemoteEvent.addItemListener(new ActionOnRemoteEventHandler());
        actionOnRemoteEvent.setEnabled(!_edpLoggedIn);
        jPanel.setBorder(BorderFactory.createTitledBorder(ARC_PAR_LOG_TREE));
        jPanel.add(new JLabel(CHOOSE_FOLDER), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        jPanel.add(rootFolder, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        jPanel.add(browseButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        // When logged in, the address, port and action controls are never added to the panel. Only
        // the warning row is shown, at grid row 1 spanning all three columns.
        if (_edpLoggedIn) {
            // edp session is active so cannot change address or port
            JLabel logoutMsg = new JLabel();
            logoutMsg.setText(LOGOUT_OF_EDP_TO_CHANGE);
            logoutMsg.setIcon(UIManager.getIcon("OptionPane.warningIcon"));
            jPanel.add(logoutMsg, new GridBagConstraints(0, 1, 3, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        } else {
            jPanel.add(new JLabel(EDP_ADDRESS), new GridBagConstraints(0, 1, 1, 1, 0.7, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            jPanel.add(edpAddress, new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
            jPanel.add(new JLabel(EDP_PORT), new GridBagConstraints(0, 2, 1, 1, 0.7, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            jPanel.add(edpPort, new GridBagConstraints(1, 2, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
            jPanel.add(new JLabel(ACTION_ON_ALARM), new GridBagConstraints(0, 3, 1, 1, 0.7, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            jPanel.add(actionOnRemoteEvent, new GridBagConstraints(1, 3, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        }
        // An empty filler at grid row 99. GridBagLayout collapses unused row numbers, so it simply
        // lands below everything else. The default-folder label at row 6 also has weighty 1, so
        // spare height is shared between those two rows.
        jPanel.add(new JPanel(), new GridBagConstraints(0, 99, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        jPanel.add(new JLabel(DEFAULT_VIDEO_LOG_FOLDER), new GridBagConstraints(0, 6, 3, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        // Shows the process's user.dir in quotes, read once when the panel is built.
        jPanel.add(new JLabel("\"" + System.getProperty("user.dir") + "\""), new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        return jPanel;
    }

    /**
     * Same read-only folder pattern as the ARC panel. Only the browse button changes the text, and
     * its document handler stores each new path as a File.
     */
    private JComponent createGoogleEarthOptions() {
        int row = 0;
        final JPanel jPanel = new JPanel(new GridBagLayout());
        final JTextField rootFolder = new JTextField(_properties.googleEarthLinkDirectory.get().getAbsolutePath());
        final JButton browseButton = new JButton(ELLIPSIS);
                
        rootFolder.setEditable(false);
        rootFolder.getDocument().addDocumentListener(new GoogleEarthLinkHandler());
        browseButton.addActionListener(new BrowseButtonHandler(rootFolder, true, Option.<FileFilter> none()));
        jPanel.setBorder(BorderFactory.createTitledBorder(GOOGLE_EARTH_LINK));
        jPanel.add(new JLabel(CHOOSE_LINK_FOLDER), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
        jPanel.add(rootFolder, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
        jPanel.add(browseButton, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
       
        return jPanel;
    }
    
    /**
     * The checkbox is seeded before its listener is attached, so opening the dialog does not write
     * autoPlay. Each later ItemEvent stores the current state.
     */
    private JComponent autoPlayOptions() {
        final JPanel jPanel = new JPanel(new GridBagLayout());
        final JCheckBox autoPlay = new JCheckBox();
        
        autoPlay.setSelected(_properties.autoPlay.get());
        autoPlay.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                _properties.autoPlay.set(autoPlay.isSelected());
            }
        });
        
        jPanel.setBorder(BorderFactory.createTitledBorder(NEW_DRIVE_OPTIONS));
        jPanel.add(new JLabel(Common.AUTOMATICALLY_PLAY_VIDEO_FROM_NEW_DRIVES), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
        jPanel.add(autoPlay, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(2, 0, 2, 0), 0, 0));
        
        return jPanel;
    }    

    /**
     * row stays 0 and later rows are written as row+1 and row+2. The rows are the title label,
     * then the read-only folder field beside its browse button, then a checkbox bound through
     * checkBoxFor. The folder field changes only by browsing, and RootFolderHandler stores the
     * result as a File.
     */
    private JComponent createServerDatabaseOptions() {
        final int row = 0;
        final JPanel jPanel = new JPanel(new GridBagLayout());
        final JTextField rootFolder = new JTextField(_properties.serverDatabaseDirectory.get().getAbsolutePath());
        final JButton browseButton = new JButton(ELLIPSIS);
        
        rootFolder.setEditable(false);
        rootFolder.getDocument().addDocumentListener(new RootFolderHandler());
        browseButton.addActionListener(new BrowseButtonHandler(rootFolder, true, Option.<FileFilter> none()));

        jPanel.setBorder(BorderFactory.createTitledBorder(IMAGE_SERVER_TREE));

        jPanel.add(new JLabel(CHOOSE_SITE_FOLDER), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
        jPanel.add(rootFolder, new GridBagConstraints(0, row+1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 5, 0, 0), 0, 0));
        jPanel.add(browseButton, new GridBagConstraints(1, row+1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(2, 0, 0, 5), 0, 0));

        final JLabel label = new JLabel(DO_NOT_WARN_USER_ON_TEMPORARY_IMAGE_SERVER_DELETION);
        jPanel.add(label, new GridBagConstraints(0, row+2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 5, 0, 0), 0, 0));
        jPanel.add(checkBoxFor(_properties.noWarnAboutTemporaryImageServerOnExit), new GridBagConstraints(1, row+2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 0, 2, 0), 0, 0));
        
        return jPanel;
    }   
    
    /**
     * Spinner ranges are events per page 10 to 100 in steps of 5, pre-alarm 0 to 120 seconds, and
     * search timeout 0 to 60 seconds. Each spinner is seeded before its handler is added, so
     * opening writes nothing. The action combo offers PLAY, PAUSED, FORWARD and REWIND as indices
     * 0 to 3, the order ActionOnEventHandler uses. A stored IDLE or LIVE action throws
     * IllegalArgumentException, so building the dialog fails while either is stored.
     */
    private JComponent createEventDatabaseOptions() {
        final JPanel jPanel = new JPanel(new GridBagLayout());
        final JSpinner numberOfEvents = new JSpinner(new SpinnerNumberModel(30, 10, 100, 5));
        final JSpinner eventPreAlarmSeconds = new JSpinner(new SpinnerNumberModel(0, 0, 120, 1));        
        final JSpinner searchTimeoutSeconds = new JSpinner(new SpinnerNumberModel(10,0,60,1));
        final JComboBox actionOnEventSelect = new JComboBox();
        
        searchTimeoutSeconds.setValue(_properties.searchTimeout.get());
        searchTimeoutSeconds.addChangeListener(new SearchTimeoutHandler());
        numberOfEvents.setValue(_properties.numberOfEvents.get());
        numberOfEvents.addChangeListener(new NumberOfEventsHandler());
        eventPreAlarmSeconds.setValue(_properties.eventPreAlarm.get());
        eventPreAlarmSeconds.addChangeListener(new EventPreAlarmSecondsHandler());
        actionOnEventSelect.addItem(PLAY);
        actionOnEventSelect.addItem(PAUSE);
        actionOnEventSelect.addItem(FAST_FORWARD);
        actionOnEventSelect.addItem(REWIND);
        switch (_properties.actionOnEventSelect.get()) {
            case PLAY:
                actionOnEventSelect.setSelectedIndex(0);
                break;
            case PAUSED:
                actionOnEventSelect.setSelectedIndex(1);
                break;
            case FORWARD:
                actionOnEventSelect.setSelectedIndex(2);
                break;
            case REWIND:
                actionOnEventSelect.setSelectedIndex(3);
                break;
            case IDLE:
                throw new IllegalArgumentException(State.IDLE.toString());
            case LIVE:
                throw new IllegalArgumentException(State.LIVE.toString());
            default:
                break;
        }
        actionOnEventSelect.addItemListener(new ActionOnEventHandler());
        
        jPanel.add(new JLabel(SET_EVENTS_PER_PAGE), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 0), 0, 0));
        jPanel.add(numberOfEvents, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 0, 2, 5), 0, 0));
        jPanel.add(new JLabel(SET_EVENT_PRE_ALARM), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 0), 0, 0));
        jPanel.add(eventPreAlarmSeconds, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 0, 2, 5), 0, 0));
        jPanel.add(new JLabel(SET_EVENT_SEARCH_TIMEOUT), new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 0), 0, 0));
        jPanel.add(searchTimeoutSeconds, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 0, 2, 5), 0, 0));
        jPanel.add(new JLabel(CHOOSE_ACTION_ON_EVENT_SELECT), new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 0), 0, 0));
        jPanel.add(actionOnEventSelect, new GridBagConstraints(1, 3, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(2, 0, 2, 5), 0, 0));
        jPanel.setBorder(BorderFactory.createTitledBorder(EVENT_DATABASE));
        
        return jPanel;
    }

    /**
     * The combo lists every AlarmPlayPolicy value and starts on the stored one. The label, value
     * field and error label are hidden for INFINITE and ONLYONCE; otherwise the label shows
     * ENTER_TIMES under TIMES and ENTER_SECONDS under any other policy. Typing a non-negative
     * integer sends policy and value to JSiteTree and stores both properties. Picking a policy
     * sends it with value 0 and stores only the policy, leaving alarmPolicyValue and the field
     * text unchanged.
     */
    private JComponent createAlarmPlayPolicyOptions() {
        final int row = 0;
        final JPanel jPanel = new JPanel(new GridBagLayout());

        final JSiteTree.AlarmPlayPolicy policy = getProperties().alarmPlayPolicy.get();
        final JComboBox alarmPlayPolicy = new JComboBox(new DefaultComboBoxModel(JSiteTree.AlarmPlayPolicy.values()));
        alarmPlayPolicy.setSelectedItem(policy);

        final JLabel label = new JLabel(policy == JSiteTree.AlarmPlayPolicy.TIMES ? ENTER_TIMES : ENTER_SECONDS);
        // A column count of 0 leaves the width to the layout. The text starts from
        // alarmPolicyValue, which must therefore be non-null.
        final JTextField value = new JTextField(_properties.alarmPolicyValue.get().toString(), 0);
        final JLabel error = new JLabel("");
        // JLabels are transparent by default; making this one opaque lets the pink background show
        // behind an error message.
        error.setOpaque(true);
        error.setBackground(Color.pink);
        if (policy == JSiteTree.AlarmPlayPolicy.INFINITE || policy == JSiteTree.AlarmPlayPolicy.ONLYONCE) {
            label.setVisible(false);
            value.setVisible(false);
            error.setVisible(false);
        }

        value.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                onChange(e);
            }
            
            @Override
            public void removeUpdate(DocumentEvent e) {
                onChange(e);
            }
            
            @Override
            public void changedUpdate(DocumentEvent e) {
                onChange(e);
            }
            
            // Clears the error first, so a valid entry removes an earlier message. For example, 12
            // parses, is not negative, and is stored. -3 shows the negative-value message and
            // stores nothing. abc throws NumberFormatException and shows the value-field message,
            // again storing nothing. The parsed number is assigned inside the if condition so it
            // is available to the calls below.
            private void onChange(DocumentEvent e) {
                try {
                    error.setText("");
                    int v = 0;
                    if ((v = Integer.parseInt(value.getText())) < 0) {
                        error.setText(NEGATIVE_VALUE_ERROR_MESSAGE);
                        return;
                    }

                    //Set the new policy.
                    JSiteTree.setAlarmPlayPolicy((JSiteTree.AlarmPlayPolicy) alarmPlayPolicy.getSelectedItem(), v);
                    getProperties().alarmPlayPolicy.set((JSiteTree.AlarmPlayPolicy) alarmPlayPolicy.getSelectedItem());
                    getProperties().alarmPolicyValue.set(v);
                } catch (final NumberFormatException ignored) {
                    error.setText(VALUE_FIELD_ERROR_MESSAGE);
                }
            }
        });

        // Unlike the other item listeners, this one has no state check. A selection change fires a
        // DESELECTED event for the old item and a SELECTED event for the new, and both run this
        // body. getSelectedItem already returns the new policy in both, so the same updates happen
        // twice with the same result.
        alarmPlayPolicy.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                final JComboBox box = (JComboBox) e.getSource();
                final JSiteTree.AlarmPlayPolicy policy = (JSiteTree.AlarmPlayPolicy) box.getSelectedItem();

                //Manipulate the interface message and value field.
                if (policy == JSiteTree.AlarmPlayPolicy.INFINITE || policy == JSiteTree.AlarmPlayPolicy.ONLYONCE) {
                    label.setVisible(false);
                    value.setVisible(false);
                    error.setVisible(false);
                } else {
                    label.setText(policy == JSiteTree.AlarmPlayPolicy.TIMES ? ENTER_TIMES : ENTER_SECONDS);
                    label.setVisible(true);
                    value.setVisible(true);
                    error.setVisible(true);
                }
            
                //Set the new policy and the value itself.
                box.getEditor().setItem(policy);
                JSiteTree.setAlarmPlayPolicy(policy, 0);
                getProperties().alarmPlayPolicy.set(policy);
            }
        });

        jPanel.setBorder(BorderFactory.createTitledBorder(ALARM_POLICY));
        jPanel.add(new JLabel(SELECT_ALARM_POLICY), new GridBagConstraints(0, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 0), 0, 0));
        jPanel.add(alarmPlayPolicy, new GridBagConstraints(1, row, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(2, 0, 2, 5), 0, 0));
        jPanel.add(label, new GridBagConstraints(0, row+1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 0), 0, 0));
        jPanel.add(value, new GridBagConstraints(1, row+1, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(2, 0, 2, 5), 0, 0));
        jPanel.add(error, new GridBagConstraints(1, row+2, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(2, 0, 5, 2), 0, 0));
        return jPanel;
    }

    /**
     * Six controls bound to playback properties. The three audio checkboxes only store their
     * property. The layout combo, layout-warning box and skip-frames box also call
     * observer.updateAfterOptionsChanges so the main window reacts at once. The boxes use
     * ChangeListeners, which run on every button-model change such as rollover, arm and press, not
     * only on selection. The stored value stays correct, but the observer callback can run several
     * times per click.
     */
    private JComponent createVideoPartitionPlaybackOptions() {
        int row = 0;
        final JPanel jPanel = new JPanel(new GridBagLayout());
        final JCheckBox avoidParFileAudioRecordBox = new JCheckBox();
        avoidParFileAudioRecordBox.setSelected(_properties.parFileAvoidDuplicateAudioRecord.get());
        avoidParFileAudioRecordBox.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                _properties.parFileAvoidDuplicateAudioRecord.set(avoidParFileAudioRecordBox.isSelected());
            }
        });
        final JCheckBox skipDuplicateAudioBox = new JCheckBox();
        skipDuplicateAudioBox.setSelected(_properties.skipDuplicateAudioDuringPlaybackOrLive.get());
        skipDuplicateAudioBox.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                _properties.skipDuplicateAudioDuringPlaybackOrLive.set(skipDuplicateAudioBox.isSelected());
            }
        });
        final JCheckBox autoPlayAudioCheckBox = new JCheckBox();
        autoPlayAudioCheckBox.setSelected(_properties.autoPlayAudio.get());
        autoPlayAudioCheckBox.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                _properties.autoPlayAudio.set(autoPlayAudioCheckBox.isSelected());
            }
        });

        // This order must match setUpMaxLayoutCombo, which maps stored strings to indices 0 to 4
        // in exactly this order.
        Layout[] layouts = {
            Layout.SINGLE, Layout.QUAD, Layout.SIX_WAY,
            Layout.NINE_WAY, Layout.SIXTEEN_WAY
        };
        
        final JComboBox maxLayoutInPlaybackComboBox = new JComboBox(layouts);
        // Preselects the stored layout, falling back to index 1, QUAD, for an unrecognised string.
        // The listener is added afterwards, so this neither writes the property nor calls the
        // observer.
        setUpMaxLayoutCombo(_properties.maxLayoutInPlayback.get(),maxLayoutInPlaybackComboBox,1);
        maxLayoutInPlaybackComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                // Stores the Layout's toString, the same form setUpMaxLayoutCombo compares against
                // when the dialog is next built.
                _properties.maxLayoutInPlayback.set(((Layout) maxLayoutInPlaybackComboBox.getSelectedItem()).toString());
                observer.updateAfterOptionsChanges();
            }
        });
        
        final JCheckBox layoutChangeWarningCheckBox = new JCheckBox();
        layoutChangeWarningCheckBox.setSelected(_properties.showLayoutChangeWarning.get());
        layoutChangeWarningCheckBox.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                _properties.showLayoutChangeWarning.set(layoutChangeWarningCheckBox.isSelected());
                observer.updateAfterOptionsChanges();
            }
        });
        final JCheckBox skipFramesDuringPlaybackCheckBox = new JCheckBox();
        skipFramesDuringPlaybackCheckBox.setSelected(_properties.skipFramesDuringPlayback.get());
        skipFramesDuringPlaybackCheckBox.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                _properties.skipFramesDuringPlayback.set(skipFramesDuringPlaybackCheckBox.isSelected());
                observer.updateAfterOptionsChanges();
            }
        });
        jPanel.setBorder(BorderFactory.createTitledBorder(PARTITION_FILE_PLAY_BACK_OPTIONS));
        jPanel.add(new JLabel(AVOID_PARTITION_FILE_DUPLICATE_AUDIO_RECORD), 
                new GridBagConstraints(0, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 0), 0, 0));
        jPanel.add(avoidParFileAudioRecordBox, 
                new GridBagConstraints(1, row, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(2, 0, 2, 5), 0, 0));
        final JLabel label = new JLabel(SKIP_DUPLICATE_AUDIO_DURING_PLAYBACK_OR_LIVE);
        jPanel.add(label, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 0), 0, 0));
        jPanel.add(skipDuplicateAudioBox, new GridBagConstraints(1, row, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(2, 0, 2, 5), 0, 0));
        final JLabel label1 = new JLabel(AUTO_PLAY_AUDIO);
        jPanel.add(label1, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 0), 0, 0));
        jPanel.add(autoPlayAudioCheckBox, new GridBagConstraints(1, row, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(2, 0, 2, 5), 0, 0));
        final JLabel label2 = new JLabel(MAX_LAYOUT_IN_PLAYBACK);
        jPanel.add(label2, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 0), 0, 0));
        jPanel.add(maxLayoutInPlaybackComboBox, new GridBagConstraints(1, row, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(2, 0, 2, 5), 0, 0));
        final JLabel label3 = new JLabel(SHOW_LAYOUT_CHANGE_WARNING);
        jPanel.add(label3, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 0), 0, 0));
        jPanel.add(layoutChangeWarningCheckBox, new GridBagConstraints(1, row, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(2, 0, 2, 5), 0, 0));
        final JLabel label4 = new JLabel(SKIP_FRAMES_DURING_PLAYBACK);
        jPanel.add(label4, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 0), 0, 0));
        jPanel.add(skipFramesDuringPlaybackCheckBox, new GridBagConstraints(1, row, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(2, 0, 2, 5), 0, 0));
        return jPanel;
    }
    
    /**
     * A single checkbox. Besides storing the property, its listener calls the observer so the
     * change applies at once. Because it is a ChangeListener, it may run more than once per click.
     */
    private JComponent createTelemetryTabOptions() {
        int row = 0;
        final JPanel jPanel = new JPanel(new GridBagLayout());
        final JCheckBox enableTelemetryInMultiwayCheckBox = new JCheckBox();
        enableTelemetryInMultiwayCheckBox.setSelected(_properties.enableTelemetryInMultiway.get());
        enableTelemetryInMultiwayCheckBox.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                _properties.enableTelemetryInMultiway.set(enableTelemetryInMultiwayCheckBox.isSelected());
                observer.updateAfterOptionsChanges();
            }
        });
        jPanel.setBorder(BorderFactory.createTitledBorder(TELEMETRY_IN_MULTIWAY_OPTIONS));
        jPanel.add(new JLabel(ENABLE_TELEMETRY_IN_MULTIWAY), 
                new GridBagConstraints(0, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 0), 0, 0));
        jPanel.add(enableTelemetryInMultiwayCheckBox, 
                new GridBagConstraints(1, row, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(2, 0, 2, 5), 0, 0));
        return jPanel;
    }

    /**
     * Assumes the combo holds SINGLE, QUAD, SIX_WAY, NINE_WAY and SIXTEEN_WAY at indices 0 to 4.
     * The stored string is compared with each Layout's toString; for example, NINE_WAY's string
     * selects index 3, and anything unrecognised selects defaultSelection. equals is called on
     * layoutString, so it must be non-null.
     */
    private static void setUpMaxLayoutCombo(String layoutString,JComboBox box,int defaultSelection) {
        if(layoutString.equals(Layout.SINGLE.toString())){
            box.setSelectedIndex(0);	
        }else if(layoutString.equals(Layout.QUAD.toString())){
            box.setSelectedIndex(1);
        }else if(layoutString.equals(Layout.SIX_WAY.toString())){
            box.setSelectedIndex(2);
        }else if(layoutString.equals(Layout.NINE_WAY.toString())){
            box.setSelectedIndex(3);
        }else if(layoutString.equals(Layout.SIXTEEN_WAY.toString())){
            box.setSelectedIndex(4);
        }else{
            box.setSelectedIndex(defaultSelection);
        }	
    }

    /**
     * Lists every IPv4 address on every interface that is neither link-local nor multicast,
     * loopback included, as choices for advertising the site list. The stored address is
     * preselected only if it is among them. Otherwise the first listed address shows but is not
     * stored until the user picks one, and with no addresses the combo is empty.
     */
    private JComponent createNetworkOptions() throws SocketException {
        int row = 0;
        final JPanel jPanel = new JPanel(new GridBagLayout());
        final JComboBox networkAddressBox = new JComboBox();
        final JSpinner networkTimeout = new JSpinner(new SpinnerNumberModel(10, 0, 60, 1));
        final JCheckBox playWithFrameDrop = new JCheckBox();
        final JCheckBox fastForwardWithPFrames = new JCheckBox();
        final JCheckBox automaticNetworkDiscoveryCheckBox = new JCheckBox();
        
        for (final NetworkInterface networkInterface : Enumerations.iterable(NetworkInterface.getNetworkInterfaces())) {
            for (final InetAddress interfaceAddress : Enumerations.iterable(networkInterface.getInetAddresses())) {
                // Only IPv4 addresses pass. Link-local ones such as 169.254.x.x are dropped, along
                // with multicast addresses.
                if (interfaceAddress instanceof Inet4Address && !interfaceAddress.isLinkLocalAddress()
                        && !interfaceAddress.isMulticastAddress()) {
	        	networkAddressBox.addItem(interfaceAddress.getHostAddress());
	            }
	    }
        }
        networkAddressBox.setSelectedItem(_properties.sitelistAdvertisingNetworkAddress.get());
        // Attached after preselection, so seeding does not rewrite
        // sitelistAdvertisingNetworkAddress.
        networkAddressBox.addItemListener(new NetworkAddressBoxListener());

        playWithFrameDrop.setSelected(_properties.playWithFrameDrop.get());
        playWithFrameDrop.addChangeListener(new PlayWithFrameDropHandler());

        fastForwardWithPFrames.setSelected(_properties.fastForwardWithFrames.get());
        fastForwardWithPFrames.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent ev) {
                _properties.fastForwardWithFrames.set(fastForwardWithPFrames.isSelected());
            }
        });

        automaticNetworkDiscoveryCheckBox.setSelected(_properties.automaticNetworkDiscovery.get());
        // An ActionListener rather than a ChangeListener, so the notice appears once per click.
        // setSelected above fires no action event, so seeding shows nothing.
        automaticNetworkDiscoveryCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent ev) {
                _properties.automaticNetworkDiscovery.set(automaticNetworkDiscoveryCheckBox.isSelected());
                // Tell the user when the change takes effect.
                JOptionPane.showMessageDialog(null, AUTOMATIC_NETWORK_DISCOVERY_CHANGES_TAKE_EFFECT);
            }
        });

        // Seeded from connectionTimeout only. NetworkTimeoutHandler then writes the one value to
        // both connectionTimeout and transmissionTimeout.
        networkTimeout.setValue(_properties.connectionTimeout.get());
        networkTimeout.addChangeListener(new NetworkTimeoutHandler());

        jPanel.add(new JLabel(ADVERTISE_SITELIST_ON_NETWORK), new GridBagConstraints(0, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 0), 0, 0));
        jPanel.add(networkAddressBox, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 0, 2, 5), 0, 0));
        final JLabel label = new JLabel(SET_TIMEOUT);
        jPanel.add(label, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 0), 0, 0));
        jPanel.add(networkTimeout, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 0, 2, 5), 0, 0));
        final JLabel label1 = new JLabel(PLAY_WITH_FRAME_DROP);
        jPanel.add(label1, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 0), 0, 0));
        jPanel.add(playWithFrameDrop, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 0, 2, 0), 0, 0));
        final JLabel label2 = new JLabel(FAST_FORWARD_WITH_PFRAMES);
        jPanel.add(label2, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 0), 0, 0));
        jPanel.add(fastForwardWithPFrames, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 0, 2, 0), 0, 0));
        final JLabel label3 = new JLabel(AUTOMATIC_NETWORK_DISCOVERY);
        jPanel.add(label3, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 0), 0, 0));
        jPanel.add(automaticNetworkDiscoveryCheckBox, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 0, 2, 0), 0, 0));
        jPanel.setBorder(BorderFactory.createTitledBorder(NETWORK_OPTIONS));
        
        return jPanel;
    }

    /**
     * The minus button removes the selected row and does nothing when none is selected, where the
     * index is -1. The plus button keeps asking for a name until TranscodeProfiles.isValidName
     * accepts it and containsProfile finds no existing row, or until the user cancels and the
     * prompt returns null. A new row starts with the parameter string format=mp4. Only the
     * parameters column is editable, through ParametersEditor.
     */
    private JComponent createTranscodeOptions() {
        JPanel panel = new JPanel(new GridBagLayout());
        JScrollPane scrollPane = new JScrollPane(table);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        JButton delete = new JButton("-");
        JButton add = new JButton("+");
        
        // A small preferred size keeps the table from dictating the tab's height. The panel's
        // weights then let the table grow with the tab.
        scrollPane.setPreferredSize(new Dimension(100, 100));
        // TranscodeProfileTableModel reports String for every column, so JTable uses this editor.
        // The name column is not editable, so only parameter cells reach it.
        table.setDefaultEditor(String.class, new ParametersEditor());
        delete.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent event) {
                if (table.getSelectedRow() >= 0)
                    transcodeProfileTableModel.removeRow(table.getSelectedRow());
            }
        });
        add.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent event) {
                String profileName = JOptionPane.showInputDialog(OptionsDialog.this, ENTER_TRANSCODE_PROFILE_NAME);
                boolean profileNameIsValid = false;
                
                // Example: with a row named web present, entering web again shows the duplicate
                // message and re-prompts with web prefilled. Cancelling returns null, ends the
                // loop and adds nothing.
                while (profileName != null && !profileNameIsValid) {
                    if (!TranscodeProfiles.isValidName(profileName))
                        JOptionPane.showMessageDialog(OptionsDialog.this, PROFILE_NAME_CAN_ONLY_CONTAIN);
                    else if (transcodeProfileTableModel.containsProfile(profileName))
                        JOptionPane.showMessageDialog(OptionsDialog.this, DUPLICATE_PROFILE_NAME);
                    else
                        profileNameIsValid = true;
                    
                    if (!profileNameIsValid)
                        profileName = JOptionPane.showInputDialog(OptionsDialog.this, ENTER_TRANSCODE_PROFILE_NAME, profileName);
                }

                if (profileName != null)
                    transcodeProfileTableModel.addRow(new String[] {profileName, "format=mp4"});
            }
        });
        buttons.add(delete);
        buttons.add(add);
        panel.setBorder(BorderFactory.createTitledBorder(TRANSCODE_OPTIONS));
        panel.add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        panel.add(buttons, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 5, 5), 0, 0));
        return panel;
    }

    /**
     * Four label-and-field pairs for the HTTP proxy, each field writing its property on every
     * document change. The local DocumentPropertyListener funnels all three document events into
     * one onChange. Its event methods are final, so an anonymous subclass only writes onChange.
     * The grid is wrapped in a BorderLayout panel so a compound border can combine the titled
     * border with 5-pixel padding.
     */
    private JComponent createProxyOptions() {                
        abstract class DocumentPropertyListener implements DocumentListener {
            //Makes generic document listeners with an anonymous type easier to write.
            public abstract void onChange();
            public final void insertUpdate(DocumentEvent e) { onChange(); }
            public final void removeUpdate(DocumentEvent e) { onChange(); }
            public final void changedUpdate(DocumentEvent e) { onChange(); }
        }
        
        final JPanel panel = new JPanel(new LooseGridLayout(4, 2));
        
        panel.add(new JLabel(HOSTNAME, SwingConstants.RIGHT));
        final JTextField hostname = new JTextField(_properties.httpProxy.get(), 10);
        hostname.getDocument().addDocumentListener(new DocumentPropertyListener() {
            @Override
            public void onChange() {
                // Stores the field's current text on every change, so the property follows each
                // keystroke.
                getProperties().httpProxy.set(hostname.getText());
            }
        });
        panel.add(hostname);

        panel.add(new JLabel(PORT, SwingConstants.RIGHT));
        // Parsed on every change. Empty text stores 0 and 80 stores 80. 80a fails to parse, turns
        // the field pink and leaves the property at its last good value. A later valid entry
        // restores the original background saved below.
        final JTextField port = new JTextField(String.valueOf(_properties.httpProxyPort.get().intValue()), 5);
        final Color original = port.getBackground();
        port.getDocument().addDocumentListener(new DocumentPropertyListener() {
            @Override
            public void onChange() {
                try {
                    int port1 = port.getText().isEmpty() ? 0 : Integer.valueOf(port.getText());
                    getProperties().httpProxyPort.set(port1);
                    port.setBackground(original);
                } catch (NumberFormatException ignored) {
                    port.setBackground(Color.pink);
                }
            }
        });
        panel.add(port);
                
        panel.add(new JLabel(USERNAME, SwingConstants.RIGHT));
        final JTextField username = new JTextField(_properties.httpProxyUsername.get(), 10);
        username.getDocument().addDocumentListener(new DocumentPropertyListener() {
            @Override
            public void onChange() {
                getProperties().httpProxyUsername.set(username.getText());
            }
        });
        panel.add(username);

        panel.add(new JLabel(PASSWORD, SwingConstants.RIGHT));
        final JTextField password = new JTextField(_properties.httpProxyPassword.get(), 10);
        password.getDocument().addDocumentListener(new DocumentPropertyListener() {
            @Override
            public void onChange() {
                getProperties().httpProxyPassword.set(password.getText());
            }
        });
        panel.add(password);
        
        final JPanel titled = new JPanel(new BorderLayout());
        
        titled.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(HTTP_PROXY_DETAILS),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        titled.add(panel);
        
        return titled;
    }

    private JComponent createStatsOptions() {
        final JPanel jPanel = new JPanel(new GridBagLayout());
        /* Check if should display embedded stats in video header */
        final JCheckBox useStats = new JCheckBox();
        
        // The listener is added before setSelected. If the stored value is true, seeding fires it,
        // and it writes back the value the property already had.
        useStats.addChangeListener(new EmbeddedDataWithStatsHandler());
        useStats.setSelected(_properties.enableEmbeddedDataWithStats.get());
        
        jPanel.setBorder(BorderFactory.createTitledBorder(EMBEDDED_DATA_SETTINGS));
        jPanel.add(new JLabel(EMBEDDED_SHOW_STATS), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        jPanel.add(useStats, new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(2, 0, 2, 0), 0, 0));

        return jPanel;
    }

    private JComponent createCameraDisplayOptions() {
        int row = 0;
        final JPanel jPanel = new JPanel(new GridBagLayout());
        final JCheckBox showCamerasOnlyFromSelectedServer = new JCheckBox();
        final JCheckBox useBlankingImage = new JCheckBox();

        showCamerasOnlyFromSelectedServer.setSelected(_properties.viewCamerasOnlyFromRequestedServer.get());
        showCamerasOnlyFromSelectedServer.addChangeListener(new ShowCamerasFromSElectedServerListener());
        // As with the stats box, this listener is added before setSelected, so seeding the box to
        // true stores the same value back. The cameras-only box above is seeded before its
        // listener and writes nothing on opening.
        useBlankingImage.addChangeListener(new BlankingImageHandler());
        useBlankingImage.setSelected(_properties.useBlankingImageOnDisconnect.get());

        jPanel.setBorder(BorderFactory.createTitledBorder("Camera Display Options..."));
        /* Check if should show cameras only from the selected server */
        jPanel.add(new JLabel(SHOW_CAMERAS_ONLY_FROM_SELECTED_SERVER), new GridBagConstraints(0, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 0), 0, 0));
        jPanel.add(showCamerasOnlyFromSelectedServer, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 0, 2, 0), 0, 0));
        final JLabel label = new JLabel(DISCONNECT_SHOW_BLANKING_IMAGE);
        jPanel.add(label, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        jPanel.add(useBlankingImage, new GridBagConstraints(1, row, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(2, 0, 2, 0), 0, 0));

        return jPanel;
    }


    /**
     * The properties hold milliseconds while the spinners show minutes and seconds. The time
     * limit, 1 to 60 minutes, is seeded by dividing by 60000, so 600000 shows 10; integer division
     * drops remainders, so 90000 shows 1. The warning limit, 10 to 55 seconds in steps of 5, is
     * seeded by dividing by 1000, so 55000 shows 55. The handlers convert back only when a spinner
     * changes.
     */
    private JComponent createTimeoutOptions() {
        int row = 0;
        final JPanel jPanel = new JPanel(new GridBagLayout());
        final JCheckBox timeoutListeningOn = new JCheckBox();
        timeoutListeningOn.setSelected(_properties.timeoutListeningOn.get());
        timeoutListeningOn.addChangeListener(new ToggleTimeoutListening());
        final JSpinner timeoutTimeLimitValueSpinner = new JSpinner(new SpinnerNumberModel(10, 1, 60, 1));
        timeoutTimeLimitValueSpinner.setValue(_properties.timeoutTimeLimit.get() / 60000);
        timeoutTimeLimitValueSpinner.addChangeListener(new TimeoutTimeLimitHandler());

        final JSpinner timeoutWarningLimitValueSpinner = new JSpinner(new SpinnerNumberModel(55, 10, 55, 5));
        timeoutWarningLimitValueSpinner.setValue(_properties.timeoutWarningLimit.get() / 1000);
        timeoutWarningLimitValueSpinner.addChangeListener(new TimeoutWarningLimitHandler());

        jPanel.setBorder(BorderFactory.createTitledBorder("Timeout Listening Options..."));
        jPanel.add(new JLabel(TIMEOUT_LISTENING_ON), new GridBagConstraints(0, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 0), 0, 0));
        jPanel.add(timeoutListeningOn, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 23, 2, 0), 0, 0));
        final JLabel label = new JLabel(TIMEOUT_TIME_LIMIT);
        jPanel.add(label, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 0), 0, 0));
        jPanel.add(timeoutTimeLimitValueSpinner, new GridBagConstraints(1, row, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 4), 0, 0));
        final JLabel label1 = new JLabel(TIMEOUT_WARNING_LIMIT);
        jPanel.add(label1, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 0), 0, 0));
        jPanel.add(timeoutWarningLimitValueSpinner, new GridBagConstraints(1, row, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 4), 0, 0));

        return jPanel;
    }

    /**
     * The path field is read-only. The browse button fills it through LoadDisplayPresetHandler,
     * which also stores the chosen file, and X empties it and stores null. The field starts with
     * the stored file's absolute path only when a file is stored and its path is non-empty.
     */
    private JComponent createDisplayPresetOptions() {
        int row = 0;
        final JPanel jPanel = new JPanel(new GridBagLayout());
        final JTextField displayPresetLocation = new JTextField();
        final File location = _properties.displayPresetLocation.get();
        JButton browseButton = new JButton(ELLIPSIS);
        JButton clearFieldButton = new JButton("X");
        JPanel buttonPanel = new JPanel(new BorderLayout());
        buttonPanel.add(browseButton, BorderLayout.WEST);
        buttonPanel.add(clearFieldButton, BorderLayout.EAST);
        
        browseButton.addActionListener(new LoadDisplayPresetHandler(displayPresetLocation));
        clearFieldButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                displayPresetLocation.setText("");
                displayPresetLocation.repaint();
                // Stores null rather than a File, which is why the seeding code below checks for
                // null before reading the path.
                getProperties().displayPresetLocation.set(null);        
            }
        });

        String currentLocation = "";
        if (location != null) {
            if (location.getPath().length() != 0) {
                currentLocation = location.getAbsolutePath();
            }
        }

        displayPresetLocation.setText(currentLocation);
        displayPresetLocation.setEditable(false);
        jPanel.setBorder(BorderFactory.createTitledBorder(DISPLAY_PRESET_TITLE));
        // An HTML label, so the two bundle strings render on separate lines.
        jPanel.add(new JLabel("<html>" + DISPLAY_PRESET_TEXT1+"<br>"+DISPLAY_PRESET_TEXT2+"</html>"), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
        jPanel.add(displayPresetLocation, new GridBagConstraints(0, ++row, 1, 1, 3.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 5, 0, 0), 0, 0));
        jPanel.add(browseButton, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
        jPanel.add(clearFieldButton, new GridBagConstraints(2, row, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));

        return jPanel;
    }

    private JComponent createAppearanceTab() {
        int row = 0;
        final JPanel jPanel = new JPanel(new GridBagLayout());
        jPanel.add(createDisplayOptions(), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        JComponent component = createColourOptions();
        jPanel.add(component, new GridBagConstraints(0, ++row, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        final JPanel panel = new JPanel();
        jPanel.add(panel, new GridBagConstraints(0, ++row, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        return jPanel;
    }
    
    /**
     * A raised preview panel and its label both take the stored header colours. Each colour button
     * opens a chooser and, when a colour is chosen, stores it and repaints both preview
     * components, so the preview always shows the current property values.
     */
    private JComponent createColourOptions() {
        final JPanel jPanel = new JPanel(new GridBagLayout());
        final JPanel examplePanel = new JPanel();
        final JLabel exampleLabel = new JLabel(EXAMPLE);
        final JButton changeForeground = new JButton(CHANGE_FOREGROUND);
        final JButton changeBackground = new JButton(CHANGE_BACKGROUND);        
        
        examplePanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
        examplePanel.add(exampleLabel);
        
        final JComponent[] exampleComponents = {examplePanel, exampleLabel};

        for (final JComponent exampleComponent : exampleComponents) {
            exampleComponent.setBackground(_properties.backgroundColor.get());
            exampleComponent.setForeground(_properties.foregroundColor.get());
        }
        
        changeForeground.addActionListener(new ForegroundColorHandler(CHANGE_FOREGROUND, exampleComponents));
        changeBackground.addActionListener(new BackgroundColorHandler(CHANGE_BACKGROUND, exampleComponents));
        jPanel.setBorder(BorderFactory.createTitledBorder(CHOOSE_IMAGE_HEADER_COLOURS));
        jPanel.add(examplePanel, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 10, 2, 10), 0, 0));
        jPanel.add(changeForeground, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 5, 2, 0), 0, 0));
        jPanel.add(changeBackground, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 0, 2, 5), 0, 0));
        
        return jPanel;
    }

    /**
     * Builds the display-options grid: checkboxes bound by dedicated ChangeListener handlers,
     * spinners for border width and title-bar font size, and combos for toolbar location and speed
     * units. Each checkbox is seeded before its handler is attached, so building the panel stores
     * nothing. The font-size spinner takes its stored value through the model constructor.
     */
    private JComponent createDisplayOptions() {
        final JPanel jPanel = new JPanel(new GridBagLayout());
        final JCheckBox use24HourTime = new JCheckBox();
        final JCheckBox hideTimezone = new JCheckBox();
        final JCheckBox showGPSSpeed = new JCheckBox();
        final JCheckBox showRadar = new JCheckBox();
        // The stored size is the model's initial value. SpinnerNumberModel's constructor throws
        // IllegalArgumentException unless that value lies between 3 and 7, so the property must
        // stay in that range.
        final JSpinner titleBarFontSize = new JSpinner(new SpinnerNumberModel(_properties.titleBarFontSize.get().intValue(),3,7,1));
        final JCheckBox maintainAspectRatio = new JCheckBox();
        final JCheckBox showActiveVMDZones = new JCheckBox();
        final JCheckBox showVSDOverlay = new JCheckBox();
        final JCheckBox showGraphicsOverlay = new JCheckBox();
        final JCheckBox showStreetAddress = new JCheckBox();
        // Range 0 to 10, seeded with setValue before BorderWidthHandler is added.
        final JSpinner borderWidth = new JSpinner(new SpinnerNumberModel(0, 0, 10, 1));
        final JCheckBox showStorePresetButton = new JCheckBox();
        final JCheckBox showVideoDownloadButton = new JCheckBox();
        final JCheckBox showRawTelemetryCommandButton = new JCheckBox();
        final JCheckBox showMillisecondsInPause = new JCheckBox();
        GridBagConstraints gridBagConstraints;
         
        maintainAspectRatio.setSelected(_properties.maintainAspectRatio.get());
        maintainAspectRatio.addChangeListener(new MaintainAspectRatioHandler());
        maintainAspectRatio.setHorizontalAlignment(SwingConstants.CENTER);
        showActiveVMDZones.setSelected(_properties.showVmdActivations.get());
        showActiveVMDZones.addChangeListener(new ShowActiveVMDZonesHandler());
        showActiveVMDZones.setHorizontalAlignment(SwingConstants.CENTER);
        showVSDOverlay.setSelected(_properties.showVsdOverlay.get());
        showVSDOverlay.addChangeListener(new ShowVSDOverlayHandler());
        showVSDOverlay.setHorizontalAlignment(SwingConstants.CENTER);
        showGraphicsOverlay.setSelected(_properties.showGraphicsOverlay.get());
        showGraphicsOverlay.addChangeListener(new ShowGraphicsOverlayHandler());
        showGraphicsOverlay.setHorizontalAlignment(SwingConstants.CENTER);
        use24HourTime.setSelected(_properties.use24HourTimeFormat.get());
        use24HourTime.addChangeListener(new Use24HourFormatHandler());
        use24HourTime.setHorizontalAlignment(SwingConstants.CENTER);
        hideTimezone.setSelected(_properties.hideTimezone.get());
        hideTimezone.addChangeListener(new HideTimezoneHandler());
        hideTimezone.setHorizontalAlignment(SwingConstants.CENTER);
        showGPSSpeed.setSelected(_properties.showGPSSpeed.get());
        showGPSSpeed.addChangeListener(new ShowGPSSpeedHandler());
        showGPSSpeed.setHorizontalAlignment(SwingConstants.CENTER);
        showRadar.setSelected(_properties.showRadar.get());
        showRadar.addChangeListener(new ShowRadarHandler());
        showRadar.setHorizontalAlignment(SwingConstants.CENTER);
        titleBarFontSize.addChangeListener(new titleBarFontSizeHandler());
        borderWidth.setValue(_properties.imagePanelBorderWidth.get());
        borderWidth.addChangeListener(new BorderWidthHandler());
        showStorePresetButton.setSelected(_properties.showStorePresetButton.get());
        showStorePresetButton.addChangeListener(new ShowStorePresetButtonHandler());
        showStorePresetButton.setHorizontalAlignment(SwingConstants.CENTER);
        showVideoDownloadButton.setSelected(_properties.showVideoRecordButton.get());
        showVideoDownloadButton.addChangeListener(new ShowVideoRecordButtonHandler());
        showVideoDownloadButton.setHorizontalAlignment(SwingConstants.CENTER);
        showRawTelemetryCommandButton.setSelected(_properties.showRawTelemetryCommandButton.get());
        showRawTelemetryCommandButton.addChangeListener(new ShowRawTelemetryCommandButtonHandler());
        showRawTelemetryCommandButton.setHorizontalAlignment(SwingConstants.CENTER);
        showMillisecondsInPause.setSelected(_properties.showMillisecondsInPause.get());
        showMillisecondsInPause.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent ev) {
                _properties.showMillisecondsInPause.set(showMillisecondsInPause.isSelected());
            }
        });
        showStreetAddress.setSelected(_properties.showStreetAddress.get());
        showStreetAddress.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent ev) {
                _properties.showStreetAddress.set(showStreetAddress.isSelected());
            }
        });
        showMillisecondsInPause.setHorizontalAlignment(SwingConstants.CENTER);
        int row=0;
        // One constraints object serves every control in column 1, with only gridy changed before
        // each add. This works because GridBagLayout copies the constraints when a component is
        // added.
        gridBagConstraints = new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 0, 2, 5), 0, 0);
        jPanel.add(new JLabel(IMAGE_PANEL_BORDER_WIDTH), new GridBagConstraints(0, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 0), 0, 0));
        jPanel.add(borderWidth, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 0, 2, 8), 0, 0));
        final JLabel label = new JLabel(TITLE_BAR_FONT_SIZE);
        jPanel.add(label, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 0), 0, 0));
        gridBagConstraints.gridy = row;
        jPanel.add(titleBarFontSize, gridBagConstraints);
        final JLabel label1 = new JLabel(MAINTAIN_ASPECT_RATIO);
        jPanel.add(label1, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 0), 0, 0));
        gridBagConstraints.gridy = row;
        jPanel.add(maintainAspectRatio, gridBagConstraints);
        final JLabel label2 = new JLabel(SHOW_ACTIVE_VMD_ZONES);
        jPanel.add(label2, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 0), 0, 0));
        gridBagConstraints.gridy = row;
        jPanel.add(showActiveVMDZones, gridBagConstraints);
        final JLabel label3 = new JLabel(SHOW_VSD_OVERLAY);
        jPanel.add(label3, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 0), 0, 0));
        gridBagConstraints.gridy = row;
        jPanel.add(showVSDOverlay, gridBagConstraints);
        final JLabel label4 = new JLabel(SHOW_GRAPHICS_OVERLAY);
        jPanel.add(label4, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 0), 0, 0));
        gridBagConstraints.gridy = row;
        jPanel.add(showGraphicsOverlay, gridBagConstraints);
        final JLabel label5 = new JLabel(USE_24_HOUR_FORMAT);
        jPanel.add(label5, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 0), 0, 0));
        gridBagConstraints.gridy = row;
        jPanel.add(use24HourTime, gridBagConstraints);
        final JLabel label6 = new JLabel(HIDE_TIMEZONE);
        jPanel.add(label6, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 0), 0, 0));
        gridBagConstraints.gridy = row;
        jPanel.add(hideTimezone, gridBagConstraints);
        final JLabel label7 = new JLabel(SHOW_GPS_SPEED);
        jPanel.add(label7, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 0), 0, 0));
        gridBagConstraints.gridy = row;
        jPanel.add(showGPSSpeed, gridBagConstraints);
        final JLabel label8 = new JLabel(SHOW_RADAR);
        jPanel.add(label8, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 0), 0, 0));
        gridBagConstraints.gridy = row;
        jPanel.add(showRadar, gridBagConstraints);
        final JLabel label9 = new JLabel(SHOW_STORE_PRESET_BUTTON);
        jPanel.add(label9, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 0), 0, 0));
        gridBagConstraints.gridy = row;
        jPanel.add(showStorePresetButton, gridBagConstraints);    
        final JLabel label10 = new JLabel(SHOW_VIDEO_RECORD_BUTTON);
        jPanel.add(label10, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 0), 0, 0));
        gridBagConstraints.gridy = row;
        jPanel.add(showVideoDownloadButton, gridBagConstraints);
        final JLabel label11 = new JLabel(SHOW_RAW_TELEMETRY_COMMAND_BUTTON);
        jPanel.add(label11, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 0), 0, 0));
        gridBagConstraints.gridy = row;
        jPanel.add(showRawTelemetryCommandButton, gridBagConstraints);
        final JLabel label12 = new JLabel(SHOW_MILLISECONDS_IN_PAUSE);
        jPanel.add(label12, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 0), 0, 0));
        gridBagConstraints.gridy = row;
        jPanel.add(showMillisecondsInPause, gridBagConstraints);
        final JLabel label13 = new JLabel(SHOW_STREET_ADDRESS_IN_MAP);
        jPanel.add(label13, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 0), 0, 0));
        gridBagConstraints.gridy = row;
        jPanel.add(showStreetAddress, gridBagConstraints);    
        final JLabel label14 = new JLabel(SET_LOCATION_CONTROL_TOOLBAR);
        jPanel.add(label14, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 0), 0, 0));
        jPanel.add(getLocationControlToolBar(), new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 0, 2, 8), 0, 0));
        final JLabel label15 = new JLabel(SPEED_UNITS_LABEL);
        jPanel.add(label15, new GridBagConstraints(0, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 0), 0, 0));
        jPanel.add(getSpeedUnitsCombo(), new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 0, 2, 8), 0, 0));
        jPanel.setBorder(BorderFactory.createTitledBorder(DISPLAY_OPTIONS));

        return jPanel;
    }

    /**
     * Built once and then reused. A stored unit that matches none of SPEED_OPTIONS leaves the
     * first option shown without storing it, because a non-editable combo ignores unknown items.
     * The handler is attached after preselection, so seeding stores nothing.
     */
    private JComboBox getSpeedUnitsCombo() {
        if (_speedUnitsCombo == null) {
   
            final String option = _properties.speedUnits.get();
            
            _speedUnitsCombo = new JComboBox(SPEED_OPTIONS);
            _speedUnitsCombo.setSelectedItem(option);
            _speedUnitsCombo.addActionListener(new SpeedUnitsHandler());
        }
        
        return _speedUnitsCombo;
    }
    
    /**
     * Stores the selected label string itself. It runs on every action event, including
     * re-choosing the current item, and then simply stores the same string again.
     */
    final class SpeedUnitsHandler implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            final JComboBox cb = (JComboBox) e.getSource();
            final String unitsLabel = (String) cb.getSelectedItem();
            
            _properties.speedUnits.set(unitsLabel);
        }
    }  
    
    
    /**
     * Built once, so the same combo is shown in the appearance tab and read on OK. The stored
     * location is lower-cased with the English locale, so the four words compare the same under
     * any default locale, and mapped to the matching localised label. An unrecognised value leaves
     * the first, north, label selected. No listener is attached; the choice is stored only when
     * OKButtonHandler calls getControlToolBarLocation.
     */
    private JComboBox getLocationControlToolBar() {
        if (_controlToolBarCombo == null) {
            final String[] options = {CONTROL_TOOLBAR_LOCATION_NORTH, 
                    CONTROL_TOOLBAR_LOCATION_SOUTH,
                    CONTROL_TOOLBAR_LOCATION_EAST,
                    CONTROL_TOOLBAR_LOCATION_WEST};

            final JComboBox cb = new JComboBox(options);
            String currentLoc = _properties.commandToolbarLocation.get();
            currentLoc = currentLoc.toLowerCase(Locale.ENGLISH);

            if (currentLoc.equals("north")) {
                cb.setSelectedItem(CONTROL_TOOLBAR_LOCATION_NORTH);
            } else if (currentLoc.equals("south")) {
                cb.setSelectedItem(CONTROL_TOOLBAR_LOCATION_SOUTH);
            } else if (currentLoc.equals("east")) {
                cb.setSelectedItem(CONTROL_TOOLBAR_LOCATION_EAST);
            } else if (currentLoc.equals("west")) {
                cb.setSelectedItem(CONTROL_TOOLBAR_LOCATION_WEST);
            }

            _controlToolBarCombo = cb;
        }
        
        return _controlToolBarCombo;
    }

    /**
     * Maps the selected localised label back to a capitalised direction word. It starts from
     * North, so an unmatched selection also gives North. Round trip: a stored EAST is lower-cased
     * to east in getLocationControlToolBar, selects the east label, and on OK is stored back as
     * East.
     */
    public String getControlToolBarLocation() {

        String retStr;
        retStr = "North";  // defaulting to north, so don't need else/else if
        final String cbSetting = (String)getLocationControlToolBar().getSelectedItem();
        if (CONTROL_TOOLBAR_LOCATION_NORTH.equals(cbSetting)) {
            retStr = "North";

        } else if (CONTROL_TOOLBAR_LOCATION_SOUTH.equals(cbSetting)) {
            retStr = "South";

        } else if (CONTROL_TOOLBAR_LOCATION_EAST.equals(cbSetting)) {
            retStr = "East";

        } else if (CONTROL_TOOLBAR_LOCATION_WEST.equals(cbSetting)) {
            retStr = "West";

        }
        return retStr;

    }

    /**
     * Only an OK button. Most settings are written by their listeners as they change, so only the
     * toolbar location and the return code depend on pressing it.
     */
    private JComponent createButtons() {
        final JPanel jPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        final JButton okButton = new JButton(Common.OK);

        okButton.addActionListener(new OKButtonHandler());
        jPanel.add(okButton);
        
        return jPanel;
    }

    /**
     * ChangeListener for the EDP port number spinner
     */
    final class PortHandler implements ChangeListener {
        /**
         * @see ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
         */
        @Override
        public void stateChanged(ChangeEvent e) {
            // The SpinnerNumberModel was built from int arguments, so its value is an Integer and
            // the cast holds.
            final JSpinner jSpinner = (JSpinner) e.getSource();
            _properties.edpPort.set((Integer) jSpinner.getValue());
        }
    }
    
    final class EmbeddedDataWithStatsHandler implements ChangeListener {
        @Override
        public void stateChanged(final ChangeEvent ev) {
            final AbstractButton checkbox = (AbstractButton) ev.getSource();
            _properties.enableEmbeddedDataWithStats.set(checkbox.isSelected());
        }
    }

    final class BlankingImageHandler implements ChangeListener {
        @Override
        public void stateChanged(final ChangeEvent ev) {
            final AbstractButton checkbox = (AbstractButton) ev.getSource();
            _properties.useBlankingImageOnDisconnect.set(checkbox.isSelected());
        }
    }
    
    /**
     * The chooser opens on the stored foreground colour. Cancelling returns null and changes
     * nothing; a chosen colour is stored, then applied and repainted on every preview component
     * passed in.
     */
    final class ForegroundColorHandler implements ActionListener {
        final String title;
        final JComponent[] components;
        
        ForegroundColorHandler(final String title, final JComponent[] components) {
            this.title = title;
            this.components = components;
        }
            
        @Override
        public void actionPerformed(final ActionEvent ev) {
            final Color color = JColorChooser.showDialog(OptionsDialog.this, title, getProperties().foregroundColor.get());
            
            if (color != null) {
                getProperties().foregroundColor.set(color);
                
                for (final JComponent c : components) {
                    c.setForeground(color);
                    c.repaint();
                }
            }
        }
    }

    /**
     * Mirror of ForegroundColorHandler for the background colour, sharing the same preview
     * components.
     */
    final class BackgroundColorHandler implements ActionListener {
        final String title;
        final JComponent[] components;

        BackgroundColorHandler(final String title, final JComponent[] components) {
            this.title = title;
            this.components = components;
        }

        @Override
        public void actionPerformed(final ActionEvent ev) {
            final Color color = JColorChooser.showDialog(OptionsDialog.this, title, getProperties().backgroundColor.get());

            if (color != null) {
                getProperties().backgroundColor.set(color);
                
                for (final JComponent c : components) {
                    c.setBackground(color);
                    c.repaint();
                }
            }
        }
    }

    /**
     * Like the other checkbox handlers below, this reads the source button's selection on every
     * change event, so repeated events store the same value again.
     */
    final class MaintainAspectRatioHandler implements ChangeListener {
        /* Store the current status of the maintain aspect ratio property */
        @Override
        public void stateChanged(final ChangeEvent ev) {
            final AbstractButton maintainAspectRatio = (AbstractButton) ev.getSource();
            _properties.maintainAspectRatio.set(maintainAspectRatio.isSelected());
        }
    }
    
    final class ShowActiveVMDZonesHandler implements ChangeListener {
        /* Store the current status of the show Active VMD Zones property */
        @Override
        public void stateChanged(final ChangeEvent ev) {
            final AbstractButton showActiveVMDZones = (AbstractButton) ev.getSource();
            _properties.showVmdActivations.set(showActiveVMDZones.isSelected());
        }
    }
    
    final class ShowGraphicsOverlayHandler implements ChangeListener {
        @Override
        public void stateChanged(final ChangeEvent ev) {
            final AbstractButton showGraphicsOverlay = (AbstractButton) ev.getSource();
            _properties.showGraphicsOverlay.set(showGraphicsOverlay.isSelected());
        }
    }

    final class ShowVSDOverlayHandler implements ChangeListener {
        @Override
        public void stateChanged(final ChangeEvent ev) {
            final AbstractButton showVSDOverlay = (AbstractButton) ev.getSource();
            _properties.showVsdOverlay.set(showVSDOverlay.isSelected());
        }
    }
    
    final class Use24HourFormatHandler implements ChangeListener {
        @Override
        public void stateChanged(final ChangeEvent ev) {
            final AbstractButton use24HourFormat = (AbstractButton) ev.getSource();
            _properties.use24HourTimeFormat.set(use24HourFormat.isSelected());
        }
    }
    
    final class HideTimezoneHandler implements ChangeListener {
        /** {@inheritDoc} */
        @Override
        public void stateChanged(final ChangeEvent event) {
            _properties.hideTimezone.set(((AbstractButton) event.getSource()).isSelected());
        }
    }
    
    final class ShowGPSSpeedHandler implements ChangeListener {
        /** {@inheritDoc} */
        @Override
        public void stateChanged(final ChangeEvent event) {
            _properties.showGPSSpeed.set(((AbstractButton) event.getSource()).isSelected());
        }
    }  
    
    final class ShowRadarHandler implements ChangeListener {
           /** {@inheritDoc} */
           @Override
           public void stateChanged(final ChangeEvent event) {
               _properties.showRadar.set(((AbstractButton) event.getSource()).isSelected());
           }
    }
    
    final class ShowStorePresetButtonHandler implements ChangeListener {
        @Override
        public void stateChanged(final ChangeEvent ev) {
            final AbstractButton showStorePresetButton = (AbstractButton) ev.getSource();
            _properties.showStorePresetButton.set(showStorePresetButton.isSelected());
        }
    }

    final class ShowVideoRecordButtonHandler implements ChangeListener {
        @Override
        public void stateChanged(final ChangeEvent ev) {
            final AbstractButton showVideoRecordButton = (AbstractButton) ev.getSource();
            _properties.showVideoRecordButton.set(showVideoRecordButton.isSelected());
        }
    }
    
    final class ShowRawTelemetryCommandButtonHandler implements ChangeListener {
        @Override
        public void stateChanged(final ChangeEvent ev) {
            final AbstractButton showRawTelemetryCommandButton = (AbstractButton) ev.getSource();
            _properties.showRawTelemetryCommandButton.set(showRawTelemetryCommandButton.isSelected());
        }
    }    

    /**
     * Stores the size, then applies it to the viewer at once as both the current and the initial
     * title-bar size. Finally it asks the observer to refresh so dependent components pick up the
     * new size.
     */
    final class titleBarFontSizeHandler implements ChangeListener {
        @Override
        public void stateChanged(final ChangeEvent ev) {
            final JSpinner titleBarFontSize = (JSpinner) ev.getSource();
            final Integer integer = (Integer) titleBarFontSize.getValue();
            _properties.titleBarFontSize.set(integer);
            observer.getViewer().setTitleBarFontSize(integer);// Apply the font size change instantly.
            observer.getViewer().setInitialTitleBarFontSize(integer);
            observer.updateAfterOptionsChanges();// Update observer to ensure tooltips use new title bar font
        }
    }

    /**
     * The Integer cast holds because the spinner's model was built with int bounds.
     */
    final class BorderWidthHandler implements ChangeListener {
        @Override
        public void stateChanged(final ChangeEvent ev) {
            final JSpinner borderWidth = (JSpinner) ev.getSource();
            final Integer integer = (Integer) borderWidth.getValue();
            _properties.imagePanelBorderWidth.set(integer);
        }
    }

    final class ShowCamerasFromSElectedServerListener implements ChangeListener {
        @Override
        public void stateChanged(final ChangeEvent ev) {
            final AbstractButton showCamerasOnlyFromSelectedServer = (AbstractButton) ev.getSource();
            _properties.viewCamerasOnlyFromRequestedServer.set(showCamerasOnlyFromSelectedServer.isSelected());
        }
    }

    final class ToggleTimeoutListening implements ChangeListener {
        @Override
        public void stateChanged(final ChangeEvent ev) {
            final AbstractButton timeoutListeningOn = (AbstractButton) ev.getSource();
            _properties.timeoutListeningOn.set(timeoutListeningOn.isSelected());
            }
    }

    /**
     * The folder text fields are read-only, so events here come from browsing. setText replaces
     * the whole text, which fires a remove and then an insert. The property therefore briefly
     * holds an intermediate File before the final path.
     */
    final class ARCLogFolderHandler implements DocumentListener {
        @Override
        public void changedUpdate(final DocumentEvent ev) { updateARCLogFolderProperty(ev); }
        @Override
        public void insertUpdate(final DocumentEvent ev) { updateARCLogFolderProperty(ev); }
        @Override
        public void removeUpdate(final DocumentEvent ev) { updateARCLogFolderProperty(ev); }
        
        private void updateARCLogFolderProperty(final DocumentEvent ev) {
            final Document document = ev.getDocument();
            
            try {
                final String path = document.getText(0, document.getLength());

                _properties.arcParLogDirectory.set(new File(path));
            } catch (final BadLocationException ex) {
                Logger.getLogger(getClass()).error("", ex);
            }
        }
    }

    /**
     * Handles changes to the edp addresses property
     */
    final class AddressHandler implements DocumentListener {
        @Override
        public void changedUpdate(final DocumentEvent ev) { updateEDPAddress(ev); }
        @Override
        public void insertUpdate(final DocumentEvent ev) { updateEDPAddress(ev); }
        @Override
        public void removeUpdate(final DocumentEvent ev) { updateEDPAddress(ev); }
        /**
         * @param ev the document event to process
         */
        private void updateEDPAddress(final DocumentEvent ev) {
            // Runs on every keystroke, so edpAddresses follows the field continuously.
            // getEdpSettingsChanged later compares it with the snapshot taken when the dialog
            // opened.
            final Document doc = ev.getDocument();

            try {
                _properties.edpAddresses.set(doc.getText(0, doc.getLength()));
            } catch (final BadLocationException ex) {
                Logger.getLogger(getClass()).error("", ex);
            }
        }
    }

    final class GoogleEarthLinkHandler implements DocumentListener {
        @Override
        public void changedUpdate(final DocumentEvent ev) { updateGELinkLocationProperty(ev); }
        @Override
        public void insertUpdate(final DocumentEvent ev) { updateGELinkLocationProperty(ev); }
        @Override
        public void removeUpdate(final DocumentEvent ev) { updateGELinkLocationProperty(ev); }
        
        /**
         * Same pattern as ARCLogFolderHandler, storing the link folder chosen through browsing.
         */
        private void updateGELinkLocationProperty(final DocumentEvent ev) {
            final Document document = ev.getDocument();
            
            try {
                final String path = document.getText(0, document.getLength());

                _properties.googleEarthLinkDirectory.set(new File(path));
            } catch (final BadLocationException ex) {
                Logger.getLogger(getClass()).error("", ex);
            }
        }
    }

    /**
     * Stores the site folder as a File after each browse, following the same remove-then-insert
     * sequence as the other folder fields.
     */
    final class RootFolderHandler implements DocumentListener {
        @Override
        public void changedUpdate(final DocumentEvent ev) { updateServerFolderProperty(ev); }
        @Override
        public void insertUpdate(final DocumentEvent ev) { updateServerFolderProperty(ev); }
        @Override
        public void removeUpdate(final DocumentEvent ev) { updateServerFolderProperty(ev); }
        
        private void updateServerFolderProperty(final DocumentEvent ev) {
            final Document document = ev.getDocument();
            
            try {
                final String path = document.getText(0, document.getLength());

                _properties.serverDatabaseDirectory.set(new File(path));
            } catch (final BadLocationException ex) {
                Logger.getLogger(getClass()).error("", ex);
            }
        }
    }
    
    final class BlowfishKeyfileHandler implements DocumentListener {
        @Override
        public void changedUpdate(final DocumentEvent ev) { updateBlowfishKeyfileProperty(ev); }
        @Override
        public void insertUpdate(final DocumentEvent ev) { updateBlowfishKeyfileProperty(ev); }
        @Override
        public void removeUpdate(final DocumentEvent ev) { updateBlowfishKeyfileProperty(ev); }
        
        /**
         * Runs on every document change, including typing. It stores the path, then replaces the
         * static GenericVideoHeader.cipherKey: none for an empty path, otherwise whatever
         * FileProcessing.readToByteArray returns for that file. While a path is typed character by
         * character, each partial path is read in turn, and the last change decides the key.
         */
        private void updateBlowfishKeyfileProperty(final DocumentEvent ev) {
            final Document document = ev.getDocument();
            
            try {
                final String path = document.getText(0, document.getLength());
                
                _properties.blowfishKeyfile.set(path);
                Option<byte[]> cipherKey = _properties.blowfishKeyfile.get().isEmpty() ?
                    Option.<byte[]>none() : FileProcessing.readToByteArray(new File(_properties.blowfishKeyfile.get()));
                GenericVideoHeader.cipherKey = cipherKey;
            } catch (final BadLocationException ex) {
                Logger.getLogger(getClass()).error("", ex);
            }
        }
    }

    /**
     * Opens a chooser for the given field, starting where the field's text points. directoriesOnly
     * switches the chooser to folder mode, and filter holds zero or one file filter.
     */
    final class BrowseButtonHandler implements ActionListener {
        private final JTextField jTextField;
        private final boolean directoriesOnly;
        private final Option<FileFilter> filter;
        
        BrowseButtonHandler(final JTextField jTextField, final boolean directoriesOnly, final Option<FileFilter> filter) {
            this.jTextField =  jTextField;
            this.directoriesOnly = directoriesOnly;
            this.filter = filter;
        }
        
        public boolean directoriesOnly() { return directoriesOnly; }
        
        @Override
        public void actionPerformed(final ActionEvent ev) {            
            // Walks up from the field's path to the nearest existing directory. For example, it
            // goes from /data/logs/missing/x to /data/logs when only /data/logs exists. It falls
            // back to the user's home directory when no ancestor exists.
            File directory = new File(jTextField.getText());
            
            while (!directory.exists() || !directory.isDirectory()) {
                directory = directory.getParentFile();
                
                if (directory == null) {
                    directory = new File(System.getProperty("user.home"));
                    break;
                }
            }

            final JFileChooser jFileChooser = new JFileChooser(directory);

            // fj Option is iterable with zero or one element, so this sets the filter only when
            // one was supplied.
            for (final FileFilter f : filter)
                jFileChooser.setFileFilter(f);
            
            jFileChooser.setMultiSelectionEnabled(false);

            if (directoriesOnly())
                jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

            // The else binds to the inner if. On approval the selected file's path is used, and
            // only in folder mode does a missing selection fall back to the chooser's current
            // directory. Either setText fires the field's document listener, which stores the new
            // path in its property; cancelling leaves the field unchanged.
            if (jFileChooser.showOpenDialog(OptionsDialog.this) == JFileChooser.APPROVE_OPTION)
                if (jFileChooser.getSelectedFile() != null)
                    jTextField.setText(jFileChooser.getSelectedFile().getAbsolutePath());
                else if (directoriesOnly)
                    jTextField.setText(jFileChooser.getCurrentDirectory().getAbsolutePath());
        }
    }

    final class NumberOfEventsHandler implements ChangeListener {
        @Override
        public void stateChanged(final ChangeEvent ev) {
            final JSpinner numberOfEvents = (JSpinner) ev.getSource();
            Integer integer = (Integer) numberOfEvents.getValue();
            
            _properties.numberOfEvents.set(integer);
        }
    }

    final class EventPreAlarmSecondsHandler implements ChangeListener {
        @Override
        public void stateChanged(final ChangeEvent ev) {
            final JSpinner eventPreAlarmSeconds = (JSpinner) ev.getSource();
            final Integer integer = (Integer) eventPreAlarmSeconds.getValue();

            _properties.eventPreAlarm.set(integer);
        }
    }
    
    final class TimeoutTimeLimitHandler implements ChangeListener {
        @Override
        public void stateChanged(final ChangeEvent ev) {
            final JSpinner timeoutTimeLimitSpinner = (JSpinner) ev.getSource();
            // Converts minutes to milliseconds: 10 becomes 600000.
            final Integer integer = ((Integer)timeoutTimeLimitSpinner.getValue()) * 60000;

            _properties.timeoutTimeLimit.set(integer);
        }
    }

    final class TimeoutWarningLimitHandler implements ChangeListener {
        @Override
        public void stateChanged(final ChangeEvent ev) {
            final JSpinner timeoutWarningLimitSpinner = (JSpinner) ev.getSource();
            // Converts seconds to milliseconds: 55 becomes 55000.
            final Integer integer = ((Integer) timeoutWarningLimitSpinner.getValue()) * 1000;

            _properties.timeoutWarningLimit.set(integer);
        }
    }

    /**
     * Acts only on SELECTED events, so each change stores once rather than also on the DESELECTED
     * event for the old item. Indices 0 to 3 map to PLAY, PAUSED, FORWARD and REWIND, matching the
     * item order in createEventDatabaseOptions.
     */
    final class ActionOnEventHandler implements ItemListener {
        @Override
        public void itemStateChanged(final ItemEvent ev) {
            if (ev.getStateChange() == ItemEvent.SELECTED) {
                final JComboBox actionOnEventSelect = (JComboBox) ev.getSource();

                switch (actionOnEventSelect.getSelectedIndex()) {
                    case 0:
                        _properties.actionOnEventSelect.set(State.PLAY);
                        break;
                    case 1:
                        _properties.actionOnEventSelect.set(State.PAUSED);
                        break;
                    case 2:
                        _properties.actionOnEventSelect.set(State.FORWARD);
                        break;
                    case 3:
                        _properties.actionOnEventSelect.set(State.REWIND);
                        break;
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * Same pattern for the remote-event combo, whose five items in createARCOptions are PLAY,
     * LIVE, PAUSED, FORWARD and REWIND.
     */
    final class ActionOnRemoteEventHandler implements ItemListener {
        @Override
        public void itemStateChanged(final ItemEvent ev) {
            if (ev.getStateChange() == ItemEvent.SELECTED) {
                final JComboBox actionOnEventSelect = (JComboBox) ev.getSource();

                switch (actionOnEventSelect.getSelectedIndex()) {
                    case 0:
                        _properties.actionOnRemoteEvent.set(State.PLAY);
                        break;
                    case 1:
                        _properties.actionOnRemoteEvent.set(State.LIVE);
                        break;
                    case 2:
                        _properties.actionOnRemoteEvent.set(State.PAUSED);
                        break;
                    case 3:
                        _properties.actionOnRemoteEvent.set(State.FORWARD);
                        break;
                    case 4:
                        _properties.actionOnRemoteEvent.set(State.REWIND);
                        break;
                    default:
                        break;
                }
            }
        }
    }        

    /**
     * On a new selection, installs the geocoder in MapPanel's static slot and then stores
     * MapPanel's geocoder name as the provider. That is the same toString form
     * createLocationServiceTab matches when the dialog is next built. A SELECTED event with no
     * selected index throws IllegalStateException.
     */
    final class ActionOnLocationserviceEventHandler implements ItemListener {
        @Override
        public void itemStateChanged(final ItemEvent ev) {
            if (ev.getStateChange() == ItemEvent.SELECTED) {
                final JComboBox actionOnEventSelect = (JComboBox) ev.getSource();
                final int selectedIndex = actionOnEventSelect.getSelectedIndex();
                
                if (selectedIndex < 0)
                    throw new IllegalStateException(NO_LOCATION_SERVICE_SELECTED);
                
                final Geocoder geocoder = (Geocoder) actionOnEventSelect.getItemAt(selectedIndex);
                
                MapPanel.setGeoCoder(geocoder);
                _properties.locationProvider.set(MapPanel.getGeoCoder().toString());
                actionOnEventSelect.getEditor().setItem(MapPanel.getGeoCoder());
            }
        }
    }        
    
    /**
     * One spinner value is written to both timeouts, so this dialog always changes them together.
     */
    final class NetworkTimeoutHandler implements ChangeListener {
        /* Set the camera request timeout and connection timeout */
        @Override
        public void stateChanged(final ChangeEvent ev) {
            final JSpinner networkTimeout = (JSpinner) ev.getSource();
            final Integer integer = (Integer) networkTimeout.getValue();
            
            _properties.transmissionTimeout.set(integer);
            _properties.connectionTimeout.set(integer);
        }
    }

    final class SearchTimeoutHandler implements ChangeListener {
        @Override
        public void stateChanged(final ChangeEvent ev) {
            final JSpinner searchTimeout = (JSpinner) ev.getSource();
            final Integer integer = (Integer) searchTimeout.getValue();
            
            _properties.searchTimeout.set(integer);
        }
    }
    
    /**
     * Stores the chosen address string as the site-list advertising address on each new selection.
     * A SELECTED event with no selected index throws IllegalStateException.
     */
    final class NetworkAddressBoxListener implements ItemListener {
        @Override
        public void itemStateChanged(final ItemEvent ev) {
            if (ev.getStateChange() == ItemEvent.SELECTED) {
                final JComboBox actionOnEventSelect = (JComboBox) ev.getSource();
                final int selectedIndex = actionOnEventSelect.getSelectedIndex();
                
                if (selectedIndex < 0)
                    throw new IllegalStateException(NO_NETWORK_ADDRESS_SELECTED);
                
                final String ipAddress = (String) actionOnEventSelect.getItemAt(selectedIndex);
                
                _properties.sitelistAdvertisingNetworkAddress.set(ipAddress);
                actionOnEventSelect.getEditor().setItem(ipAddress);
            }
        }
    }

    /**
     * Casts the source to JCheckBox, so this handler must only be attached to a checkbox.
     */
    final class PlayWithFrameDropHandler implements ChangeListener {
        /*Set whether to play video with frame drop or not.*/
        @Override
        public void stateChanged(final ChangeEvent ev) {
            final JCheckBox playWithFrameDrop = (JCheckBox) ev.getSource();
            _properties.playWithFrameDrop.set(playWithFrameDrop.isSelected());
        }
    }    

    /**
     * If a transcode cell is being edited, stopCellEditing runs ParametersEditor's validation.
     * When it refuses, the method returns and the dialog stays open with the error already shown.
     * Otherwise the edit is committed, the toolbar location is stored from the combo, OK_OPTION is
     * recorded, and the dialog is disposed, which ends the modal wait in the caller.
     */
    final class OKButtonHandler implements ActionListener {
        @Override
        public void actionPerformed(final ActionEvent ev) {
            if (table.isEditing() && !table.getCellEditor().stopCellEditing())
                return;
            
            _properties.commandToolbarLocation.set(getControlToolBarLocation());
            
            setReturnCode(OK_OPTION);
            dispose();
        }
    }
    /**
     * Returns the same properties object that was passed in, already changed by the controls.
     */
    public ObserverProperties getProperties() { return _properties; }
    
    /**
     * Builds a fresh TranscodeProfiles from the table rows in row order, taking the name from
     * column 0 and the parameters from column 1. Call it after OK so a committed cell edit is
     * included.
     */
    public TranscodeProfiles getTranscodeProfiles() {
        TranscodeProfiles profiles = new TranscodeProfiles();
        
        for (int rowCount = transcodeProfileTableModel.getRowCount(), r = 0; r < rowCount; r++) {
            String name = (String) transcodeProfileTableModel.getValueAt(r, 0);
            String parameters = (String) transcodeProfileTableModel.getValueAt(r, 1);
            
            profiles.put(name, parameters);
        }
        
        return profiles;
    }

    /**
     * Clears the table and adds one row per profile, in the order keySet returns. Nothing else in
     * this class fills the table, so it starts empty until a caller passes profiles here.
     */
    public void setTranscodeProfiles(TranscodeProfiles profiles) {
        transcodeProfileTableModel.setRowCount(0);
        
        for (String key : profiles.keySet()) {
            String value = profiles.get(key);
            transcodeProfileTableModel.addRow(new Object[] {key, value});
        }
    }

    public int getReturnCode() { return _returnCode; }
    public void setReturnCode(final int returnCode) { _returnCode = returnCode; }
    
    /**
     * Opens a files-only chooser with the sequence and preset filters. addChoosableFileFilter
     * makes each newly added filter current, so the preset filter, added last, is active at first.
     * The start folder is the displayPresetDirectory property when the field text is under five
     * characters, for example ab. Otherwise it is the field's path, whose parent folder the
     * chooser uses when the path is a file. An approved selection is written to the field and
     * stored in displayPresetLocation.
     */
    final class LoadDisplayPresetHandler implements ActionListener {
        private final JTextField _presetPath;
        
        LoadDisplayPresetHandler(final JTextField pp) {
            _presetPath = pp;
        }
     
        @Override
        public void actionPerformed(final ActionEvent ev) {            

            final JFileChooser jFileChooser = new JFileChooser();
            jFileChooser.setDialogTitle(DISPLAY_PRESET_FILE_DIALOG_TITLE);
            jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            jFileChooser.addChoosableFileFilter(new DisplaySequenceFileFilter());
            jFileChooser.addChoosableFileFilter(new DisplayPresetFileFilter());
            String currentPath = "";
           if (_presetPath != null) {
               currentPath = _presetPath.getText();
           }
            if ((currentPath != null) && currentPath.length() < 5) {
               jFileChooser.setCurrentDirectory(getProperties().displayPresetDirectory.get());
            } else {
                final File displayPresetFile = new File(currentPath);
                 jFileChooser.setCurrentDirectory(displayPresetFile);
            }

            if (jFileChooser.showOpenDialog(getParent()) == JFileChooser.APPROVE_OPTION
                    && jFileChooser.getSelectedFile() != null) {
                if (jFileChooser.getSelectedFile() != null) {
                    _presetPath.setText(jFileChooser.getSelectedFile().getAbsolutePath());
                } else {
                    _presetPath.setText(jFileChooser.getCurrentDirectory().getAbsolutePath());
                }
                getProperties().displayPresetLocation.set(jFileChooser.getSelectedFile());
            }
        }
    }

    /**
     * Filter for display preset file types
     */
    static final class DisplayPresetFileFilter extends FileFilter {
        @Override
        public boolean accept(final File f) {
            // Directories are accepted so the user can navigate into them. Files must end in .odp
            // after English lower-casing, so .ODP matches too.
            return f.isDirectory() || f.getName().toLowerCase(Locale.ENGLISH).endsWith(".odp");
        }

        @Override
        public String getDescription() { return DISPLAY_PRESET_FILE_TITLE; }
    }

    /**
     * Filter for display sequence file types
     */
    static final class DisplaySequenceFileFilter extends FileFilter {
        @Override
        public boolean accept(final File f) {
            // Same rule for .ops sequence files: directories always pass, and the extension check
            // ignores case.
            return f.isDirectory() || f.getName().toLowerCase(Locale.ENGLISH).endsWith(".ops");
        }

        @Override
        public String getDescription() { return DISPLAY_SEQUENCE_FILE_TITLE; }
    }
    
    /**
     * Two String columns, name and parameters, of which only parameters can be edited. A profile
     * name is therefore fixed once added and changes only by deleting the row. containsProfile
     * compares names with Strings.equalsIgnoreCase and stops at the first match; the add dialog
     * uses it to reject duplicates.
     */
    private static final class TranscodeProfileTableModel extends DefaultTableModel {
        TranscodeProfileTableModel() {
            setColumnIdentifiers(new Object[] {NAME, PARAMETERS});
        }
        
        @Override
        public Class<String> getColumnClass(final int column) { return String.class; }
        
        @Override
        public boolean isCellEditable(final int row, final int column) {
            boolean editable = true;
            
            if (column == 0)
                editable = false;
            
            return editable;
        }
        
        public boolean containsProfile(final String name) {
            boolean containsProfile = false;
            
            for (int r = 0; r < getRowCount(); r++) {
                String existingName = (String) getValueAt(r, 0);
                
                if (Strings.equalsIgnoreCase(existingName, name)) {
                    containsProfile = true;
                    break;
                }
            }
            
            return containsProfile;
        }
    }
    
    /**
     * Keeps an invalid parameter string in the editor. When
     * TranscodeProfiles.isValidParameterString rejects the text, stopCellEditing shows an error
     * and returns false instead of committing, so JTable stays in editing mode. OKButtonHandler
     * relies on that false result to keep the dialog open.
     */
    private final class ParametersEditor extends DefaultCellEditor {
        ParametersEditor() {
            super(new JTextField());
        }

        @Override
        public boolean stopCellEditing() {
            boolean stopCellEditing = false;
            
            if (TranscodeProfiles.isValidParameterString((String) getCellEditorValue()))
                stopCellEditing = super.stopCellEditing();
            else
                JOptionPane.showMessageDialog(OptionsDialog.this, INVALID_PARAMETER_STRING, ERROR, JOptionPane.ERROR_MESSAGE);
            
            return stopCellEditing;
        }
    }
}

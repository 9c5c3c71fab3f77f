/*
 * Loads one resource bundle, named after this class, when the class is first initialised and
 * copies each needed entry into a public constant, so the Swing programs read display text through
 * plain static fields. Every constant is fixed at that moment for the JVM's default locale, so
 * changing the locale later leaves them as they were. fileChooserI18n pushes a subset of these
 * constants into the Swing UIManager defaults, so that file choosers and option panes built
 * afterwards show the same translated labels and button text.
 */
package uk.org.minerio.i18n;

import java.util.ResourceBundle;

import javax.swing.UIManager;

/**
 * Common localised strings shared by the MineRio Swing programs.
 */
@SuppressWarnings({"javadoc"})
public class Common
{
    // Must stay declared above every constant. Static initialisers run in source order, so a
    // constant placed above this line would see a null bundle and the class would fail to
    // initialise. getBundle resolves the base name uk.org.minerio.i18n.Common on the classpath for
    // the default locale, falling back through less specific locales to the base bundle. If none
    // is found it throws MissingResourceException, which surfaces as ExceptionInInitializerError
    // on first use of any constant.
    private final static ResourceBundle resources = ResourceBundle.getBundle(Common.class.getName());

    // Each constant calls getString with a fixed key. A key absent from every bundle in the
    // fallback chain throws MissingResourceException during class initialisation. Adding a
    // constant therefore needs its key in the base properties file at least.
    public final static String SHOW_DISCONNECTED_CAMERAS =
    resources.getString("ShowDisconnectedCameras");

    public final static String HIDE_DISCONNECTED_CAMERAS =
    resources.getString("HideDisconnectedCameras");

    public final static String DELETE =
    resources.getString("Delete");

    public final static String CANNOT_DELETE =
    resources.getString("CannotDelete");

    // The field name differs from its key: the entry read is ServerAlreadyExists, so renaming
    // either side must keep the key string in step with the properties files.
    public final static String TEMP_SERVER_ALREADY_EXISTS =
    resources.getString("ServerAlreadyExists");

    public final static String ADDRESS =
    resources.getString("Address");

    public final static String DIGEST =
    resources.getString("Digest");

    public static final String INVESTIGATOR_COMMENTS =
    resources.getString("InvestigatorComments");

    public static final String WATERMARKING_REPORT =
    resources.getString("WatermarkingReport");

    public static final String GENERATED =
    resources.getString("Generated");

    public static final String MACHINE_DETAILS =
    resources.getString("MachineDetails");

    public static final String FILE =
    resources.getString("File");

    public static final String START_OR_END =
    resources.getString("StartOrEnd");

    public static final String ENTRIES =
    resources.getString("Entries");

    public static final String CAMERAS =
    resources.getString("Cameras");

    public static final String WATERMARK_STEP =
    resources.getString("WatermarkStep");

    public static final String SIGNATURE =
    resources.getString("Signature");

    public static final String COMPLETE =
    resources.getString("Complete");
    
    public static final String SITES_DIRECTORY_UNAVAILABLE =
    resources.getString("SitesDirectoryUnavailable");

    public static final String BROWSE_TO_THE_LOCATION =
    resources.getString("BrowseToTheLocation");

    public static final String RETRY =
    resources.getString("Retry");

    public static final String CANCEL =
    resources.getString("Cancel");

    public static final String FROM =
    resources.getString("From");

    public static final String BROWSE =
    resources.getString("Browse");

    public static final String AVI =
    resources.getString("Avi");

    public static final String ERROR =
    resources.getString("Error");

    // This constant and those from here through YES, plus SAVE_IN and CANCEL, are copied into
    // UIManager by fileChooserI18n. Changing their bundle values changes file chooser and option
    // pane text as well.
    public static final String FILES_OF_TYPE =
    resources.getString("FilesOfType");

    public static final String LOOK_IN =
    resources.getString("LookIn");

    public static final String UP =
    resources.getString("Up");

    public static final String FILENAME =
    resources.getString("Filename");

    public static final String HOME =
    resources.getString("Home");

    public static final String NEW_FOLDER =
    resources.getString("NewFolder");

    public static final String LIST_VIEW =
    resources.getString("ListView");

    public static final String DETAILS_VIEW =
    resources.getString("DetailsView");

    public static final String SAVE =
    resources.getString("Save");

    public static final String OPEN =
    resources.getString("Open");

    public static final String UPDATE =
    resources.getString("Update");

    public static final String HELP =
    resources.getString("Help");

    public static final String NO =
    resources.getString("No");

    // The key is Ok, not OK; ResourceBundle keys are case-sensitive.
    public static final String OK =
    resources.getString("Ok");

    public static final String YES =
    resources.getString("Yes");

    public static final String VIEWER =
    resources.getString("Viewer");

    public static final String FILTERING =
    resources.getString("Filtering");

    public static final String TEXT_IN_IMAGE_HEADER_SEARCH =
    resources.getString("TextInImageHeaderSearch");

    public static final String TEXT =
    resources.getString("Text");

    public static final String ALARM_TYPE_FILTER =
    resources.getString("AlarmTypeFilter");

    public static final String APPLY =
    resources.getString("Apply");

    public static final String STOP =
    resources.getString("Stop");

    public static final String SAVE_IN =
    resources.getString("SaveIn");

    public static final String DATE_RANGE =
    resources.getString("DateRange");

    public static final String IMPORTING_VIDEO =
    resources.getString("ImportingVideo");

    public static final String SUCCESSFULLY_IMPORTED_VIDEO_PARTITION_FILE =
    resources.getString("SuccessfullyImportedVideoPartitionFile");

    public static final String XX_SUCCESSFUL_IMPORTS =
    resources.getString("XXSuccessfulImports");

    public static final String INCIDENT_FINDER =
    resources.getString("IncidentFinder");

    public static final String NO_MATCHING_RECORDS =
    resources.getString("NoMatchingRecords");

    public static final String FULL_SCREEN_DOUBLE_CLICK_TO_EXIT =
    resources.getString("FullScreenDoubleClickToExit");

    public static final String SELECT_DISC_WRITER =
    resources.getString("SelectDiscWriter");

    public static final String EVIDENCE_CD =
    resources.getString("EvidenceCd");

    public static final String EVIDENCE_DVD =
    resources.getString("EvidenceDvd");

    public static final String EXPORT_ISO =
    resources.getString("ExportIso");

    public static final String AVI_FOR_MEDIA_PLAYERS =
    resources.getString("AviForMediaPlayers");

    // The field name has no underscore but the key is ForceTranscode; when tracing a translation,
    // search by key rather than by field name.
    public static final String FORCETRANSCODE =
    resources.getString("ForceTranscode");

    public static final String EXPORT_FORMAT =
    resources.getString("ExportFormat");

    public static final String MAKE_SURE_THERE_IS_A_BLANK_DISC_IN_THE_DRIVE_BEFORE_PROCEEDING =
    resources.getString("MakeSureThereIsABlankDiscInTheDriveBeforeProceeding");

    public static final String EXPORTING =
    resources.getString("Exporting");

    public static final String CREATING_DVD_STRUCTURE =
    resources.getString("CreatingDvdStructure");

    public static final String BURNING_DVD =
    resources.getString("BurningDvd");

    public static final String EXPORTING_VIDEO =
    resources.getString("ExportingVideo");

    public static final String SCANNING_FOR_DISC_WRITERS =
    resources.getString("ScanningForDiscWriters");

    public static final String EXPORT_EVERYTHING_IN_THE_OPEN_PAR_FILES =
    resources.getString("ExportEverythingInTheOpenParFiles");

    public static final String EDIT_INTERACTIVE_MAP =
    resources.getString("EditInteractiveMap");

    public static final String BURNING_DISC_IMAGE =
    resources.getString("BurningDiscImage");

    public static final String AUTOMATICALLY_PLAY_VIDEO_FROM_NEW_DRIVES =
    resources.getString("AutomaticallyPlayVideoFromNewDrives");

    public static final String CANCEL_YOU_WILL_NOT_BE_ABLE_TO_SAVE_SITES =
    resources.getString("CancelYouWillNotBeAbleToSaveSites");

    public static final String CANNOT_REACH_XX =
    resources.getString("CannotReachXX");

    public static final String FILE_IS_CORRUPT =
    resources.getString("FileIsCorrupt");

    public static final String FTP_DETAILS_REQUIRED =
    resources.getString("FtpDetailsRequired");

    public static final String THIS_SEGMENT =
    resources.getString("ThisSegment");

    public static final String ALL_SEGMENTS =
    resources.getString("AllSegments");

    public static final String MAKE_ANOTHER_COPY =
    resources.getString("MakeAnotherCopy");

    public static final String AUDIO_MAPPING =
    resources.getString("AudioMapping");
    
    public static final String ADDRESS_IS_REQUIRED =
    resources.getString("AddressIsRequired");

    public static final String EXPORT =
    resources.getString("Export");

    public static final String IMPORT = 
    resources.getString("Import");

    public static final String NETWORK = 
    resources.getString("Network");

    public static final String COMMENTS = 
    resources.getString("Comments");
    
    public static final String DETAILS = 
    resources.getString("Details");
    
    public static final String SYSTEM = 
    resources.getString("System");

    /**
     * Make sure the static strings from this class are installed into the FileChooser I18N translation string table
     */
    public static void fileChooserI18n()
    {
        // UIManager.put stores these in the developer defaults, which take precedence over
        // look-and-feel defaults. JFileChooser and JOptionPane read them when their UI delegate is
        // installed, so call this before building any such component; components already built
        // keep their old text. Calling it again only rewrites the same values.
        UIManager.put("FileChooser.filesOfTypeLabelText", FILES_OF_TYPE);
        UIManager.put("FileChooser.lookInLabelText", LOOK_IN);
        UIManager.put("FileChooser.saveInLabelText", SAVE_IN);
        UIManager.put("FileChooser.upFolderToolTipText", UP);
        UIManager.put("FileChooser.fileNameLabelText", FILENAME);
        UIManager.put("FileChooser.homeFolderToolTipText", HOME);
        UIManager.put("FileChooser.newFolderToolTipText", NEW_FOLDER);
        UIManager.put("FileChooser.listViewButtonToolTipText", LIST_VIEW);
        UIManager.put("FileChooser.detailsViewButtonToolTipText", DETAILS_VIEW);
        // SAVE, OPEN, CANCEL, UPDATE and HELP serve as both button label and tooltip, so each
        // tooltip repeats its label.
        UIManager.put("FileChooser.saveButtonText", SAVE);
        UIManager.put("FileChooser.openButtonText", OPEN);
        UIManager.put("FileChooser.cancelButtonText", CANCEL);
        UIManager.put("FileChooser.updateButtonText", UPDATE);
        UIManager.put("FileChooser.helpButtonText", HELP);
        UIManager.put("FileChooser.saveButtonToolTipText", SAVE);
        UIManager.put("FileChooser.openButtonToolTipText", OPEN);
        UIManager.put("FileChooser.cancelButtonToolTipText", CANCEL);
        UIManager.put("FileChooser.updateButtonToolTipText", UPDATE);
        UIManager.put("FileChooser.helpButtonToolTipText", HELP);

        // The JOptionPane keys are separate from the FileChooser ones. CANCEL is set under both
        // prefixes so that dialogs and file choosers agree on the cancel text.
        UIManager.put("OptionPane.cancelButtonText", CANCEL);
        UIManager.put("OptionPane.noButtonText", NO);
        UIManager.put("OptionPane.okButtonText", OK);
        UIManager.put("OptionPane.yesButtonText", YES);
    }

}

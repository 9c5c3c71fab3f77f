/*
 * Holds the application's settings as typed Property objects over one Properties table, converting
 * each value to and from text so the whole set can be loaded from and stored to a file. Each
 * factory method pairs a to-string and a from-string function. The Property constructor writes the
 * default's text into the table's defaults, set writes converted text into the main table, and get
 * reads the main table, falls back to that default, and converts again on every call. load and
 * store touch only the main table, so only values that were set or loaded are persisted. The table
 * field must be initialized before any Property field, and several directory defaults are worked
 * out from the environment and the file system while the instance is being constructed.
 */
package uk.org.minerio.observer;

import fj.F;
import fj.Function;
import fj.P1;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import uk.org.minerio.branding.MineRioBrandingHelper;
import uk.org.minerio.control.Layout;
import uk.org.minerio.io.FileProcessing;
import uk.org.minerio.swing.JSiteTree;
import uk.org.minerio.swing.State;
import uk.org.minerio.util.PlatformUtilities;

/*
 * A collection of named properties for configuring Observer.
 * To change a property, call set on the property in question. To read a property, call get on it.
 */
public final class ObserverProperties
{
	/**
	 * Reads key/value lines into the main table, not the defaults, so each loaded key overrides
	 * its code default while keys missing from the stream keep their current value;
	 * Properties.load reads the stream as ISO 8859-1 and leaves it open for the caller to close.
	 */
	public void load(FileInputStream f) throws IOException
	{
		wrapped.load(f);
	}

	/**
	 * Writes only the main table, with s as the header comment; defaults are not written, so a
	 * property that was never set or loaded stays out of the file and keeps following its code
	 * default.
	 */
	public void store(FileOutputStream fos, String s) throws IOException
	{
		wrapped.store(fos, s);
	}

	/*
	 * A Properties which exposes its defaults backing store.
	 */
	private static final class WrappedProperties extends Properties
	{
		/**
		 * Fills the protected defaults field of Properties, so getProperty falls back to this
		 * table for any key absent from the main one; every Property constructor adds its default
		 * text here.
		 */
		private WrappedProperties()
		{
			defaults = new Properties();
		}

		/**
		 * Lets the outer class reach the protected defaults table, so a default can be registered
		 * without becoming an explicitly held value that store would write.
		 */
		Properties getDefaults()
		{
			return defaults;
		}
	}

	/*
	 * Properties fall into broad categories, and likewise, have similar requirements for how they become persistent.
	 * Here, persistence is done with string conversion.
	 */
	public final class Property<T>
	{
		/**
		 * The key the value is held and persisted under; keys are case-sensitive, and changing
		 * this string leaves values already saved under the old key unread.
		 */
		public final String name;
		public final T defaultValue;
		public final F<T, String> toString;
		/**
		 * Must accept every text that toString can produce and that a loaded file may hold,
		 * because get passes the stored or default text through it; text it cannot parse makes get
		 * throw.
		 */
		private final F<String, T> fromString;

		/**
		 * As an inner class, each Property writes into the enclosing object's wrapped table, so it
		 * can only be built once that field has been initialized.
		 */
		public Property(F<T, String> toString, F<String, T> fromString, final String name, final T defaultValue)
		{
			this.name = name;
			this.defaultValue = defaultValue;
			this.toString = toString;
			this.fromString = fromString;

			// The default is converted at once, so toString must handle defaultValue; for example,
			// opaque black becomes "-16777216". Two properties with the same name would overwrite
			// each other's default and share one stored value.
			wrapped.getDefaults().setProperty(name, toString.f(defaultValue));
		}

		public void set(T t)
		{
			// From here on store writes this key, even when the text equals the default.
			wrapped.setProperty(name, toString.f(t));
		}

		public T get()
		{
			// getProperty returns the set or loaded text, otherwise the default registered by the
			// constructor, which Hashtable cannot hold as null, so fromString always gets a
			// string; nothing is cached and each call parses again.
			return fromString.f(wrapped.getProperty(name));
		}

		/*
		 * Fake laziness
		 */
		public P1<T> getter()
		{
			// Each _1() calls get anew, so whoever holds the P1 sees the value current at
			// evaluation time rather than a snapshot taken here.
			return new P1<T>()
			{
				@Override
				public T _1()
				{
					return Property.this.get();
				}
			};
		}
	}

	/**
	 * Decimal text both ways; a hand-edited value such as "12px" or one outside the int range
	 * makes get throw NumberFormatException.
	 */
	private Property<Integer> intProperty(String name, int defaultValue)
	{
		return new Property<Integer>
				(
						new F<Integer, String>()
						{
							@Override
							public String f(Integer integer)
							{
								return String.valueOf(integer);
							}
						},
						new F<String, Integer>()
						{
							@Override
							public Integer f(String s)
							{
								return Integer.parseInt(s);
							}
						},
						name,
						defaultValue
				);
	}

	/**
	 * Boolean.valueOf gives true only for "true" in any letter case, so any other stored text,
	 * misspellings included, reads as false without an error.
	 */
	private Property<Boolean> booleanProperty(String name, boolean defaultValue)
	{
		return new Property<Boolean>
				(
						new F<Boolean, String>()
						{
							@Override
							public String f(Boolean aBoolean)
							{
								return String.valueOf(aBoolean);
							}
						},
						new F<String, Boolean>()
						{
							@Override
							public Boolean f(String s)
							{
								return Boolean.valueOf(s);
							}
						},
						name,
						defaultValue
				);
	}

	/**
	 * Writes PAUSED, REWIND, FORWARD and PLAY as "4", "3", "2" and "1", and any other state by its
	 * toString; reading accepts either form.
	 */
	private Property<State> stateProperty(String name, State defaultValue)
    {
        return new Property<State>
        (
            new F<State, String>()
            {
                @Override
                public String f(uk.org.minerio.swing.State e)
                {
                    switch (e)
                    {
                        case PAUSED: return "4";
                        case REWIND: return "3";
                        case FORWARD: return "2";
                        case PLAY: return "1";
                        default: return e.toString();
                    }
                }
            },
            new F<String, State>()
            {
                @Override
                public State f(String s)
                {
					// Matching by toString is tried first, so a digit is mapped by the checks
					// below only when no state prints as that digit; for example, set(REWIND)
					// stores "3", and the fallback returns REWIND.
					for (State state : State.values())
					{
						if (state.toString().equals(s))
						{
							return state;
						}
					}

                    // Check old values
                    if (s.equals("1"))
                    {
                        return State.PLAY;
                    }
                    else if (s.equals("2"))
                    {
                        return State.FORWARD;
                    }
                    else if (s.equals("3"))
                    {
                        return State.REWIND;
                    }
                    else if (s.equals("4"))
                    {
                        return State.PAUSED;
                    }

                    // Any other text, such as a misspelt state name, makes get throw
                    // IllegalArgumentException carrying that text.
                    throw new IllegalArgumentException(s);
                }
            },
            name,
            defaultValue
        );
    }

    /**
     * Reads a Locale from its toString() form, split on "_" into language, country and variant.
     */
    static final F<String, Locale> stringToLocale = new F<String, Locale>()
    {
        // The limit of 3 keeps any later underscores inside the variant, so "en_GB" gives new
        // Locale("en", "GB") and "de_DE_a_b" gives variant "a_b".
        @Override
        public Locale f(String s)
        {
            String[] parts = s.split("_", 3);
            return parts.length == 1 ? new Locale(parts[0])
                : parts.length == 2 ? new Locale(parts[0], parts[1])
                : new Locale(parts[0], parts[1], parts[2]);
        }
    };

    private Property<Locale> localeProperty(String name, Locale defaultValue)
    {
        return new Property<Locale>
        (
            new F<Locale, String>()
            {
                @Override
                public String f(Locale locale)
                {
                    // The Locale is stored as its toString() form, and the reader splits that
                    // string on "_" into language, country and variant.
                    return locale.toString();
                }
            },
            stringToLocale,
            name,
            defaultValue
        );
    }

    /**
     * getRGB packs the alpha into the top byte, so values are signed decimals: black becomes
     * "-16777216" and light grey (192,192,192) becomes "-4144960". The one-int Color constructor
     * reads them back as opaque colours, ignoring that byte.
     */
    private Property<Color> colorProperty(String name, Color defaultValue)
	{
		return new Property<Color>
				(
						new F<Color, String>()
						{
							@Override
							public String f(Color color)
							{
								return String.valueOf(color.getRGB());
							}
						},
						new F<String, Color>()
						{
							@Override
							public Color f(String s)
							{
								return new Color(Integer.parseInt(s));
							}
						},
						name,
						defaultValue
				);
	}

	/**
	 * A null File is written as an empty string and read back as new File(""), not null; other
	 * files are stored as absolute paths, so a relative File is resolved against the working
	 * directory at the time of set.
	 */
	private Property<File> fileProperty(String name, File defaultValue)
    {
        return new Property<File>
        (
            new F<File, String>()
            {
                @Override
                public String f(File file)
                {
                    return file == null
                        ? ""
                        : file.getAbsolutePath();
                }
            },
            new F<String, File>()
            {
                @Override
                public File f(String s)
                {
                    return new File(s);
                }
            },
            name,
            defaultValue
        );
    }
    
    /**
     * Constants are matched by their toString, the same text the writer produces; unknown text
     * makes get throw IllegalArgumentException.
     */
    private Property<JSiteTree.AlarmPlayPolicy> alarmPlayPolicyProperty(String name, JSiteTree.AlarmPlayPolicy defaultValue)
    {
        return new Property<JSiteTree.AlarmPlayPolicy>
        (
            new F<JSiteTree.AlarmPlayPolicy, String>()
            {
                @Override
                public String f(JSiteTree.AlarmPlayPolicy e)
                {
                    return e.toString();
                }
            },
            new F<String, JSiteTree.AlarmPlayPolicy>()
            {
                @Override
                public JSiteTree.AlarmPlayPolicy f(String s)
                {
					for (JSiteTree.AlarmPlayPolicy policy : JSiteTree.AlarmPlayPolicy.values())
					{
						if (policy.toString().equals(s))
						{
							return policy;
						}
					}

                    throw new IllegalArgumentException(s);
                }
            },
            name,
            defaultValue
        );
    }

	/*
	 * Commonly used, so another level of abstraction.
	 */
	private Property<String> stringProperty(String name, String defaultValue)
	{
		// The stored text is returned unchanged, so no value can fail to parse.
		return new Property<String>
				(
						Function.identity(),
						Function.identity(),
						name,
						defaultValue
				);
	}

	/**
	 * Stored as "width,height"; for example, Dimension(80, 64) becomes "80,64" and parses back to
	 * the same pair.
	 */
	private Property<Dimension> dimensionProperty(String name, Dimension defaultValue)
    {
        return new Property<Dimension>
        (
            new F<Dimension, String>()
            {
                @Override
                public String f(Dimension dimension)
                {
                    return dimension.width + "," + dimension.height;                    
                }
            },
            new F<String, Dimension>()
            {
                @Override
                public Dimension f(String s)
                {
                    if (s == null)
                    {
                        return null;
                    }

                    // Text without a comma makes dimensions[1] throw
                    // ArrayIndexOutOfBoundsException, and anything after a second comma is
                    // ignored.
                    String[] dimensions = s.split(",");
                    return new Dimension(Integer.parseInt(dimensions[0]), Integer.parseInt(dimensions[1]));
                }
            },
            name,
            defaultValue
        );
    }

	/**
     * Create a property which can be one of a specified range of values
     *
     * @param name propertyName
     * @param defaultValue
     * @param toString F for converting to a string
     * @param fromString F for converting from a string
     * @return Property which can be one of the predefined values
     */
	private <T> Property<T> oneOfSeveralProperty(String name, T defaultValue, F<T, String> toString, F<String, T> fromString)
	{
		// Adds no checking of its own; limiting the allowed values is left entirely to fromString,
		// as with stringToLevel below.
		return new Property<T>
		(
			toString,
			fromString,
			name,
			defaultValue
		);
	}

	/**
	 * Must stay above every Property field: instance initializers run in text order, and each
	 * Property constructor writes its default into this table, so a Property field declared
	 * earlier would find wrapped still null and construction would fail.
	 */
	private final WrappedProperties wrapped = new WrappedProperties();

	/**
	 * Static, so it is resolved once when the class initializes, before any instance default below
	 * reads it.
	 */
	private static final File appDataObserver = PlatformUtilities.getUserApplicationDataFolder("ObserVer");

	/**
	 * Each default below is evaluated once per instance while its field initializes, and it is
	 * what get returns until a value is set or loaded.
	 */
	public final Property<Integer> top = intProperty("top", 0);
	public final Property<Integer> left = intProperty("left", 0);
	public final Property<Integer> width = intProperty("width", 640);
	public final Property<Integer> height = intProperty("height", 480);
	public final Property<Boolean> maximized = booleanProperty("maximized", false);
	public final Property<Color> foregroundColor = colorProperty("foregroundColour", Color.black);
	public final Property<Color> backgroundColor = colorProperty("backgroundColour", Color.lightGray);
	public final Property<Integer> imagePanelBorderWidth = intProperty("imagePanelBorderWidth", 0);
	public final Property<String> locationProvider = stringProperty("locationProvider", "OpenStreetMap");
	public final Property<Boolean> use24HourTimeFormat = booleanProperty("use24HourTimeFormat", false);
    public final Property<Boolean> hideTimezone = booleanProperty("hideTimezone", false);
    public final Property<Boolean> showGPSSpeed = booleanProperty("showGPSSpeed", true);
    public final Property<Boolean> showRadar = booleanProperty("showRadar", true);
    public final Property<Integer> titleBarFontSize = intProperty("titleBarFontSize", 3);
    /**
     * Field names and keys need not match: this field is kept under "showMillisInPause", and
     * existing files are matched on the key string only.
     */
    public final Property<Boolean> showMillisecondsInPause = booleanProperty("showMillisInPause", false);
    public final Property<Boolean> showStreetAddress = booleanProperty("showStreetAddress", true);
    public final Property<Boolean> showVmdActivations = booleanProperty("showVMDActivations", false);
    public final Property<Boolean> showStorePresetButton = booleanProperty("showStorePresetButton", false);
    public final Property<Boolean> showRawTelemetryCommandButton = booleanProperty("showRawTelemetryCommandButton", false);
	public final Property<Integer> numberOfEvents = intProperty("numberOfEvents", 30);

    public final Property<Integer> eventPreAlarm = intProperty("eventPreAlarmSeconds", 0);

    /**
     * With nothing stored, the PLAY default reads back from the defaults table as "1" through
     * stateProperty's digit mapping.
     */
    public final Property<uk.org.minerio.swing.State> actionOnEventSelect =
            stateProperty("actionOnEventSelect", State.PLAY);

	public final Property<File> displayPresetDirectory = fileProperty("displayPresetDirectory", appDataObserver);
	/**
	 * getVideoDirectory and getImageDirectory run during field initialization; they read only
	 * system properties and environment variables, not other fields.
	 */
	public final Property<File> videoDirectory = fileProperty("videoDirectory", getVideoDirectory(appDataObserver));
	public final Property<File> parLogDirectory = fileProperty("parLogDirectory", appDataObserver);
	public final Property<File> imageDirectory = fileProperty("imageFileDirectory", getImageDirectory(appDataObserver));
	/**
	 * Resolving this default can probe the disk and copy a directory, and a failed copy makes the
	 * constructor throw.
	 */
	public final Property<File> serverDatabaseDirectory = fileProperty("serverDatabaseDirectory", serverDatabaseDirectory());

	public final Property<File> arcParLogDirectory = fileProperty("arcPARLogDirectory", new File(appDataObserver, "parlogs"));
	public final Property<File> googleEarthLinkDirectory = fileProperty("googleEarthLinkDirectory", appDataObserver);
	public final Property<Boolean> maintainAspectRatio = booleanProperty("maintainAspectRatio", false);

	public final Property<Integer> connectionTimeout = intProperty("connectionTimeout", 30);
	public final Property<Integer> searchTimeout = intProperty("searchTimeout", 10);
	public final Property<Integer> transmissionTimeout = intProperty("transmissionTimeout", 30);

	/**
	 * Keys such as "PlayWithFrameDrop" keep their capital letter, and because keys are
	 * case-sensitive a file holding "playWithFrameDrop" would not set this property.
	 */
	public final Property<Boolean> playWithFrameDrop = booleanProperty("PlayWithFrameDrop", false);

	// TODO
	// Are these still needed?

	public final Property<Integer> activityLogTop = intProperty("activityLogTop", 0);		// Activity log
	public final Property<Integer> activityLogLeft = intProperty("activityLogLeft", 0);		// Activity log
	public final Property<Integer> activityLogWidth = intProperty("activityLogWidth", 800);	// Activity log
	public final Property<Integer> activityLogHeight = intProperty("activityLogHeight", 600);	// Activity log
	public final Property<Integer> embeddedDataTop = intProperty("embeddedDataTop", 0);		// Embedded Data Window
	public final Property<Integer> embeddedDataLeft = intProperty("embeddedDataLeft", 0);	// Embedded Data Window
	public final Property<Integer> embeddedDataWidth = intProperty("embeddedDataWidth", 640);	// Embedded Data Window
	public final Property<Integer> embeddedDataHeight = intProperty("embeddedDataHeight", 480);	// Embedded Data Window
	public final Property<Integer> embeddedTextTop = intProperty("embeddedTextTop", 0);		// Embedded Text Window
	public final Property<Integer> embeddedTextLeft = intProperty("embeddedTextLeft", 0);	// Embedded Text Window
	public final Property<Integer> embeddedTextWidth = intProperty("embeddedTextWidth", 640);	// Embedded Text Window
	public final Property<Integer> embeddedTextHeight = intProperty("embeddedTextHeight", 480);	// Embedded Text Window

	/**
	 * 0 if no restriction
	 */
	public final Property<Integer> defaultBandwidth = intProperty("defaultBandwidth", 0);
	public final Property<String> defaultImageFormat = stringProperty("defaultImageFormat", "mp4");

	/**
	 * Use the image resolution strings from Observer. e.g. "max", "hi", "med" , "lo", "min" or "postage"
	 */
	public final Property<String> defaultSingleScreenResolution = stringProperty("defaultSingleScreenResolution", "hi");
	public final Property<String> defaultQuadResolution = stringProperty("defaultQuadResolution", "med");
	public final Property<String> defaultSixWayResolution = stringProperty("defaultSixWayResolution", "lo");
	public final Property<String> defaultNwayResolution = stringProperty("defaultNWayResolution", "lo");
	public final Property<String> defaultReplayResolution = stringProperty("defaultReplayResolution", "hi");


	public final Property<String> defaultMultiMode = stringProperty("defaultMultiMode", "0");

	/**
	 * If true, show placeholder images for disconnected cameras
	 */
	public final Property<Boolean> defaultShowDisconnectedCameras = booleanProperty("defaultShowDisconnectedCameras", false);

	/**
	 * If true, always show the telemetry controls in a site tree.
	 */
	public final Property<Boolean> defaultAlwaysShowTelemetryControls = booleanProperty("defaultAlwaysShowTelemetryControls", false);
	public final Property<Integer> defaultStartCamera = intProperty("defaultStartCam", 1);
	public final Property<Boolean> defaultWanMode = booleanProperty("defaultWanMode", false);
	public final Property<Integer> fastForwardMultiplier = intProperty("fastForwardMultiplier", 0);
	public final Property<File> downloadLocation = fileProperty("downloadLocation", appDataObserver);

	/**
	 *  Embedded Data enabled state is saved with the Data Statistics state.
	 */
	public final Property<Boolean> enableEmbeddedDataWithStats = booleanProperty("enableEmbbededDataWithStats", false);
	public final Property<String> selectedEventsView = stringProperty("selectedEventsView", "viewer");
	public final Property<String> edpAddresses = stringProperty("edpAddresses", "127.0.0.1");
	public final Property<Integer> edpPort = intProperty("edpPort", 8080);

	public final Property<Integer> embeddedDataStatsTop = intProperty("embeddedDataStatsTop", 0);			// Embedded data statistics
	public final Property<Integer> embeddedDataStatsLeft = intProperty("embeddedDataStatsLeft", 0);
	public final Property<Integer> embeddedDataStatsWidth = intProperty("embeddedDataStatsWidth", 480);
	public final Property<Integer> embeddedDataStatsHeight = intProperty("embeddedDataStatsHeight", 640);
	public final Property<Integer> embeddedDataStatsTopSplit = intProperty("embeddedDataStatsTopSplit", 200);
	public final Property<Integer> embeddedDataStatsBottomSplit = intProperty("embeddedDataStatsBottomSplit", 200);

	public final Property<Boolean> remoteEventListVisible = booleanProperty("remoteEventListOn", false);	// Remote Alarm Trigger
	public final Property<uk.org.minerio.swing.State> actionOnRemoteEvent = stateProperty("actionOnRemoteEvent", State.PLAY);
	public final Property<Boolean> showVsdOverlay = booleanProperty("drawVSDOverlay", false);
	public final Property<Boolean> showGraphicsOverlay = booleanProperty("drawGraphicsOverlay", false);
	/**
	 * Stored as "80,64" through dimensionProperty.
	 */
	public final Property<Dimension> defaultVmdResolution = dimensionProperty("defaultVMDResolution", new Dimension(80, 64));
	/**
	 * Key "DisplayPresetLocation" is distinct from "displayPresetDirectory" above, so the two
	 * properties keep separate values.
	 */
	public final Property<File> displayPresetLocation = fileProperty("DisplayPresetLocation", appDataObserver);
	public final Property<Boolean> embeddedDataStatsAlwaysOnTop = booleanProperty("embeddedDataStatsAlwaysOnTop", false);
	public final Property<Boolean> embeddedDataAlwaysOnTop = booleanProperty("embeddedDataAlwaysOnTop", false);
	public final Property<Boolean> embeddedTextAlwaysOnTop = booleanProperty("embeddedTextAlwaysOnTop", false);
	public final Property<Boolean> activityLogAlwaysOnTop = booleanProperty("ActivityLogAlwaysOnTop", false);
	public final Property<Boolean> toFrontOnAlarm = booleanProperty("ToFrontOnAlarm", true);
	public final Property<Boolean> keyboardVisible = booleanProperty("KeyboardVisible", true);
	public final Property<Boolean> siteTreeVisible = booleanProperty("SiteTreeVisible", true);
	public final Property<Integer> referenceImageTop = intProperty("refImTop", 224);
	public final Property<Integer> referenceImageLeft = intProperty("refImLeft", 320);
	public final Property<Integer> referenceImageWidth = intProperty("refImWidth", 320);
	public final Property<Integer> referenceImageHeight = intProperty("refImHeight", 256);
	public final Property<Boolean> referenceImageAlwaysOnTop = booleanProperty("refImAlwaysOnTop", false);
	public final Property<Integer> saveImTop = intProperty("saveImTop", 224);
	public final Property<Integer> saveImLeft = intProperty("saveImLeft", 320);
	public final Property<Integer> saveImWidth = intProperty("saveImWidth", 670);
	public final Property<Integer> saveImHeight = intProperty("saveImHeight", 630);
	public final Property<Integer> saveImSplitLocation = intProperty("saveImSplit", 131);
	public final Property<Integer> sequenceDialogTop = intProperty("seqDlgImTop", 224);
	public final Property<Integer> sequenceDialogLeft = intProperty("seqDlgImLeft", 320);
	public final Property<Integer> sequenceDialogWidth = intProperty("seqDlgImWidth", 364);
	public final Property<Integer> sequenceDialogHeight = intProperty("seqDlgImHeight", 308);
	public final Property<Boolean> sequenceDialogAlwaysOnTop = booleanProperty("seqDlgAlwaysOnTop", false);
	public final Property<String> commandToolbarLocation = stringProperty("CommandToolbarLocation", "North");
	public final Property<String> speedUnits = stringProperty("speedUnits", "Knots");

	/**
	 * true if, when disconnected, the blanking image should be displayed, false if the last received image should be retained
	 */
	public final Property<Boolean> useBlankingImageOnDisconnect = booleanProperty("useBlankingImageOnDisconnect", true);

	/**
	 * Allow the user to disable the video record button
	 */
	public final Property<Boolean> showVideoRecordButton = booleanProperty("showVideoRecordButton", true);

	/**
	 * Allow the user to disable the downloading of videos.
	 */
	public final Property<Boolean> disableVideoDownloads = booleanProperty("disableVideoDownloads", false);
	public final Property<Boolean> liveKeysVisible = booleanProperty("liveKeysVisible", true);
	public final Property<Boolean> fastForwardWithFrames = booleanProperty("fastForwardWithPFrames", false);
	public final Property<Boolean> automaticNetworkDiscovery = booleanProperty("automaticNetworkDiscovery", true);

	/**
	 * Keep zero-dimensions if not previously set
	 */
	public final Property<Integer> incidentFinderTop = intProperty("incidentFinderTop", 0);
	public final Property<Integer> incidentFinderLeft = intProperty("incidentFinderLeft", 0);
	public final Property<Integer> incidentFinderWidth = intProperty("incidentFinderWidth", 0);
	public final Property<Integer> incidentFinderHeight = intProperty("incidentFinderHeight", 0);
	public final Property<String> httpProxy = stringProperty("httpProxy", "");
	public final Property<Integer> httpProxyPort = intProperty("httpProxyPort", 0);
	public final Property<String> httpProxyUsername = stringProperty("httpProxyUsername", "");
	public final Property<String> httpProxyPassword = stringProperty("httpProxyPassword", "");
	public final Property<Boolean> autoPlay = booleanProperty("autoPlay", false);

	/**
	 * The address of the Update Server.
	 */
	public final Property<String> updateSite = stringProperty("updateSite", MineRioBrandingHelper.getUpdateSite());

	/**
	 * If true, suppress the dialog asking whether to send a report.
	 */
	public final Property<Boolean> sendErrorReportsAutomatically = booleanProperty("sendErrorReportsAutomatically", true);

	/**
     * Location of Blowfish decryption key file
     */
	public final Property<String> blowfishKeyfile = stringProperty("blowfishKeyfile", "");

	/**
	 * How to handle alarms
	 */
	public final Property<JSiteTree.AlarmPlayPolicy> alarmPlayPolicy = alarmPlayPolicyProperty("alarmPlayPolicy", JSiteTree.AlarmPlayPolicy.SECONDS);
	public final Property<Integer> alarmPolicyValue = intProperty("alarmPolicyValue", 6);

	public final Property<String> aviExportDirectory = stringProperty("aviExportDirectory", "");

	/**
	 * Chooses the application-data "sites" folder when the working directory has no "sites" or the
	 * application-data one already exists. Otherwise it keeps the working-directory folder if that
	 * directory is writable. Failing that, it copies the folder into application data and uses the
	 * copy.
	 */
	private static File serverDatabaseDirectory()
    {
        String newDefault = appDataObserver+File.separator+"sites";
        try
        {
            String userDir = System.getProperty("user.dir");
            String oldDefault = userDir+File.separator+"sites";
            boolean canWrite = canWriteToDir(userDir);

            // For example, with both folders present the new one wins at once, and the old one is
            // never probed for writability or copied.
            if (!(new File(oldDefault).exists()) || (new File(newDefault).exists()))
            {
                return new File(newDefault);
            }
            else if (canWrite)
            {
                return new File(oldDefault);
            }
            else
            {
                try
                {
                    FileProcessing.copyDirectory(new File(oldDefault), new File(newDefault));
                }
                catch (IOException e)
                {
                    // The copy failure becomes unchecked and escapes the field initializer, so
                    // constructing ObserverProperties fails.
                    throw new RuntimeException(e);
                }

                return new File(newDefault);
            }
        }
        catch (SecurityException exception)
        {
            // A SecurityException from reading user.dir or probing files is logged, and the
            // application-data folder is used without any copy.
            Logger.getLogger(ObserverProperties.class).error("", exception);
            return new File(newDefault);
        }
    }

    /**
     * Tests writability by creating and closing an empty deleteme.txt in the directory; the
     * finally block deletes that path in every case, so an existing file of that name is truncated
     * and removed. Any IOException, including FileNotFoundException when the file cannot be
     * created, gives false.
     */
    private static boolean canWriteToDir(String userDir)
    {
        File dummy = new File(userDir+File.separator + "deleteme.txt");

        try
        {
            new FileOutputStream(dummy).close();
            return true;
        }
        catch (FileNotFoundException ignored)
        {
            return false;
        }
        catch (IOException ignored)
        {
            return false;
        }
        finally
        {
            dummy.delete();
        }
    }

    /**
     * Only when os.name starts with "Linux" is the XDG pictures location used; on other systems
     * appDir is returned unchanged.
     */
    private File getImageDirectory(File appDir)
	{
		File saveDir = appDir;
		if(System.getProperty("os.name").startsWith("Linux")) {
			saveDir = getXdgDirectory("XDG_PICTURES_DIR", "Pictures");
		}
		return saveDir;
	}

	/**
	 * Same rule as getImageDirectory, using the videos variable and the "Videos" fallback.
	 */
	private File getVideoDirectory(File appDir)
	{
		File saveDir = appDir;
		if(System.getProperty("os.name").startsWith("Linux")) {
			saveDir = getXdgDirectory("XDG_VIDEOS_DIR", "Videos");
		}
		return saveDir;
	}

	/**
	 * An unset or empty variable falls back to defaultName under HOME; for example, with HOME
	 * /home/u and no XDG_VIDEOS_DIR this gives /home/u/Videos. If HOME is also unset, new
	 * File(null) throws NullPointerException.
	 */
	private File getXdgDirectory(String envname, String defaultName)
	{
		String xdgDir = System.getenv(envname);
		File saveDir;
		if(xdgDir != null && xdgDir.length() > 0) {
			saveDir = new File(xdgDir);
		} else {
			File homeDir = new File(System.getenv("HOME"));
			saveDir = new File(homeDir, defaultName);
		}
		return saveDir;
	}

	private static final F<Level, String> levelToString = new F<Level, String>()
    {
        @Override
        public String f(Level level) { return level.toString(); }
    };

	/**
	 * Level.toLevel returns DEBUG for text it does not recognize, so a bad stored level quietly
	 * becomes DEBUG instead of throwing.
	 */
	private static final F<String, Level> stringToLevel = new F<String, Level>()
    {
        @Override
        public Level f(String s) { return Level.toLevel(s); }
    };
	/**
	 * The INFO default is registered as the text "INFO" and parsed back through stringToLevel.
	 */
	public final Property<Level> loggingLevel = oneOfSeveralProperty("loggingLevel", Level.INFO, levelToString, stringToLevel);

	/*
	 * This setting refers to sites seen on the advertising network only.
	 */
	public final Property<Boolean> viewCamerasOnlyFromRequestedServer = booleanProperty("viewCamerasOnlyFromRequestedServer", false);
	public final Property<String> sitelistAdvertisingNetworkAddress = stringProperty("sitelistAdvertisingNetworkAddress", "127.0.0.1");
	/*
	 * Read audio from both the audio array and the dictionary to avoid duplicate alarm audio.
	 * (Only affects .av3.)
	 */
	public final Property<Boolean> parFileAvoidDuplicateAudioRecord = booleanProperty("parFileAvoidDuplicateAudioRecord", true);
	/*
	 * Do not play audio frames with duplicate times. (Not just those from resending a subset
	 * of the audio array).
	 */
	public final Property<Boolean> skipDuplicateAudioDuringPlaybackOrLive = booleanProperty("skipDuplicateAudioDuringPlaybackOrLive", false);

	/**
	 * Whether to automatically play the audio when the video starts.
	 */
	public final Property<Boolean> autoPlayAudio = booleanProperty("autoPlayAudio", false);

	/**
	 * Maximum layout allowed during playback if Avatar can change the layout.
	 * Option specified by Layout.toString().
	 */
	public final Property<String> maxLayoutInPlayback = stringProperty("maxLayoutInPlayback", Layout.QUAD.toString());

	/**
	 * User wants to see a warning before Avatar changes playback to the requested layout
	 */
	public final Property<Boolean> showLayoutChangeWarning = booleanProperty("showLayoutChangeWarning", true);

	/**
	 * Skip displaying frames during playback
	 */
	public final Property<Boolean> skipFramesDuringPlayback = booleanProperty("skipFramesDuringPlayback", true);

	/**
	 * Do not warn the user about the temporary image server being deleted
	 */
	public final Property<Boolean> noWarnAboutTemporaryImageServerOnExit = booleanProperty("noWarnAboutTemporaryImageServerOnExit", true);

	/**
	 * Show the Embedded Text panel overlaid in the players
	 */
	public final Property<Boolean> showEmbeddedTextOverlay = booleanProperty("showEmbeddedTextOverlay", false);

	/**
	 * Do not split embedded text over multiple lines
	 */
	public final Property<Boolean> showSingleLineOnly = booleanProperty("showSingleLineOnly", false);
	
	/**
	* Truncate the comment count field to avoid overlap with the date
	* field
	*/
	public final Property<Boolean> truncateCommentCount = booleanProperty("truncateCommentCount", true);
	
    /*
     * Defines whether timeout listening is on or off.
     */
	public final Property<Boolean> timeoutListeningOn = booleanProperty("timeoutListeningOn", false);

    /*
     * Defines the length of time in ms that the CmdTimeoutListener should allow to pass
     * in which no Command is sent before initialising a notification.
     */
    public final Property<Integer> timeoutTimeLimit = intProperty("timeoutTimeLimit", 900000);

    /*
     * Defines the warning time limit (also in ms)
     */
    public final Property<Integer> timeoutWarningLimit = intProperty("timeoutWarningLimit", 55000);

	/**
	 * The default is Locale.getDefault() at construction time, so with nothing stored this follows
	 * the JVM's default locale as it was when the instance was built.
	 */
	public final Property<Locale> userLocale = localeProperty("userLocale", Locale.getDefault());

	/*
	 * Whether to export just an ISO file, or an ISO file and HTML viewer.
	 */
	public final Property<Boolean> exportIsoOnly = booleanProperty("exportIsoOnly", false);

	/**
	* Indicates if the telemetry controls should be enabled in multi-way presets. This is disabled by default.
	*/
	public final Property<Boolean> enableTelemetryInMultiway = booleanProperty("enableTelemetryInMultiway", false);
}

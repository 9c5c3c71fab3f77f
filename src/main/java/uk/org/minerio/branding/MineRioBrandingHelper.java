package uk.org.minerio.branding;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.UIManager;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.util.ResourceHelper;

/**
 *  This is a helper class to allow default branding substitution for the minerio brand.
 * This class should be customised to for your particular solution.
 * <p>
 * The class uses the default properties file branding.properties
  * All images and text are located in that file
 */
@SuppressWarnings({"UnusedDeclaration", "MagicNumber", "StringConcatenation"})
public final class MineRioBrandingHelper
{
    // Primary properties name; when it cannot be loaded, the constructor retries it under
    // "vanilla/".
    public static final String BRANDING_PROPERTIES_FILE = "branding.properties";

    //property file field name keys.  These field names are fixed and always need to be present.
    //they are used as keys for this class as branded fields
    //they may be substituted when rebranding
    public static final String IDLE_IMAGE_FILE = "IDLE_IMAGE_FILE";
    public static final String CORPORATE_ICON = "CORPORATE_ICON";
    public static final String GOTO_WEB_SITE_LINK = "GOTO_WEB_SITE_LINK";
    public static final String COPRORATE_LOGO = "COPRORATE_LOGO";
    public static final String BLANKING_IMAGE_FILE = "BLANKING_IMAGE_FILE";
    public static final String TIMEOUT_IMAGE_FILE = "TIMEOUT_IMAGE_FILE";
    public static final String UPDATE_SITE = "UPDATE_SITE";

    // Static and shared by the static accessors below; it is only filled when the singleton is
    // first built by getBrandingHelper.
    private static Properties brandingProperties;
    // Prefix put in front of every property value when a resource is resolved. It becomes
    // "vanilla/" when the fallback file is used, so images are found beside the properties that
    // named them; e.g. value "idle.png" resolves as "vanilla/idle.png".
    private String defaultDirectory = "";

    private static MineRioBrandingHelper myBranding;
    // Created when the class loads; the constructor only gives it the corporate icon.
    private final static JFrame applicationIconFrame = new JFrame();

    /**
     * private constructor - this is a singleton
     */
    private MineRioBrandingHelper()
    {
        ResourceHelper resourceHelper = ResourceHelper.getResourceHelper();

        // Add anchor classes to class loaders
        try
        {
            // Registered before any lookup below so the properties and images can be resolved
            // through it. A missing anchor class is logged rather than thrown, leaving this
            // class's own loader on the next line.
            resourceHelper.addClassLoader(uk.org.minerio.branding.BrandingAnchor.class);
        }
        catch(NoClassDefFoundError ncdfex)
        {
            Logger.getLogger(getClass()).error("",ncdfex);
        }
        resourceHelper.addClassLoader(MineRioBrandingHelper.class);


        //branding.properties should be in the branding package. Fallback to using the vanilla
        try
        {
            // An IOException here leaves the field null, which the check below treats the same as
            // a missing file.
            brandingProperties = ResourceHelper.getProperties(BRANDING_PROPERTIES_FILE);
        }
        catch(IOException ex1)
        {
            Logger.getLogger(getClass()).error("",ex1);
        }
        if(brandingProperties == null)
        {
            defaultDirectory = "vanilla/";
            try
            {
                brandingProperties = ResourceHelper.getProperties(defaultDirectory + BRANDING_PROPERTIES_FILE);
            }
            catch(IOException ex1)
            {
                Logger.getLogger(getClass()).error("",ex1);
            }
        }
        // getCorporateIcon returns null when no properties were loaded, which keeps
        // getCorporateIconImage from being reached in that case.
        if(getCorporateIcon() != null) applicationIconFrame.setIconImage(getCorporateIconImage());
    }

    /**
     * returns an instance of the branding helper
     * @return the singleton instance
     */
    public static MineRioBrandingHelper getBrandingHelper()
    {
        if (myBranding==null)
        {
            synchronized (MineRioBrandingHelper.class)
            {
                // Checked again inside the lock so two threads racing on the first call build only
                // one instance.
                if (myBranding==null)
                {
                    myBranding = new MineRioBrandingHelper();
                }
            }
        }
        return myBranding;
    }

    /**
     * @return the URL of the idle image
     */
    public URL getIdleImageUrl()
    {
        return getUrl(IDLE_IMAGE_FILE);
    }

    /**
     * @return the timeout image
     */
    public BufferedImage getTimeoutImage()
    {
        return getImage(TIMEOUT_IMAGE_FILE);
    }

    /**
     * @return the blanking image
     */
    public BufferedImage getBlankingImage()
    {
        return getImage(BLANKING_IMAGE_FILE);
    }

    /**
     * @return the corporate icon's image
     */
    public BufferedImage getCorporateIconImage()
    {
        return getImage(CORPORATE_ICON);
    }

    /**
     * @return the corporate icon
     */
    public ImageIcon getCorporateIcon()
    {
        return getIcon(CORPORATE_ICON);
    }
    /**
     * @return the corporate logo
     */
    public ImageIcon getCorporateLogoIcon()
    {
        return getIcon(COPRORATE_LOGO);
    }

    /**
     * @return the web site link
     */
    public static String getWebsiteAddress() {
        return brandingProperties.getProperty(GOTO_WEB_SITE_LINK);
    }

    /**
     * @return the update software link
     */
    public static String getUpdateSite() {
        return brandingProperties.getProperty(UPDATE_SITE);
    }

    /**
     * This accessor is used to add the corporate icon to the task bar for the
     * application
     * @return the corporate icon held in a JFrame
     */
    @SuppressWarnings({"StaticVariableMayNotBeInitialized", "NonThreadSafeLazyInitialization"})
    public static JFrame getApplicationIconJFrame()
    {
        return applicationIconFrame;
    }

    /**
     * Sets the laF to the native laF
     */
    public static void setLookAndFeel()
    {
        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch(Exception ex2)
        {
            Logger.getLogger(MineRioBrandingHelper.class).error("",ex2);
        }
       
    }

    /**
     * return the branding properties file
     * @return the branding properties
     */
    public static Properties getProperties()
    {
        return brandingProperties;
    }

    /**
     * retrieve an image from the image in the major property prop
     * @param prop the property key
     * @return the own resource image
     */
    private BufferedImage getImage(String prop)
    {
        BufferedImage bi = null;
        try
        {
            // The IOException is logged and null is returned, so callers must accept a null image.
            bi = ResourceHelper.getImage(defaultDirectory + brandingProperties.getProperty(prop));
        }
        catch(IOException ex)
        {
            Logger.getLogger(getClass()).error("",ex);
        }
        return bi;
    }

    /**
     * returns an image icon from within the application resources
     * @param prop the property key
     * @return the own resource ImageIcon
     */
    @Nullable
    private ImageIcon getIcon(String prop)
    {
        // Of the lookup helpers, only this one checks for missing properties and returns null
        // instead of resolving a path.
        if(brandingProperties != null)
        {
            return ResourceHelper.getIcon(defaultDirectory + brandingProperties.getProperty(prop));
        }
        else
        {
            return null;
        }
    }

    /**
     * returns a url of an own resouce
     * @param prop property key
     * @return the URL
     */
    private URL getUrl(String prop)
    {
        return ResourceHelper.getUrl(defaultDirectory + brandingProperties.getProperty(prop));
    }
}

package uk.org.minerio.util;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.jetbrains.annotations.Nullable;

/**
 * Handles the loading of resources from the classpath, whether in a normal jar, 'dynamic' jar, or from a project directory.
 */
public class ResourceHelper {

	/** Instance of ResourceHelper */
	private volatile static ResourceHelper manager = null;

    /** Cache of loaded URLs, indexed by the resource name */
    private Map<String, URL> resourceUrlCache = new HashMap<String, URL>();

    /****************************************************************************/

	/**
	 * Private constructor
	 */
	private ResourceHelper() {}

   /****************************************************************************/
    /** List of class loaders to get resources from */
	private final ArrayList loaders = new ArrayList();

   /****************************************************************************/
	/**
	 *	 Gets an instance of this class. Uses double-checked locking.
	 *
	 *	@return		The instance of this singleton class
	 */
	public static ResourceHelper getResourceHelper() {

		// The second null test stops two threads that both passed the first one from each creating
		// an instance. The volatile on manager lets threads that skip the lock see a fully built
		// instance.
		if (manager == null) {
			synchronized (ResourceHelper.class)	{
				if (manager == null) {
					manager = new ResourceHelper();
				}
			}
		}

		return manager;
	}

    /****************************************************************************/

    /**
     * Convenience method
     */
    public static ImageIcon getIcon(String name) {
        return ResourceHelper.getResourceHelper().getResourceAsIcon(name);
    }

    /****************************************************************************/

    /**
     * Convenience method
     */
    public static java.awt.image.BufferedImage getImage(String name) throws IOException {
        return ResourceHelper.getResourceHelper().getResourceAsImage(name);
    }

    /****************************************************************************/

    /**
     * Convenience method
     */
    public static java.io.InputStream getInputStream(String name) {
        return ResourceHelper.getResourceHelper().getResourceAsStream(name);
    }

    /****************************************************************************/

    /**
     * Convenience method
     */
    public static java.util.Properties getProperties(String name) throws IOException {
        return ResourceHelper.getResourceHelper().getResourceAsProperties(name);
    }

    /****************************************************************************/

    /**
     * Convenience method
     */
    public static String getText(String name) throws IOException {
        return ResourceHelper.getResourceHelper().getResourceAsString(name);
    }

    /****************************************************************************/

    /**
     * Convenience method
     */
    public static java.net.URL getUrl(String name) {
        return ResourceHelper.getResourceHelper().getResourceAsUrl(name);
    }

    /****************************************************************************/

	/**
	 * Returns the specified resource in an ImageIcon. Null is returned if no resource found.
     * @param name Name of resource to obtain.
	 */
    @Nullable
	public ImageIcon getResourceAsIcon(String name) {
        ImageIcon icon = null;
        URL url = getResource(name);

        if (url == null) {
            icon = null;
        } else {
            icon = new ImageIcon(url);
        }

		return icon;
	}

    /****************************************************************************/

	/**
	 * Returns the specified resource in a BufferedImage. Null is returned if no resource found.
     * @param name Name of resource to obtain.
	 */
    @Nullable
	public BufferedImage getResourceAsImage(String name) throws IOException {
        BufferedImage img = null;
        URL url = getResource(name);

        if (url == null) {
           img = null;
        } else {
           // ImageIO.read returns null when no installed reader handles the format, so null can
           // also mean an image that could not be decoded.
           img = ImageIO.read(url);
        }

		return img;
	}

    /****************************************************************************/

    /**
     * Returns a property list loaded from the resource stream.
     * Null is returned if no resource found. If reading fails, the properties
     * loaded so far are returned.
     * @param name Name of resource
     */
    @Nullable
    public Properties getResourceAsProperties(String name) throws IOException {

       InputStream in = null;
       Properties props = new Properties();

       try {

          in = getResourceStream(name);
          // A missing resource gives null, but an empty resource gives an empty Properties.
          if (in == null) { return null; }
          props.load(in);
          in.close();

       } catch (IOException ex) {

          // A failed read is not rethrown. The entries loaded before the failure are returned, and
          // the stream is closed here because the close in the try block was skipped or failed.
          if (in != null) { try { in.close(); } catch (IOException x) { } }
       }

       return props;
    }

    /****************************************************************************/

    /**
     * Loads resource of name loading via stream
     */
	public InputStream getResourceAsStream(String name) {

		return getResourceStream(name);
    }

    /****************************************************************************/

    /**
     * Returns a string of the specified resource. Null is returned if no resource found.
     * This is useful for loading resources such as HTML or XML files etc. This can
     * be passed to <code>javax.swing.JTextPane#setText()</code> on an HTMLEditorKit to represent
     * a real HTML page etc. The string can also be used as input to an XML DOM.
     */
    @Nullable
	public String getResourceAsString(String name) throws IOException {

		String strResource = null;
        InputStream in = getResourceStream(name);

		// If resource found, read it into a string using InputStreamReader
		if (in == null) {
            strResource = null;
        } else {
            strResource = getInputStreamAsString(in);

		}

		return strResource;
	}

    /****************************************************************************/

	/**
	 * Returns the specified resource. Null is returned if no resource found.
	 */
    @Nullable
	public URL getResourceAsUrl(String name) {

	   URL url = getResource(name);

		if (url == null) {
            url = null;
        }

		return url;
	}

    /****************************************************************************/

	/**
	 * This method adds the classloader of class <code>classToLoad</code> to the
     * list of class loaders in this ResourceHelper. This loader can then be
     * used to obtain resources with the <code>getResourceAs*()</code> methods
	 */
	public boolean addClassLoader(Class classToLoad) {
        boolean retBool = false;
        ClassLoader cl;

        // Classes from the bootstrap loader have a null loader, so they can't be added and false
        // is returned. The same loader can be added twice and is then asked twice.
        cl = classToLoad.getClassLoader();

        if (cl != null) {
            loaders.add(cl);
            retBool = true;
        }

        return retBool;
	}

    /****************************************************************************/

	/**
	 * Reads the whole stream into a string and closes it.
	 */
    private static String getInputStreamAsString(InputStream inStream) throws IOException {

       InputStreamReader in = null;
       StringBuffer text = new StringBuffer();

       try {
          // Read the resource
          in = new InputStreamReader(inStream);

          char[] buffer = new char[4096];

          int bytes_read;
          while ((bytes_read = in.read(buffer)) != -1) {
            text.append(new String(buffer, 0, bytes_read));
          }

          in.close();
       } catch (IOException ex) {
         // The stream is closed before the rethrow, so it is always closed when this method
         // returns.
         if (in != null) { try { in.close(); } catch (IOException x) {} }
         throw ex;
       }
       return text.toString();
    }

    /****************************************************************************/

	/**
	 * Works through each classloader, obtaining stream resources
	 */
    @Nullable
	private InputStream getResourceStream(String name) {
		InputStream in;

		in = null;

		// Loaders are tried in the order they were added and the first non-null stream is
		// returned, unlike getResource where the last loader wins. With no loaders added, every
		// name gives null.
		for (Object tmpLoader : loaders) {
            ClassLoader loader = (ClassLoader)tmpLoader;

            in = loader.getResourceAsStream(name);
			if (in != null) break;
		}

		return in;
	}

    /****************************************************************************/

    /**
	 * Works through each classloader, obtaining URL resources. Found URLs are stored in
     * <code>resourceUrlCache</code>.
	 */
    @Nullable
	private URL getResource(String name) {
		URL url;

        // Only hits are cached, so a name that no loader has is searched across every loader on
        // each call. The loop does not stop at the first hit, so when several loaders have the
        // name, the last one in the list gives the cached URL.
        if (!resourceUrlCache.containsKey(name)) {
            for (Object tmpLoader : loaders) {
                ClassLoader loader = (ClassLoader)tmpLoader;

                url = loader.getResource(name);
                if (url != null) {
                    resourceUrlCache.put(name, url);
                }
            }
        }

        if (resourceUrlCache.containsKey(name)) {
            url = resourceUrlCache.get(name);
        } else {
            url = null;
        }

		return url;
	}
}

package uk.org.minerio.swing;

import java.awt.Image;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 *  The class <b>JDownloadDialogBeanInfo</b> provides Bean Info for JDownloadDialog.
 *
 * @see java.beans.SimpleBeanInfo
 *
 */
public class JDownloadDialogBeanInfo extends SimpleBeanInfo
{
  private static Logger log = Logger.getLogger(JDownloadDialogBeanInfo.class);

  private Class beanClass = JDownloadDialog.class;

  public JDownloadDialogBeanInfo()
  {
    iconColor16x16Filename = null;
    // Only the 32x32 colour icon is provided, so the other icon kinds return null.
    iconColor32x32Filename = "JDownloadDialog.gif";
    iconMono16x16Filename = null;
    iconMono32x32Filename = null;
  }

  /**
   *  Gets the bean's <code>PropertyDescriptor</code>s.
   *
   * @return An array of PropertyDescriptors describing the editable
   * properties supported by this bean.  May return null if the
   * information should be obtained by automatic analysis.
   * <p>
   * If a property is indexed, then its entry in the result array will
   * belong to the IndexedPropertyDescriptor subclass of PropertyDescriptor.
   * A client of getPropertyDescriptors can use "instanceof" to check
   * if a given PropertyDescriptor is an IndexedPropertyDescriptor.
   */
  @Override
  public PropertyDescriptor[] getPropertyDescriptors()
  {
    // A PropertyDescriptor fails with IntrospectionException if JDownloadDialog lacks the
    // getControlSet or setControlSet accessor.
    try
    {
      PropertyDescriptor _controlSet = new PropertyDescriptor("controlSet" , beanClass, "getControlSet", "setControlSet");

      PropertyDescriptor[] pds = new PropertyDescriptor[] { _controlSet};

      return pds;
    }
    catch (IntrospectionException ex)
    {
      if (log.isEnabledFor(Level.DEBUG))
      {
      	log.debug(ex.getMessage());
      }
      // Returning null tells the bean tools to fall back on automatic introspection.
      return null;
    }
  }

  /**
   *  This method returns an image object that can be used to
   *  represent the bean in toolboxes, toolbars, etc.   Icon images
   *  will typically be GIFs, but may in future include other formats.
   * <p>
   *  Beans aren't required to provide icons and may return null from
   *  this method.
   * <p>
   *  There are four possible flavors of icons (16x16 color,
   *  32x32 color, 16x16 mono, 32x32 mono).  If a bean choses to only
   *  support a single icon we recommend supporting 16x16 color.
   * <p>
   *  We recommend that icons have a "transparent" background
   *  so they can be rendered onto an existing background.
   *
   * @param  iconKind The kind of icon requested.  This
   *       should be one of the constant values ICON_COLOR_16x16, ICON_COLOR_32x32,
   *       ICON_MONO_16x16, or ICON_MONO_32x32.
   * @return  An image object representing the requested icon.  May
   *       return null if no suitable icon is available.
   */
  @Override
  public Image getIcon(int iconKind)
  {
    switch (iconKind)
    {
      case ICON_COLOR_16x16:
        // loadImage resolves the file name relative to this class, so the gif must sit in the same
        // package.
        return (iconColor16x16Filename != null) ? loadImage(iconColor16x16Filename) : null;
      case ICON_COLOR_32x32:
        return (iconColor32x32Filename != null) ? loadImage(iconColor32x32Filename) : null;
      case ICON_MONO_16x16:
        return (iconMono16x16Filename != null) ? loadImage(iconMono16x16Filename) : null;
      case ICON_MONO_32x32:
        return (iconMono32x32Filename != null) ? loadImage(iconMono32x32Filename) : null;
    }
    return null;

  }
  private String iconColor16x16Filename;
  private String iconColor32x32Filename;
  private String iconMono16x16Filename;
  private String iconMono32x32Filename;
}

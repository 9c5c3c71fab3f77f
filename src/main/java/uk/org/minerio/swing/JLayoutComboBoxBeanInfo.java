package uk.org.minerio.swing;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Extra information about our bean for other bean builders.
 */
public class JLayoutComboBoxBeanInfo extends SimpleBeanInfo
{
   private static Logger log = Logger.getLogger(JLayoutComboBoxBeanInfo.class);

   /**
    * Descriptors and icons describe JLayoutComboBox; only the 32x32 colour icon is named.
    */
   Class beanClass = JLayoutComboBox.class;
   String iconColor16x16Filename;
   String iconColor32x32Filename = "JLayoutComboBox.gif";
   String iconMono16x16Filename;
   String iconMono32x32Filename;

   public JLayoutComboBoxBeanInfo(){    super(); }

   /**
    * Exposes four properties to bean builders. Any failure, such as a missing accessor, is logged
    * at debug level and null is returned, so the builder falls back to default introspection.
    */
   public PropertyDescriptor[] getPropertyDescriptors()
   {
      try
      {
         PropertyDescriptor _autoFillOnChange = new PropertyDescriptor(
            "autoFillOnChange", beanClass,
            "isAutoFillOnChange", "setAutoFillOnChange" );

         _autoFillOnChange.setDisplayName( "AutoFillOnChange" );

         _autoFillOnChange.setShortDescription( "Controls whether all positions are filled when changing layout" );

         PropertyDescriptor _controlSet = new PropertyDescriptor(
            "controlSet", beanClass,
            "getControlSet", "setControlSet" );

         _controlSet.setDisplayName( "ControlSet" );

         PropertyDescriptor _iconsVisible = new PropertyDescriptor(
            "iconsVisible", beanClass,
            "isIconsVisible", "setIconsVisible" );

         _iconsVisible.setDisplayName( "IconsVisible" );

         _iconsVisible.setShortDescription( "Whether the layout icons are shown in the menu" );

         PropertyDescriptor _textVisible = new PropertyDescriptor(
            "textVisible", beanClass,
            "isTextVisible", "setTextVisible" );

         _textVisible.setDisplayName( "TextVisible" );

         _textVisible.setShortDescription( "Whether the layout names are shown in the menu" );

         PropertyDescriptor[] pds = new PropertyDescriptor[]
         {
            _autoFillOnChange,
            _controlSet,
            _iconsVisible,
            _textVisible
         };
         return pds;
      }
      catch (Exception ex)
      {
         if (log.isEnabledFor(Level.DEBUG))
            log.debug(ex.getMessage());
         return null;
      }
   }

   /**
    * This method returns an image object that can be used to
    * represent the bean in toolboxes, toolbars, etc.   Icon images
    * will typically be GIFs, but may in future include other formats.
    * <p>
    * Beans aren't required to provide icons and may return null from
    * this method.
    * <p>
    * There are four possible flavors of icons (16x16 color,
    * 32x32 color, 16x16 mono, 32x32 mono).  If a bean choses to only 
    * support a single icon we recommend supporting 16x16 color.
    * <p>
    * We recommend that icons have a "transparent" background
    * so they can be rendered onto an existing background.
    * 
    * @param iconKind  The kind of icon requested.  This should be
    *    one of the constant values ICON_COLOR_16x16, ICON_COLOR_32x32, 
    *    ICON_MONO_16x16, or ICON_MONO_32x32.
    * 
    * @return  An image object representing the requested icon.  May
    *    return null if no suitable icon is available.
    */
   public Image getIcon(int iconKind) {
      // A kind with no file name, or an unknown kind, gives null.
      switch ( iconKind ) {
      case BeanInfo.ICON_COLOR_16x16:
       return iconColor16x16Filename != null ? loadImage(iconColor16x16Filename) : null;
      case BeanInfo.ICON_COLOR_32x32:
       return iconColor32x32Filename != null ? loadImage(iconColor32x32Filename) : null;
      case BeanInfo.ICON_MONO_16x16:
       return iconMono16x16Filename != null ? loadImage(iconMono16x16Filename) : null;
      case BeanInfo.ICON_MONO_32x32:
       return iconMono32x32Filename != null ? loadImage(iconMono32x32Filename) : null;
   }
   return null;
	}
}

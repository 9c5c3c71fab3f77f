/*
 * Describes JMultiwaySelector to bean builders by exposing its controlSet and enabled properties
 * through their named accessor pairs and by supplying an icon for toolboxes.
 */
package uk.org.minerio.swing;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Extra information about our bean for other bean builders.
 */
public class JMultiwaySelectorBeanInfo extends SimpleBeanInfo
{
   private static Logger log = Logger.getLogger(JMultiwaySelectorBeanInfo.class);

   /**
    * The class on which the getter and setter names below are looked up.
    */
   private Class beanClass = JMultiwaySelector.class;
   private String iconColor16x16Filename;
   /**
    * Only the 32x32 colour icon has a file; the other kinds stay null and give no image.
    */
   private String iconColor32x32Filename = "JMultiwaySelector.gif";
   private String iconMono16x16Filename;
   private String iconMono32x32Filename;
   /**
    * Provide the properties descriptors.
    * @return PropertyDescriptor[] An array of property descriptors.
    */
   public PropertyDescriptor[] getPropertyDescriptors()
   {
      // PropertyDescriptor throws IntrospectionException when a named getter or setter cannot be
      // found on the bean class; this method then logs at debug level and returns null, which
      // under the BeanInfo contract leaves the Introspector to find the properties itself.
      try
      {
         PropertyDescriptor _controlSet         = new PropertyDescriptor( "controlSet",        beanClass, "getControlSet",   "setControlSet" );
         PropertyDescriptor _enabled            = new PropertyDescriptor( "enabled",           beanClass, "isEnabled",       "setEnabled" );
         PropertyDescriptor[] pds = new PropertyDescriptor[] { _controlSet, _enabled };
         return pds;
      }
      catch (IntrospectionException ex)
      {
         if (log.isEnabledFor(Level.DEBUG)) log.debug(ex.getMessage());
         return null;
      }
   }
   /**
    * Get icon.
    * @param iconKind The kind of icon requested.
    * @return Image
    */
   public Image getIcon(int iconKind) {
      // SimpleBeanInfo.loadImage resolves the filename as a resource relative to this class; an
      // unset filename or an unknown kind gives null.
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

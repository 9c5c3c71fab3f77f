/*
 * Describes JAudioSelector to bean builder tools by publishing three properties and one colour
 * 32x32 icon, returning null for the other icon kinds. Both methods read only the fixed fields
 * below, so the Introspector may call them in any order.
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
 * Minerio JAudioSelector beanInfo class.
 *
 */
public class JAudioSelectorBeanInfo extends SimpleBeanInfo {

  private static Logger log = Logger.getLogger(JAudioSelectorBeanInfo.class);

  /**
   * Each descriptor is resolved against this class, and a missing getter or setter of the given
   * name makes the constructor throw IntrospectionException.
   */
  private Class beanClass = JAudioSelector.class;

  private String iconColor16x16Filename;
  private String iconColor32x32Filename = "JAudioSelector.gif";
  private String iconMono16x16Filename;
  private String iconMono32x32Filename;

  public PropertyDescriptor[] getPropertyDescriptors() {
    try {

      PropertyDescriptor _controlSet = new PropertyDescriptor("controlSet", beanClass, "getControlSet", "setControlSet");
      // A null read method makes enabled write-only to tools, so they see only the setter.
      PropertyDescriptor _enabled = new PropertyDescriptor("enabled", beanClass, null, "setEnabled");
      PropertyDescriptor _orientation = new PropertyDescriptor("orientation", beanClass, "getOrientation", "setOrientation");

      PropertyDescriptor[] pds = new PropertyDescriptor[] {
        _controlSet,
        _enabled,
        _orientation};
      return pds;

      } catch (IntrospectionException ex) {
        if (log.isEnabledFor(Level.DEBUG))
          log.debug(ex.getMessage());
        // Returning null makes the Introspector fall back to reflection, so one bad descriptor
        // drops all three from this list.
        return null;
      }
    }

    public Image getIcon(int iconKind) {
      switch (iconKind) {
        case BeanInfo.ICON_COLOR_16x16:
        return iconColor16x16Filename != null ? loadImage(iconColor16x16Filename) : null;
        case BeanInfo.ICON_COLOR_32x32:
        // This is the only size with a filename, and loadImage finds it as a resource relative to
        // this class.
        return iconColor32x32Filename != null ? loadImage(iconColor32x32Filename) : null;
        case BeanInfo.ICON_MONO_16x16:
        return iconMono16x16Filename != null ? loadImage(iconMono16x16Filename) : null;
        case BeanInfo.ICON_MONO_32x32:
        return iconMono32x32Filename != null ? loadImage(iconMono32x32Filename) : null;
      }

      // Icon kinds that match no case also give null.
      return null;
    }
}

/*
 * Describes JAudioTransmitButton to bean builder tools, publishing controlSet as its only property
 * and a colour 32x32 icon. Each method reads only fixed fields, so calls may come in any order.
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
 * Minerio JAudioTransmitButton beanInfo class.
 *
 */
public class JAudioTransmitButtonBeanInfo extends SimpleBeanInfo {

  private static Logger log = Logger.getLogger(JAudioTransmitButtonBeanInfo.class);

  /**
   * The descriptor below is checked against this class when it is built.
   */
  private Class beanClass = JAudioTransmitButton.class;

  private String iconColor16x16Filename;
  private String iconColor32x32Filename = "JAudioTransmitButton.gif";
  private String iconMono16x16Filename;
  private String iconMono32x32Filename;

  public PropertyDescriptor[] getPropertyDescriptors() {
    try {
      // If getControlSet or setControlSet is missing on the bean, this throws
      // IntrospectionException.
      PropertyDescriptor _controlSet = new PropertyDescriptor("controlSet", beanClass, "getControlSet", "setControlSet");

      PropertyDescriptor[] pds = new PropertyDescriptor[] {_controlSet};
      return pds;

      } catch (IntrospectionException ex) {
        if (log.isEnabledFor(Level.DEBUG))
          log.debug(ex.getMessage());
        // A null result makes the Introspector fall back to reflection instead of this list.
        return null;
      }
    }

    public Image getIcon(int iconKind) {
      switch (iconKind) {
        case BeanInfo.ICON_COLOR_16x16:
        return iconColor16x16Filename != null ? loadImage(iconColor16x16Filename) : null;
        case BeanInfo.ICON_COLOR_32x32:
        // loadImage resolves the gif as a resource relative to this class.
        return iconColor32x32Filename != null ? loadImage(iconColor32x32Filename) : null;
        case BeanInfo.ICON_MONO_16x16:
        return iconMono16x16Filename != null ? loadImage(iconMono16x16Filename) : null;
        case BeanInfo.ICON_MONO_32x32:
        return iconMono32x32Filename != null ? loadImage(iconMono32x32Filename) : null;
      }

      // Unmatched icon kinds return null, as do the sizes without a filename.
      return null;
    }
}

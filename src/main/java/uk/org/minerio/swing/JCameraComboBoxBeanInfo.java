/*
 * Describes JCameraComboBox to bean builder tools. getPropertyDescriptors exposes just two
 * properties, controlSet and showCameraNumbers, each bound to its accessor methods by explicit
 * name. getIcon supplies an image only for the 32x32 colour icon kind.
 */
package uk.org.minerio.swing;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class JCameraComboBoxBeanInfo extends SimpleBeanInfo {
    private static Logger log = Logger.getLogger(JCameraComboBoxBeanInfo.class);
    /**
     * Class in which each PropertyDescriptor below looks up its getter and setter by name.
     */
    private Class beanClass = JCameraComboBox.class;
    private String iconColor16x16Filename; 
    /**
     * This is the only icon filename that is set. loadImage resolves it as a resource relative to
     * this BeanInfo class, and the three null names make the other icon kinds return null.
     */
    private String iconColor32x32Filename = "JCameraComboBox.gif"; 
    private String iconMono16x16Filename; 
    private String iconMono32x32Filename;

    public JCameraComboBoxBeanInfo() {
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
          PropertyDescriptor _controlSet          
            = new PropertyDescriptor("controlSet", beanClass, 
                "getControlSet", "setControlSet");
          
          PropertyDescriptor _showCameraNumbers           
            = new PropertyDescriptor("showCameraNumbers", beanClass, 
                "isShowCameraNumbers", "setShowCameraNumbers");  
         
          // Tools see only these two properties; any other accessor pair on the combo box is not
          // offered.
          PropertyDescriptor[] pds = new PropertyDescriptor[]
              {_controlSet, _showCameraNumbers};

          return pds;
        } catch(IntrospectionException ex) {
            if(log.isEnabledFor(Level.DEBUG)) {
                log.debug(ex.getMessage());
            }
          // Returning null tells the Introspector to fall back to its own reflective analysis of
          // the bean's properties.
          return null;
        }
    }

    @Override
    public Image getIcon(int iconKind) {
        switch(iconKind) {
            case BeanInfo.ICON_COLOR_16x16 :
                return iconColor16x16Filename != null 
                       ? loadImage(iconColor16x16Filename) 
                       : null;
            case BeanInfo.ICON_COLOR_32x32 :
                return iconColor32x32Filename != null 
                       ? loadImage(iconColor32x32Filename) 
                       : null;
            case BeanInfo.ICON_MONO_16x16 :
                return iconMono16x16Filename != null 
                       ? loadImage(iconMono16x16Filename) 
                       : null;
            case BeanInfo.ICON_MONO_32x32 :
                return iconMono32x32Filename != null 
                       ? loadImage(iconMono32x32Filename) 
                       : null;
            // Any iconKind other than the four BeanInfo constants yields no image.
            default:
                return null;
        }
    }
}

/*
 * Describes JCameraList to bean builder tools. getPropertyDescriptors exposes only controlSet and
 * dragEnabled, each bound to named accessor methods, and getIcon gives an image only for the 32x32
 * colour kind.
 */
package uk.org.minerio.swing;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class JCameraListBeanInfo extends SimpleBeanInfo {
    private static Logger log = Logger.getLogger(JCameraListBeanInfo.class);
    /**
     * Class in which each PropertyDescriptor looks up its named getter and setter.
     */
    private Class beanClass = JCameraList.class;
    private String iconColor16x16Filename; 
    /**
     * The only icon set: loadImage resolves it as a resource relative to this BeanInfo class, and
     * the other three kinds return null.
     */
    private String iconColor32x32Filename = "JCameraList.gif"; 
    private String iconMono16x16Filename; 
    private String iconMono32x32Filename;

    public JCameraListBeanInfo() {
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
          PropertyDescriptor _controlSet          
            = new PropertyDescriptor("controlSet", beanClass, 
                "getControlSet", "setControlSet");
          
          // The getter is named getDragEnabled, not isDragEnabled, so the method names are passed
          // explicitly to match the list's overrides.
          PropertyDescriptor _dragEnabled           
            = new PropertyDescriptor("dragEnabled", beanClass, 
                "getDragEnabled", "setDragEnabled");  
         
          PropertyDescriptor[] pds = new PropertyDescriptor[]
              {_controlSet, _dragEnabled};

          return pds;
        } catch(IntrospectionException ex) {
            // The exception, thrown when a named method cannot be found on beanClass, is written
            // only when debug logging is on.
            if(log.isEnabledFor(Level.DEBUG)) {
                log.debug(ex.getMessage());
            }
          // Returning null makes the Introspector fall back to its own reflective analysis of
          // properties.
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
            // An unrecognised iconKind yields no image.
            default:
                return null;
        }
    }
}

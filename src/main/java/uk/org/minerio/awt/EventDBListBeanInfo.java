/*
 * Exposes two properties of EventDBList, controlSet and singleClickSelect, to bean-aware tools,
 * and supplies a palette icon. getPropertyDescriptors builds each descriptor from the property
 * name and its getter and setter names. getIcon maps the requested icon kind to a filename and
 * loads it.
 */
package uk.org.minerio.awt;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Bean info class for {@link EventDBList}, required by design time environments to be able to visually build 
 * applications using the widget. 
 */
public class EventDBListBeanInfo extends SimpleBeanInfo {
		/* For debugging... */
		private static Logger log = Logger.getLogger(EventDBListBeanInfo.class);

        /**
         * Target class for every descriptor; each getter and setter name given below must match a
         * public method on this class, or the descriptor constructor throws
         * IntrospectionException.
         */
        private Class beanClass = EventDBList.class;
        private String iconColor16x16Filename;
        /**
         * Only the colour 32x32 icon has a filename, so only that kind returns an image; loadImage
         * resolves the name as a resource relative to this class.
         */
        private String iconColor32x32Filename = "EventDBList.gif";
        private String iconMono16x16Filename; 
        private String iconMono32x32Filename;

        
          public PropertyDescriptor[] getPropertyDescriptors() {
              try {

                    PropertyDescriptor _controlSet 
                     = new PropertyDescriptor("controlSet",beanClass,"getControlSet", "setControlSet");
                    PropertyDescriptor _singleClickSelect
                     = new PropertyDescriptor("singleClickSelect",beanClass,"getSingleClickSelect", "setSingleClickSelect");

                    PropertyDescriptor[] pds = { _controlSet, _singleClickSelect };
                    return pds;
                } 
                catch(IntrospectionException ex) {
         			if (log.isEnabledFor(Level.DEBUG)) {
         				log.debug(ex.getMessage());
         			}
           			// Under the BeanInfo contract, null tells the Introspector to find the
           			// properties by automatic analysis instead.
           			return null;
                }
            }
            
    
        public Image getIcon(int iconKind) {
            switch (iconKind) {
              case BeanInfo.ICON_COLOR_16x16:
                return iconColor16x16Filename != null ? loadImage(iconColor16x16Filename) : null;
              case BeanInfo.ICON_COLOR_32x32:
                return iconColor32x32Filename != null ? loadImage(iconColor32x32Filename) : null;
              case BeanInfo.ICON_MONO_16x16:
                return iconMono16x16Filename != null ? loadImage(iconMono16x16Filename) : null;
              case BeanInfo.ICON_MONO_32x32:
                 return iconMono32x32Filename != null ? loadImage(iconMono32x32Filename) : null;
            }
            // Icon kinds outside the four BeanInfo constants also fall through to null.
            return null;
    
        }


}

/*
 * Describes JSiteDatabaseTree to JavaBeans introspection by listing four properties with explicit
 * getter and setter names, and supplies an icon only for the 32x32 colour kind, since the other
 * three filenames are never assigned.
 */
package uk.org.minerio.swing;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class JSiteDatabaseTreeBeanInfo extends SimpleBeanInfo {
	
	private static Logger log = Logger.getLogger(JSiteDatabaseTreeBeanInfo.class);
	
	private Class    beanClass = JSiteDatabaseTree.class;
	private String   iconColor16x16Filename;
	private String   iconColor32x32Filename = "JSiteDatabaseTree.gif";
	private String   iconMono16x16Filename;
	private String   iconMono32x32Filename;
	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// Each descriptor binds named accessor methods; if any name does not resolve on
			// beanClass, IntrospectionException is thrown and the whole array is abandoned.
			PropertyDescriptor _connectButtonsVisible = new PropertyDescriptor("connectButtonsVisible", beanClass, "isConnectButtonsVisible", "setConnectButtonsVisible");
			PropertyDescriptor _controlSet = new PropertyDescriptor("controlSet", beanClass, "getControlSet", "setControlSet");
			PropertyDescriptor _dragEnabled = new PropertyDescriptor("dragEnabled", beanClass, "getDragEnabled", "setDragEnabled");
			// setRootFolder is overloaded, but the descriptor matches the setter whose parameter
			// type equals the getter's File return type.
			PropertyDescriptor _rootFolder = new PropertyDescriptor("rootFolder", beanClass, "getRootFolder", "setRootFolder");
			PropertyDescriptor[] pds = new PropertyDescriptor[]
			                                                  {
				_connectButtonsVisible,
				_controlSet,
				_dragEnabled,
				_rootFolder
			                                                  };
			return pds;
		}
		catch(IntrospectionException ex) {
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug(ex.getMessage()); 
			}
		}
		// Returning null makes the Introspector fall back to its own reflective property analysis.
		return null;
	}
	
	public Image getIcon(int iconKind) {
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
		// Unrecognised icon kinds get null, like kinds with no filename.
		return null;
	}
	
}

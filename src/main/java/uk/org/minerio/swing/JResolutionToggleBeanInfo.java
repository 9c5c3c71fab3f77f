package uk.org.minerio.swing;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Bean info for toggle button resolution control.
 * 
 */
public class JResolutionToggleBeanInfo extends SimpleBeanInfo {

	/** Instance of Logger for this class */
	private static Logger log = Logger.getLogger(JResolutionToggleBeanInfo.class);
	
	/** Class of the described bean */
	private Class beanClass = JResolutionToggle.class;

	/** Name of 16x16 pixel colour icon file */
	private String iconColor16x16Filename;

	/** Name of 32x32 pixel colour icon file */
	private String iconColor32x32Filename = "JResolutionToggle.gif";

	/** Name of 16x16 pixel mono icon file */
	private String iconMono16x16Filename;

	/** Name of 32x32 pixel mono icon file */
	private String iconMono32x32Filename;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PropertyDescriptor[] getPropertyDescriptors() {
		try{
			// The enabled and orientation properties have no getter (null), so builders can set
			// them but not read them back.
			PropertyDescriptor _controlSet = new PropertyDescriptor("controlSet", beanClass, "getControlSet", "setControlSet");
			PropertyDescriptor _enabled = new PropertyDescriptor("enabled", beanClass, null, "setEnabled");
			PropertyDescriptor _orientation = new PropertyDescriptor("orientation", beanClass, null, "setOrientation");

			// Create an array of property descriptors
			PropertyDescriptor[] pds = new PropertyDescriptor[] {_controlSet, _enabled, _orientation}; 

			return pds;
		}
		catch (IntrospectionException ex){
			// On an introspection failure, null is returned, which tells the introspector to fall
			// back to automatic property analysis.
			if (log.isEnabledFor(Level.DEBUG)) log.debug(ex.getMessage());
			return null;
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public Image getIcon(int iconKind){
		switch(iconKind){
		case BeanInfo.ICON_COLOR_16x16:
			// Only the 32x32 colour icon has a filename; the other kinds return null, meaning no
			// icon of that kind. A non-null name is loaded from the bean class's resources.
			return iconColor16x16Filename != null ? loadImage(iconColor16x16Filename) : null;

		case BeanInfo.ICON_COLOR_32x32:
			return iconColor32x32Filename != null ? loadImage(iconColor32x32Filename) : null;

		case BeanInfo.ICON_MONO_16x16:
			return iconMono16x16Filename != null ? loadImage(iconMono16x16Filename) : null;

		case BeanInfo.ICON_MONO_32x32:
			return iconMono32x32Filename != null ? loadImage(iconMono32x32Filename) : null;
		}

		// An unknown icon kind also returns null.
		return null;
	}
}

package uk.org.minerio.swing;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Bean info for history of site connection control.
 * 
 */
public class JSiteComboBeanInfo extends SimpleBeanInfo {

	/** Instance of Logger for this class */
	private static Logger log = Logger.getLogger(JSiteComboBeanInfo.class);
	
	/** Class of the described bean */
	private Class beanClass = JSiteCombo.class;

	/** Name of 16x16 pixel colour icon file */
	private String iconColor16x16Filename;

	/** Name of 32x32 pixel colour icon file */
	private String iconColor32x32Filename = "JSiteCombo.gif";

	/** Name of 16x16 pixel mono icon file */
	private String iconMono16x16Filename;

	/** Name of 32x32 pixel mono icon file */
	private String iconMono32x32Filename;


	/**
	 * Get the methods used to set up this component when used in the Bean builder. All the properties are defined here.
	 * 
	 * @return array of properties.
	 */
	@Override
	public PropertyDescriptor[] getPropertyDescriptors() {
		try{
			// Both properties have a getter and a setter, so builders can save and restore the
			// controlSet and the history.
			PropertyDescriptor _controlSet = new PropertyDescriptor("controlSet", beanClass, "getControlSet", "setControlSet");
			PropertyDescriptor _history = new PropertyDescriptor("history", beanClass, "getHistory", "setHistory");
			PropertyDescriptor[] pds = new PropertyDescriptor[] {_controlSet, _history}; 
			return pds;
		}
		catch (IntrospectionException ex){
			// On an introspection failure, null is returned, which makes the introspector fall
			// back to automatic analysis.
			if (log.isEnabledFor(Level.DEBUG)) log.debug(ex.getMessage());
			return null;
		}
	}


	/**
	 * Returns the icon of this bean for display in the palette.
	 * 
	 * @return image of appropriate dimensions to display in palette.
	 */
	@Override
	public Image getIcon(int iconKind){
		switch(iconKind){
		case BeanInfo.ICON_COLOR_16x16:
			// Only the 32x32 colour icon is supplied; every other kind, including unknown kinds,
			// returns null.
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

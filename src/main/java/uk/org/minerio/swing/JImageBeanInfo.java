/*
 * Describes JImage to JavaBeans tools. It exposes only a write-only image property and a read-only
 * preferredSize property, and offers an icon for the 32x32 color kind alone. Icons are loaded
 * through SimpleBeanInfo.loadImage as resources relative to this class.
 */
package uk.org.minerio.swing;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class JImageBeanInfo extends SimpleBeanInfo
{
	private static Logger log = Logger.getLogger(JImageBeanInfo.class);
	private Class beanClass = JImage.class;
	
	private String iconColor16x16Filename;
	private String iconColor32x32Filename = "JImage.gif";
	private String iconMono16x16Filename;
	private String iconMono32x32Filename;

	public JImageBeanInfo()
	{
		super();
	}

	public PropertyDescriptor[] getPropertyDescriptors()
	{
		try
		{
			// A null read method makes image write-only; an IntrospectionException is thrown if
			// JImage lacks a matching setImage.
			PropertyDescriptor _image = new PropertyDescriptor("image", beanClass, null, "setImage");
			PropertyDescriptor _preferredSize = new PropertyDescriptor("preferredSize", beanClass, "getPreferredSize", null);
		
			PropertyDescriptor[] pds = {_image, _preferredSize};
		
			return pds;
		}
		catch(IntrospectionException ex)
		{
			if(log.isEnabledFor(Level.DEBUG))
				log.debug(ex.getMessage());
			// Returning null tells the Introspector to discover properties by reflection instead.
			return null;
		}
	}

	public Image getIcon(int iconKind)
	{
		switch(iconKind)
		{
		case BeanInfo.ICON_COLOR_16x16:
			return iconColor16x16Filename != null ? loadImage(iconColor16x16Filename) : null;
		case BeanInfo.ICON_COLOR_32x32:
			return iconColor32x32Filename != null ? loadImage(iconColor32x32Filename) : null;
		case BeanInfo.ICON_MONO_16x16:
			return iconMono16x16Filename != null ? loadImage(iconMono16x16Filename) : null;
		case BeanInfo.ICON_MONO_32x32:
			return iconMono32x32Filename != null ? loadImage(iconMono32x32Filename) : null;
		}
		// Unknown icon kinds also yield null.
		return null;
	}
}

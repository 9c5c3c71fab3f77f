/*
 * Describes the CameraList bean to JavaBeans introspection. Only the controlSet property is
 * published, through its getter and setter. Only a 32x32 colour icon is supplied; it is loaded as
 * a resource relative to this class.
 */
package uk.org.minerio.awt;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class CameraListBeanInfo extends SimpleBeanInfo
{
	private static Logger	log	= Logger.getLogger(CameraListBeanInfo.class);
	
	private Class beanClass = CameraList.class;
	
	private String		iconColor16x16Filename	;
	/**
	 * This is the only icon name that is set, so the other three icon kinds give null.
	 */
	private String		iconColor32x32Filename	= "CameraList.gif"; 
	private String		iconMono16x16Filename	;
	private String		iconMono32x32Filename	;
	
	
    public PropertyDescriptor[] getPropertyDescriptors()
    {
    	try
	    {
    		// Throws IntrospectionException if CameraList lacks either named method.
    		PropertyDescriptor _controlSet = new PropertyDescriptor("controlSet", beanClass, "getControlSet", "setControlSet");
    		PropertyDescriptor[] pds = {_controlSet};
    		return pds;
    	}
    	
    	catch(IntrospectionException ex)
    	{
    		// The failure is logged only at DEBUG level. Returning null tells the Introspector to
    		// fall back to its own reflective analysis.
    		if (log.isEnabledFor(Level.DEBUG))
    			log.debug(ex.getMessage());
    		return null;
    	}
    }

	/** Selects the appropriate icon image file for different icon types.
	 *
	 * @param iconKind Kind of icon which is being requested.
	 *
	 * @return The initilised icon image.
	 */
    public Image	getIcon	(int iconKind)
	{
		switch (iconKind)
		{
			case BeanInfo.ICON_COLOR_16x16:	return ((iconColor16x16Filename != null) ? loadImage(iconColor16x16Filename) : null);
			case BeanInfo.ICON_COLOR_32x32:	return ((iconColor32x32Filename != null) ? loadImage(iconColor32x32Filename) : null);
			case BeanInfo.ICON_MONO_16x16:	return ((iconMono16x16Filename != null) ? loadImage(iconMono16x16Filename) : null);
			case BeanInfo.ICON_MONO_32x32:	return ((iconMono32x32Filename != null) ? loadImage(iconMono32x32Filename) : null);
		}
		
		// Any iconKind outside the four BeanInfo constants also gives null.
		return null;
	}
}

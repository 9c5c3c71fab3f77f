/*
 * Supplies JavaBeans introspection data for ControlSet by overriding SimpleBeanInfo: one
 * read/write property named viewerControl, and an icon for the 32x32 colour kind only. Tools reach
 * both methods through the BeanInfo interface, and each call builds its result anew.
 */
package uk.org.minerio.control;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Provides explicit bean information for ControlSet objects.
 */
public class ControlSetBeanInfo extends SimpleBeanInfo {
	private static Logger log = Logger.getLogger(ControlSetBeanInfo.class);

	private Class beanClass = ControlSet.class;
	private String iconColor16x16Filename;
	/**
	 * Only this icon name is set, so getIcon returns null for the other three kinds; loadImage
	 * resolves the name as a resource next to this class.
	 */
	private String iconColor32x32Filename = "ControlSet.gif";
	private String iconMono16x16Filename;
	private String iconMono32x32Filename;

	// PropertyDescriptors
	/**
	 * @see java.beans.BeanInfo#getPropertyDescriptors()
	 */
	public PropertyDescriptor[] getPropertyDescriptors() {
		PropertyDescriptor _viewerControl;
		PropertyDescriptor[] pds = null;

		try {
			// Throws IntrospectionException if either named accessor is missing from ControlSet.
			_viewerControl = new PropertyDescriptor( "viewerControl", beanClass, "getViewerControl", "setViewerControl" );
			pds = new PropertyDescriptor[] { _viewerControl };
			return pds;
		}
		catch(IntrospectionException ex) {
			if ( log.isEnabledFor(Level.DEBUG) ) {
				log.debug( ex.getMessage() );
			}
		}
		// Returning null tells the Introspector to discover properties by automatic analysis
		// instead.
		return (null);
	}

	/**
	 * Called to obtain the icon for this bean.
	 * @param iconKind the kind of icon requested
	 */
	public Image getIcon(int iconKind) {
		// Any unrecognised kind falls to the default and yields null.
		switch (iconKind) {
			case BeanInfo.ICON_COLOR_16x16:
				return iconColor16x16Filename != null ? loadImage(iconColor16x16Filename) : null;
			case BeanInfo.ICON_COLOR_32x32:
				return iconColor32x32Filename != null ? loadImage(iconColor32x32Filename) : null;
			case BeanInfo.ICON_MONO_16x16:
				return iconMono16x16Filename != null ? loadImage(iconMono16x16Filename) : null;
			case BeanInfo.ICON_MONO_32x32:
				return iconMono32x32Filename != null ? loadImage(iconMono32x32Filename) : null;
			default:
				return null;
		}
	}
}

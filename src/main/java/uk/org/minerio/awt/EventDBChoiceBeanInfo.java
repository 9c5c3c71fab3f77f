/*
 * Supplies JavaBeans metadata for EventDBChoice: one read/write "controlSet" property and a 32x32
 * color icon; the other three icon kinds return null because their filenames are never set.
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
 * The <code>BeanInfo</code> class associated with the
 * <code>EventDBChoice</code> class. Provides information to a
 * <code>BeanBox</code> on how to load and use the Bean.
 */
public class EventDBChoiceBeanInfo extends SimpleBeanInfo {

	private static Logger log = Logger.getLogger(EventDBChoiceBeanInfo.class);

	private Class beanClass = EventDBChoice.class;

	private String iconColor16x16Filename;

	private String iconColor32x32Filename = "EventDBChoice.gif";

	private String iconMono16x16Filename;

	private String iconMono32x32Filename;

	@Override
	public PropertyDescriptor[] getPropertyDescriptors() {

		try {

			// The descriptor is built by looking up public getControlSet and setControlSet methods
			// on EventDBChoice; if either is missing, IntrospectionException is thrown.
			PropertyDescriptor _controlSet = new PropertyDescriptor(
					"controlSet", beanClass, "getControlSet", "setControlSet");

			PropertyDescriptor[] pds = new PropertyDescriptor[1];
			pds[0] = _controlSet;

			return pds;
		} catch (IntrospectionException ex) {

			if (log.isEnabledFor(Level.DEBUG)) {

				log.debug(ex.getMessage());
			}

			// A null array makes bean introspection fall back to its automatic property analysis.
			return null;
		}
	}

	@Override
	public Image getIcon(int iconKind) {

		switch (iconKind) {

		case BeanInfo.ICON_COLOR_16x16:
			// loadImage looks the file name up as a resource relative to this class.
			return iconColor16x16Filename != null ? loadImage(iconColor16x16Filename)
					: null;

		case BeanInfo.ICON_COLOR_32x32:
			return iconColor32x32Filename != null ? loadImage(iconColor32x32Filename)
					: null;

		case BeanInfo.ICON_MONO_16x16:
			return iconMono16x16Filename != null ? loadImage(iconMono16x16Filename)
					: null;

		case BeanInfo.ICON_MONO_32x32:
			return iconMono32x32Filename != null ? loadImage(iconMono32x32Filename)
					: null;
		}

		// Any icon kind not handled by the switch also yields null.
		return null;
	}
}

/*
 * Describes TextInImagesTextArea to bean builder tools. It publishes only the controlSet and
 * maximumLines properties, supplies a colour 32x32 icon and reports no icon for the other three
 * kinds.
 */
package uk.org.minerio.awt;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TextInImagesTextAreaBeanInfo extends SimpleBeanInfo
{
    private static Logger log = Logger.getLogger(
        TextInImagesTextAreaBeanInfo.class);

    /**
     * Every descriptor is resolved against this class; PropertyDescriptor throws
     * IntrospectionException if a named getter or setter is absent or does not match.
     */
    private Class beanClass = TextInImagesTextArea.class;

    /**
     * A null file name makes getIcon return null for that icon kind.
     */
    private String iconColor16x16Filename;
    private String iconColor32x32Filename = "TextInImagesTextArea.gif";
    private String iconMono16x16Filename;
    private String iconMono32x32Filename;

    public PropertyDescriptor[] getPropertyDescriptors()
    {
        try
        {
            PropertyDescriptor _controlSet =
                new PropertyDescriptor("controlSet", beanClass,
                    "getControlSet", "setControlSet");
            PropertyDescriptor _maximumLines =
                new PropertyDescriptor("maximumLines", beanClass,
                    "getMaximumLines", "setMaximumLines");

            PropertyDescriptor[] pds =
            {
                _controlSet, _maximumLines
            };

            return pds;
        }
        catch (IntrospectionException ex)
        {
            // A failure is logged only when DEBUG is enabled, then falls through to return null.
            if (log.isEnabledFor(Level.DEBUG))
                log.debug(ex.getMessage());
        }

        // A null array tells the Introspector to derive the properties by automatic analysis
        // instead.
        return null;
    }

    public Image getIcon(int iconKind)
    {
        switch (iconKind)
        {
            case BeanInfo.ICON_COLOR_16x16:
            {
                // loadImage looks the name up as a resource relative to this BeanInfo class.
                return iconColor16x16Filename != null ?
                    loadImage(iconColor16x16Filename) : null;
            }

            case BeanInfo.ICON_COLOR_32x32:
            {
                return iconColor32x32Filename != null ?
                    loadImage(iconColor32x32Filename) : null;
            }

            case BeanInfo.ICON_MONO_16x16:
            {
                return iconMono16x16Filename != null ?
                    loadImage(iconMono16x16Filename) : null;
            }

            case BeanInfo.ICON_MONO_32x32:
            {
                return iconMono32x32Filename != null ?
                    loadImage(iconMono32x32Filename) : null;
            }
        }

        // Any iconKind other than the four BeanInfo constants also yields null.
        return null;
    }
}

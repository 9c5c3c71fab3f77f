/*
 * Supplies JavaBeans metadata for JVideoSlider: a controlSet property, a returnToCentre boolean
 * property and one colour 32x32 icon. getPropertyDescriptors resolves the accessors by name and
 * returns null if either cannot be found; getIcon loads only the 32x32 colour image.
 */
package uk.org.minerio.swing;

import java.awt.Image;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <p>
 * {@code JVideoSliderBeanInfo} provides property information for the {@link uk.org.minerio.swing.JVideoSlider} class.
 * </p>
 */
public class JVideoSliderBeanInfo extends SimpleBeanInfo 
{
    private static Logger log = Logger.getLogger(JVideoSliderBeanInfo.class);
    /**
     * The class on which the named accessors are looked up.
     */
    private Class beanClass = JVideoSlider.class;

    //--------------------------------------------------------------------------

    private String iconColor16x16Filename = null;
    /**
     * Loaded through SimpleBeanInfo.loadImage as a resource next to this class; the other three
     * kinds have no file.
     */
    private String iconColor32x32Filename = "JVideoSlider.gif";
    private String iconMono16x16Filename  = null;
    private String iconMono32x32Filename  = null;
    
    //--------------------------------------------------------------------------
    
    public JVideoSliderBeanInfo()
    {
        super();

    } // constructor()
	
    //--------------------------------------------------------------------------
    
	/**
	 * <p>
	 * Gets the property descriptions describing the properties of the bean
	 * that this {@code BeanInfo} describes.
	 * </p>
	 * 
	 * @return  An array of property descriptors.
	 */
	public PropertyDescriptor[] getPropertyDescriptors()
	{
           
		try
		{
			PropertyDescriptor _controlSet = new PropertyDescriptor("controlSet", beanClass, "getControlSet", "setControlSet");
			// Because the getter name starts with "is", isReturnToCentre must return boolean or
			// this constructor throws.
			PropertyDescriptor _returnToCentre = new PropertyDescriptor("returnToCentre", beanClass, "isReturnToCentre", "setReturnToCentre");


    	
			// Tools list the properties in this order.
			PropertyDescriptor[] pds = new PropertyDescriptor[] {
	    		_controlSet, 
	    		_returnToCentre, 

	    	};
    	
			return pds;
		}
		catch (IntrospectionException ex)
		{
			// Logged only at DEBUG. A null result makes the Introspector fall back to reflection
			// for every JViewer property.
			if (log.isEnabledFor(Level.DEBUG))
				log.debug(ex.getMessage());
			return null;
		}
	} // getPropertyDescriptors()

	//--------------------------------------------------------------------------
	
    public Image getIcon(int iconKind)
    {
        switch (iconKind)
        {
            // Kinds without a filename, and any unknown kind, give null.
            case ICON_COLOR_16x16:  return (iconColor16x16Filename != null) ? loadImage(iconColor16x16Filename) : null;
            case ICON_COLOR_32x32:  return (iconColor32x32Filename != null) ? loadImage(iconColor32x32Filename) : null;
            case ICON_MONO_16x16:   return (iconMono16x16Filename  != null) ? loadImage(iconMono16x16Filename)  : null;
            case ICON_MONO_32x32:   return (iconMono32x32Filename  != null) ? loadImage(iconMono32x32Filename)  : null;
            default: return null;
        }
    } // getIcon()
	
} // class JVideoSliderBeanInfo

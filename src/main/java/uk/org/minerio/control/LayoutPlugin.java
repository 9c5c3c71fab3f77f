package uk.org.minerio.control;

import java.awt.Image;
import java.beans.PropertyChangeListener;

/**
 * LayoutPlugin interface.
 */
public interface LayoutPlugin {

	/**
	 * Method addPropertyChangeListener.
	 * @param listener PropertyChangeListener
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener);
	
	/**
	 * Method removePropertyChangeListener.
	 * @param listener PropertyChangeListener
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener);

	/**
	 * Method getMaxPosition.
	 * @return int
	 */
	public int getMaxPosition();

	/**
	 * Method setLayout.
	 * @param layout Layout
	 */
	public void setLayout(Layout layout);
	
	/**
	 * Method getLayout.
	 * @return Layout
	 */
	public Layout getLayout();
	
	/**
	 * Method getLayouts.
	 * @return Layout[]
	 */
	@SuppressWarnings("boxing")
	public Layout[] getLayouts();
	
	/**
	 * Method getLayoutImages.
	 * @return Image[]
	 */
	public Image[] getLayoutImages();
	
	/**
	 * Method refresh.
	 */
	public void refresh();
}

package uk.org.minerio.swing;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

import javax.swing.JComboBox;

import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.Layout;
import uk.org.minerio.control.LayoutControl;
import uk.org.minerio.control.LayoutControlSupport;
import uk.org.minerio.control.LayoutPlugin;

/**
 * This widget presents a <code>JComboBox</code> in the context of a layout control
 * that can be used to select an item from a pulldown list.
 * This widget has a useful property defined, <code>autoFillOnChange</code>.
 * If this value is true, then whenever a new selection is made
 * by the user, the <code>setLayout </code> method
 * of the <code>LayoutPlugin</code> in the current layout control set will automatically be called.
 * @see uk.org.minerio.control.ControlSet
 */
public final class JLayoutComboBox extends JComboBox implements LayoutControl, ItemListener {
	
	/**
	 * The bundle is found by this class's full name, so a missing bundle or a missing ToolTip key
	 * makes class initialisation fail.
	 */
	private static final ResourceBundle resources = ResourceBundle.getBundle(JLayoutComboBox.class.getName());

	/** String for tooltip */
	private static final String TOOL_TIP = resources.getString("ToolTip");
	
	/**
	 * The layout control support.
	 */
	private final LayoutControlSupport support = new LayoutControlSupport(this);
	
	/**
	 * If this is true, then ignore user input events
	 * */
	private boolean updateGUI;
	/** A vector of layouts */
	private java.util.Vector<Layout> layoutVector;
	/** An array of available layouts */
	private Layout[] layouts;
	/** An array of icons */
	private javax.swing.ImageIcon[] icons;
	/**
	* if this vector element is true, the combo box item is active.
	* Else it is inactive.
	*/
	private java.util.Vector<Boolean> itemValidityVector;
	/**
	* Records the last valid layout in the combo box selection
	*/
	private int lastValidIndex = -1;
	/** An array of images */
	private java.awt.Image[] images;
	
	/**
	 * Constructor.
	 */
	public JLayoutComboBox() {
		setToolTipText(TOOL_TIP);
		addItemListener(this);
		setEditable(false);
		// Icons and greyed-out items only show because of this renderer; it expects the list to
		// hold the same instances as the layouts array.
		setRenderer(new ComboBoxRenderer());
	}
	
	/**
	 * Overrides <code>ItemListener</code> in order to respond
	 * to user interaction.
	 */
	public void itemStateChanged(final ItemEvent e) {
		
		//stop listening to the GUI if the change was a
		//programmatically induced change.
		
		if (updateGUI)return;
		
		// Only SELECTED events act; the DESELECTED event for the old item is ignored. The selected
		// index must be valid in itemValidityVector, which onLayoutPluginChange fills.
		if (e.getStateChange() == ItemEvent.SELECTED) {
			if (itemValidityVector.get(getSelectedIndex()).booleanValue() ) {
				setLayout((Layout)e.getItem() );
				//remember the valid item
				lastValidIndex = getSelectedIndex();
			}
			else {
				//revert to the last valid layout
				javax.swing.SwingUtilities.invokeLater(new Runnable() {
					// The revert runs after the current event has finished. updateGUI makes the
					// revert's own selection event be ignored. With lastValidIndex still -1, the
					// selection is cleared.
					public void run() {
						updateGUI = true;
						setSelectedIndex(lastValidIndex);
						updateGUI = false;
					}
				});
			}
		}
	}
	
	public void setLayout(final Layout layout) {
		support.setLayout(layout);
	}
	
	public void setAutoFillOnChange(final boolean onoff) {
		support.setAutoFillOnChange(onoff);
	}
	
	public boolean isAutoFillOnChange() {
		return support.isAutoFillOnChange();
	}
	
	/**
	* Display the chosen layout in the combo box
	*/
	public void onLayoutChange(final Layout newLayout) {
		// This keeps itemStateChanged from treating the shown layout as a user choice and sending
		// it back through setLayout.
		updateGUI = true;
		getModel().setSelectedItem(newLayout);
		updateGUI = false;
	}
	
	public void onLayoutPluginChange(final LayoutPlugin newLayoutPlugin) {
		// This stays set for the whole rebuild, because replacing the model fires selection
		// events.
		updateGUI = true;
		if (newLayoutPlugin != null) {
			
			// Each layout gets one validity entry at the same index, all valid at first. Only
			// limitOptions disables any.
			layouts = newLayoutPlugin.getLayouts();
			layoutVector = new java.util.Vector<Layout>();
			itemValidityVector = new java.util.Vector<Boolean>();
			/**
			* Set all the layouts to enabled
			*/
			for (int index = 0; index < layouts.length; index++) {
				layoutVector.add(layouts[index] );
				itemValidityVector.add(Boolean.valueOf(true));
			}
			
			
			//the icons are fixed for each layout
			images = newLayoutPlugin.getLayoutImages();
		}
		
		if (newLayoutPlugin != null && layouts != null) {
			
			// Icon i belongs to layout i, so images needs at least layouts.length entries.
			icons = new javax.swing.ImageIcon[layouts.length];
			for (int i = 0; i < layouts.length; i++) {
				icons[i] = new javax.swing.ImageIcon(images[i]);
			}
			
			this.setModel(new javax.swing.DefaultComboBoxModel(layouts));

			//here we only need to register the correct layout
			onLayoutChange(newLayoutPlugin.getLayout());
		} else {
			// With no layouts the box is left empty.
			this.setModel(new javax.swing.DefaultComboBoxModel());
		}
		
		updateGUI = false;
	}
	
	public void setControlSet(final ControlSet cs) {
		support.setControlSet(cs);
	}
	
	public ControlSet getControlSet() {
		return support.getControlSet();
	}
	
	/** A renderer for the jcombobox */
    private final class ComboBoxRenderer extends javax.swing.JLabel
            implements javax.swing.ListCellRenderer
	{
        ComboBoxRenderer() {
            setOpaque(true);
        }

        public java.awt.Component getListCellRendererComponent(
		final javax.swing.JList list,
		final Object value,
		final int index,
		final boolean isSelected,
		final boolean hasFocus) {
			
			//iterate through the layouts to find the index of the value
			int selectedIndex = -1;
			// Entries are matched by identity, not equals, so only the instances in layouts get an
			// icon and text.
			for (int s = 0; layouts != null && s < layouts.length; s++) {
				if (layouts[s] == value) {
					//found the selected value
					selectedIndex = s;
					break;
				}
			}

			Layout layout = null;
			javax.swing.ImageIcon icon = null;
			
			if (selectedIndex != -1) {
				icon = icons[selectedIndex]; //the correct icon
				layout = layouts[selectedIndex];
				setHorizontalAlignment(LEFT);
			}

            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

			//render disabled options in gray
			if (index != -1 && itemValidityVector != null) {
				if (itemValidityVector.get(index).booleanValue() == false) {
					setForeground(java.awt.Color.gray);
				}
			}

            setIcon(icon);

			// For an unknown value, layout is null and the exception is swallowed, so the text
			// left from the previous render stays.
			try {
            	setText(layout.layout);
			}
			catch (Exception e) {
				//layout is null when the value is not one of the known layouts
			}
			
            setFont(list.getFont());

            return this;
        }
    }
	
	/**
	* Specify the layout that should be the maximum in the combo box
	* For example, it may be desirable to restrict layouts to 'Quad' only.
	*/
	public void limitOptions(String maxLayout) {
		//invalidate layouts greater than maxLayout
		boolean invalidateOptions = false;
		boolean isSixWay = false;
		Object element;
		// SIX_WAY limits the list as QUAD does, but also keeps SIX_WAY_WIDE valid further down.
		if (maxLayout != null && maxLayout.equals(Layout.SIX_WAY.toString())) {
			isSixWay = true;
			maxLayout = Layout.QUAD.toString();
		}
		//Add the six wide layout if SIX_WAY was passed to the limitOptions method
		for (int index = 0; index < layoutVector.size(); index++) {
			element = layoutVector.get(index);
			if (!invalidateOptions && maxLayout != null && element.toString().equals(maxLayout) ) {
				itemValidityVector.set(index, true);
				invalidateOptions = true;
			}
			else {
				if (invalidateOptions) {
					if (isSixWay && element.toString().equals(Layout.SIX_WAY_WIDE.toString())) {
						itemValidityVector.set(index, true);
					}
					else {
						itemValidityVector.set(index, false);
					}
				}
				else {
					itemValidityVector.set(index, true);
				}
			}
		}
	}
}

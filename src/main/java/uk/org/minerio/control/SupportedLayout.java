/*
 * Wraps a JDOM layout element whose index child selects a LayoutEnum value, and keeps the element
 * and the enum in step. The constructors either read the index from an existing element, falling
 * back to SINGLE when the text is not a number, or build a fresh index child from an enum.
 * createNode and setLayoutNode both rewrite the element through addCurrentSettingsToLayoutNode,
 * and the getters read the resolved enum.
 */
package uk.org.minerio.control;

import org.jdom.Element;

public class SupportedLayout {

	public final static String MINERIO_DEVICE_LAYOUT_NODE = "layout";
	public final static String MINERIO_DEVICE_LAYOUT_NODE_NAME = "name";
	public final static String MINERIO_DEVICE_LAYOUT_NODE_SEGMENTS = "segments";
	public final static String MINERIO_DEVICE_LAYOUT_NODE_INDEX = "index";
	
	private org.jdom.Element _layoutNode = new org.jdom.Element(MINERIO_DEVICE_LAYOUT_NODE);
	private org.jdom.Element _index = new org.jdom.Element(MINERIO_DEVICE_LAYOUT_NODE_INDEX).setText("1");
	private uk.org.minerio.control.LayoutEnum _layout = null;
	
	public SupportedLayout() {
		_layout = uk.org.minerio.control.LayoutEnum.SINGLE;
	}
	
	public SupportedLayout(org.jdom.Element node) {
		if (node != null) {
			_layoutNode = node;
			_index = node.getChild(MINERIO_DEVICE_LAYOUT_NODE_INDEX);
			if (_index != null) {
				try {
					int idx = Integer.parseInt(_index.getTextTrim());
					_layout = uk.org.minerio.control.LayoutEnum.fromIndex(idx);
				}
				catch (NumberFormatException e) {
					_layout = uk.org.minerio.control.LayoutEnum.SINGLE;
				}
			}
			else {
				// With no index child, the given element is rewritten to hold only an index for
				// SINGLE.
				createNode(LayoutEnum.SINGLE);
			}
		}
	}
	
	public SupportedLayout(uk.org.minerio.control.LayoutEnum le) {
		if (le != null) {
			createNode(le);
		}
		else {
			createNode(LayoutEnum.SINGLE);
		}
	}
	
	private void createNode(uk.org.minerio.control.LayoutEnum le) {
		_layout = le;
		_index = new org.jdom.Element(MINERIO_DEVICE_LAYOUT_NODE_INDEX).
		setText(String.valueOf(_layout.getIndex()));
		addCurrentSettingsToLayoutNode();
	}
	
	public org.jdom.Element getLayoutNode() {
		if (_layoutNode == null) {
			_layoutNode = new org.jdom.Element(MINERIO_DEVICE_LAYOUT_NODE);
		}
		return _layoutNode;
	}
	
	public void setLayoutNode(org.jdom.Element node) {
		_layoutNode = node;
		if ((_index != null) && (_layoutNode != null)) {
			addCurrentSettingsToLayoutNode();
		}
	}

	private void addCurrentSettingsToLayoutNode() {
		// Clearing the node removes every child, not just an old index, so the element ends up
		// holding the index alone.
		getLayoutNode().removeContent();
		// A JDOM element can have only one parent, so the index is detached from any previous
		// layout node before it is added.
		_index.detach();
		getLayoutNode().addContent(_index);
	}
	
	public uk.org.minerio.control.LayoutEnum getLayoutEnum() {
		return _layout;
	}

	public Integer getId() {
		return _layout.getIndex();
	}
	
	public String getFriendlyName() {
		return _layout.getName().layout;
	}
	
	public int getSegmentCount() {
		return _layout.getSegmentCount();
	}
	
	public String toString() {
		return getFriendlyName();
	}
	
}

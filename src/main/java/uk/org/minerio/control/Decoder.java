package uk.org.minerio.control;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jdom.Document;
import org.jdom.Element;

import uk.org.minerio.io.file.MineRioDeviceDom;

/**
 * Represents the state of a Decoder box in the network.
 */
public final class Decoder extends DefaultMutableTreeNode implements
    IDecoderNode, IMineRioDevice {

  public static final String MINERIO_DEVICE_DECODER_NODE = "decoder";
  public static final String MINERIO_DEVICE_MONITOR_NODE = "monitor";
  public static final String MINERIO_DEVICE_SUPPORTED_LAYOUTS_NODE = "supportedLayouts";
  public static final String MINERIO_DEVICE_DECODER_NAME = "friendlyName";
  public static final String MINERIO_DEVICE_DECODER_ADDRESS = "address";
  public static final String MINERIO_DEVICE_DECODER_OUTPUT_CHANNELS = "outputChannels";
  public static final String MINERIO_DEVICE_DECODER_SEGMENT_PER_CHANNEL = "segmentCount";
  public static final String MINERIO_DEVICE_DECODER_EVEDA = "eveda";
  public static final String MINERIO_DEVICE_DECODER_PRODUCT = "product";
  public static final String MINERIO_DEVICE_DECODER_PRODCODE = "prodCode";

  /**
   * The decoders IP address
   */
  private Element _url = new Element(MINERIO_DEVICE_DECODER_ADDRESS).setText("");

  /**
   * The number of output channels on the decoder.
   */
  private Element _monitorCount = new Element(MINERIO_DEVICE_DECODER_OUTPUT_CHANNELS).setText("1");

  /**
   * The number of segments that are available on the output channel
   */
  private Element _segmentCount = new Element(MINERIO_DEVICE_DECODER_SEGMENT_PER_CHANNEL).setText("4");

  /**
   * Is the decoder an eveda decoder.
   */
  private Element _decoderTypeEveda = new Element(MINERIO_DEVICE_DECODER_EVEDA).setText("true");

  /**
   * Decoders identifying title.
   */
  private Element _title = new Element(MINERIO_DEVICE_DECODER_NAME).setText("decoder");

  /**
   * The list of supported layouts and the order in which they appear.
   */
  private Element _supportedLayoutsNode = new Element(MINERIO_DEVICE_SUPPORTED_LAYOUTS_NODE);

  /**
   * The decoder element within the document.
   */
  private Element _decoderNode = new Element(MINERIO_DEVICE_DECODER_NODE);

  /**
   * Set the product name of the decoder
   */
  private Element _product = new Element(MINERIO_DEVICE_DECODER_PRODUCT).setText("");

  /**
   * Set the product code of the decoder
   */
  private Element _prodCode = new Element(MINERIO_DEVICE_DECODER_PRODCODE).setText("");

  /**
   * Icon assigned to this decoder.
   */
  private Icon _icon;

  /**
   * Saved state of the tooltip text.
   */
  private String _toolTipText;

  /**
   * The instance of the MineRioDecoderQuery object.
   */
  private MineRioDecoderQuery _decoderQuery;

  /**
   * The MineRioDeviceDom.
   */
  private final MineRioDeviceDom _document;

  /**
   * Hold the supported layouts map.
   */
  private HashMap<Integer, SupportedLayout> _supportedLayouts;

  /**
   * A public constructor.
   * 
   * @param xmlFile
   *          the decoder's XML file; the default decoder document is used if
   *          it is null or does not exist.
   */
  public Decoder(File xmlFile) {
    super();
    // Every case triggers rebuildNode; a null or missing file loads the default document, which is
    // then bound to the fields and tree node.
    if (xmlFile != null) {
      if (xmlFile.exists()) {
        _document = new MineRioDeviceDom(xmlFile);
      } else {
        _document = new MineRioDeviceDom(getClass().getResourceAsStream("default_decoder.xml"));
      }
      rebuildNode();
    } else {
      _document = new MineRioDeviceDom(getClass().getResourceAsStream("default_decoder.xml"));
      rebuildNode();
    }

  }

  /**
   * Get the MineRioDecoderQuery.
   */
  public MineRioDecoderQuery getDecoderQuery() {
    if (_decoderQuery == null) {
      _decoderQuery = new MineRioDecoderQuery(this);
    }
    return _decoderQuery;
  }

  /**
   * GET the DeviceDom document.
   */
  public MineRioDeviceDom getMineRioDeviceDom() {
    return _document;
  }

  /**
   * Return the connection timeout period in seconds.
   * 
   * @return int connection time in seconds.
   */
  public static int getConnectionTimeout() {
    // A fixed 10 seconds shared by all decoders.
    return 10;
  }

  /**
   * Get the observer trees layout from the decoder layout index for the given
   * monitor.
   */
  public Layout getObserverLayout(int monitor, int decLayoutIndex) {
    return getDecoderQuery().getObserverLayoutFromDecoderLayout(monitor, decLayoutIndex);
  }

  /**
   * Rebuild the node.
   */
  public void rebuildNode() {
    // Rebuilds from the document: children are cleared, the element fields are rebound to the
    // document's own children, and any that are missing are added with their current values, so
    // later setText calls write into the document.
    removeAllChildren();
    Document doc = _document.getDocument();
    Element root = doc != null ? doc.getRootElement() : null;
    // With no document, root or decoder child the node stays empty and _decoderNode ends up null,
    // so the getElement calls that depend on it are skipped.
    _decoderNode = root != null ? root.getChild(MINERIO_DEVICE_DECODER_NODE) : null;
    if (_decoderNode != null) {
      _title = getElement(_title);
      _url = getElement(_url);
      _monitorCount = getElement(_monitorCount);
      _segmentCount = getElement(_segmentCount);
      _decoderTypeEveda = getElement(_decoderTypeEveda);
      _product = getElement(_product);
      _prodCode = getElement(_prodCode);
      setUserObject(_decoderNode);
      setMonitorNodes();
      // This runs after setMonitorNodes and itself overwrites the eveda flag: exactly one
      // supported layout marks the decoder as eveda, more than one clears it.
      setSupportedLayoutsNode(_decoderNode.getChild(MINERIO_DEVICE_SUPPORTED_LAYOUTS_NODE));
      ensureAtLeastSingleLayout();
    }
  }

  /**
   * Return the decoder title.
   * 
   * @return String containing the decoder title.
   */
  public String getTitle() {
    return _title.getTextTrim();
  }

  /**
   * Set the decoder title.
   * 
   * @param title
   *          the string holding the title of the decoder icon.
   */
  public void setTitle(String title) {
    // Only a real change clears the cached tooltip, so unchanged titles keep the cached text.
    if ((title != null && !title.equals(getTitle()))
        || (title == null && getTitle() != null)) {
      _toolTipText = null;
      _title.setText(title);
    }
  }

  /**
   * Return if the decoder is of the eveda type.
   * 
   * @return true if the decoder is of this type.
   */
  public boolean isDecoderTypeEveda() {
    boolean retBool = false;
    if (_decoderTypeEveda != null) {
      retBool = Boolean.parseBoolean(_decoderTypeEveda.getTextTrim());
    }
    return retBool;
  }

  /**
   * Set if the decoders output channel is eveda.
   * 
   * @param decoderType
   *          if true then output is eveda.
   */
  public void setDecoderTypeEveda(Boolean decoderType) {
    // A null argument throws NullPointerException. The write, and clearing the cached tooltip,
    // only happen when the value actually changes.
    if (decoderType.booleanValue() != isDecoderTypeEveda()) {
      _decoderTypeEveda.setText(decoderType.toString());
      _toolTipText = null;
    }
  }

  /**
   * Return the monitor/resolution count of output channels.
   * 
   * @return integer number of output channels.
   */
  public int getMonitorCount() {
    // Throws NumberFormatException if the stored text is not an integer, for example an empty
    // element.
    return Integer.parseInt(_monitorCount.getTextTrim());
  }

  /**
   * Set the decoders monitor/output channel count.
   * 
   * @param monitorCount
   *          integer containing the number of output channels.
   */
  public void setMonitorCount(Integer monitorCount) {
    if (monitorCount.intValue() != getMonitorCount()) {
      _monitorCount.setText(monitorCount.toString());
      // Changing the count rebuilds the whole node so the Monitor children match, for example 1 to
      // 3 adds monitors with ids 2 and 3.
      rebuildNode();
      _toolTipText = null;
    }

  }

  /**
   * Return the count of extended segments available on a channel.
   * 
   * @return integer count of extended segments.
   */
  public int getSegmentCount() {
    return Integer.parseInt(_segmentCount.getTextTrim());
  }

  /**
   * Set the number of segments that are available on each output channel.
   * 
   * @param segmentCount
   *          integer containing the number of segments.
   */
  public void setSegmentCount(Integer segmentCount) {
    if (segmentCount.intValue() != getSegmentCount()) {
      _segmentCount.setText(segmentCount.toString());
      rebuildNode();
      _toolTipText = null;
    }
  }

  /**
   * Return the decoders IP address
   * 
   * @return String containing the decoders IP address.
   */
  public String getUrl() {
    return _url.getTextTrim();
  }

  /**
   * Set the IP address of the decoder.
   * 
   * @param url
   *          String containing the decoders IP address.
   */
  public void setUrl(String url) {
    if ((url != null && !url.equals(getUrl()))
        || (url == null && getUrl() != null)) {
      _toolTipText = null;
      _url.setText(url);
    }
  }

  /**
   * Get the decoders product name.
   * 
   * @return String containing the decoders product name.
   */
  public String getProduct() {
    return _product.getTextTrim();
  }

  /**
   * Set the decoders product name.
   * 
   * @param product
   *          String containing the decoders product name.
   */
  public void setProduct(String product) {
    _product.setText(product);
  }

  /**
   * Get the decoders product code.
   * 
   * @return String containing the decoders product code.
   */
  public String getProdCode() {
    return _prodCode.getTextTrim();
  }

  /**
   * Set the decoders product code.
   * 
   * @param prodCode
   *          String containing the decoders product code.
   */
  public void setProdCode(String prodCode) {
    _prodCode.setText(prodCode);
  }

  @Override
  public Icon getIcon() {
    if (_icon == null) {
      _icon = new DecoderIcon();
    }
    return _icon;
  }

  /**
   * Get the layout index for a given monitor of the decoder from the observer
   * tree string name value.
   */
  public int getLayoutIndex(int monitor, String obsLayout) {
    return getDecoderQuery().getLayoutIndex(monitor, obsLayout);
  }

  /**
   * Simple implementation of Icon to indicate a decoder
   */
  public static final class DecoderIcon implements Icon {

    private static final int width = 6;
    private static final int height = 12;
    private final Color color;

    public DecoderIcon() {
      // The colour is taken once, from a fresh JLabel's default foreground, and is not updated
      // afterwards.
      this.color = new JLabel().getForeground();
    }

    @Override
    public int getIconHeight() {
      return height;
    }

    @Override
    public int getIconWidth() {
      return width;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
      Graphics2D g2d = (Graphics2D) g;
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2d.setColor(color);
      int halfHeight = height / 2;
      g2d.drawRect(x, y, width, halfHeight);
      // The oval sits between the two rectangles, starting a quarter of the height down: with
      // height 12, the rects are at y and y+6 and the oval at y+3, each 6 high.
      g2d.drawOval(x, y + halfHeight / 2, width, halfHeight);
      g2d.drawRect(x, y + halfHeight, width, halfHeight);
    }
  }

  /**
   * Part of IDecoderNode. Return text to display in the Jtree as node
   * description.
   */
  @Override
  public String getText() {
    return getTitle();
  }

  /**
   * Return the tooltip text for this node/decoder instance
   */
  @Override
  public String getToolTipText() {
    if (_toolTipText == null) {
      _toolTipText = "<html><pre>No of Output Channels    : <b>"
          + getMonitorCount() + "</b><br>";
      _toolTipText += "IP address : <b>" + getUrl() + "</b><br>";
      _toolTipText += "EVDA  : <b>" + isDecoderTypeEveda() + "</b><br><br>";
      _toolTipText += "<i>Supported Layouts</i><br>";
      // The tooltip is built once and cached; every setter that changes shown data clears it.
      // Layout order follows HashMap iteration, not id order.
      final HashMap<Integer, SupportedLayout> sls = _supportedLayouts;
      if (_supportedLayouts != null) {
        for (Map.Entry<Integer, SupportedLayout> sl : sls.entrySet()) {
          _toolTipText += sl.getValue().toString() + "<br>";
        }
      }
      _toolTipText += "</pre></html>";
    }
    return _toolTipText;
  }

  /**
   * Get the supported layouts map.
   */
  public HashMap<Integer, SupportedLayout> getSupportedLayoutsMap() {
    return _supportedLayouts;
  }

  /**
   * Set the map of supported layouts.
   * 
   * @param map
   *          HashMap containing the supported layouts.
   */
  public void setSupportedLayoutsMap(HashMap<Integer, SupportedLayout> map) {
    // A null map keeps the current one; an empty map gets a default layout added instead of being
    // written to the node.
    if (map != null) {
      _supportedLayouts = map;
    }
    if (_supportedLayouts != null) {
      if (!_supportedLayouts.isEmpty()) {
        // Replaces every child of the supported layouts element with the map's layout nodes;
        // nothing happens when that element is null.
        setSupportedLayoutsIntoNode();
      } else {
        ensureAtLeastSingleLayout();
      }
    }
  }

  public boolean isLocked() {
    return false;
  }

  public boolean supportsLocking() {
    return false;
  }

  public void setLocked(Boolean b) {
  }

  /**
   * Construct the monitor/channel elements of this decoder instance. The number
   * of {@link Monitor}s is determined by the user set {@link #getMonitorCount}
   * value.
   */
  private void setMonitorNodes() {
    if (_decoderNode != null) {
      List<Element> kids = _decoderNode.getChildren();
      Iterator<Element> it = kids.iterator();
      Element e;
      int monitorsAdded = 0;
      while (it.hasNext()) {
        e = it.next();
        // Only the first getMonitorCount() monitor elements become tree children; extra monitor
        // elements stay in the document but are not shown.
        if (e.getName().equals(MINERIO_DEVICE_MONITOR_NODE)
            && monitorsAdded < getMonitorCount()) {
          setMonitorNode(e);
          monitorsAdded++;
        }
      }
      if (monitorsAdded < getMonitorCount()) {
        // Missing monitors are created with 1-based ids that follow those already present, for
        // example two existing elements and a count of 4 add ids 3 and 4.
        for (int count = monitorsAdded; count < getMonitorCount(); count++) {
          e = new Element(MINERIO_DEVICE_MONITOR_NODE);
          Element id = new Element("id").setText(String.valueOf(count + 1));
          e.addContent(id);
          _decoderNode.addContent(e);
          setMonitorNode(e);
        }
      }
    }
  }

  /**
   * Add the Monitor object.
   * 
   * @param monitor
   *          the monitor element.
   */
  private void setMonitorNode(Element monitor) {
    Monitor mon = new Monitor(monitor);
    add(mon);
  }

  /**
   * Replace the passed in element with that from the decoder node. If the
   * passed in node does not exist then add it to the decoder node and return
   * the passed in element.
   * 
   * @param e
   *          {@link Element}
   * 
   * @return the {@link Element} associated with the decoder node.
   */
  private Element getElement(Element e) {
    Element retElement = e;
    if (e != null) {
      String name = e.getName();
      // Matches by element name only, so the first child with that name wins.
      Element newElement = _decoderNode.getChild(name);
      if (newElement != null) {
        retElement = newElement;
      } else {
        // add it to the decoder node to ensure that we always have it.
        _decoderNode.addContent(e);
      }
    }
    return retElement;
  }

  /*
   * Set the list of supported layouts available on this decoder instance. @param
   * node - the element containing the list for initialisation.
   */
  private void setSupportedLayoutsNode(Element node) {
    final boolean eveda;
    _supportedLayoutsNode = node;
    // Any previous map is replaced with a fresh one that starts empty before the children are
    // read.
    if (_supportedLayouts != null) {
      _supportedLayouts.clear();
      _supportedLayouts = null;
    }
    _supportedLayouts = new HashMap<Integer, SupportedLayout>();
    if (node != null) {
      // take every child of the supported layouts node.
      List nl = node.getChildren();
      for (Object child : nl) {
        Element n = (Element) child;
        if (n != null) {
          SupportedLayout sl = new SupportedLayout(n);
          // Layouts are keyed by id, so a later child with the same id replaces an earlier one.
          _supportedLayouts.put(sl.getId(), sl);
        }
      }
    }
    // add a default layout if none were found.
    ensureAtLeastSingleLayout();
    eveda = _supportedLayouts.size() == 1;
    setDecoderTypeEveda(eveda);
  }

  private void setSupportedLayoutsIntoNode() {
    final Element slNode = _supportedLayoutsNode;
    if (slNode != null) {
      slNode.removeContent();
      for (SupportedLayout sl : _supportedLayouts.values()) {
        slNode.addContent(sl.getLayoutNode());
      }
    }
  }

  /**
   * Simple helper method to force the addition of a default layout.
   */
  private void ensureAtLeastSingleLayout() {
    if (_supportedLayouts == null) {
      _supportedLayouts = new HashMap<Integer, SupportedLayout>();
    }
    // Adding a default layout goes through setSupportedLayoutsMap, which also writes it into the
    // supported layouts element. That call does not come back here, because the map is then no
    // longer empty.
    if (_supportedLayouts.isEmpty()) {
      // force the conf to have a layout!
      SupportedLayout sl = new SupportedLayout();
      this._supportedLayouts.put(sl.getId(), sl);
      setSupportedLayoutsMap(_supportedLayouts);
    }

  }
}

/*
 * Tree cell renderer that keeps the default look for the site tree. For leaf nodes, it picks an
 * icon from the site node's SITEINFO type parameter: server, codec or PC.
 */
package uk.org.minerio.swing;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import uk.org.minerio.control.SiteNode;

public class SiteNodeRenderer extends DefaultTreeCellRenderer
{
  private final ImageIcon videoServerIcon = new ImageIcon(SiteNodeRenderer.class.getResource("server.gif"));
  private final ImageIcon videoCodecIcon = new ImageIcon(SiteNodeRenderer.class.getResource("codec.gif"));
  private final ImageIcon remotePCIcon = new ImageIcon(SiteNodeRenderer.class.getResource("remotepc.gif"));
	
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
  {
    DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
    // The base call runs first so the default text and icon are set. The icon chosen below then
    // replaces that default.
    super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		
    // Leaves must hold a SiteNode as user object. The type is compared case-insensitively, so
    // "Codec" gives the codec icon. An unrecognised type keeps the default leaf icon.
    if(leaf)
    {
      SiteNode sitenode = (SiteNode)node.getUserObject();
      String serverType = sitenode.getSiteInfo().getParameter("SITEINFO", "type");
			
      if(serverType.toUpperCase().equals("SERVER"))
        setIcon(videoServerIcon);
      else if(serverType.toUpperCase().equals("CODEC"))
        setIcon(videoCodecIcon);
      else if(serverType.toUpperCase().equals("PC"))
        setIcon(remotePCIcon);
    }
		
    return this;
  }
}

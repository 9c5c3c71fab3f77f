package uk.org.minerio.control;

import javax.swing.Icon;

/**
 * A node in the decoder tree, which may be a device, group, camera or sequence. It supplies
 * display text, a tooltip and an icon, and may support connection locking.
 */
public interface IDecoderNode {

   /**
    * Return the name of this node, which may be the device name or a group or a camera or a sequence.
    */
   String getText();

   /**
    * Return string containing all parameters for this node for use in a tool tip.
    */
   String getToolTipText();

   /**
    * Return the icon that represents this node
    */
   Icon getIcon();

   /**
    * True if this node supports locking of connections
    */
   boolean supportsLocking();

   /**
    * True if this node, or any child types are locked
    */
   boolean isLocked();

   /**
    * Set the lock status for this node, or any children of the same type
    */
   void setLocked(Boolean status);

   /**
    * Rebuild the node.
    *
    * This can be used to alter the children whilst still keeping track of the node.
    */
   void rebuildNode();
}

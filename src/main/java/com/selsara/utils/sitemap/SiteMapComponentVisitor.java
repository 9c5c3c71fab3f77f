package com.selsara.utils.sitemap;

/**
 * Visitor interface for site map component hierarchy.
 */
interface SiteMapComponentVisitor {

  /**
   * Visit a group component.
   * @param mapComponent
   */
  void visitMapComponent(final MapComponent mapComponent);

  /**
   * Visit a unit leaf.
   * @param unitLeaf
   */
  void visitUnitLeaf(final UnitLeaf unitLeaf);

  /**
   * Visit a camera leaf.
   * @param c
   */
  void visitCameraLeaf(final CameraLeaf c);
  /**
   * Visit a camera group leaf.
   * @param cgl
   */
  void visitCameraGroupLeaf(final CameraGroupLeaf cgl);


}

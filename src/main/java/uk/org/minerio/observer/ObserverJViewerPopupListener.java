/*
 * Implements the viewer popup callbacks by forwarding each one. The chosen image directory goes
 * into the observer's properties. Reference images go to its image-processing helper together with
 * the site tree. Exports go to a static helper that writes the images and text as PDF or RTF.
 */
package uk.org.minerio.observer;

import java.awt.image.BufferedImage;
import java.io.File;

import uk.org.minerio.awt.ViewerConnection;
import uk.org.minerio.control.ImageProcessing;
import uk.org.minerio.swing.JSiteTreePanel;
import uk.org.minerio.swing.JViewerPopupActionListener;

final class ObserverJViewerPopupListener implements JViewerPopupActionListener {

  private final MineRioObserVer mineRioObserVer;

  ObserverJViewerPopupListener(MineRioObserVer mineRioObserVer) {
    this.mineRioObserVer = mineRioObserVer;
  }

  public void saveImageDirectory( final File dir ) {
    mineRioObserVer.properties.imageDirectory.set(dir);
  }

  public void saveReferenceImage( ViewerConnection vc, BufferedImage ref, BufferedImage tn, int overlayOption ) {  
    mineRioObserVer.getIPHelper().saveReferenceImage( JSiteTreePanel.getJSiteTree(), vc, ref, tn, overlayOption ); 
  }
  
  public void exportAll( ImageProcessing.PDFOrRTF pdfOrRtf, final String name, final File file, final ImageInfo ... imageInfos ) {
    ImageProcessingHelper.exportImagesAndText( pdfOrRtf, name, file, imageInfos );
  }
  
}

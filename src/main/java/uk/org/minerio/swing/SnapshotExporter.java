/*
 * Builds the snapshot save dialog lazily, offering PDF, JPEG and RTF filters and no accept-all
 * filter. fileFilter makes filters that show directories plus files whose lower-cased name ends
 * with any given extension. Each filter is described as its label followed by its extensions in
 * brackets.
 */
package uk.org.minerio.swing;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * Provides the file chooser and file filters used for saving snapshots.
 */
public final class SnapshotExporter{
	
	private final FileFilter pdfFilter = fileFilter("PDF File", ".pdf");
  final FileFilter jpegFilter = fileFilter("JPEG File", ".jpg", ".jpeg");
	private final FileFilter rtfFilter = fileFilter("RTF File", ".rtf");
  private JImgWithTxtFileChooser jSaveImageWTxtChooser;
	
	/**
	 * For example, fileFilter("JPEG File", ".jpg", ".jpeg") accepts photo.JPEG and is shown as
	 * JPEG File(.jpg, .jpeg). Extensions must be given lower case with their dot, since only the
	 * file name is lower-cased.
	 */
	static FileFilter fileFilter(final String description, final String firstExtension, final String... otherExtensions){
		return new FileFilter() {
			@Override public boolean accept(File f) {
				if (f.isDirectory() || f.getName().toLowerCase(Locale.ENGLISH).endsWith(firstExtension)) return true;
				for (String extension : otherExtensions)
					if (f.getName().toLowerCase(Locale.ENGLISH).endsWith(extension)) return true;
				return false;
			}

			@Override public String getDescription() {
				StringBuilder result = new StringBuilder(description).append('(').append(firstExtension);
				for (String extension : otherExtensions) result.append(", ").append(extension);
				return result.append(')').toString();
			}
		};
	}
  public JImgWithTxtFileChooser getJImWTxtChooser() {
    // The chooser is created on the first call and reused afterwards, so its filters and title are
    // set only once.
    if( jSaveImageWTxtChooser  == null ) {
      jSaveImageWTxtChooser = new JImgWithTxtFileChooser();
      jSaveImageWTxtChooser.addChoosableFileFilter(pdfFilter);
      jSaveImageWTxtChooser.addChoosableFileFilter(jpegFilter);
      jSaveImageWTxtChooser.addChoosableFileFilter(rtfFilter);
      jSaveImageWTxtChooser.setAcceptAllFileFilterUsed(false);
      jSaveImageWTxtChooser.setDialogTitle(JViewer.SAVE_IMAGE_CHOOSER_TITLE);
    }
    return jSaveImageWTxtChooser;
  }

}

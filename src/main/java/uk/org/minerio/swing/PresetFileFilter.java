/*
 * Limits a file chooser to folders and to files whose lower-cased name ends with ext, labelled as
 * display presets.
 */
package uk.org.minerio.swing;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

final class PresetFileFilter extends FileFilter {

  private final String ext;

  PresetFileFilter(final String ext) {
    this.ext = ext;
  }

  @Override
  public boolean accept(File f) {
    boolean retBool = true;
    if (!f.isDirectory()) {
      // Only the name is lower-cased, so ext must itself be lower case for any file to match.
      retBool = f.getName().toLowerCase(Locale.ENGLISH).endsWith(ext);
    }

    return retBool;
  }

  @Override
  public String getDescription() {
    return "Observer Display Presets (*." + ext + ')';
  }
}

package uk.org.minerio.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import uk.org.minerio.i18n.Common;

/** A file name widget: a text field plus a browse button that opens a file chooser. */
public final class JFilename
{
	/** The Swing component which should be added to the parent panel. */
	public JComponent component;

	/** A text field displaying the selected file's name */
	public JTextField textField;

	/** The extension to use with this file name */
	private final String extension;

	/** Constructs a direct-filename widget.
	 * @param defaultFile filename to display before any file has been selected (may be null or empty,
	 *        in which case the chooser's current directory is shown)
	 * @param fileFilter the filter to apply to the chooser while browsing
	 * @param fileChooser the file-chooser dialog to use
	 * @param extension the file extension for this file name
	 */
	public JFilename(String defaultFile, FileFilter fileFilter, final JFileChooser fileChooser, String extension)
	{
		this.extension = extension;
		textField = new JTextField(null != defaultFile && !defaultFile.isEmpty() ?
			defaultFile : fileChooser.getCurrentDirectory().getAbsolutePath());
		final JButton browse = new JButton(Common.BROWSE);
		// setEnabled is passed to the text field and button only. super is not called, so the
		// panel's own enabled flag stays unchanged.
		component = new JPanel(new MigLayout(new LC().wrapAfter(2)))
			{
				@Override
				public void setEnabled(boolean enabled)
				{
					textField.setEnabled(enabled);
					browse.setEnabled(enabled);
				}
			};
		component.add(textField);
		component.add(browse);
		browse.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// The chooser picks files only, so the filter applies. The earlier mode is
					// restored on the chooser after the dialog closes.
					int originalMode = fileChooser.getFileSelectionMode();
					fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
					FileFilter original = fileChooser.getFileFilter();
					try
					{
						fileChooser.setFileFilter(fileFilter);
						if(fileChooser.showSaveDialog(component)
							==JFileChooser.APPROVE_OPTION)
							textField.setText(fileChooser.getSelectedFile().getAbsolutePath());
					} finally
					{
						// Restored in finally so the passed-in chooser keeps its earlier filter
						// and mode even if the dialog throws.
						fileChooser.setFileFilter(original);
						fileChooser.setFileSelectionMode(originalMode);
					}
				}
			});
	}

	/** Gets the selected filename.
	 * @return the text currently in the text field
	 */
	public String getSelectedFile()
	{
		return textField.getText();
	}
}

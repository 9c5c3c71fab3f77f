package uk.org.minerio.observer;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

import uk.org.minerio.codecs.FFmpegDecoder;
import uk.org.minerio.control.SDKInfo;
import uk.org.minerio.swing.CloseableDialog;
import uk.org.minerio.util.MineRioLog;

class AboutDialog extends CloseableDialog
	{
		public static final String COPYRIGHT = "(C) 2013 Sample Vendor Ltd";

		/**
		 * The bundle is looked up by this class's fully qualified name with the locale from
		 * StaticObserverProperties, and it must exist before any of the string constants below can
		 * be read.
		 */
		private static final ResourceBundle resources = ResourceBundle.getBundle(AboutDialog.class
			.getName(), StaticObserverProperties.getUserLocale());

		private static final String ERROR_UNABLE_TO_INSTANTIATE_ABOUT_DIALOG = "Unable to instantiate AboutDialog class";
		
		private static final String DIALOG_TITLE = resources.getString("DialogTitle");
		private static final String APPLICATION_NAME = resources.getString("ApplicationName");
		private static final String OK_BUTTON = resources.getString("okButtonLabel");
		private static final String BUILT_USING = resources.getString("BuiltUsing");
		private static final String JAVA_VERSION = resources.getString("JavaVersion");
		private static final String ADFFMPEG_JAVA_BINDIND_VERSION = resources.getString("AdffmpegJavaBindingVersion");
		private static final String ADFFMPEG_JAVA_VERSION = resources.getString("AdffmpegVersion");
		private static final String TOOLKIT_NAME_AND_VERSION = "MineRio Client Toolkit V";
		private static final String APACHE_ATTRIBUTION = "<html><center>This product includes software developed by the<br>Apache Software Foundation (http://www.apache.org/)</center></html>";
		private static final String ITEXT_ATTRIBUTION = "<html><center>This product includes the iText library - <br>" +
		                                                "copyright (C) 1999-2005 by Bruno Lowagie and Paulo Soares." +
		                                                " All Rights Reserved.</center></html>";

		/**
		 * Any exception thrown while building the content is logged, not rethrown, so the caller
		 * always gets a dialog object, though possibly with partial or empty content.
		 */
		AboutDialog(JFrame frame)
			{
				super(frame);
				try {
					initialise();
				}
				catch (Exception ex) {
					MineRioLog.logError(AboutDialog.class, ERROR_UNABLE_TO_INSTANTIATE_ABOUT_DIALOG, ex);
				}
			}

		private void initialise()
			{
				// The panel must be added before pack so the window is sized to the content, and
				// setResizable(false) then fixes that size.
				getContentPane().add(createAboutPanel());
				setTitle(DIALOG_TITLE);
				setResizable(false);
				pack();
			}
		
		private JComponent createAboutPanel()
			{
				// The char 'V' is appended as a character because the left operand is already a
				// String; for example, a name of "App " and a version of "1.0" give the label "App
				// V1.0".
				JLabel applicationInfo = new JLabel(APPLICATION_NAME + 'V' + MineRioObserVer.VERSION);
			applicationInfo.setFont(applicationInfo.getFont().deriveFont(Font.BOLD));
				
				JButton okButton = new JButton(OK_BUTTON);
				// Not focusable, so the button cannot hold keyboard focus and is pressed with the
				// mouse.
				okButton.setFocusable(false);	
				okButton.addActionListener(new OKButtonHandler());

				JPanel jPanel = new JPanel(new GridBagLayout());
				jPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));

				// Every row uses column 0, a single cell, zero weights, centring without fill and
				// insets of 2 and 10 pixels, so the labels stack in one centred column ordered by
				// gridy; rows 2 and 9 hold nothing, and GridBagLayout gives empty rows no height.
				jPanel.add(applicationInfo, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 10, 2, 10), 0, 0));
				jPanel.add(new JLabel(BUILT_USING
					+ TOOLKIT_NAME_AND_VERSION
					+ SDKInfo.VERSION), new GridBagConstraints(0,
					1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(2, 10, 2, 10),
					0, 0));
					jPanel.add(new JLabel(BUILT_USING
					+ ADFFMPEG_JAVA_BINDIND_VERSION + " " + FFmpegDecoder.getWrapperVersion()), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 10, 2, 10), 0, 0));
				jPanel.add(new JLabel(BUILT_USING
					+ ADFFMPEG_JAVA_VERSION + " " + FFmpegDecoder.getAdffmpegVersion()), new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 10, 2, 10), 0, 0));
				
				// Joins the java.version and java.runtime.name system properties; for example,
				// "1.8.0" and "X Runtime" give "1.8.0(X Runtime)", with no space before the
				// bracket.
				jPanel.add(new JLabel(JAVA_VERSION + System.getProperty("java.version") + '(' + System.getProperty("java.runtime.name") + ')'), new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(2, 10, 2, 10), 0, 0));
				jPanel.add(new JLabel(COPYRIGHT), new GridBagConstraints(0, 6, 1,
					1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(2, 10, 2, 10),
					0, 0));
				// The text is HTML, so the label honours the <br> and shows the notice as two
				// centred lines.
				jPanel.add(new JLabel(APACHE_ATTRIBUTION), new GridBagConstraints(0, 7, 1,
					1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(2, 10, 2, 10),
					0, 0));
				jPanel.add(new JLabel(
					"Written by Alex Example, Sam Sample, " +
					"Jo Placeholder and Chris Demo"),
					new GridBagConstraints(0, 8, 1,
					1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(2, 10, 2, 10),
					0, 0));
				// Placed in row 10 so it sits below every label, with smaller 2-pixel insets than
				// the text rows.
				jPanel.add(okButton, new GridBagConstraints(0, 10, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.NONE,
					new Insets(2, 2, 2, 2), 0, 0));

				return jPanel;
			}
		
		/**
		 * An inner class, so dispose() acts on the enclosing dialog and releases its window
		 * resources when OK is pressed.
		 */
		class OKButtonHandler implements ActionListener
			{
				public void actionPerformed(ActionEvent ev) 
					{
						dispose();
					}
			}
	}

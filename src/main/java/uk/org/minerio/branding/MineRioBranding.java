/*
 * A Swing frame that gathers branding settings (company name, website, several image files, a
 * theme pack and a look-and-feel class name) and packages them into a JAR file. The browse buttons
 * fill text fields through file choosers. A text value wrapped in square brackets names a default
 * resource on the class path, and any other value is a path on disk. The create button starts a
 * SwingWorker that writes a properties file and copies each file into a temporary directory tree.
 * It then adds BrandingAnchor.class, zips the tree into the chosen JAR and deletes the tree. The
 * two choosers share lastSaveDirectory, and createJar sets iBaseFolderLength, which jarFile and
 * jarDir read to build relative entry names.
 */
package uk.org.minerio.branding;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import uk.org.minerio.util.SwingWorker;

/**
 * Every widget is held in a field so that the action handlers and the jar-creation worker can read
 * the current field values directly, with no other model object between them.
 */
public class MineRioBranding extends JFrame
{
    BorderLayout borderLayout1 = new BorderLayout();
    JPanel MainPanel = new JPanel();
    JPanel mainEastPanel = new JPanel();
    JPanel mainCenterPanel = new JPanel();
    JPanel mainWestPanel = new JPanel();
    JPanel mainNorthPanel = new JPanel();
    BorderLayout borderLayout2 = new BorderLayout();
    JPanel mainSouthPanel = new JPanel();
    JPanel centerPanel = new JPanel();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    JLabel compnayLabel = new JLabel();
    JTextField companyNameTextField = new JTextField();
    JLabel companyLogoLabel = new JLabel();
    JTextField corporateLogoTextField = new JTextField();
    JButton companyLogobrowseButton = new JButton();
    JLabel corporateIconLabel = new JLabel();
    JTextField corporateIconTextField = new JTextField();
    JButton corporateIconBrowseButton = new JButton();
    JLabel idleImageLabel = new JLabel();
    JTextField idleImageTextField = new JTextField();
    JButton idleImageBrowseButton = new JButton();
    JLabel timeoutImageLabel = new JLabel();
    JTextField timeoutTextField = new JTextField();
    JButton timeoutImageBrowseButton = new JButton();
    JLabel blankingLabel = new JLabel();
    JTextField blankingImageTextField = new JTextField();
    JButton blankingImageBrowseButton = new JButton();
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    JLabel corporateWebstieLabel = new JLabel();
    JTextField corporateWebsiteTextField = new JTextField();
    JCheckBox skinlfCheckBox = new JCheckBox();
    JTextField skinlfTextField = new JTextField();
    JButton skinlfBrowseButton = new JButton();
    JCheckBox standardLFCheckBox = new JCheckBox();
    /**
     * Built in jbInit rather than here because its contents come from standardLookAndFeels, which
     * the constructor fills first.
     */
    JComboBox lookAndFeelComboBox;
    JPanel southEastPanel = new JPanel();
    BorderLayout borderLayout3 = new BorderLayout();
    JButton createJarButton = new JButton();
    /**
     * Holds look-and-feel class names as plain strings. Whichever one is selected in the combo box
     * is written to the properties as STANDARD_LOOK_AND_FEEL_CLASS.
     */
    Vector standardLookAndFeels;
    JPanel northPanel = new JPanel();
    BorderLayout borderLayout4 = new BorderLayout();
    BorderLayout borderLayout5 = new BorderLayout();
    JLabel mineRioLabel = new JLabel();
    JPanel southCenterPanel = new JPanel();
    JPanel southWestPanel = new JPanel();
    GridBagLayout gridBagLayout3 = new GridBagLayout();
    JTextField jarNameTextField = new JTextField();
    JButton jarNameButton = new JButton();
    JPanel southNorthPanel = new JPanel();
    JLabel jLabel1 = new JLabel();
    BorderLayout borderLayout6 = new BorderLayout();
	/**
	 * Length of the base directory string passed to createJar. jarFile and jarDir cut this many
	 * characters off each full path to get the entry name. For example, with a base of
	 * "/tmp/branding/" (14 characters), "/tmp/branding/idle.jpg" becomes "idle.jpg".
	 */
	int iBaseFolderLength=0;
    JPanel southProgressPanel = new JPanel();
    GridBagLayout gridBagLayout4 = new GridBagLayout();
    JLabel jarProgressLabel = new JLabel();
    JProgressBar jarCreateProgressBar = new JProgressBar();
	/**
	 * Both choosers read and update this field. It stays null until the first approved selection,
	 * so the first chooser opens in its own default directory.
	 */
	File lastSaveDirectory = null;
    JLabel eventWarningLabel = new JLabel();
    JTextField eventWarningTextField = new JTextField();
    JButton eventWarningBrowseButton = new JButton();

    /** Constructs the branding frame and shows it. */
    public MineRioBranding()
    {
        // Standard look and feel class names offered in the combo box
        standardLookAndFeels = new Vector();
        // The vector must be filled before jbInit runs, because the combo box is built from it.
        // The first entry is the one selected by default.
        standardLookAndFeels.add("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        standardLookAndFeels.add("com.sun.java.swing.plaf.gtk.GTKLookAndFeel");
        standardLookAndFeels.add("javax.swing.plaf.metal.MetalLookAndFeel");
        standardLookAndFeels.add("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
        standardLookAndFeels.add("com.sun.java.swing.plaf.mac.MacLookAndFeel");
        try {
            // An exception during layout is only printed, so the frame may be left partly built
            // but still visible.
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Component initialization. */
    private void jbInit() throws Exception {
        lookAndFeelComboBox = new JComboBox(standardLookAndFeels);

        getContentPane().setLayout(borderLayout1);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setTitle("MineRio Observer Branding");
        // The frame is shown here, before the layout is finished. pack and setLocation later
        // resize and move it, and main calls setVisible again.
        setVisible(true);
        MainPanel.setLayout(borderLayout2);
        mainCenterPanel.setLayout(gridBagLayout2);
        centerPanel.setLayout(gridBagLayout1);
        compnayLabel.setText("Company Name: ");
        companyNameTextField.setText("Sample Company Ltd");
        companyLogoLabel.setText("Company Logo: ");
        // A bracketed default such as "[observer_logo.png]" names a class-path resource.
        // getFileFromTextField strips the brackets for the properties file, and copy reads the
        // resource through the class loader.
        corporateLogoTextField.setText("[observer_logo.png]");
        companyLogobrowseButton.setText("Browse...");
        companyLogobrowseButton.addActionListener(new MineRioBranding_browseButton_actionAdapter(this));
        corporateIconLabel.setText("Corporate Icon: ");
        corporateIconTextField.setText("[ad_2005_icon-small-white.png]");
        corporateIconBrowseButton.setText("Browse...");
        corporateIconBrowseButton.addActionListener(new
            MineRioBranding_corporateIconBrowseButton_actionAdapter(this));
        idleImageLabel.setText("Idle Image: ");
        idleImageTextField.setText("[idle.jpg]");
        idleImageBrowseButton.setText("Browse...");
        idleImageBrowseButton.addActionListener(new
            MineRioBranding_idleImageBrowseButton_actionAdapter(this));
        timeoutImageLabel.setText("Timeout Image: ");
        timeoutTextField.setText("[timeout.jpg]");
        timeoutImageBrowseButton.setText("Browse...");
        timeoutImageBrowseButton.addActionListener(new
            MineRioBranding_timeoutImageBrowseButton_actionAdapter(this));
        blankingLabel.setText("Blanking Image: ");
        blankingImageTextField.setText("[blank.jpg]");
        blankingImageBrowseButton.setText("Browse...");
        blankingImageBrowseButton.addActionListener(new
            MineRioBranding_blankingImageBrowseButton_actionAdapter(this));
        centerPanel.setMinimumSize(new Dimension(400, 135));
        centerPanel.setPreferredSize(new Dimension(400, 135));
        corporateWebstieLabel.setText("Corporate Website: ");
        corporateWebsiteTextField.setText("http://www.sample-company.example/");
        skinlfCheckBox.setText("Use Skin L&F");
        skinlfTextField.setText("[themepack.zip]");
        skinlfBrowseButton.setText("Browse...");
        skinlfBrowseButton.addActionListener(new
            MineRioBranding_skinlfBrowseButton_actionAdapter(this));
        // The standard look-and-feel box starts checked and the skin box starts unchecked. The two
        // are independent and each is written as its own true/false property.
        standardLFCheckBox.setSelected(true);
        standardLFCheckBox.setText("Use Standard L&F");
        mainSouthPanel.setLayout(borderLayout3);
        createJarButton.setText("Create Branding Jar");
        createJarButton.addActionListener(new MineRioBranding_createJarButton_actionAdapter(this));
        northPanel.setLayout(borderLayout4);
        northPanel.setBackground(Color.white);
        mainNorthPanel.setLayout(borderLayout5);
        mineRioLabel.setFont(new Font("Dialog", 1, 20));
        mineRioLabel.setHorizontalAlignment(SwingConstants.CENTER);
        mineRioLabel.setText("MineRio Observer Branding");
        MainPanel.setMinimumSize(new Dimension(480, 400));
        MainPanel.setPreferredSize(new Dimension(640, 480));
        mainCenterPanel.setMinimumSize(new Dimension(400, 480));
        mainCenterPanel.setPreferredSize(new Dimension(640, 480));
        southCenterPanel.setLayout(gridBagLayout3);
        jarNameTextField.setText("branding.jar");
        jarNameButton.setText("...");
        jarNameButton.addActionListener(new
            MineRioBranding_jarNameButton_actionAdapter(this));
        jLabel1.setHorizontalAlignment(SwingConstants.LEFT);
        jLabel1.setHorizontalTextPosition(SwingConstants.LEFT);
        jLabel1.setText("   Name and location for created JAR file:");
        southNorthPanel.setLayout(borderLayout6);
        southProgressPanel.setLayout(gridBagLayout4);
        jarProgressLabel.setText("Creating...");
        // This is only placeholder text. updateProgress replaces it with the real count once
        // creation starts.
        jarCreateProgressBar.setString("Task 1 of 10");
        jarCreateProgressBar.setStringPainted(true);
        eventWarningLabel.setText("Event Warning Image: ");
        eventWarningTextField.setText("[event_warning.gif]");
        eventWarningBrowseButton.setText("Browse...");
        eventWarningBrowseButton.addActionListener(new MineRioBranding_eventWarningBrowseButton_actionAdapter(this));
        getContentPane().add(MainPanel, BorderLayout.CENTER);
        MainPanel.add(mainWestPanel, BorderLayout.WEST);
        MainPanel.add(mainEastPanel, BorderLayout.EAST);
        MainPanel.add(mainSouthPanel, BorderLayout.SOUTH);
        MainPanel.add(mainNorthPanel, BorderLayout.NORTH);
        MainPanel.add(mainCenterPanel, BorderLayout.CENTER);
        // centerPanel is the only child of mainCenterPanel, and its weights of 1.0 in both
        // directions let it take all the spare space in the frame's centre.
        mainCenterPanel.add(centerPanel,
                       new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                                              , GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        southEastPanel.add(createJarButton);
        mainNorthPanel.add(northPanel, BorderLayout.NORTH);
        
        // load the header logo image
        ClassLoader cl = MineRioBranding.class.getClassLoader();

        // The path is relative to the class-path root, so the header image has to be packaged
        // alongside the classes.
        URL adhIconUrl = cl.getResource("uk/org/minerio/top_ad_logo.gif");
        ImageIcon adhIcon = new ImageIcon(adhIconUrl);
        mineRioLabel.setIcon(adhIcon);
        
        northPanel.add(mineRioLabel, BorderLayout.CENTER);
        mainSouthPanel.add(southEastPanel, BorderLayout.EAST);
        mainSouthPanel.add(southCenterPanel, BorderLayout.CENTER);
        mainSouthPanel.add(southWestPanel, BorderLayout.WEST);
        mainSouthPanel.add(southProgressPanel, BorderLayout.SOUTH);
        // The progress area stays hidden until a JAR is being built. performJarCreation swaps it
        // with the JAR-name row and the create button, then swaps them back.
        southProgressPanel.setVisible(false);
        southCenterPanel.add(jarNameButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        southCenterPanel.add(jarNameTextField, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        southNorthPanel.add(jLabel1, BorderLayout.CENTER);
        mainSouthPanel.add(southNorthPanel, BorderLayout.NORTH);
        mainSouthPanel.add(southProgressPanel, BorderLayout.SOUTH);
        southProgressPanel.add(jarProgressLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 8, 0, 0), 0, 0));
        southProgressPanel.add(jarCreateProgressBar, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 8, 8, 8), 0, 0));
        // The form grid, row by row: 0 company name, 1 logo, 2 icon, 3 website, 5 idle image, 6
        // timeout image, 8 blanking image, 9 event warning, 10–12 theme pack, 13 standard look and
        // feel. The multi-row heights on some labels and fields make those rows line up. Column 1
        // takes all the horizontal weight, so the text fields stretch and the labels and buttons
        // keep their natural width.
        centerPanel.add(companyNameTextField, new GridBagConstraints(1, 0, 2, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        centerPanel.add(companyLogobrowseButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        centerPanel.add(corporateIconBrowseButton, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        centerPanel.add(timeoutImageBrowseButton, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        centerPanel.add(blankingImageTextField, new GridBagConstraints(1, 8, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        centerPanel.add(blankingImageBrowseButton, new GridBagConstraints(2, 8, 1, 1, 0.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        centerPanel.add(timeoutTextField, new GridBagConstraints(1, 6, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        centerPanel.add(corporateIconTextField, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        centerPanel.add(corporateLogoTextField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // The 16-pixel top inset on row 5 (label, field and button) adds a visual gap between the
        // company details and the image fields. Rows 10–12 of the theme-pack group use the same
        // gap.
        centerPanel.add(idleImageBrowseButton, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(16, 0, 0, 0), 0, 0));
        centerPanel.add(corporateIconLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        centerPanel.add(companyLogoLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        centerPanel.add(compnayLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        centerPanel.add(timeoutImageLabel, new GridBagConstraints(0, 6, 1, 2, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        centerPanel.add(blankingLabel, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        centerPanel.add(corporateWebsiteTextField, new GridBagConstraints(1, 3, 2, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        centerPanel.add(idleImageTextField, new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(16, 0, 0, 0), 0, 0));
        centerPanel.add(idleImageLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(16, 0, 0, 0), 0, 0));
        centerPanel.add(standardLFCheckBox, new GridBagConstraints(0, 13, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        centerPanel.add(lookAndFeelComboBox, new GridBagConstraints(1, 13, 2, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        centerPanel.add(corporateWebstieLabel, new GridBagConstraints(0, 3, 1, 2, 0.0, 0.0
                                                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        centerPanel.add(eventWarningBrowseButton, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        centerPanel.add(eventWarningLabel, new GridBagConstraints(0, 9, 1, 3, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        centerPanel.add(eventWarningTextField, new GridBagConstraints(1, 9, 1, 2, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        centerPanel.add(skinlfCheckBox, new GridBagConstraints(0, 12, 1, 1, 0.0, 0.0
                                                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(16, 0, 0, 0), 0, 0));
        centerPanel.add(skinlfTextField, new GridBagConstraints(1, 11, 1, 2, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(16, 0, 0, 0), 0, 0));
        centerPanel.add(skinlfBrowseButton, new GridBagConstraints(2, 10, 1, 3, 0.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(16, 0, 0, 0), 0, 0));
            
            
            
        // pack must run before the centring below, so that getWidth and getHeight return the
        // packed size rather than zero.
        pack();

		// Position the window in the centre of the screen
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the window. For example, on a 1280×1024 screen a 640×520 frame is placed at
		// (320, 252).
		setLocation((screenSize.width - getWidth()) / 2, (screenSize.height - getHeight()) / 2);
    }

    public static void main(String[] args) {
        MineRioBranding netvubranding = new MineRioBranding();
        try
        {
            // If setting the look and feel fails, the stack trace is printed and the frame is
            // still shown.
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
            
        netvubranding.setVisible(true);
    }
	
	/**
	 * Returns the absolute path the user approves. On cancel it returns the text it was given,
	 * unchanged, so a bracketed default survives a cancelled dialog. For example, "[idle.jpg]"
	 * that is cancelled stays "[idle.jpg]".
	 */
	private String launchImageFileChooser(String file, String title) {
		String path = file;
		// A bracketed default is not a real path, so it is cleared. The chooser then opens in the
		// last directory used, not in a directory named after the resource.
		if (file.startsWith("[") && file.endsWith("]"))
		    file = "";
		File dest = new File(file);
		
		//Create a file chooser
	    JFileChooser chooser = new JFileChooser();
        chooser.addChoosableFileFilter(new ImageFilter());
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setSelectedFile(dest);
        chooser.setDialogTitle(title);
        
        // When setCurrentDirectory is given a path that is not a directory, JFileChooser uses its
        // parent. So a real file path opens the dialog beside that file.
        if (!file.equals("")) 
		    chooser.setCurrentDirectory(dest);
	    else if (lastSaveDirectory!=null)
		    chooser.setCurrentDirectory(lastSaveDirectory);
        
        // Rescan the current directory
        chooser.rescanCurrentDirectory();
		
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// A save dialog is used rather than an open dialog, so the user can also type a name that
		// does not exist yet.
		if(chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION ) {
			path = chooser.getSelectedFile().getAbsolutePath();
		
			//Remember the chooser's directory for the next selection
			lastSaveDirectory = chooser.getCurrentDirectory();
		}
		return path;
	}
	/**
	 * This works the same way as the image chooser but only offers .jar and .zip files. It serves
	 * both the theme pack and the output JAR name.
	 */
	private String launchJarFileChooser(String file, String title) {
        String path = file;
        if (file.startsWith("[") && file.endsWith("]")) {
            file = "";
        }
        File dest = new File(file);

        //Create a file chooser
        JFileChooser chooser = new JFileChooser();
        chooser.addChoosableFileFilter(new JarFilter());
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setSelectedFile(dest);
        chooser.setDialogTitle(title);

        if (!file.equals(""))
            chooser.setCurrentDirectory(dest);
        else if (lastSaveDirectory != null)
            chooser.setCurrentDirectory(lastSaveDirectory);

        // Rescan the current directory
        chooser.rescanCurrentDirectory();

        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            path = chooser.getSelectedFile().getAbsolutePath();

            //Remember the chooser's directory for the next selection
            lastSaveDirectory = chooser.getCurrentDirectory();
        }
        return path;
    }
    /**
     * Each browse handler writes the chooser's result back into its own field. A cancelled dialog
     * therefore leaves the field as it was.
     */
    public void browseButton_actionPerformed(ActionEvent e) {
        corporateLogoTextField.setText(launchImageFileChooser(
            corporateLogoTextField.getText(), "Select corporate logo"));
    }

    public void corporateIconBrowseButton_actionPerformed(ActionEvent e) {
        corporateIconTextField.setText(launchImageFileChooser(
            corporateIconTextField.getText(), "Select corporate image"));
    }

    public void idleImageBrowseButton_actionPerformed(ActionEvent e) {
        idleImageTextField.setText(launchImageFileChooser(
            idleImageTextField.getText(), "Select idle image"));
    }

    public void timeoutImageBrowseButton_actionPerformed(ActionEvent e) {
        timeoutTextField.setText(launchImageFileChooser(
            timeoutTextField.getText(), "Select timeout image"));
    }

    public void blankingImageBrowseButton_actionPerformed(ActionEvent e) {
        blankingImageTextField.setText(launchImageFileChooser(
            blankingImageTextField.getText(), "Select blanking image"));
    }

    public void eventWarningBrowseButton_actionPerformed(ActionEvent actionEvent) {
        eventWarningTextField.setText(launchImageFileChooser(
            eventWarningTextField.getText(), "Select new event warning image"));
    }

    /**
     * The theme pack is picked with the jar/zip chooser. Its file name later ends up under "plaf/"
     * inside the built JAR.
     */
    public void skinlfBrowseButton_actionPerformed(ActionEvent e) {
        skinlfTextField.setText(launchJarFileChooser(
            skinlfTextField.getText(), "Select SkinL&F file"));
    }

    /**
     * The chosen path becomes the output file for createJar. The default "branding.jar" is a
     * relative name, so it resolves against the process's working directory.
     */
    public void jarNameButton_actionPerformed(ActionEvent e) {
        jarNameTextField.setText(launchJarFileChooser(
            jarNameTextField.getText(), "Save JAR file as..."));
    }

    private boolean isFormValid() {
        boolean retBool = true;
        return retBool;
    }

    /**
     * Turns a field's text into the bare file name stored in the properties. For example,
     * "[idle.jpg]" becomes "idle.jpg", an existing "/home/u/logo.png" becomes "logo.png", and a
     * missing path becomes "".
     */
    private String getFileFromTextField(JTextField tf) {
        String retStr = tf.getText();
        if (retStr.startsWith("[") && retStr.endsWith("]")) {
            // The text "[]" gives substring(1, 1), which is an empty name.
            retStr = retStr.substring(1, retStr.length() - 1);
        } else {
            File f = new File(tf.getText());
            // For a real file only the bare name goes into the properties, because copy places the
            // file flat in the base directory (the theme pack flat in its "plaf/"). A path that is
            // not an existing file gives an empty value.
            if (f.isFile()) {
                retStr = f.getName();
            } else {
                retStr = "";
            }
        }
        return retStr;
    }
    /**
     * Builds the branding properties from the form. The file-valued keys hold only bare names,
     * which match the flat layout that copy produces in the temporary directory. The key names are
     * written exactly as they appear here.
     */
    private Properties makeProperties() {
        Properties prop = new Properties();
        prop.setProperty("GOTO_WEB_SITE_LINK", corporateWebsiteTextField.getText());
        // UPDATE_SITE and PRODUCT_NAME are fixed values and do not depend on the form.
        prop.setProperty("UPDATE_SITE", "");
        prop.setProperty("PRODUCT_NAME", "MineRio Observer");
        prop.setProperty("COMPANY_NAME", companyNameTextField.getText());
        prop.setProperty("CORPORATE_ICON", getFileFromTextField(corporateIconTextField));
        prop.setProperty("COPRORATE_LOGO", getFileFromTextField(corporateLogoTextField));
        prop.setProperty("IDLE_IMAGE_FILE", getFileFromTextField(idleImageTextField));
        prop.setProperty("TIMEOUT_IMAGE_FILE", getFileFromTextField(timeoutTextField));
        prop.setProperty("BLANKING_IMAGE_FILE", getFileFromTextField(blankingImageTextField));
        prop.setProperty("EVENT_WANRING_ICON", getFileFromTextField(eventWarningTextField));
        prop.setProperty("USE_SKINLF_THEMEPACK", Boolean.toString(skinlfCheckBox.isSelected()));
        // The "plaf/" prefix matches where copy puts the theme pack. For example,
        // "[themepack.zip]" gives "plaf/themepack.zip". A missing file gives just "plaf/".
        prop.setProperty("THEMEPACK_FILE",
            "plaf/" + getFileFromTextField(skinlfTextField));
        prop.setProperty("USE_STANDARD_LOOK_AND_FEEL", Boolean.toString(standardLFCheckBox.isSelected()));
        // The combo box is never empty and cannot be edited, so getSelectedItem returns one of the
        // vector's class names.
        prop.setProperty("STANDARD_LOOK_AND_FEEL_CLASS", lookAndFeelComboBox.getSelectedItem().toString());
        return prop;
    }

    private String makeTempDirectory() {
        // Callers append file names directly, so the returned string must end with a
        // separator.
        String userDir = new File(System.getProperty("java.io.tmpdir"), "branding").getPath() + File.separator;
        // Both subdirectories are created up front, because copy writes into them without creating
        // any parents. The results of mkdirs are not checked.
        String userDir1 = userDir + "plaf";
        String userDir2 = userDir + "uk/org/minerio/branding";
        File f  = new File(userDir1);
        f.mkdirs();
        f  = new File(userDir2);
        f.mkdirs();
        return userDir;
    }

    /**
     * With no source directory, a plain file lands directly in toDirectory, and a bracketed
     * resource name is looked up and written unchanged.
     */
    private void copy(String from, String toDirectory) {
        copy(from, toDirectory, "");
    }
    private void copy(String from, String toDirectory, String fromDirectory) {
		File inFile = null;
        // A null or empty source is skipped without any output, so an empty field adds nothing to
        // the JAR.
        if (from != null && !from.equals("")) {
            // Bracketed names are read from the class path, and fromDirectory is prepended to the
            // resource name. The output file keeps that same relative path under toDirectory, so
            // the target subdirectory must already exist; makeTempDirectory creates "plaf" and
            // "uk/org/minerio/branding" for this.
            if (from.startsWith("[") && from.endsWith("]")) {
                from = from.substring(1, from.length() - 1);
                String fromD = from;
                try {
                    if (!fromDirectory.equals("")) {
                        // For example, "[BrandingAnchor.class]" with "uk/org/minerio/branding/"
                        // reads the resource "uk/org/minerio/branding/BrandingAnchor.class" and
                        // writes it to the same relative path under toDirectory.
                        fromD = fromDirectory + from;
                    }
                    copyFileFromJar(fromD, toDirectory);
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                }
            } else {
                inFile = new File(from);
                try {
                    // A plain file is written into fromDirectory under toDirectory, keeping its
                    // own name.
                    String toFile = toDirectory + fromDirectory + inFile.getName();
                    File outFile =  new File(toFile);
                    copyFile(inFile, outFile);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Advances the bar by one step and relabels it. performJarCreation sets the maximum to 11 and
     * calls this exactly 11 times, so the text runs from "Task 1 of 11" to "Task 11 of 11".
     */
    private void updateProgress(String message) {
        jarProgressLabel.setText(message);
        jarCreateProgressBar.setValue(jarCreateProgressBar.getValue() + 1);
        jarCreateProgressBar.setString("Task " + jarCreateProgressBar.getValue() + " of " + jarCreateProgressBar.getMaximum());
    }

    /**
     * The whole build runs inside the SwingWorker's construct method, which start launches. Its
     * steps must run in this order: properties, temporary tree, file copies, JAR, delete.
     */
    private void performJarCreation() {
		SwingWorker worker = new SwingWorker() {
			public Object construct() {
                // isFormValid returns true unconditionally, so the build runs every time the
                // button is pressed.
                if (isFormValid()) {
                    southNorthPanel.setVisible(false);
                    southCenterPanel.setVisible(false);
                    southEastPanel.setVisible(false);
                    southProgressPanel.setVisible(true);
                    jarCreateProgressBar.setMinimum(0);
                    // The maximum of 11 must equal the number of updateProgress calls below, so
                    // that the bar ends exactly full.
                    jarCreateProgressBar.setMaximum(11);
                    mainSouthPanel.repaint();
                    Properties props = makeProperties();
                    String baseDir = makeTempDirectory();
                    updateProgress("Creating properties File...");
                    try {
                        // An IOException here is caught and ignored, so the run goes on, and the
                        // JAR may then lack branding.properties.
                        props.store(new FileOutputStream(baseDir + "branding.properties"), null);
                    } catch(IOException ex) {
                    }
                    updateProgress("Copying corporate logo...");
                    // Each copy uses the raw field text, not the stripped name, because copy
                    // itself decides between the class path and the disk based on the brackets.
                    copy(corporateLogoTextField.getText(), baseDir);
                    updateProgress("Copying corporate icon...");
                    copy(corporateIconTextField.getText(), baseDir);
                    updateProgress("Copying idle image...");
                    copy(idleImageTextField.getText(), baseDir);
                    updateProgress("Copying timeout image...");
                    copy(timeoutTextField.getText(), baseDir);
                    updateProgress("Copying blanking image...");
                    copy(blankingImageTextField.getText(), baseDir);
                    updateProgress("Copying event warning file...");
                    copy(eventWarningTextField.getText(), baseDir);
                    updateProgress("Copying skin look and feel file...");
                    // The theme pack goes under "plaf/" to match the THEMEPACK_FILE property.
                    copy(skinlfTextField.getText(), baseDir + "/", "plaf/");
                    updateProgress("Copying required classes...");
                    // The anchor class is copied from the class path into its package directory,
                    // so the branding JAR carries that class. copyFileFromJar also finds resources
                    // through the same class's loader.
                    copy("[BrandingAnchor.class]",
                        baseDir + "/", "uk/org/minerio/branding/");
                    updateProgress("Creating JAR file...");
                    // This must come after all the copies, because createJar zips whatever is in
                    // baseDir at this moment.
                    createJar(baseDir, jarNameTextField.getText());
                    updateProgress("Cleaning up...");
                    // The temporary tree has a fixed location, so it is removed after each run to
                    // keep old files out of the next JAR.
                    deleteDir(new File(baseDir));
                    southNorthPanel.setVisible(true);
                    southCenterPanel.setVisible(true);
                    southEastPanel.setVisible(true);
                    southProgressPanel.setVisible(false);
                    // The bar is reset to 0 so that the next run counts from "Task 1" again.
                    jarCreateProgressBar.setValue(0);
                    mainSouthPanel.repaint();
                }
				return null;
			}
		};
		worker.start();
	}
	
    public void createJarButton_actionPerformed(ActionEvent e) {
        performJarCreation();
    }
	
	/**
	 * Directories are always accepted so the user can move around. A file is accepted only when
	 * its lowercased extension is gif, jpeg, jpg or png, so "Photo.JPG" is shown.
	 */
	private class ImageFilter extends FileFilter {
		private String jpeg = "jpeg";
		private String jpg = "jpg";
		private String gif = "gif";
		private String png = "png";
		
		public boolean accept(File f) {
			if (f.isDirectory())
			    return true;
			
			if (f.isFile()) {
				String extension = getExtension(f);
				if (extension != null) {
					
					if (extension.equals(gif) ||
						extension.equals(jpeg) ||
						extension.equals(jpg) ||
						extension.equals(png)) {
							return true;
					}
				}
			}
			return false;
		}
		
		public String getDescription() {
			return "*.jpg, *.gif, *.png";
		}

		// Get the extension of a file.
		public String getExtension(File f) {
			String ext = null;
			String s = f.getName();
			int i = s.lastIndexOf('.');
			
			// A dot at position 0 or at the end gives no extension. For example, ".png" and
			// "logo." both return null and are therefore rejected.
			if (i > 0 &&  i < s.length() - 1)
				ext = s.substring(i+1).toLowerCase();
			return ext;
		}
	}

	/**
	 * Accepts directories and files whose lowercased extension is jar or zip, with the same
	 * extension rules as ImageFilter.
	 */
	private class JarFilter extends FileFilter {
		private String jar = "jar";
		private String zip = "zip";

		public boolean accept(File f) {
			if (f.isDirectory())
				return true;

			if (f.isFile()) {
				String extension = getExtension(f);
				if (extension != null) {

					if (extension.equals(jar) ||
						extension.equals(zip)) {
						return true;
					}
				}
			}
			return false;
		}

		public String getDescription() {
			return "*.jar, *.zip";
		}

		// Get the extension of a file.
		public String getExtension(File f) {
			String ext = null;
			String s = f.getName();
			int i = s.lastIndexOf('.');

			if (i > 0 && i < s.length() - 1)
				ext = s.substring(i + 1).toLowerCase();
			return ext;
		}
	}

    /**
     * Copies the whole source in one transferTo call, from position 0 for the source's size. The
     * output file is created, or truncated if it already exists. Any failure is thrown to the
     * caller.
     */
    public void copyFile(File in, File out) throws Exception {
        FileChannel sourceChannel = new FileInputStream(in).getChannel();
        FileChannel destinationChannel = new
            FileOutputStream(out).getChannel();
        sourceChannel.transferTo(0, sourceChannel.size(),
                                 destinationChannel);

        sourceChannel.close();
        destinationChannel.close();
    }
    public void copyFileFromJar(String in, String baseDir) throws Exception {
        // The resource is resolved through BrandingAnchor's class loader, so only resources
        // visible to that loader can serve as bracketed defaults.
        ClassLoader cl = BrandingAnchor.class.getClassLoader();
        String location = "" + in;
        URL url = cl.getResource(location);

        if (url != null) {
            InputStream is = url.openStream();

            // now the destination file...
            String toFile = baseDir + in;
            File out = new File(toFile);

            FileOutputStream fos = new FileOutputStream(out);

            // now read a byte at a time
            int one_char;
            int count = 0;
            // The copy goes byte by byte until read returns -1 at end of stream.
            while ((one_char = is.read()) != -1) {
                fos.write(one_char);
                count++;
            }

            // now close all things
            is.close();

            fos.close();
        } else {
            // A missing resource is only reported on standard error. No file is written and no
            // exception is thrown.
            System.err.println("Problem locating resource: '" + in + "'");
        }
    }
    /**
     * Adds the contents of a directory to the JAR, recursing into subdirectories.
     * @param directoryName String
     * @param jos JarOutputStream
     */
    public void jarDirectory(String directoryName, JarOutputStream jos)
    {
        File dirobject = new File(directoryName);
        if (dirobject.exists())
        {
            if (dirobject.isDirectory())
            {
                File[] fileList = dirobject.listFiles();
                for (int i = 0; i < fileList.length; i++)
                {
                    if (fileList[i].isDirectory())
                    {
                        // The directory's own entry is written before the recursion adds its
                        // contents, so every subdirectory entry comes before the files inside it.
                        jarDir(fileList[i].getPath(), jos);
                        jarDirectory(fileList[i].getPath(), jos);
                    }
                    else if (fileList[i].isFile())
                    {
                        jarFile(fileList[i].getPath(), jos);
                    }
                }
            }
            else
            {
                // A path that is not a directory, or that does not exist, is only reported, and
                // the JAR is left without those entries.
                System.out.println(directoryName + " is not a directory.");
            }
        }
        else
        {
            System.out.println("Directory " + directoryName + " does not exist.");
        }
    }

	/**
	 * Adds a single file entry to the JAR.
	 * @param filePath String
	 * @param jos JarOutputStream
	 */
	private void jarFile(String filePath, JarOutputStream jos)
	{
		try
		{
			FileInputStream fis = new FileInputStream(filePath);
			BufferedInputStream bis = new BufferedInputStream(fis);

			// This relies on createJar having set iBaseFolderLength first. JAR entry names always
			// use '/', so Windows separators are replaced.
			String fileNameEntry = filePath.substring(iBaseFolderLength).replace(File.separatorChar, '/');

			JarEntry fileEntry = new JarEntry(fileNameEntry);
			jos.putNextEntry(fileEntry);

			byte[] data = new byte[1024];
			int byteCount;
			// read returns -1 at end of file, which ends the loop. A return of 0 would simply
			// write nothing and loop again.
			while ((byteCount = bis.read(data, 0, 1024)) > -1)
			{
				jos.write(data, 0, byteCount);
			}
			bis.close();
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Adds a directory entry to the JAR.
	 * @param filePath String
	 * @param jos JarOutputStream
	 */
	private void jarDir(String filePath, JarOutputStream jos)
	{
		try
		{
			// The trailing "/" is what marks a JAR entry as a directory rather than a file.
			String fileDirEntry = filePath.substring(iBaseFolderLength).replace(File.separatorChar, '/')+"/";

			JarEntry fileEntry = new JarEntry(fileDirEntry);
			jos.putNextEntry(fileEntry);
		}
		catch (IOException e)
		{
		}
	}
	
    /**
     * Creates a JAR file from the contents of a directory.
     * @param inDirectory String
     * @param outFile String
     */
    private void createJar(String inDirectory, String outFile) {
		try
		{
            // Any existing file at outFile is overwritten.
            FileOutputStream dest = new FileOutputStream(outFile);
			JarOutputStream out = new JarOutputStream(new BufferedOutputStream(dest));

			String strBaseFolder = inDirectory;
			// The shared prefix length must be set before jarDirectory runs. Because
			// makeTempDirectory ends the base path with a separator, the entry names come out with
			// no leading separator.
			iBaseFolderLength = strBaseFolder.length();
			jarDirectory(inDirectory, out);

			out.flush();
			// Closing the JarOutputStream writes the archive's central directory. Without it the
			// file would not be a readable JAR.
			out.close();
			dest.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    }

    /**
     * Deletes the tree depth-first and stops at the first child that cannot be deleted, returning
     * false. Otherwise it returns the result of deleting dir itself, whether dir is a file or an
     * emptied directory.
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }
}

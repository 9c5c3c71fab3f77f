/*
 * Builds a Swing panel of export format options and turns the user's choices into a chain of
 * progress stages that perform the export. The DVD-Video, evidence CD and evidence DVD boxes are
 * kept mutually exclusive, and listeners enable the dependent options only while their parent box
 * is checked. The worker method starts from a final stage that closes the index and wraps it in
 * the stages for each selected format, passing each group the chain built so far as its next
 * stage. For evidence discs, the stages of one disc share a list of file paths, a location map and
 * a temporary image file: one stage fills them and a later stage reads them. Save paths are chosen
 * in file dialogs while the chain is built, and some values are handed to JDownloadDialog through
 * its static fields.
 */
package uk.org.minerio.observer;

import static fj.data.Option.some;
import static uk.org.minerio.swingflow.Progress._Complete;
import static uk.org.minerio.swingflow.Progress._Failed;
import static uk.org.minerio.swingflow.TypedStage.stage;

import fj.Equal;
import fj.F;
import fj.Function;
import fj.data.List;
import fj.data.Option;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;

import uk.org.minerio.control.ControlSet;
import uk.org.minerio.dvd.DvdBurn;
import uk.org.minerio.dvd.MkIsoFs;
import uk.org.minerio.export.media.WindowsMediaExportHandler;
import uk.org.minerio.i18n.Common;
import uk.org.minerio.io.FileProcessing;
import uk.org.minerio.io.file.MasterIndexFile;
import uk.org.minerio.io.file.PartitionFile;
import uk.org.minerio.monitorablefutures.Monitorable;
import uk.org.minerio.monitorablefutures.MonitorableExecutorService;
import uk.org.minerio.swingflow.Progress;
import uk.org.minerio.swingflow.Rerun;
import uk.org.minerio.swingflow.Stage;
import uk.org.minerio.swingflow.TypedStage;
import uk.org.minerio.util.MineRioLog;
import uk.org.minerio.util.OperatingSystem;
import uk.org.minerio.util.ResourceHelper;

public final class UnifiedExport {
	
	/**
	 * Loaded once per class with the user's locale; a key missing from the bundle makes getString
	 * throw during class initialisation.
	 */
	private static final ResourceBundle resources = ResourceBundle.getBundle(UnifiedExport.class.getName(), StaticObserverProperties.getUserLocale());
	
	private static final String OVERWRITE_EXISTING_FILE = resources.getString("OverwriteExistingFile"); //$NON-NLS-1$
	
	private static final String CONFIRM = resources.getString("Confirm"); //$NON-NLS-1$
	
	private static final String EXPORT_FAILED = resources.getString("ExportFailed"); //$NON-NLS-1$

	private static final String EXPORT_COMPLETE = resources.getString("ExportComplete"); //$NON-NLS-1$
	
	private static final String EXPORT_CANCELLED = resources.getString("ExportCancelled"); //$NON-NLS-1$

	private static final String EXPORT_ERROR = resources.getString("ExportError");//$NON-NLS-1$
	
	private static final String EXPORTING_ISO = resources.getString("ExportingIso"); //$NON-NLS-1$
	
	private static final String CANCELLING_IMAGE_CREATION = resources.getString("CancellingDiscImageCreation"); //$NON-NLS-1$
	
	private static final String CANCELLING_EXPORT = resources.getString("CancellingExport"); //$NON-NLS-1$
	
	private ControlSet controlSet;
	
	/**
	 * Holds two rows: evidence disc, ISO, AVI and force-transcode options on top, and the
	 * DVD-Video row with PAL/NTSC and keep-ISO below.
	 */
	public final JPanel newDownloadButtonPanel = new JPanel(new GridLayout(2, 1));
	
	private final JCheckBox dvdVideo  = new JCheckBox("DVD-Video");

	private final JRadioButton pal = new JRadioButton("PAL");
	
	private final JRadioButton ntsc = new JRadioButton("NTSC");
	
	public final JCheckBox keepIso = new JCheckBox("Keep ISO");
	
	private final JCheckBox evidenceCd = new JCheckBox(Common.EVIDENCE_CD);
	{
		// The listener reads the exclusive list only when the box changes state, and by then the
		// list has been assigned, even though the list is declared below this block.
		makeExclusive(evidenceCd);
	}
	
	private final JCheckBox evidenceDvd = new JCheckBox(Common.EVIDENCE_DVD);
	{
		makeExclusive(evidenceDvd);
	}

	private final JCheckBox exportIsoCheckBox = new JCheckBox(Common.EXPORT_ISO);

	/**
	 * At most one of these three boxes can be selected at a time.
	 */
	private final List<JCheckBox> exclusive = List.list(dvdVideo, evidenceCd, evidenceDvd);
	
	private final JCheckBox avi  = new JCheckBox(Common.AVI_FOR_MEDIA_PLAYERS);
	
	private final JCheckBox forcetranscode = new JCheckBox(Common.FORCETRANSCODE);

	/**
	 * When current becomes selected, every other box in the list is deselected. The list is
	 * filtered with equals, which is identity for these boxes. Deselecting a box fires its own
	 * listener, but that listener does nothing because its box is no longer selected, so the calls
	 * do not recurse.
	 */
	private void makeExclusive(final JCheckBox current) {
		current.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (current.isSelected()) {
					for (JCheckBox b : exclusive.delete(current, Equal.anyEqual())) {
						if (b.isSelected()) {
							b.setSelected(false);
						}
					}
				}
			}
		});
	}
	
	public UnifiedExport() {
		this(true);
	}

	/**
	 * exportIsoOnly only sets the starting state of the disabled export-ISO box; the no-argument
	 * constructor passes true.
	 */
	public UnifiedExport(boolean exportIsoOnly) {
		makeExclusive(dvdVideo);
		 
		JPanel topPanel = new JPanel(new GridBagLayout());
		topPanel.add(evidenceCd, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 1, 0, 0), 0, 0));
		topPanel.add(evidenceDvd, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 1, 0, 0), 0, 0));
		topPanel.add(exportIsoCheckBox, new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 1, 0, 0), 0, 0));
		topPanel.add(avi, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 0), 0, 0));
		topPanel.add(forcetranscode, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 0), 0, 0));
		// Enabled only while AVI is checked, through the listener added below.
		forcetranscode.setEnabled(false);
			
		JPanel bottomPanel = new JPanel(new GridBagLayout());
		bottomPanel.add(dvdVideo, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));
		bottomPanel.add(pal, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.FIRST_LINE_END, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// PAL is the default standard, and both radio buttons stay disabled until DVD-Video is
		// checked.
		pal.setSelected(true);
		pal.setEnabled(false);
		bottomPanel.add(ntsc, new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.FIRST_LINE_END, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ntsc.setEnabled(false);
		bottomPanel.add(keepIso, new GridBagConstraints(3, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// Keep ISO starts checked but is locked until DVD-Video is checked.
		keepIso.setSelected(true);
		keepIso.setEnabled(false);
		// Empty labels fill the remaining columns of the row; the second one has a 200-pixel left
		// inset.
		bottomPanel.add(new JLabel(), new GridBagConstraints(4, 0, 1, 1, 1, 0, GridBagConstraints.FIRST_LINE_END, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		bottomPanel.add(new JLabel(), new GridBagConstraints(5, 0, 1, 1, 1, 0, GridBagConstraints.FIRST_LINE_END, GridBagConstraints.HORIZONTAL, new Insets(0, 200, 0, 0), 0, 0));

		// The export-ISO box is enabled only while an evidence disc box is checked. Its selected
		// state is kept while it is disabled, and worker reads it either way.
		exportIsoCheckBox.setEnabled(false);
		exportIsoCheckBox.setSelected(exportIsoOnly);
		
		newDownloadButtonPanel.setBorder(BorderFactory.createTitledBorder(Common.EXPORT_FORMAT));
		newDownloadButtonPanel.add(topPanel);
		newDownloadButtonPanel.add(bottomPanel);
		
		avi.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				forcetranscode.setEnabled(avi.isSelected());
			}
		});

		evidenceCd.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Deselecting this box through makeExclusive calls setSelected, which fires no
				// action event, so only the newly chosen box's listener updates the export-ISO
				// box.
				exportIsoCheckBox.setEnabled(evidenceCd.isSelected());
			}
		});

		evidenceDvd.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				exportIsoCheckBox.setEnabled(evidenceDvd.isSelected());
			}
		});

		dvdVideo.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				pal.setEnabled(dvdVideo.isSelected());
				ntsc.setEnabled(dvdVideo.isSelected());
				keepIso.setEnabled(dvdVideo.isSelected());
				// Selecting DVD-Video may have cleared an evidence box without an action event, so
				// the export-ISO box is disabled here directly.
				exportIsoCheckBox.setEnabled(false);
			}
		});

		// Grouping the radio buttons lets only one of PAL or NTSC be selected.
		ButtonGroup group1 = new ButtonGroup();
		group1.add(pal);
		group1.add(ntsc);
	}

	/**
	 * Returns true if any of AVI, DVD-Video, evidence CD or evidence DVD is checked. The
	 * export-ISO box on its own does not count.
	 */
	public boolean processingRequired()
	{
		boolean result = false;
	
		if (avi.isSelected())
		{
			result = true;
		}
		if (dvdVideo.isSelected())
			result = true;
		if (evidenceCd.isSelected())
		{
			result = true;
		}
		if (evidenceDvd.isSelected())
		{
			result = true;
		}
		return result;
	}
	
	public Option<Stage> worker(MasterIndexFile index, String saveFilesDir, boolean isTempDelete) 
	throws IOException, InterruptedException {		
		// Cleared first so that only an evidence disc export in this run can set a new image to
		// burn.
		JDownloadDialog.isoToBurn=null;
					
		// The index-closing stage is the tail of the chain. Each selected format below is given
		// the chain built so far as its next stage, so the stages built later are placed ahead of
		// those built earlier.
		Option<Stage> lastStage = processComplete(index);
		
		lastStage = dvdVideo.isSelected() ? some(dvd(index, saveFilesDir, lastStage)) : lastStage;
		lastStage = avi.isSelected() ? some(transcode(index, saveFilesDir, "avi", 
				forcetranscode.isSelected(), lastStage)) : lastStage;
		lastStage = evidenceCd.isSelected() ? some(evidenceDisc(Disc.CD, index, lastStage, exportIsoCheckBox.isSelected())) : lastStage;
		lastStage = evidenceDvd.isSelected() ? some(evidenceDisc(Disc.DVD, index, lastStage, exportIsoCheckBox.isSelected())) : lastStage;

		return(lastStage);
	}
	
	/**
	 * Routes through transcode with the "dvd" container, which selects createDvd; force transcode
	 * is always false here.
	 */
	private Stage dvd(MasterIndexFile index, String outDir, Option<Stage> next) throws IOException, InterruptedException {
		return transcode(index, outDir, "dvd", false, next);
	}
	
	/**
	 * toString returns the message text instead of the constant name.
	 */
	enum UserCheckDiscMessages { ASKED_THE_USER("Asked the user to make sure there is a blank disc in the drive."), ERROR(Common.ERROR);
		private final String message;
		UserCheckDiscMessages(String message) {
			this.message = message;
		}
		@Override
		public String toString() {
			return message;
		}
	}
		
	enum CompleteOrError { COMPLETE(Common.COMPLETE), ERROR(Common.ERROR);
		private final String message;
		CompleteOrError(String message) {
			this.message = message;
		}
		@Override
		public String toString() {
			return message;
		}
	}
	
	/**
	 * Builds a stage whose task closes all files of the index and reports COMPLETE. It has no next
	 * stage, so it ends the chain. Function.constant returns the same task whatever component is
	 * passed in.
	 */
	private Option<Stage> processComplete(final MasterIndexFile index) {
		F<Component, Monitorable<Progress<CompleteOrError>>> function = Function.constant(
			new Monitorable<Progress<CompleteOrError>>() {
				@Override
				public Progress<CompleteOrError> call(MonitorableExecutorService executorService) {
					index.closeAll();
					return _Complete(CompleteOrError.COMPLETE, "");
				}
			}
		);
		return some(stage(Rerun.ALLOWED, "Process Complete", function, Arrays.asList(CompleteOrError.values()), CompleteOrError.ERROR, Option.<Stage>none()));
	}
	
	/**
	 * Splits the index files into per-disc chunks and builds each disc's stages in reverse order,
	 * wrapping the chain built so far, so the stages for disc 1 end up first. The save dialogs are
	 * therefore shown from the highest disc number down. One temporary image, one file list and
	 * one location map are reused by every disc: each disc's stages clear and refill them before
	 * the next disc's stages use them.
	 */
	private static Stage evidenceDisc(Disc disc, MasterIndexFile index, Option<Stage> next, boolean exportIsoOnly) throws IOException {
		java.util.List<String> files = new ArrayList<String>();
				
		Map<String, String> drives = new TreeMap<String, String>();
		
		java.util.List<String> drivesToBurn = new ArrayList<String>();
		
		File iso = File.createTempFile("evidence", ".iso");
				
		// The temporary image is removed only when the JVM exits.
		iso.deleteOnExit();
		
		Map<File, String> locations = new HashMap<File, String>();
		
		java.util.List<java.util.List<PartitionFile>> discs = disc.split(index.getFiles());
		java.util.List<java.util.List<PartitionFile>> originalOrder = new ArrayList<java.util.List<PartitionFile>>(discs);
		
		Collections.reverse(discs);

		Option<Stage> lastStage = next;

		for (java.util.List<PartitionFile> chunk : discs) {
			// Disc numbers are 1-based positions in the unreversed split order.
			int discNumber = originalOrder.indexOf(chunk) + 1;
			boolean okayToContinue = true;
			String saveFilePath = null;

			JFileChooser chooser = new JFileChooser() {
				@Override
				protected JDialog createDialog(Component parent) throws HeadlessException {
					JDialog dialog = super.createDialog(parent);
					dialog.setIconImage(MineRioObserVer.branding.getCorporateIconImage());
					return dialog;
				}
			};
			
			chooser.setFileFilter(new FileFilter()
			{
				public boolean accept(File f)
				{
					return f.isDirectory() || f.getName().toLowerCase(Locale.ENGLISH).endsWith(".iso");
				}
				
				public String getDescription()
				{
					return "*.iso";
				}
			});
			
			// Cancelling the dialog does not drop the disc: it still gets the preparing and
			// copying stages, followed by cancelling stages instead of the image and save stages.
			if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
				saveFilePath = chooser.getSelectedFile().getAbsolutePath();		
				File saveFile = new File(saveFilePath);
				// For several discs the base name is normalised so that isoSave can append
				// "-N.iso". For example, choosing "/out/case-2.iso" with three discs gives
				// "/out/case-2", then "/out/case", and the overwrite check looks at
				// "/out/case-1.iso".
				if (originalOrder.size() > 1) {
					if (saveFile.getName().toLowerCase(Locale.ENGLISH).endsWith(".iso")) {
						saveFilePath = saveFilePath.substring(0, saveFilePath.lastIndexOf('.'));
					}
					String strippedFileName = saveFilePath.substring(saveFilePath.lastIndexOf(File.separator)+1, saveFilePath.length());
					// The hyphen check applies to the file name only, so a hyphen in a directory
					// name alone does not cause any stripping.
					if (strippedFileName.contains("-")) {
						saveFilePath = saveFilePath.substring(0, saveFilePath.lastIndexOf('-'));
					}

					String firstOfMultipleSaveFilePaths = saveFilePath+"-1.iso";

					if (new File(firstOfMultipleSaveFilePaths).exists()) {
						if (JOptionPane.showConfirmDialog(null, OVERWRITE_EXISTING_FILE, CONFIRM,JOptionPane.OK_CANCEL_OPTION,JOptionPane.INFORMATION_MESSAGE) != JOptionPane.OK_OPTION) {
							okayToContinue = false;
						}
					}
				}
				else if (originalOrder.size() == 1) {
					// Both the typed path and the path with ".iso" appended are checked, because
					// isoSave always appends ".iso". For example, "/out/evidence.iso" is stripped
					// to "/out/evidence" and saved again as "/out/evidence.iso".
					saveFile = new File(saveFilePath);
					File altSaveFile = new File(saveFilePath+".iso");

					if ( saveFile.exists() || altSaveFile.exists() ) {
						if (JOptionPane.showConfirmDialog(null, OVERWRITE_EXISTING_FILE, CONFIRM,JOptionPane.OK_CANCEL_OPTION,JOptionPane.INFORMATION_MESSAGE) != JOptionPane.OK_OPTION)
							okayToContinue = false;
					}

					if (saveFile.getName().toLowerCase(Locale.ENGLISH).endsWith(".iso")) {
						saveFilePath = saveFilePath.substring(0, saveFilePath.lastIndexOf('.'));
					}
				}
			} else {
				okayToContinue = false;
			}
			if (okayToContinue) {
				// Unless only the image is wanted, the saved image path is recorded for burning.
				// Discs are visited from last to first, so the value left after the loop is the
				// one from the lowest-numbered disc that was confirmed, for example
				// "/out/case-1.iso".
				if (!exportIsoOnly)
				{
					String altSaveFilePath = saveFilePath;
					if (originalOrder.size() > 1)
						altSaveFilePath += "-" + discNumber;
					if (!altSaveFilePath.endsWith(".iso"))
						altSaveFilePath += ".iso";
					JDownloadDialog.isoToBurn=altSaveFilePath;
				}
				// Order for each disc: pick the disc files, copy them and record their locations,
				// build the image from those locations into the temporary file, copy it to the
				// save path, and then continue with the chain built earlier.
				lastStage = some(
					preparingEvidenceDisc(discNumber, originalOrder.size(), chunk, files,
					creatingDiskImage(discNumber, originalOrder.size(), files, locations,
					MkIsoFs.mkIsoFs(discNumber, originalOrder.size(), new MkIsoFs.Option[] {
							MkIsoFs.o(iso),
							MkIsoFs.r(),
							MkIsoFs.J(),
							MkIsoFs.from(locations)
						},
						isoSave(discNumber, originalOrder.size(), iso, saveFilePath, lastStage)
				))));

			}
			else {
				lastStage = some(
						preparingEvidenceDisc(discNumber, originalOrder.size(), chunk, files, 
								creatingDiskImage(discNumber, originalOrder.size(), files, locations,
										cancellingIso(discNumber, originalOrder.size(), 
												cancellingEvidenceDisc(discNumber, originalOrder.size(),lastStage)
												))));
				}
			}

			
			// If the split produced no chunks, this returns the value of next; worker always
			// passes a non-empty option.
			return lastStage.some();
	}
	
	/**
	 * Rerunning is disallowed here. The task rebuilds the shared location map from the handler's
	 * createObserver entries plus the copied video files, and the image stage that follows reads
	 * that same map object.
	 */
	private static Stage creatingDiskImage(final int discNumber, final int totalDiscs, 
			final java.util.List<String> files, final Map<File, String> locations, Stage next) 
	{
		return stage(Rerun.DISALLOWED, 
			"Copying disc files ("+discNumber+" of "+totalDiscs+")", 
			new F<Component, Monitorable<Progress<CompleteOrError>>>() {
				@Override
				public Monitorable<Progress<CompleteOrError>> f(Component component) {
					return new Monitorable<Progress<CompleteOrError>>() {  @Override public Progress<CompleteOrError> call(MonitorableExecutorService executorService) {
						WindowsMediaExportHandler handler = new WindowsMediaExportHandler();
						
						
							locations.clear();
							locations.putAll(handler.createObserver());
							locations.putAll(handler.copyVideoFiles(files));
							return (_Complete(CompleteOrError.COMPLETE, ""));
						
					}
				};
			}
		}, 
			Arrays.asList(CompleteOrError.values()),
			CompleteOrError.ERROR, some(next));
	}
	
	/**
	 * Refills the shared file list with the absolute paths of the chunk files whose names end in
	 * ".par" or ".vid", ignoring case. Files with a null name are skipped. Rerunning is allowed,
	 * since each run clears the list first.
	 */
	private static Stage preparingEvidenceDisc(final int discNumber, final int numberOfDiscs, final java.util.List<PartitionFile> parFiles,
			final java.util.List<String> files, Stage next) {
		return stage(Rerun.ALLOWED, 
			"Choosing files for disc ("+discNumber+" of "+numberOfDiscs+')',
			new F<Component, Monitorable<Progress<CompleteOrError>>>() {
				@Override
				public Monitorable<Progress<CompleteOrError>> f(final Component component) {
					return new Monitorable<Progress<CompleteOrError>>() { @Override public Progress<CompleteOrError> call(MonitorableExecutorService executorService) {
						files.clear();
						for (PartitionFile df : parFiles) {
							if (df.getName() != null && (df.getName().toLowerCase(Locale.ENGLISH).endsWith(".par") || df.getName().toLowerCase(Locale.ENGLISH).endsWith(".vid") )) {
								files.add(df.getAbsolutePath());
							}
						}
						return _Complete(CompleteOrError.COMPLETE, "");
					}
					};
				}
			},
			Arrays.asList(CompleteOrError.values()),
			CompleteOrError.ERROR, some(next));
	}

	enum GetDrivesMessages { COMPLETE(Common.COMPLETE), CANNOT_FIND_ANY_DRIVES("Cannot find any drives to write to."),ERROR(Common.ERROR);
		private final String text;
		GetDrivesMessages(String text) {
			this.text = text;
		}
		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * On Windows, writes a bundled VBScript resource to a temporary file, runs it with cscript and
	 * reads its standard output as pairs of lines: a drive letter, then a device string. A final
	 * line without a partner is ignored. If no drive is found, or an IOException occurs, control
	 * falls through to the default branch, which logs that burning is unsupported. An empty result
	 * map fails the stage with CANNOT_FIND_ANY_DRIVES.
	 */
	private static Stage getDrives(final Map<String, String> drives_out, Stage next) {
		return stage(Rerun.ALLOWED, Common.SCANNING_FOR_DISC_WRITERS,
			new F<Component, Monitorable<Progress<GetDrivesMessages>>>() {
			
				@Override
				public Monitorable<Progress<GetDrivesMessages>> f(Component component) {
					return new Monitorable<Progress<GetDrivesMessages>>() {  @Override public Progress<GetDrivesMessages> call(MonitorableExecutorService executorService) {
						String driveLetter;
						String scsidev;
						
						drives_out.clear();
						switch (OperatingSystem.getOperatingSystem()) {

						case Windows:
							try {
								InputStream is = ResourceHelper.getInputStream("uk/org/minerio/observer/Win_Drive_script.vbs");
								BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
								File observerBat = File.createTempFile("Win_Drive_Script", ".vbs");
								PrintWriter fw = new PrintWriter(new FileWriter(observerBat));
								String s;
								while ( (s = br.readLine()) != null) {
									fw.println(s);
								}
								br.close();
								fw.close();
								Process p = Runtime.getRuntime().exec("cscript //Nologo "+observerBat.getPath());
								BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
								while ((driveLetter = input.readLine()) != null) {
									scsidev = input.readLine();

									if (scsidev != null) {
										drives_out.put(driveLetter.trim(), scsidev.trim());
									}
								}
								input.close();
								observerBat.deleteOnExit();
								if (!drives_out.isEmpty()) {
									break;
								}
							} catch (IOException e) {
								Logger.getLogger(getClass()).error("", e);
							}
						//intentionally fall through
						default:
							MineRioLog.logError(getClass(), "Burning to CD/DVD not supported on this OS", null);
						}
						
						if (drives_out.isEmpty()) {
							return _Failed(100, 100, GetDrivesMessages.CANNOT_FIND_ANY_DRIVES, "");
						} else {
							return _Complete(GetDrivesMessages.COMPLETE, "");
						}
					}};
				}
			},
			Arrays.asList(GetDrivesMessages.values()),
			GetDrivesMessages.ERROR, Option.some(next));
	}

	/**
	 * Only the exact container "dvd" builds the DVD-Video chain; any other container, such as
	 * "avi", is exported as a file.
	 */
	private Stage transcode(MasterIndexFile index, String outDir, String outputContainer, boolean forceTranscode, Option<Stage> next) throws IOException, InterruptedException
	{
		ParExport.Parameters parameters = new ParExport.Parameters(index, outDir, outputContainer, forceTranscode);
		if (outputContainer.equals("dvd")) {
			return createDvd(parameters, next);
		}
		else {
			return createFile(parameters, next);
		}
	}
	
	/**
	 * Adds a blank first choice and makes it the default. For example, options "A" and "B" are
	 * offered as "", "A", "B". Picking the blank entry or closing the dialog, which returns null,
	 * both give none.
	 */
	private static Option<String> chooseOneOf(Component component, String information, String ... options) {
		String[] actualOptions = new String[options.length + 1];
		actualOptions[0] = "";
		System.arraycopy(options, 0, actualOptions, 1, options.length);
		Object result = JOptionPane.showInputDialog(component, information, information, JOptionPane.QUESTION_MESSAGE, null, actualOptions, actualOptions[0]);
		return (result != null && !(result.toString().isEmpty())) ? some(result.toString()) : Option.<String>none();
	}
	
	enum ExportMessages { 
		FAILED(UnifiedExport.EXPORT_FAILED),
		COMPLETE(UnifiedExport.EXPORT_COMPLETE),
		CANCELLED(UnifiedExport.EXPORT_CANCELLED), 
		ERROR(UnifiedExport.EXPORT_ERROR);
		private final String text;
		ExportMessages(String text) {
			this.text = text;
		}
		@Override public String toString() {
			return text;
		}
	}
	
	/**
	 * Static, so the last directory set by any instance is the starting folder of every keep-ISO
	 * dialog.
	 */
	private static File isoExportDirectory=null;

	/**
	 * Builds the DVD-Video chain: the ParExport stage, then the DVD structure in the temporary
	 * directory, then the image, then the burn, then next. If the user cancels the keep-ISO
	 * dialog, only next's value is returned, which is null when next is none.
	 */
	private Stage createDvd(final ParExport.Parameters parameters, Option<Stage> next) throws IOException, InterruptedException
	{
		// A temporary file is created and deleted to get a unique name, and its ".dir" suffix is
		// removed to name a directory. For example, "/tmp/dvd123.dir" becomes "/tmp/dvd123".
		File temp = File.createTempFile("dvd", ".dir");
		temp.delete();
		final File temporaryDirname = new File(temp.getAbsolutePath().replaceAll("\\.dir$", "")); 

		if (!temporaryDirname.exists())
		{
			temporaryDirname.mkdirs();
		}

		parameters.setNtsc(ntsc.isSelected());

		final ParExport parExport = new ParExport(parameters, controlSet);
		
		File dvdiso = null;
		boolean okayToContinue = true;
		if (keepIso.isSelected())
		{
			String saveFilePath = null;
			boolean needToRepeat = true;
			// The dialog is shown again only when the user declines to overwrite; cancelling the
			// dialog ends the loop with okayToContinue set to false.
			while (needToRepeat) {
				needToRepeat = false;
				JFileChooser chooser = new JFileChooser() 
				{
					@Override
					protected JDialog createDialog(Component parent) throws HeadlessException {
						JDialog dialog = super.createDialog(parent);
						dialog.setIconImage(MineRioObserVer.branding.getCorporateIconImage());
						return dialog;
					}
				};

				chooser.setFileFilter(new FileFilter(){
					public boolean accept(File f) {
						return f.isDirectory() || f.getName().toLowerCase(Locale.ENGLISH).endsWith(".iso");
					}
					public String getDescription() {
						return "*.iso";
					}});
				if (isoExportDirectory != null) chooser.setCurrentDirectory(isoExportDirectory);
				if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
					saveFilePath = chooser.getSelectedFile().getAbsolutePath();
					File saveFile = new File(saveFilePath);
					saveFile = new File(saveFilePath);
					File altSaveFile = new File(saveFilePath+".iso");

					// When an existing file is confirmed for overwrite, the ".iso" suffix is not
					// stripped, but the check below adds ".iso" only when it is missing. For
					// example, both "/out/film" and "/out/film.iso" lead to "/out/film.iso".
					if ( saveFile.exists() || altSaveFile.exists() ) {
						if (JOptionPane.showConfirmDialog(null, OVERWRITE_EXISTING_FILE, CONFIRM,JOptionPane.OK_CANCEL_OPTION,JOptionPane.INFORMATION_MESSAGE) != JOptionPane.OK_OPTION)
							needToRepeat = true;
					} else {
						if (saveFile.getName().toLowerCase(Locale.ENGLISH).endsWith(".iso")) {
							saveFilePath = saveFilePath.substring(0, saveFilePath.lastIndexOf('.'));
						}
					}
				} else {
					okayToContinue = false;
				}
			}

			if (saveFilePath != null) {
				if (!saveFilePath.endsWith(".iso"))
					dvdiso = new File(saveFilePath + ".iso");
				else
					dvdiso = new File(saveFilePath);
			}
		}
		else {
			// Without keep ISO, the image is written inside the temporary directory.
			dvdiso = new File (temporaryDirname, "dvd.iso");
		}
		//Did the user decide to cancel or ok the iso save?
		if (okayToContinue) {
			
			// The image is built from the "dvd" subdirectory of the temporary directory.
			final MkIsoFs.Option[] isoopts = new MkIsoFs.Option[] {
				MkIsoFs.dvdVideo,
				MkIsoFs.udf,
				MkIsoFs.o(dvdiso),
				MkIsoFs.from(new File(temporaryDirname, "dvd"))
			};
			// The temporary directory is shared with JDownloadDialog through its static field.
			JDownloadDialog.temporaryDirname=temporaryDirname;
			Stage burn = DvdBurn.dvdBurn(dvdiso, next.toNull());
			Stage isostage = MkIsoFs.mkIsoFs(1, 1, isoopts, burn);
			final Stage createDVDfilesStage =
				uk.org.minerio.observer.CreateDvdStructure.createDvdStructure(temporaryDirname,
					parExport.getFileList(), isostage
				);
			return (parExport.stage(some(createDVDfilesStage)));
		}
		else
		{
			return (next.toNull());
		}
	}
	
	/**
	 * Copies the temporary image to the save path with ".iso" appended, or with "-N.iso" appended
	 * when there are several discs. For example, "/out/case" for disc 2 of 3 becomes
	 * "/out/case-2.iso". A copy failure is logged and reported as FAILED with progress 100 of 100.
	 */
	public static TypedStage<ExportMessages> isoSave(final int discNumber, 
			final int totalDiscs, final File iso, final String saveFilePath,
			Option<Stage> next) {
		F<Component, Monitorable<Progress<ExportMessages>>> monitorable = new F<Component, Monitorable<Progress<ExportMessages>>>() {
			@Override
			public Monitorable<Progress<ExportMessages>> f(Component component) {
				return new Monitorable<Progress<ExportMessages>>() {
					@Override public Progress<ExportMessages> call(MonitorableExecutorService executorService) {
						try {
							String exportPath = saveFilePath + ".iso";
							if(totalDiscs>1)
								exportPath = saveFilePath + "-" + discNumber + ".iso";
							FileProcessing.copyFile(iso, new File(exportPath));
						} catch (FileNotFoundException e) {
							Logger.getLogger(getClass()).error("", e);
							return (_Failed(100, 100, ExportMessages.FAILED, ""));
						} catch (IOException e) {
							Logger.getLogger(getClass()).error("", e);
							return (_Failed(100, 100, ExportMessages.FAILED, ""));
						}
						return _Complete(ExportMessages.COMPLETE, "");
					}
				};
			}
		};
		return stage(Rerun.DISALLOWED, EXPORTING_ISO+" (" + discNumber + " / " + totalDiscs + ')',
			monitorable, Arrays.asList(ExportMessages.values()), ExportMessages.ERROR, next
		);
	}

	/**
	 * Always reports CANCELLED, and hands out the same task for any component.
	 */
	public static Stage cancellingIso(final int discNumber, final int totalDiscs, Stage next) { 
		final Monitorable<Progress<ExportMessages>> monitorable = new Monitorable<Progress<ExportMessages>>() {
			@Override public Progress<ExportMessages> call(MonitorableExecutorService executorService) {
				return _Complete(ExportMessages.CANCELLED, "");
			}
		};
		return stage(Rerun.DISALLOWED, CANCELLING_IMAGE_CREATION+" (" + discNumber + " / " + totalDiscs + ")", 
			new F<Component, Monitorable<Progress<ExportMessages>>> () {
				@Override
				public Monitorable<Progress<ExportMessages>> f(Component component) {
					return monitorable;
				}
			},
			Arrays.asList(ExportMessages.values()),
			ExportMessages.ERROR,
			some(next)
		);
	}
	
	
	/**
	 * Like cancellingIso, but takes an optional next stage, so it can end the chain.
	 */
	public static TypedStage<ExportMessages> cancellingEvidenceDisc(final int discNumber, final int totalDiscs, Option<Stage> next) {
		F<Component, Monitorable<Progress<ExportMessages>>> monitorable = new F<Component, Monitorable<Progress<ExportMessages>>>() {
			@Override
			public Monitorable<Progress<ExportMessages>> f(Component component) {
				return new Monitorable<Progress<ExportMessages>>() {
					@Override public Progress<ExportMessages> call(MonitorableExecutorService executorService) {
						return _Complete(ExportMessages.CANCELLED, "");
					}
				};
			}
		};
		return stage(Rerun.DISALLOWED, 
			CANCELLING_EXPORT+" ("+ discNumber +" / " + totalDiscs + ')',
			monitorable,  Arrays.asList(ExportMessages.values()), ExportMessages.ERROR,
			next
		);
	}
		
	/**
	 * Exports the files with ParExport, using the container chosen in the parameters.
	 */
	private Stage createFile(ParExport.Parameters parameters, Option<Stage> next) throws IOException, InterruptedException
	{
		ParExport parExport = new ParExport(parameters, controlSet);
		return(parExport.stage(next));
	}
	
	/**
	 * Must be called before worker, otherwise ParExport is given a null control set.
	 */
	public void setControlSet(ControlSet cs)
	{
		this.controlSet = cs;
	}
	
	public JCheckBox getExportIsoCheckBox() {
		return exportIsoCheckBox;
	}

	/**
	 * Writes the static field, so the directory applies to every instance.
	 */
	public void setIsoExportDirectory(File directory){
		UnifiedExport.isoExportDirectory = directory;
	}
}

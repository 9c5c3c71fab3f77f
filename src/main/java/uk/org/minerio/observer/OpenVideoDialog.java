/*
 * Collects media files for import in a dialog. Showing it clears the list and opens the file
 * chooser straight away, and each chosen file or folder is expanded into individual files that are
 * listed as entries. Every entry starts as "Analysing" while a background Worker reads its first
 * and last data times from the partition file, rewrites its label and then re-sorts the list by
 * first time on the Swing event thread. OK hides the dialog and keeps the list for getFiles, while
 * Cancel or closing the window empties it first, so callers read an empty array after a cancel.
 */
package uk.org.minerio.observer;

import fj.P;
import fj.P1;
import fj.data.Option;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;

import uk.org.minerio.export.media.MineRioMediaFile;
import uk.org.minerio.io.file.PartitionFile;
import uk.org.minerio.swing.CloseableDialog;
import uk.org.minerio.swing.EDT;
import uk.org.minerio.swing.Worker;

public final class OpenVideoDialog extends CloseableDialog {
   /**
    * The bundle is looked up once at class load with the locale from getUserLocale, and a missing
    * key makes class initialisation fail.
    */
   private static final ResourceBundle resources = ResourceBundle.getBundle("uk/org/minerio/observer/OpenVideoDialog", StaticObserverProperties.getUserLocale());
   private static final String IMPORT_VIDEO = resources.getString("IMPORT_VIDEO");
   private static final String CANCEL = resources.getString("CANCEL");
   private static final String OK = resources.getString("OK");
   private static final String FILES_AND_FOLDERS_TO_IMPORT = resources.getString("FILES_AND_FOLDERS_TO_IMPORT");
   private static final String ADD = resources.getString("ADD");
   private static final String REMOVE = resources.getString("REMOVE");
   private static final String FILTER_DESCRIPTION = resources.getString("FILTER_DESCRIPTION");

   public OpenVideoDialog(Frame parent, boolean modal) {
      super(parent, modal);
      initComponents();
      addComponentListener(new ComponentListener() {
         public void componentHidden(ComponentEvent e) {
         }

         public void componentMoved(ComponentEvent e) {
         }

         public void componentResized(ComponentEvent e) {
         }

         // Runs whenever the dialog becomes visible, so the chooser opens over it at once, and
         // cancelling the chooser while the list is empty hides the dialog again.
         public void componentShown(ComponentEvent e) {
            addButtonHandler();
         }
      });
      filesList.setModel(filesListModel);
      filesList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      jFileChooser.setMultiSelectionEnabled(true);
      jFileChooser.setAcceptAllFileFilterUsed(false);
      jFileChooser.setFileFilter(new ValidFileFilter());
      jFileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
      // OK is enabled and disabled only by these events. Adds enable it, while removals (including
      // clear) leave it on only while entries remain. contentsChanged, which sort fires through
      // its set calls, is ignored.
      filesListModel.addListDataListener(new ListDataListener() {
         public void intervalAdded(ListDataEvent listDataEvent) {
            filesListModelIntervalAdded();
         }

         public void intervalRemoved(ListDataEvent listDataEvent) {
            filesListModelIntervalRemoved();
         }

         public void contentsChanged(ListDataEvent listDataEvent) {
         }
      });
   }

   private void initComponents() {
      JButton cancelButton = new JButton();
      okButton = EDT.create(new JButton());
      JSeparator jSeparator1 = new JSeparator();
      JLabel addFilesLabel = new JLabel();
      JScrollPane jScrollPane1 = new JScrollPane();
      filesList = new JList<Entry>();
      JButton addButton = new JButton();
      removeButton = new JButton();
      // Closing the window takes the Cancel path, so the list is cleared rather than returned.
      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosing(WindowEvent e) {
            cancelButtonActionPerformed();
         }
      });
      setTitle(IMPORT_VIDEO);
      setLocationByPlatform(true);
      cancelButton.setText(CANCEL);
      cancelButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            cancelButtonActionPerformed();
         }
      });
      okButton.get().setText(OK);
      okButton.get().setName("ok");
      // Starts disabled because the list is empty until a file is added.
      okButton.get().setEnabled(false);
      okButton.get().addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            okButtonActionPerformed();
         }
      });
      addFilesLabel.setLabelFor(filesList);
      addFilesLabel.setText(FILES_AND_FOLDERS_TO_IMPORT);
      filesList.addListSelectionListener(new ListSelectionListener() {
         public void valueChanged(ListSelectionEvent evt) {
            filesListValueChanged();
         }
      });
      jScrollPane1.setViewportView(filesList);
      addButton.setText(ADD);
      addButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            addButtonHandler();
         }
      });
      removeButton.setText(REMOVE);
      removeButton.setEnabled(false);
      removeButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            removeButtonActionPerformed();
         }
      });
      GroupLayout layout = new GroupLayout(getContentPane());
      getContentPane().setLayout(layout);
      // Horizontally, stretchable gaps push the OK/Cancel pair to the right and Add/Remove to the
      // left, while the separator and the list's scroll pane fill the width.
      layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                  .addContainerGap(402, Short.MAX_VALUE)
                  .addComponent(okButton.get())
                  .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                  .addComponent(cancelButton)
                  .addContainerGap())
            .addGroup(layout.createSequentialGroup()
                  .addContainerGap()
                  .addComponent(addButton)
                  .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                  .addComponent(removeButton)
                  .addContainerGap(400, Short.MAX_VALUE))
            .addComponent(jSeparator1, GroupLayout.DEFAULT_SIZE, 575, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                  .addContainerGap()
                  .addComponent(addFilesLabel)
                  .addContainerGap(384, Short.MAX_VALUE))
            .addGroup(layout.createSequentialGroup()
                  .addContainerGap()
                  .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 535, Short.MAX_VALUE)
                  .addContainerGap()));
      // Vertically only the scroll pane stretches, and the separator stays fixed at two pixels.
      layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                  .addContainerGap()
                  .addComponent(addFilesLabel)
                  .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                  .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 156, Short.MAX_VALUE)
                  .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                  .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(addButton)
                        .addComponent(removeButton))
                  .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                  .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 2, GroupLayout.PREFERRED_SIZE)
                  .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                  .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(cancelButton)
                        .addComponent(okButton.get()))
                  .addContainerGap()));
      pack();
   }

   private void okButtonActionPerformed() {
      setVisible(false);
   }

   private void cancelButtonActionPerformed() {
      filesListModel.clear();
      setVisible(false);
   }

   private void removeButtonActionPerformed() {
      // Selected entries are copied out before any removal because removing by index would shift
      // later indices. For example, with rows 1 and 3 selected, removing row 1 first would move
      // the old row 3 to row 2.
      Object[] objects = new Object[filesList.getSelectedIndices().length];
      int index = 0;
      for (int i : filesList.getSelectedIndices()) {
         objects[index++] = filesListModel.getElementAt(i);
      }
      for (Object o : objects) {
         // removeElement drops the first element equal to o, and Entry does not override equals,
         // so this matches the exact entry object.
         filesListModel.removeElement(o);
      }
   }

   private void filesListValueChanged() {
      removeButton.setEnabled(!filesList.isSelectionEmpty());
   }

   /**
    * One list row per file. s is the shown text and is rewritten in place by the analysis worker,
    * and date stays none until analysis succeeds.
    */
   static class Entry {
      final StringBuilder s;
      final File file;
      Option<Date> date;

      Entry(StringBuilder s, File file) {
         date = Option.none();
         this.s = s;
         this.file = file;
      }

      public String toString() {
         return s.toString();
      }
   }

   /**
    * Returns plain files only, depth first. A null argument gives an empty list, and a folder
    * whose listFiles returns null contributes nothing. Files found inside folders are not passed
    * through ValidFileFilter.
    */
   private List<File> getRecursiveFilelist(File current) {
      List<File> filelist = new ArrayList<File>();
      if (current != null) {
         if (current.isDirectory()) {
            File[] files = current.listFiles();
            if (files != null) {
               for (File f : files) {
                  filelist.addAll(getRecursiveFilelist(f));
               }
            }
         } else {
            filelist.add(current);
         }
      }
      return filelist;
   }

   private void addButtonHandler() {
      // getSelectedFiles holds every file and folder picked, because the constructor turns on
      // multi-selection and FILES_AND_DIRECTORIES.
      if (jFileChooser.showOpenDialog(OpenVideoDialog.this) == JFileChooser.APPROVE_OPTION) {
         List<File> filelist = new ArrayList<File>();
         for (File f : jFileChooser.getSelectedFiles()) {
            filelist.addAll(getRecursiveFilelist(f));
         }

         for (final File f : filelist) {
            // The entry is added before analysis so it appears at once with the "Analysing" label,
            // and adding it enables OK.
            final Entry entry = new Entry(new StringBuilder(f + " - Analysing"), f);
            filesListModel.addElement(entry);

            new Worker() {
               public void doInBackground() {
                  try {
                     // Both times are epoch milliseconds turned into Date for display, and the
                     // first time also becomes the sort key.
                     PartitionFile parFile = MineRioMediaFile.createMediaFile(f).getParFile();
                     long firstDataTime = parFile.getFirstDataTime();
                     long lastDataTime = parFile.getLastDataTime();
                     entry.s.setLength(0);
                     Date firstDate = new Date(firstDataTime);
                     entry.s.append(f + " - " + firstDate + " - " + new Date(lastDataTime));
                     entry.date = Option.some(firstDate);
                  } catch (IOException e) {
                     Logger.getLogger(getClass()).error("", e);
                     entry.s.setLength(0);
                     entry.s.append(f + " - cannot analyse, " + e.getMessage());
                  }
                  // Sorting and repainting are handed to the Swing event thread because the list
                  // model backs a Swing component.
                  SwingUtilities.invokeLater(new Runnable() {
                     public void run() {
                        sort(filesListModel);
                        filesList.repaint();
                     }
                  });
               }
            }.execute();
         }
      }
      // Also reached when the chooser is cancelled, and with nothing listed the dialog closes
      // through the Cancel path.
      if (filesListModel.isEmpty()) {
         cancelButtonActionPerformed();
      }
   }

   private void filesListModelIntervalAdded() {
      okButton.get().setEnabled(true);
   }

   private void filesListModelIntervalRemoved() {
      // clear and removeElement both fire intervalRemoved, so OK turns off once the last entry
      // leaves.
      okButton.get().setEnabled(!filesListModel.isEmpty());
   }

   /**
    * Returns files in the current list order, which is sorted by first data time after each
    * worker's sort has run. Every model element must be an Entry.
    */
   public File[] getFiles() {
      Object[] objects = filesListModel.toArray();
      File[] files = new File[objects.length];
      for (int i = 0; i < objects.length; i++) {
         files[i] = ((Entry) objects[i]).file;
      }
      return files;
   }

   public void setCurrentDirectory(File directory) {
      EDT.create(null);
      jFileChooser.setCurrentDirectory(directory);
   }

   @Override
   public void setVisible(boolean visible) {
      EDT.create(null);
      // Each showing starts from an empty list. Hiding does not clear it, which is what lets
      // getFiles read the result after OK.
      if (visible) {
         filesListModel.clear();
      }
      super.setVisible(visible);
   }

   private EDT<JButton> okButton;
   private JList filesList;
   private JButton removeButton;

   /**
    * Starts in the process's working directory until setCurrentDirectory changes it. Field
    * initialisers run before the constructor body, so the chooser and the model already exist when
    * the constructor configures them.
    */
   private final JFileChooser jFileChooser = new JFileChooser(System.getProperty("user.dir"));
   private final DefaultListModel filesListModel = new DefaultListModel();

   /**
    * Folders are always accepted so they can be browsed and selected. Names are lowercased with
    * the English locale so the suffix checks behave the same under any default locale; for
    * example, "CLIP.VID" matches ".vid".
    */
   private static final class ValidFileFilter extends FileFilter {

      public boolean accept(File f) {
         String filename = f.getName().toLowerCase(Locale.ENGLISH);
         return (f.isDirectory() || filename.endsWith(".par") || filename.endsWith(".vid") ||
               filename.equals("alarm.dbf") || filename.equals("vidctrl.dat"));
      }

      public String getDescription() {
         return FILTER_DESCRIPTION;
      }
   }

   /**
    * Copies the model out, sorts the copy and writes it back with set, so the size never changes
    * and only contentsChanged events fire.
    */
   static void sort(DefaultListModel model) {
      List<Object> list = new ArrayList<Object>();
      for (int a = 0; a < model.getSize(); a++) {
         list.add(model.get(a));
      }
      Collections.sort(list, new Comparator<Object>() {
         public int compare(Object o1, Object o2) {
            Entry e1 = (Entry) o1;
            Entry e2 = (Entry) o2;
            // Entries without a date compare as the epoch, Date(0), so unanalysed or failed files
            // sort before dated ones. Collections.sort is stable, so entries with equal dates keep
            // their existing order.
            P1<Date> epoch = P.p(new Date(0));
            return e1.date.orSome(epoch).compareTo(e2.date.orSome(epoch));
         }
      });
      for (int a = 0; a < list.size(); a++) {
         model.set(a, list.get(a));
      }
   }
}

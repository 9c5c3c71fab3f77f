/*
 * Stand-in for the outside translation tool swing18n.Swing18n, which no package registry serves.
 * It lists the classes that have a resource bundle named after them, and shows a window where each
 * bundle's keys can be translated into the chosen locale and saved as Class_<locale>.properties
 * files in a folder the user picks (to be sent to the given address).
 * Built into the program as an extra source root (build-helper-maven-plugin).
 */
package swing18n;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class Swing18n {

	/** The translation window; shown by the caller. */
	public final JFrame frame;

	private final Locale locale;
	private final Class<?>[] classes;
	private final List<DefaultTableModel> models = new ArrayList<DefaultTableModel>();

	/**
	 * Classes on the class path, in packages starting with packagePrefix, that have a
	 * .properties file of the same name. The list may be added to.
	 */
	public static List<Class<?>> classesWithPropertyFiles(String packagePrefix) {
		String dir = packagePrefix.replace('.', '/');
		TreeSet<String> names = new TreeSet<String>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			File f = new File(entry);
			if (f.isDirectory()) {
				collect(f, new File(f, dir), names);
			} else if (f.isFile()) {
				try {
					JarFile jar = new JarFile(f);
					try {
						Enumeration<JarEntry> en = jar.entries();
						while (en.hasMoreElements()) {
							String n = en.nextElement().getName();
							if (n.startsWith(dir + "/") && n.endsWith(".properties") && n.indexOf('_', n.lastIndexOf('/')) < 0) {
								names.add(n.substring(0, n.length() - ".properties".length()).replace('/', '.'));
							}
						}
					} finally {
						jar.close();
					}
				} catch (IOException e) {
					// not a jar: nothing to list
				}
			}
		}
		List<Class<?>> result = new ArrayList<Class<?>>();
		for (String n : names) {
			// only bundles named after a class
			if (Swing18n.class.getClassLoader().getResource(n.replace('.', '/') + ".class") == null) {
				continue;
			}
			try {
				result.add(Class.forName(n, false, Swing18n.class.getClassLoader()));
			} catch (Throwable e) {
				// a class that cannot be loaded has nothing to translate
			}
		}
		return result;
	}

	private static void collect(File root, File dir, TreeSet<String> names) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				collect(root, f, names);
			} else if (f.getName().endsWith(".properties") && f.getName().indexOf('_') < 0) {
				String path = f.getPath().substring(root.getPath().length() + 1);
				names.add(path.substring(0, path.length() - ".properties".length()).replace(File.separatorChar, '.'));
			}
		}
	}

	public Swing18n(String title, Locale locale, final String email, Class<?>[] classes) {
		this.locale = locale;
		this.classes = classes;
		frame = new JFrame(title + " - translate to " + locale.getDisplayName());
		final JComboBox<String> bundles = new JComboBox<String>();
		final JTable table = new JTable();
		for (Class<?> c : classes) {
			bundles.addItem(c.getName());
			DefaultTableModel model = new DefaultTableModel(new Object[] {"Key", "English", locale.getDisplayName()}, 0) {
				@Override
				public boolean isCellEditable(int row, int column) {
					return column == 2;
				}
			};
			Properties english = load(c, c.getSimpleName() + ".properties");
			Properties translated = load(c, c.getSimpleName() + "_" + locale + ".properties");
			for (String key : new TreeSet<String>(english.stringPropertyNames())) {
				model.addRow(new Object[] {key, english.getProperty(key), translated.getProperty(key, "")});
			}
			models.add(model);
		}
		if (!models.isEmpty()) {
			table.setModel(models.get(0));
		}
		bundles.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (table.isEditing()) {
					table.getCellEditor().stopCellEditing();
				}
				table.setModel(models.get(bundles.getSelectedIndex()));
			}
		});
		JButton save = new JButton("Save translations...");
		save.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (table.isEditing()) {
					table.getCellEditor().stopCellEditing();
				}
				JFileChooser chooser = new JFileChooser();
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if (chooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
					try {
						save(chooser.getSelectedFile());
						JOptionPane.showMessageDialog(frame, "Saved. Please send the files to " + email);
					} catch (IOException ex) {
						JOptionPane.showMessageDialog(frame, ex.getMessage(), "Save failed", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		JPanel south = new JPanel(new BorderLayout());
		south.add(new JLabel(" Translations go to " + email), BorderLayout.CENTER);
		south.add(save, BorderLayout.EAST);
		frame.getContentPane().add(bundles, BorderLayout.NORTH);
		frame.getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		frame.getContentPane().add(south, BorderLayout.SOUTH);
		frame.setSize(700, 500);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}

	/** Writes one Class_locale.properties file per bundle that has a translated value. */
	public void save(File dir) throws IOException {
		for (int i = 0; i < classes.length; i++) {
			DefaultTableModel model = models.get(i);
			Properties p = new Properties();
			for (int row = 0; row < model.getRowCount(); row++) {
				Object value = model.getValueAt(row, 2);
				if (value != null && value.toString().length() > 0) {
					p.setProperty(model.getValueAt(row, 0).toString(), value.toString());
				}
			}
			if (!p.isEmpty()) {
				OutputStream out = new FileOutputStream(new File(dir, classes[i].getName() + "_" + locale + ".properties"));
				try {
					p.store(out, classes[i].getName() + " " + locale.getDisplayName());
				} finally {
					out.close();
				}
			}
		}
	}

	private static Properties load(Class<?> c, String name) {
		Properties p = new Properties();
		InputStream in = c.getResourceAsStream(name);
		if (in != null) {
			try {
				try {
					p.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				// an unreadable bundle shows no keys
			}
		}
		return p;
	}
}

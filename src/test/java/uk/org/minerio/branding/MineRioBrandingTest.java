package uk.org.minerio.branding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The branding tool builds a branding jar from the chosen name and images, and the viewer's
 * MineRioBrandingHelper and settings, with that jar ahead on its class path, read the branding from it.
 */
class MineRioBrandingTest {

	@TempDir
	File dir;

	@Test
	@Timeout(value = 60, unit = TimeUnit.SECONDS)
	void brandingJarIsBuiltAndReadByTheHelper() throws Exception {
		File icon = new File(dir, "my_icon.png");
		ImageIO.write(new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB), "png", icon);
		final File jar = new File(dir, "branding.jar");
		// A one-element array lets the Runnable hand the tool back, since a local it captures must
		// be effectively final.
		final MineRioBranding[] tool = new MineRioBranding[1];
		// The tool's Swing fields are filled and its button is clicked on the event dispatch
		// thread.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				tool[0] = new MineRioBranding();
				tool[0].companyNameTextField.setText("Test Company");
				tool[0].corporateIconTextField.setText(icon.getPath());
				tool[0].jarNameTextField.setText(jar.getPath());
				tool[0].createJarButton.doClick();
			}
		});
		// the jar is written by a worker thread, which shows the progress panel until it is done
		while (!jar.isFile() || tool[0].southProgressPanel.isVisible()) {
			Thread.sleep(100);
		}
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				tool[0].dispose();
			}
		});

		JarFile jf = new JarFile(jar);
		try {
			assertNotNull(jf.getEntry("branding.properties"));
			assertNotNull(jf.getEntry("my_icon.png"));
			assertNotNull(jf.getEntry("idle.jpg"));
			assertNotNull(jf.getEntry("uk/org/minerio/branding/BrandingAnchor.class"));
			Properties p = new Properties();
			p.load(jf.getInputStream(jf.getEntry("branding.properties")));
			// The property keeps only the icon's file name, although the text field held its full
			// path.
			assertEquals("my_icon.png", p.getProperty("CORPORATE_ICON"));
		} finally {
			jf.close();
		}

		// A fresh class loader with the branding jar first, as when the jar is put ahead of the
		// viewer on the class path.
		List<URL> urls = new ArrayList<URL>();
		urls.add(jar.toURI().toURL());
		for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) {
			urls.add(new File(e).toURI().toURL());
		}
		// The parent is the platform loader, not the application loader, so the test's own copy of
		// MineRioBrandingHelper is not found first. The helper is loaded through this loader and
		// sees the jar ahead of the class path.
		URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
		try {
			// Members are reached by reflection because this Class differs from the one compiled
			// into the test. Only platform types such as Properties and ImageIcon can be cast
			// across the two loaders.
			Class<?> helper = loader.loadClass(MineRioBrandingHelper.class.getName());
			Object branding = helper.getMethod("getBrandingHelper").invoke(null);
			Properties read = (Properties) helper.getMethod("getProperties").invoke(null);
			assertEquals("Test Company", read.getProperty("COMPANY_NAME"));
			Method getIcon = helper.getMethod("getCorporateIcon");
			ImageIcon readIcon = (ImageIcon) getIcon.invoke(branding);
			assertEquals(24, readIcon.getIconWidth());
			assertTrue(read.getProperty("IDLE_IMAGE_FILE").endsWith(".jpg"));
			// the viewer's settings, made at its start, take their update site from the jar
			loader.loadClass("uk.org.minerio.observer.ObserverProperties").getConstructor().newInstance();
		} finally {
			loader.close();
		}
	}
}

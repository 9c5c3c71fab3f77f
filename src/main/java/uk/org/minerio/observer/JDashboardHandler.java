package uk.org.minerio.observer;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import uk.org.minerio.control.ControlSet;
import uk.org.minerio.event.PluggableViewEvent;
import uk.org.minerio.event.PluggableViewListener;
import uk.org.minerio.swing.JDashboard;
import uk.org.minerio.swing.PluggableView;
import uk.org.minerio.util.MineRioLog;

/**
 * Encapsulates Dashboard management.
 * 
 * <p>This class encapsulates the JDashboard. It provides a simpler API for
 * controlling the dashboard, for example saving/loading settings to/from files.</p>
 */
public final class JDashboardHandler
{
	private static final String ERROR_UNABLE_TO_SAVE_DASHBOARD_PROPERTIES = "Unable to save dashboard properties file";
	private static final String PROPERTIES_FILE = "JDashboard_prefs.properties";

	private final PluggableView _dashboard;
	private final boolean _isDashboardAvailable;
	private Properties _properties;
	private boolean createdMenu;
	// listener list for events
	private EventListenerList _listenerList = new EventListenerList();
	private final File settingsDirectory;

	/**
	 * Creates the dashboard, registers the listeners and loads the saved
	 * properties.
	 */
	public JDashboardHandler(final ControlSet controlSet, final @NotNull JFrame parent, File settingsDirectory)
	{
		this.settingsDirectory = settingsDirectory;
		_dashboard = new JDashboard(controlSet, parent);
		_isDashboardAvailable = true;
		_properties = new Properties();

		_dashboard.addPluggableViewListener(new DashboardPluggableViewListener());
		parent.addWindowListener(new MineRioObserverWindowListener());

		// Try to load the properties file. We know that the dashboard component
		// has been created.
		loadProperties();
	}

	/**
	 * Attach the specified listener. (Only works if Dashboard available.)
	 * 
	 * @param listener listener to attach
	 */
	public void addPluggableViewListener(final PluggableViewListener listener)
	{
		if (_isDashboardAvailable)
		{
			if (_listenerList == null)
				_listenerList = new EventListenerList();

			// The list is created at construction, so the null check only guards later clearing.
			_listenerList.add(PluggableViewListener.class, listener);
		}
	}

	/**
	 * Forward a PluggableViewEvent to all registered listeners.
	 */
	void firePluggableViewEvent(PluggableViewEvent pve)
	{
		// Guaranteed to return a non-null array
		Object[] listeners = _listenerList.getListenerList();

		// Process the listeners last to first
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == PluggableViewListener.class)
				((PluggableViewListener)listeners[i + 1]).processPluggableViewEvent(pve);
		}
	}

	/**
	 * Notifies the listeners to show the dashboard.
	 */
	public void setShowDashboard(String command)
	{
		if (_isDashboardAvailable)
		{
			PluggableViewEvent pve = new PluggableViewEvent(command, this);
			firePluggableViewEvent(pve);
		}
	}

	public void addViewMenuOption(JMenu menu)
	{
		// The dashboard view menu is added only once, however many times this is called.
		if (_isDashboardAvailable && !createdMenu)
		{
			createdMenu = true;
			final JMenu subMenu = (JMenu)_dashboard.getView();
			menu.add(subMenu);
		}
	}

	/**
	 * Controlset has changed, sync new settings to dashboard
	 */
	public void setControlSet(ControlSet newCS)
	{
		if (_isDashboardAvailable)
		{
			_dashboard.setControlSet(newCS);
		}
	}

	/**
	 * A missing or unreadable file still leaves the dashboard with the empty or partially loaded
	 * properties, so it always receives a Properties object.
	 */
	private void loadProperties()
	{
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(new File(settingsDirectory, PROPERTIES_FILE));
			_properties.load(fis);
			fis.close();
			if (_dashboard != null)
			{
				_dashboard.setProperties(_properties);
			}
		}
		catch (IOException ex)
		{
			// Set the dashboard properties even if the load() failed.
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException ex1)
				{
					Logger.getLogger(getClass()).error("", ex1);
				}
			}
			if (_dashboard != null)
			{
				_dashboard.setProperties(_properties);
			}
		}
	}

	/*
	 * Store the properties used by the dashboard.
	 */
	private void storeProperties()
	{
		if (_isDashboardAvailable)
		{
			FileOutputStream fos = null;

			try
			{
				// The dashboard's current state is copied into the properties before writing, so
				// settings changed since loading are saved.
				_properties = _dashboard.getProperties(_properties);
				fos = new FileOutputStream(new File(settingsDirectory, PROPERTIES_FILE));
				_properties.store(fos, null);
				fos.close();
			}
			catch (IOException ex)
			{
				if (fos != null)
				{
					try
					{
						fos.close();
					}
					catch (IOException ex1)
					{
						Logger.getLogger(getClass()).error("", ex1);
					}
				}
				MineRioLog.logError(JDashboardHandler.class, ERROR_UNABLE_TO_SAVE_DASHBOARD_PROPERTIES, ex);
			}
		}
	}

	/**
	 * Window listener for when the viewer is closed.
	 */
	private final class MineRioObserverWindowListener extends WindowAdapter
	{
		/**
		 * Properties are saved when the parent window has closed, not while closing.
		 */
		public void windowClosed(WindowEvent e)
		{
			storeProperties();
		}
	}

	private final class DashboardPluggableViewListener implements PluggableViewListener
	{
		/**
		 * Events from the dashboard are re-fired to this handler's own listeners with this handler
		 * as source.
		 */
		public void processPluggableViewEvent(PluggableViewEvent evt)
		{
			// Show the dashboard dialog
			setShowDashboard(evt.getAction());
		}
	}
}

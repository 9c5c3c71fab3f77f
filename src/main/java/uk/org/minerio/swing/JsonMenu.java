/*
 * A Swing menu that runs one JsonOption's transfer, either with a chosen file or with a peer found
 * on the local network, by calling the matching JSiteTree import or export method. The constructor
 * wires a File item that opens a chooser and passes the chosen file to JSiteTree. When discovery
 * is on, it also starts a thread that registers a JmDNS listener through NetworkDiscovery.
 * Resolved services become entries in siteListServiceInfos and items in the Network submenu, both
 * keyed by the service's toString text, and removed services are dropped from both. List changes
 * happen inside Worker tasks, while submenu changes are posted to the Swing event thread under the
 * jMenu lock.
 */
package uk.org.minerio.swing;

import fj.data.Option;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.json.simple.parser.ParseException;

import uk.org.minerio.control.ControlSet;
import uk.org.minerio.i18n.Common;

public class JsonMenu extends JMenu {
	private static final ResourceBundle resources = ResourceBundle
			.getBundle(JsonMenu.class.getName());

	private static final String NO_FUNCTION_DEFINITION_FOUND = resources
			.getString("NoFunctionDefinitionFoundFor");
	private static final String EXCEPTION_OCCURRED = resources
			.getString("ExceptionOccurred");
	private static final String IMAGE_SERVER = resources
			.getString("ImageServer");
	private static final String STOREDSITES = resources
			.getString("StoredSites");
	private static final String INTERNAL_ERROR_SERVICE_NOT_FOUND = resources
			.getString("InternalErrorServiceNotFound");

	private static final Logger log = Logger.getLogger(JsonMenu.class);

	private final JSiteTree jSiteTree;
	private final JsonOption option;
	private final boolean exportEnabled;

	private final JMenuItem fileOperation = new JMenuItem(Common.FILE);
	private final JMenu jMenu = new JMenu(Common.NETWORK);

	/**
	 * Shared between Worker tasks and Swing listeners: the synchronized list guards single add and
	 * remove calls, and the scans run inside methods synchronized on this menu.
	 */
	private final List<ServiceInfoWithNiceToString> siteListServiceInfos = Collections
			.synchronizedList(new ArrayList<ServiceInfoWithNiceToString>());

	/**
	 * Set by the constructor before init runs; false skips discovery, so the Network submenu stays
	 * empty.
	 */
	private boolean autoDiscoverNetwork = false;
	// one discovery listener per menu; NetworkDiscovery itself is created only once
	private Thread networkDiscoveryThread = null;

	public JsonMenu(JSiteTree jSiteTree, JsonOption option) throws IOException {
		this(jSiteTree, option, true);
	}

	public JsonMenu(JSiteTree jSiteTree, JsonOption option,
			boolean autoDiscoverNetwork) throws IOException {
		// The title is built before any field is set. The first word is Common.EXPORT when the
		// enum name contains it ignoring case, else Common.IMPORT. The second is IMAGE_SERVER when
		// the name contains "imageserver", else STOREDSITES. Locale.ENGLISH keeps the lower-casing
		// independent of the default locale. For IMAGESERVER_EXPORT the name "imageserver_export"
		// contains "imageserver", so the second word is IMAGE_SERVER.
		super((option.toString().toLowerCase(Locale.ENGLISH)
				.contains(Common.EXPORT.toLowerCase(Locale.ENGLISH)) ? 
						Common.EXPORT : Common.IMPORT) + " "
				+ (option.toString().toLowerCase(Locale.ENGLISH)
						.contains("imageserver") ? 
								IMAGE_SERVER : STOREDSITES));
		this.autoDiscoverNetwork = autoDiscoverNetwork;
		this.jSiteTree = jSiteTree;
		this.option = option;
		// Only the two export options get a save dialog; both import options get an open dialog.
		exportEnabled = option == JsonOption.IMAGESERVER_EXPORT
				|| option == JsonOption.STOREDSITES_EXPORT;
		init();
	}

	private void init() throws IOException {
		// The listener registration, which declares IOException, is run on its own thread instead
		// of the constructor's thread.
		if (autoDiscoverNetwork && networkDiscoveryThread == null) {
			networkDiscoveryThread = new Thread() {
				@Override
				public void run() {
					// If registration fails the error is dropped and the field stays set, so this
					// menu does not retry discovery.
					try {
						getNetworkSiteListServerMenu(option);
					} catch (IOException e) {
					}
				}
			};
			networkDiscoveryThread.start();
		}
		fileOperation.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				// The chooser starts in the working directory and accepts files only.
				JFileChooser fileChooser = new JFileChooser(
						System.getProperty("user.dir"));
				fileChooser
						.setFileSelectionMode(JFileChooser.FILES_ONLY);
				int retVal = exportEnabled ? fileChooser
						.showSaveDialog(jSiteTree) : fileChooser
						.showOpenDialog(jSiteTree);
				if (retVal == JFileChooser.APPROVE_OPTION) {
					File file = fileChooser.getSelectedFile();
					// Only three options have a file action: IMAGESERVER_IMPORT reaches default
					// and is only logged. Each failure below is logged, and the menu stays usable.
					switch (option) {
						case STOREDSITES_IMPORT:
							try {
								jSiteTree.importSitesFromFile(file);
							} catch (InvocationTargetException e) {
								Logger.getLogger(getClass()).error("", e);
							} catch (IOException e) {
								Logger.getLogger(getClass()).error("", e);
							} catch (InterruptedException e) {
								Logger.getLogger(getClass()).error("", e);
							} catch (ParseException e) {
								Logger.getLogger(getClass()).error("", e);
							}
							break;
						case STOREDSITES_EXPORT:
							try {
								jSiteTree.exportStoredSitesToFile(file);
							} catch (IOException e) {
								Logger.getLogger(getClass()).error("", e);
							} catch (ParseException e) {
								Logger.getLogger(getClass()).error("", e);
							}
							break;
						case IMAGESERVER_EXPORT:
							try {
								jSiteTree.exportSelectedSiteToFile(file);
							} catch (IOException e) {
								Logger.getLogger(getClass()).error("", e);
							} catch (ParseException e) {
								Logger.getLogger(getClass()).error("", e);
							}
							break;
						default:
							log.error(NO_FUNCTION_DEFINITION_FOUND + " "
									+ option);
							break;
					}
				}
			}
		});

		// The File item comes first, then the Network submenu that discovery fills later.
		add(fileOperation);
		add(jMenu);
	}

	/**
	 * Registers one listener whose callbacks keep siteListServiceInfos and the Network submenu in
	 * step with the services JmDNS reports. The option is captured so that each network item later
	 * runs the matching JSiteTree transfer over a socket.
	 */
	private void getNetworkSiteListServerMenu(final JsonOption option)
			throws IOException {
		NetworkDiscovery.addMineRioSiteListListener(new ServiceListener() {
			@Override
			public void serviceAdded(ServiceEvent event) {
				// Ask for service info
				event.getDNS().requestServiceInfo(event.getType(),
						event.getName(), true);
			}

			@Override
			public void serviceRemoved(ServiceEvent event) {

				// The info and DNS are captured in final locals so that the Worker task can build
				// its SiteListServiceInfo from them.
				final ServiceInfo siteServiceInfo = event.getInfo().clone();
				final JmDNS dns = event.getDNS();

				new Worker() {
					@Override
					protected void doInBackground() throws Exception {
						final ServiceInfoWithNiceToString siteListServiceInfo = new SiteListServiceInfo(
								siteServiceInfo, dns);
						// A removed service comes without address or port, so it is found, like
						// its menu item and list entry, by its toString text.
						if (getSiteListServiceInfo(siteListServiceInfo.toString()).isSome()) {
							// The submenu is edited on the event thread under the jMenu lock,
							// while the list entry is removed directly in the task, so the list
							// can lose the entry before the item disappears.
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									synchronized (jMenu) {
										removeJMenuItem(jMenu,
												siteListServiceInfo.toString());
									}
								}
							});
							removeServiceInfoFromSiteListServiceInfos(siteListServiceInfo);
						}
					}
				}.execute();
			}

			@Override
			public void serviceResolved(ServiceEvent event) {

				final ServiceInfo info = event.getInfo().clone();
				final JmDNS dns = event.getDNS();

				new Worker() {
					@Override
					protected void doInBackground() throws Exception {
						ServiceInfoWithNiceToString siteServiceInfo = new SiteListServiceInfo(
								info, dns);
						// A service is skipped when it reports being a sitelist server service, or
						// when it isEqual an entry already held, so a service resolved twice
						// yields one item.
						if (isValidSitelistService(siteServiceInfo)) {
							addServiceInfoToSiteListServiceInfos(siteServiceInfo);
							// The item's text and its action command are both the toString text,
							// which the click handler and removeJMenuItem use to find it again.
							final JMenuItem item = new JMenuItem(
									siteServiceInfo.toString());
							item.setActionCommand(siteServiceInfo.toString());
							item.addActionListener(new ActionListener() {
								@Override
								public void actionPerformed(
										ActionEvent actionEvent) {

									// The click looks the service up again by its action command.
									// If the entry has been removed, the click logs and then fails
									// with a RuntimeException.
									Option<ServiceInfoWithNiceToString> serviceInfoWithNiceToString = getSiteListServiceInfo(actionEvent
											.getActionCommand());

									if (serviceInfoWithNiceToString.isNone()) {
										log.error(INTERNAL_ERROR_SERVICE_NOT_FOUND);
										throw new RuntimeException(
												INTERNAL_ERROR_SERVICE_NOT_FOUND);
									}

									ServiceInfoWithNiceToString site = serviceInfoWithNiceToString
											.some();
									try {
										// Each click opens a new socket to the first IPv4 address
										// and the port of the resolved service.
										Socket socket = new Socket(site
												.getInfo()
												.getInet4Addresses()[0], site
												.getInfo().getPort());
										// IMAGESERVER_IMPORT has no network action and is only
										// logged.
										switch (option) {
											case STOREDSITES_IMPORT:
												jSiteTree
														.importSiteListFromNetworkServer(socket);
												break;
											case STOREDSITES_EXPORT:
												jSiteTree
														.exportStoredSitesToNetwork(socket);
												break;
											case IMAGESERVER_EXPORT:
												jSiteTree
														.exportSelectedSiteToNetwork(socket);
												break;

											default:
												log.error(NO_FUNCTION_DEFINITION_FOUND
														+ " " + option);
												break;
										}
									} catch (IOException e) {
										// A connection or transfer failure is logged and also
										// shown to the user in an error dialog.
										Logger.getLogger(getClass()).error("",
												e);
										JOptionPane.showMessageDialog(
												null /* container */,
												EXCEPTION_OCCURRED + ": "
														+ e.getMessage(),
												Common.ERROR,
												JOptionPane.OK_OPTION);
									}
								}
							});

							// The item is added and the menu repainted on the event thread, under
							// the same jMenu lock that the removal path takes.
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									synchronized (jMenu) {
										jMenu.add(item);
										jMenu.updateUI();
									}
								}
							});
						}

					}
				}.execute();
			}
		});
	}

	/**
	 * Every item in the popup is scanned rather than stopping at the first match, so each item
	 * whose action command equals itemCommand is removed. The repaint goes through jMenu whatever
	 * menu is passed.
	 */
	private synchronized void removeJMenuItem(JMenu menu, String itemCommand) {
		MenuElement[] element = menu.getPopupMenu().getSubElements();
		for (MenuElement ele : element) {
			if (ele.getComponent() instanceof JMenuItem) {
				JMenuItem menuItem = (JMenuItem) ele.getComponent();
				if (menuItem.getActionCommand().equals(itemCommand)) {
					menu.remove(menuItem);
					jMenu.updateUI();
				}
			}
		}
	}

	/**
	 * Linear scan that returns the first entry whose toString equals serviceName, or none when
	 * nothing matches, including when the list is empty.
	 */
	private synchronized Option<ServiceInfoWithNiceToString> getSiteListServiceInfo(
			String serviceName) {
		for (ServiceInfoWithNiceToString info : siteListServiceInfos) {
			if (info.toString().equals(serviceName)) {
				return Option.some(info);
			}
		}
		return Option.none();
	}

	/**
	 * Not synchronized on this; the single add relies on the synchronized list.
	 */
	private void addServiceInfoToSiteListServiceInfos(
			ServiceInfoWithNiceToString info) {
		siteListServiceInfos.add(info);
	}

	/**
	 * Removes the first entry with the same toString text and returns its position. When none
	 * matches, the result equals the list size, for example 3 for a three-entry list. The loop
	 * stops right after the removal, so iteration does not continue over the changed list.
	 */
	private synchronized int removeServiceInfoFromSiteListServiceInfos(
			ServiceInfoWithNiceToString info) {
		int index = 0;
		for (ServiceInfoWithNiceToString tempServiceInfo : siteListServiceInfos) {
			if (tempServiceInfo.toString().equals(info.toString())) {
				siteListServiceInfos.remove(tempServiceInfo);
				break;
			}
			index++;
		}
		return index;
	}

	/**
	 * True only when isSitelistServerService reports false and no held entry isEqual the info; the
	 * declared SocketException can come only from isSitelistServerService.
	 */
	private synchronized boolean isValidSitelistService(
			ServiceInfoWithNiceToString info) throws SocketException {
		return !info.isSitelistServerService()
				&& siteListServiceInfosContainServiceInfo(info) == false;
	}
	
	/**
	 * Matches by isEqual, not by toString, so duplicate detection can differ from the text lookup
	 * used for clicks and removal.
	 */
	private synchronized boolean siteListServiceInfosContainServiceInfo(
			ServiceInfoWithNiceToString info) {
		for (ServiceInfoWithNiceToString tempServiceInfo : siteListServiceInfos) {
			if (tempServiceInfo.isEqual(info)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Demo entry point. On the event thread it builds a frame and starts a SitelistServer created
	 * with port 0, a new site tree and the local host address. It then points NetworkDiscovery at
	 * the same host and adds an IMAGESERVER_EXPORT menu with discovery on.
	 */
	public static void main(String[] args) {

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {

				JFrame frame = new JFrame();
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				JSiteTree siteTree = new JSiteTree(HttpManager.getInstance(),
						new ControlSet());
				JMenuBar jMenuBar = new JMenuBar();
				try {
					// Setup the sitelist server
					SitelistServer server = new SitelistServer(0, siteTree,
							(Inet4Address) InetAddress.getLocalHost());
					server.start();

					// Setup up the NetworkDiscovery
					InetAddress.getLocalHost();
					NetworkDiscovery.setDestinationNetworkAddress(InetAddress
							.getLocalHost());
					// The frame title is the sitelist service name held by NetworkDiscovery.
					frame.setTitle(NetworkDiscovery.siteListServiceName.some());

					JsonMenu jsonMenu = new JsonMenu(siteTree,
							JsonOption.IMAGESERVER_EXPORT);
					jMenuBar.add(jsonMenu);
				} catch (IOException e) {
					Logger.getLogger(getClass()).error("", e);
				}

				// If an IOException occurred above, it was logged and the frame is still shown,
				// with an empty menu bar.
				frame.add(jMenuBar);

				frame.pack();
				frame.setVisible(true);
			}
		});
	}
}

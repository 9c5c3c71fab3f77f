/*
 * Builds a tool bar from a sorted copy of the button data and gives each button an action
 * listener. A relay button closes or opens its relay in a Worker, and any other button sends its
 * action command as an HTTP request to the control set's viewer, also in a Worker. Relay changes
 * arrive through the RelayControl callbacks, which set each relay button's state from a
 * closed-relay bitmask on the event thread. destroy() detaches the tool bar from the control set.
 */
package uk.org.minerio.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.AbstractButton;
import javax.swing.JToolBar;

import javax.swing.SwingUtilities;

import uk.org.minerio.control.Connection;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.RelayControl;
import uk.org.minerio.control.RelayControlSupport;
import uk.org.minerio.io.file.AbstractLegacyButtonParser;
import uk.org.minerio.io.file.ControlButtonData;

/**
 * The tool bar of a device's control buttons, in button-id order. A plain button sends its action
 * as a CGI command to the viewer's host; a relay button (action ":RELAY:n") closes or opens relay
 * n and follows the relay's state.
 */
public class JControlToolBar extends JToolBar implements RelayControl
{
    private final RelayControlSupport relaySupport = new RelayControlSupport(this);
    private final ArrayList<ControlButtonData> buttons;

    public JControlToolBar(String name, ArrayList<ControlButtonData> buttons)
    {
        super(name);
        // Sorting a copy leaves the caller's list in its own order.
        this.buttons = new ArrayList<ControlButtonData>(buttons);
        Collections.sort(this.buttons);
        for (final ControlButtonData data : this.buttons)
        {
            final AbstractButton button = data.getButton();
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    // The button's selected state when the action fires decides whether the relay
                    // is closed or opened.
                    if (data.isRelayButton())
                        switchRelay(getRelayNumber(data), button.isSelected());
                    else
                        sendCommand(data.getButton().getActionCommand());
                }
            });
            add(button);
        }
    }

    private static int getRelayNumber(ControlButtonData data)
    {
        // Takes the text after the relay prefix as the relay number. For example, ":RELAY: 3"
        // gives 3. Text that is not a number throws NumberFormatException.
        return Integer.parseInt(data.getButton().getActionCommand().substring(AbstractLegacyButtonParser.RELAY_BUTTON.length()).trim());
    }

    private void switchRelay(final int relay, final boolean close)
    {
        new Worker() {
            @Override
            protected void doInBackground()
            {
                if (close)
                    relaySupport.setRelayClosed(relay);
                else
                    relaySupport.setRelayOpen(relay);
            }
        }.execute();
    }

    private void sendCommand(final String action)
    {
        final ControlSet cs = getControlSet();
        // With no control set or viewer there is no host to send to, so the click does nothing.
        if (cs == null || cs.getViewerControl() == null)
            return;
        final JViewer viewer = cs.getViewerControl();
        new Worker() {
            @Override
            protected void doInBackground() throws Exception
            {
                // A leading slash is dropped before the path is passed on. For example, "/cgi/x"
                // becomes "cgi/x".
                final Connection connection = viewer.makeHttpConnection(action.startsWith("/") ? action.substring(1) : action);
                if (connection != null)
                {
                    final InputStream in = connection.getInputStream();
                    try {
                        // The reply is read to the end and thrown away. Only the request having
                        // been made matters.
                        while (in.read() != -1) {
                            // the reply is not used
                        }
                    } finally {
                        in.close();
                        connection.disconnect();
                    }
                }
            }
        }.execute();
    }

    public void setControlSet(ControlSet cs)
    {
        relaySupport.setControlSet(cs);
    }

    public ControlSet getControlSet()
    {
        return relaySupport.getControlSet();
    }

    /**
     * Detaches the tool bar from its control set, so it no longer follows relay changes.
     */
    public void destroy()
    {
        relaySupport.setControlSet(null);
    }

    /**
     * The available relays are not used. Only the closed ones set the button states.
     */
    public void onHostChange(long availableRelays, long closedRelays)
    {
        onClosedRelayBitmaskChange(closedRelays);
    }

    public void onClosedRelayBitmaskChange(final long closedRelays)
    {
        // Button states are changed on the event thread, whatever thread the relay callback
        // arrives on.
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                // Relay n is bit n - 1 of the mask. For example, closedRelays 0b101 selects the
                // buttons for relays 1 and 3 and deselects the others.
                for (ControlButtonData data : buttons)
                    if (data.isRelayButton())
                        data.getButton().setSelected((closedRelays & (1L << (getRelayNumber(data) - 1))) != 0);
            }
        });
    }
}

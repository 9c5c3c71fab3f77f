/*
 * Wraps an ActivityLogPanel in a dialog. The panel is created at construction with the log level
 * the caller passes in. getPanel builds the content pane and sets the title lazily, on its first
 * call. Each show or hide first tells the log panel whether to use its initial list view, and only
 * then changes visibility.
 */
package uk.org.minerio.observer;

import java.awt.BorderLayout;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import uk.org.minerio.swing.ActivityLogPanel;
import uk.org.minerio.swing.MineRioDialog;

class ActivityLogDialog extends MineRioDialog
{
    private static final ResourceBundle resources = ResourceBundle.getBundle(ActivityLogDialog.class.getName(),
    StaticObserverProperties.getUserLocale());

    private static final String DIALOG_TITLE = resources.getString("DialogTitle");
    
    private ActivityLogPanel _logPanel;
    JPanel contentPane;
    final Level currentLevel;
    
    ActivityLogDialog(JFrame parent, final Level currentLevel)
    {
        this.currentLevel = currentLevel;
        setParent(parent);
        getActivityLogPanel();
    }
    
    /**
     * The panel is created lazily. If its constructor throws, the error is logged and null is
     * returned, and the next call tries again; callers such as setVisible then dereference that
     * null.
     */
    private ActivityLogPanel getActivityLogPanel()
    {
        if(_logPanel == null)
        {
            try {
                _logPanel = new ActivityLogPanel(currentLevel);
            } catch (Exception e) {
                Logger.getLogger(getClass()).error("", e);
            }
        }
        
        return _logPanel;
    }
    
    public void setVisible(boolean visible)
    {
        if(visible)
        {
            getActivityLogPanel().setInitialListView(true);
        }
        else
        {
            getActivityLogPanel().setInitialListView(false);
        }
        
        // The panel's view flag is set before the superclass changes visibility, so the panel is
        // already in the right mode when the dialog appears or hides.
        super.setVisible(visible);
    }

    public JPanel getPanel()
    {
        // The content pane and title are created only on the first call, and later calls return
        // the same panel.
        if (contentPane == null)
        {
            contentPane = new JPanel(new BorderLayout());
            contentPane.add(getActivityLogPanel(), BorderLayout.CENTER);

            setTitle(DIALOG_TITLE);
        }

        return contentPane;
    }

}

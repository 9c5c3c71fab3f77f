/*
 * Hosts the shared viewer component in a panel with no layout manager, sizing it by hand to the
 * largest 4:3 box that fits. onShow adds the viewer, shows its titles and sizes it. onHide
 * restores the title visibility seen on entry and removes the viewer. A resize listener on the
 * inner panel resizes the viewer again, but only while the panel is showing.
 */
package uk.org.minerio.swing;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JPanel;

import uk.org.minerio.i18n.Common;

public class JEventViewerPanel extends JAbstractFilterPanel
{
	private static final int MINIMUM_SIZE = 8;
	private static final float ASPECT_RATIO = 4.0f/3.0f;

	private JPanel _viewerPanel = null;
	private ResizeHandler _resizeHandler = null;
	private boolean _isShowing = false;

	public JEventViewerPanel()
	{
		super();
		setText(Common.VIEWER);
		setLayout(new BorderLayout());
		add(getViewerPanel(), BorderLayout.CENTER);
	}

	public JPanel getViewerPanel()
	{
		if( _viewerPanel == null )
		{
			_viewerPanel = new JPanel();
			// With no layout manager the viewer is never sized by the panel, so resizeJViewer must
			// set its size by hand.
			_viewerPanel.setLayout(null);
			_viewerPanel.setOpaque(false);
			_viewerPanel.addComponentListener(getResizeHandler());
		}
		return _viewerPanel;
	}

	public void onShow()
	{
		super.onShow();
		getViewerPanel().add(getJViewer());
		getJViewer().getTitleSettings().setTitlesAreVisible(true);
		// Set before resizeJViewer so that later resize events are handled.
		_isShowing = true;
		resizeJViewer();
	}

	public void onHide()
	{
		super.onHide();
		if ( getJViewer() != null )
		{
			// The title setting saved on entry is restored before the viewer is removed.
			getJViewer().getTitleSettings().setTitlesAreVisible(isViewerTitlesAreVisibleOnEntry());
			getViewerPanel().remove(getJViewer());
		}
		_isShowing = false;
	}

	public void resizeJViewer()
	{
		Rectangle pr = getViewerPanel().getBounds();

		int panelWidth = pr.width;
		// The height is reduced by MINIMUM_SIZE, and each dimension is kept at 8 or more.
		int panelHeight = pr.height - MINIMUM_SIZE;

		if (panelHeight < MINIMUM_SIZE)
			panelHeight = MINIMUM_SIZE;

		if (panelWidth < MINIMUM_SIZE)
			panelWidth = MINIMUM_SIZE;

		// Fit the viewer inside the panel at a 4:3 aspect ratio.
		int adjustedHeight = (int)((float)panelWidth/ASPECT_RATIO);
		// Width decides when it fits: 800x700 bounds give height 692, adjusted 600 ≤ 692, so
		// 800x600. Otherwise height decides: 800x400 gives 392, 600 > 392, so width is 392*4/3 =
		// 522.
		if ( adjustedHeight  <= panelHeight )
		{
			panelHeight = adjustedHeight;
		}
		else
		{
			panelWidth = (int)((float)panelHeight*ASPECT_RATIO);
		}

		getJViewer().setSize(panelWidth, panelHeight);
		getJViewer().revalidate();
		getJViewer().repaint();
	}

	private ResizeHandler getResizeHandler()
	{
		if( _resizeHandler == null )
		{
			_resizeHandler = new ResizeHandler();
		}
		return _resizeHandler;
	}

	private void setComponentVisible( boolean state )
	{
		_isShowing = state;
	}

	private boolean isComponentVisible()
	{
		return _isShowing;
	}

	private class ResizeHandler extends ComponentAdapter
	{
		public void componentResized( ComponentEvent e )
		{
			// The check skips resizes when the panel is hidden or no viewer is set.
			if (isComponentVisible() && getJViewer() != null)
			{
				resizeJViewer();
			}
		}
	}
}

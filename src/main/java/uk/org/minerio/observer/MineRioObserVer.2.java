package uk.org.minerio.observer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.SplashScreen;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import javax.swing.JButton;
import javax.swing.SwingUtilities;
import uk.org.minerio.event.CommentEvent;
import uk.org.minerio.event.CommentListener;
import uk.org.minerio.swing.MineRioDialog;
import uk.org.minerio.swing.common.JStatusBar;

public final class MineRioObserVer
{
	public static final String VERSION;
	
	final ObserverProperties properties; // so other components can get at it
	
	private boolean mapEmbedded; // true: split pane exists
	private boolean pinEvent;
	private boolean mapVisible;
	
	private final JButton pinButton;
	private final JButton closeMapButton;
	
	private MapPanel mapPanel;
	
	final MineRioDialog dialog;
	
	private boolean isInReplayServer;
	
	private void createMapPanel()
	{
		// Listeners and buttons are wired only on first creation; later calls only refresh the
		// location provider.
		if ( mapPanel == null )
		{
			dialog.addWindowListener( new WindowAdapter()
			{
				@Override
				public void windowClosed(WindowEvent arg0)
				{
					// Closing the dialog while the map is floating hides the map, unless the close
					// was caused by pinning, which consumes the pinEvent flag instead.
					if ( mapEmbedded == false )
					{
						if ( pinEvent ) pinEvent = false;
						else mapVisible = false;
					}
				}
			});
			// The on-top toggle is swapped for the pin button, since a pinned map is part of the
			// layout.
			dialog.getStatusBar().removeOnTopToggleButton();
			// add a custom button to pin the map panel into the layout
			pinButton.addActionListener( new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					if ( mapEmbedded == false )
					{
						// Set before the move so the windowClosed handler above ignores the close
						// that pinning triggers.
						pinEvent = true;
						addMapToLeftOfSplit(isInReplayServer);
						pinButton.setToolTipText("Unpin Map");
					}
					else
					{
						removeMapFromLeftOfSplit(isInReplayServer, true);
						pinButton.setToolTipText("Pin Map to Layout");
					}
				}
			});
			pinButton.setFocusable(false);
			dialog.getStatusBar().addCustomButton( pinButton);
			
			closeMapButton.addActionListener( new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// The false argument separates a plain close from an unpin, which passes true.
					removeMapFromLeftOfSplit(isInReplayServer, false);
					mapVisible = false;
				}
			});
		
			JStatusBar.getMainSystemStatusBar().setMainMessage("Creating Map Panel...", 3_000);
			mapPanel = new MapPanel( dialog, properties.showStreetAddress.get(), properties.locationProvider.get() )
			{
				{
					setZoom(16);
					setPreferredSize( new Dimension( 600, 500) );
					getOverlayPanel().setVisible(false);
					setSize( 500, 500 );
					// default map centre
					setCenterPosition( computePosition( new Point2D.Double( -2.641375, 53.332769) ));
					// clear the MapPanel initial results
					clearStatusBar();
					
					// register to the JViewer and listen to the lattitude/longitude MineRio comments
					MineRioObserVer.this.getJViewer().addCommentListener( new CommentListener()
					{
						@Override
						public void processCommentEvent(final CommentEvent comment)
						{
							SwingUtilities.invokeLater( new Runnable()
							{
								@Override
								public void run()
								{
									// Time is taken before parsing so that the interval measures
									// when each comment was handled.
									long newTime = System.nanoTime();
									if ( comment.getLattitude().isEmpty() )
									{
										return; // no position in this comment
									}
									double newLatitude = MineRioObserVer.this.latOrLongToDouble( comment.getLattitude() );
									double newLongitude = MineRioObserVer.this.latOrLongToDouble( comment.getLongitude() );
									
									// A repeated position returns before timeRecorded changes, so
									// the interpolation keeps counting from the last real move.
									if ( newLatitude == latitude && newLongitude == longitude )
									{
										return;
									}
									long dt = (timeRecorded == 0) ? 0 : (newTime-timeRecorded);
									// Speed in degrees per second: the change divided by elapsed
									// nanoseconds, scaled by 1e9. The first fix, or two fixes at
									// the same instant, give zero speed, so nothing is
									// interpolated.
									latSpeed = ( dt == 0 ) ? 0 : ( (newLatitude-latitude)*1_000_000_000/ dt );
									longSpeed = ( dt == 0 ) ? 0 : ( (newLongitude-longitude)*1_000_000_000/ dt );
									
									// if either speed is zero, stop interpolating in both directions
									if ( latSpeed == 0 ) { longSpeed = 0; }
									if ( longSpeed == 0 ) { latSpeed = 0; }
									
									timeRecorded = newTime;
									latitude = newLatitude;
									longitude = newLongitude;
								}
							});
						}
					});
				}
				
				double latitude;
				double longitude;
				double latSpeed;
				double longSpeed;
				long timeRecorded;
				
				@Override
				public void paintComponent(Graphics g)
				{
					// Zero latitude counts as no position yet, so the map stays at its default
					// centre and the repaint loop is not started.
					if ( latitude != 0 )
					{
						long newTime = System.nanoTime();
						// within two seconds of the last position you
						// are part way between two events and must interpolate
						if ( newTime - timeRecorded <= 2_000_000_000 )
						{
							// interpolate between two events
							double smoothLatitude =latitude + (latSpeed * (newTime - timeRecorded )/(1_000_000_000L));
							double smoothLongitude = longitude + (longSpeed * (newTime - timeRecorded )/(1_000_000_000L));
							setCenterPosition( computePosition( new Point2D.Double( smoothLongitude, smoothLatitude ) ) );
						}
						else
						{
							// probably a pause/stop at a location so jump to the correct place
							setCenterPosition( computePosition( new Point2D.Double( longitude, latitude ) ) );
						}
					}
					super.paintComponent(g);
					g.setColor(Color.black);
					// A fixed 10 pixel dot drawn after the map marks the centre, which tracks the
					// current position.
					g.fillOval( getWidth()/ 2 -5, getHeight()/2 -5, 10, 10);
					
					if ( latitude != 0 )
					{
						// This schedules a repaint from inside paintComponent, so once a position
						// is known the map redraws continuously to animate the interpolation.
						repaint(); // keep repainting while a position is known
					}
				}
			};

			delayedRefreshMapPanel();
		
		}
		else
		{
			mapPanel.setLocationProvider(properties.locationProvider.get()); // apply the current location provider
		}
	}
	
	private double latOrLongToDouble( final String latOrLong)
	{
		String[] parts = latOrLong.split(":");
		if ( parts.length != 3 )
		{
			// Only values with exactly three colon-separated fields are accepted; anything else
			// throws.
			throw new IllegalArgumentException(latOrLong);
		}
		int sign = ( !latOrLong.endsWith("N") && !latOrLong.endsWith("E") ) ? -1 : 1;
		// Degrees plus minutes/60 plus seconds/3600, with letters stripped from the seconds.
		// Example: "53:19:57.97N" gives 53 + 19/60 + 57.97/3600 = 53.332769. Only a suffix other
		// than N or E makes the result negative.
		return sign * ( Integer.parseInt( parts[0] ) + Integer.parseInt( parts[1] )/60.0 + Double.parseDouble( parts[2].trim().replaceAll("[NWES]", "") )/(60 * 60) );
	}
	
	private static Progress startUpProgress;
	
	public static void main(final String[] args) throws InterruptedException
	{
		// Draw splash screen progress, if a splash screen is shown
		final SplashScreen splashScreen = SplashScreen.getSplashScreen();
		if ( splashScreen != null )
		{
			final Graphics2D g = splashScreen.createGraphics();
			if ( g != null )
			{
				g.setColor( Color.blue.darker().darker() );
				g.fill3DRect( 5, 10, 100, 20, false);
				g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				Color originalColor = g.getColor();
				try
				{
					g.setColor( Color.white );
					g.drawString( VERSION, 20, 23);
					
				}
				finally
				{
					g.setColor( originalColor );
				}
				final int barY = splashScreen.getBounds().height * 7/8 ;
				final int width = splashScreen.getBounds().width;
				startUpProgress = new Progress()
				{
					@Override
					public void update(int percentage, String info)
					{
						try
						{
							g.setColor( Color.blue.darker().darker() );
							// The strip is repainted before the bar and text so that earlier text
							// does not show through.
							g.fill3DRect( 5, splashScreen.getBounds().height -30, splashScreen.getBounds().width - 10, 20, false);
							
							// One square per 2%, so 100% draws 50 squares, each width/50 wide,
							// filling the splash width.
							int numSquares = percentage/2 ; // 2%
							int x = 2;
							for ( int i = 0; i< numSquares ;i++ )
							{
								// shadow
								g.setColor( Color.darkGray );
								g.fill3DRect( x +3, barY + 3, width/50 - 4, width/50 - 4, true);
								// light
								g.setColor( Color.green.brighter() );
								g.fill3DRect( x, barY, width/50 - 4, width/50 - 4, true);
								
								x += width/50;
							}
							
							g.setColor( Color.lightGray );
							Font font = g.getFont();
							Rectangle2D stringBounds = font.getStringBounds(info, g.getFontRenderContext());
							g.drawString( info, splashScreen.getBounds().width/2 - (int) stringBounds.getWidth()/2, splashScreen.getBounds().height - 15);
							
							splashScreen.update(); // update image
						}
						catch ( IllegalStateException e)
						{
							// splash screen is no longer open
						}
					}
				};
			} // if graphics is available
		} // if splash screen is available
		
		
		// A no-op fallback means startUpProgress is never null, whether or not a splash screen
		// exists.
		if ( startUpProgress == null )
		{
			startUpProgress = new Progress()
			{
				@Override
				public void update(int p, String s) {} // do nothing
			};
		}
		
		SwingUtilities.invokeLater( new Runnable()
		{
			@Override
			public void run()
			{
				// The window is built on the event dispatch thread, as Swing requires.
				new MineRioObserVer( args );
			}
		});
	}




}

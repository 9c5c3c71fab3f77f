/*
 * Defines every viewer arrangement as an enum constant whose doLayout rebuilds the viewer
 * container plugin.vc for a DefaultLayoutPlugin. Each doLayout stores its cell count in
 * plugin.maxPosition, clears vc and sets its layout manager, asks vc.allocateViewerPanels for that
 * many panels, and adds them in a fixed index order, sometimes nested in 2x2 sub-panels. The even
 * grids route through setGrid. Picture-in-picture constants stack the plugin's shared mainPIP and
 * insertPIP panels in a JLayeredPane and place the inset with one of the four resizePIPin methods,
 * both at once and on every later resize of vc. The constructor turns a resource key into a
 * display label and loads an icon, and fromName maps a label back to its constant.
 */
package uk.org.minerio.control;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.JLayeredPane;
import javax.swing.JPanel;

import uk.org.minerio.awt.DefaultLayoutPlugin;
import uk.org.minerio.swing.JViewerPanel;
import uk.org.minerio.swing.LooseGridLayout;

/**
 * All of the known layouts
 */
public enum Layout {
	/**
	 * One viewer fills the container, through setGrid with a 1x1 grid, so maxPosition becomes 1.
	 */
	SINGLE("single","single.gif") {
		public void doLayout(final DefaultLayoutPlugin plugin) {
			setGrid(1,1,plugin);
		}
	},
	/**
	 * The even square grids here only differ in the rows and columns they hand to setGrid; 2x2
	 * gives 4 cells, and the 6x6 grid below gives 36.
	 */
	QUAD("four_way","four_way.gif") {
		public void doLayout(final DefaultLayoutPlugin plugin) {
			setGrid(2,2,plugin);
		}
	},
	/**
	 * Two rows of three columns, six viewers in total.
	 */
	SIX_WAY_WIDE("six_way_wide","six_way_wide.gif") {
		public void doLayout(final DefaultLayoutPlugin plugin) {
			setGrid(2,3,plugin);
		}
	},
	NINE_WAY("nine_way","nine_way.gif") {
		public void doLayout(final DefaultLayoutPlugin plugin) {
			setGrid(3,3,plugin);
		}
	},
	SIXTEEN_WAY("sixteen_way","sixteen_way.gif") {
		public void doLayout(final DefaultLayoutPlugin plugin) {
			setGrid(4,4,plugin);
		}
	},
	TWENTY_FIVE_WAY("twenty_five_way","twenty_five_way.gif") {
		public void doLayout(final DefaultLayoutPlugin plugin) {
			setGrid(5,5,plugin);
		}
	},
	THIRTY_SIX_WAY("thirty_six_way","thirty_six_way.gif") {
		public void doLayout(final DefaultLayoutPlugin plugin) {
			setGrid(6,6,plugin);
		}
	},
	/**
	 * An outer 2x2 grid whose top-left quadrant is itself a 2x2 grid of viewers 0 to 3; viewers 4,
	 * 5 and 6 take the other quadrants in reading order, so 7 panels in all.
	 */
	FOUR_TL_PLUS_THREE("4plus3_tl","four_tl_plus_three.gif") {
		public void doLayout(final DefaultLayoutPlugin plugin) {
			JPanel fourWay = new JPanel(new GridLayout(2,2));
			// maxPosition is set before allocateViewerPanels because its value is the count
			// requested, and the indices used below run up to maxPosition - 1.
			plugin.maxPosition = 7;
			plugin.vc.removeAll();
			plugin.vc.setLayout(new GridLayout(2,2));
			JViewerPanel[] viewerPanels = plugin.vc.allocateViewerPanels(plugin.maxPosition).get();

			fourWay.add(viewerPanels[0]);
			fourWay.add(viewerPanels[1]);
			fourWay.add(viewerPanels[2]);
			fourWay.add(viewerPanels[3]);

			plugin.vc.add(fourWay);
			plugin.vc.add(viewerPanels[4]);
			plugin.vc.add(viewerPanels[5]);
			plugin.vc.add(viewerPanels[6]);
		}
	},
	/**
	 * Viewer 0 takes the top-left quadrant, viewers 1 to 4 share the top-right quadrant as a 2x2
	 * sub-grid, and viewers 5 and 6 fill the bottom row.
	 */
	FOUR_TR_PLUS_THREE("4plus4_tr","four_tr_plus_three.gif") {
		public void doLayout(final DefaultLayoutPlugin plugin) {
			JPanel fourWay = new JPanel(new GridLayout(2,2));
			plugin.maxPosition = 7;
			plugin.vc.removeAll();
			plugin.vc.setLayout(new GridLayout(2,2));
			JViewerPanel[] viewerPanels = plugin.vc.allocateViewerPanels(plugin.maxPosition).get();

			fourWay.add(viewerPanels[1]);
			fourWay.add(viewerPanels[2]);
			fourWay.add(viewerPanels[3]);
			fourWay.add(viewerPanels[4]);

			plugin.vc.add(viewerPanels[0]);
			plugin.vc.add(fourWay);
			plugin.vc.add(viewerPanels[5]);
			plugin.vc.add(viewerPanels[6]);
		}
	},
	/**
	 * Viewers 0 and 1 fill the top row, the bottom-left quadrant holds viewers 2 to 5 as a
	 * sub-grid, and viewer 6 takes the bottom-right.
	 */
	FOUR_BL_PLUS_THREE("4plus4_bl","four_bl_plus_three.gif") {
		public void doLayout(final DefaultLayoutPlugin plugin) {
			JPanel fourWay = new JPanel(new GridLayout(2,2));
			plugin.maxPosition = 7;
			plugin.vc.removeAll();
			plugin.vc.setLayout(new GridLayout(2,2));
			JViewerPanel[] viewerPanels = plugin.vc.allocateViewerPanels(plugin.maxPosition).get();

			fourWay.add(viewerPanels[2]);
			fourWay.add(viewerPanels[3]);
			fourWay.add(viewerPanels[4]);
			fourWay.add(viewerPanels[5]);

			plugin.vc.add(viewerPanels[0]);
			plugin.vc.add(viewerPanels[1]);
			plugin.vc.add(fourWay);
			plugin.vc.add(viewerPanels[6]);
		}
	},
	/**
	 * Viewers 0 to 2 take three quadrants and the bottom-right quadrant is the sub-grid of viewers
	 * 3 to 6.
	 */
	FOUR_BR_PLUS_THREE("4plus3_br","four_br_plus_three.gif") {
		public void doLayout(final DefaultLayoutPlugin plugin) {
			JPanel fourWay = new JPanel(new GridLayout(2,2));
			plugin.maxPosition = 7;
			plugin.vc.removeAll();
			plugin.vc.setLayout(new GridLayout(2,2));
			JViewerPanel[] viewerPanels = plugin.vc.allocateViewerPanels(plugin.maxPosition).get();

			fourWay.add(viewerPanels[3]);
			fourWay.add(viewerPanels[4]);
			fourWay.add(viewerPanels[5]);
			fourWay.add(viewerPanels[6]);

			plugin.vc.add(viewerPanels[0]);
			plugin.vc.add(viewerPanels[1]);
			plugin.vc.add(viewerPanels[2]);
			plugin.vc.add(fourWay);
		}
	},
	/**
	 * The two top quadrants are each split 2x2, with indices chosen so numbering runs across both
	 * of them: the first row of small cells reads 0, 1, 2, 3 and the second reads 4, 5, 6, 7,
	 * because GridLayout fills each sub-panel row by row. Viewers 8 and 9 are the large bottom
	 * quadrants.
	 */
	EIGHT_PLUS_TWO_B("8plus2_bl_br","eight_plus_two_b.gif") {
		public void doLayout(final DefaultLayoutPlugin plugin) {
			JPanel fourWay1 = new JPanel(new GridLayout(2,2));
			JPanel fourWay2 = new JPanel(new GridLayout(2,2));
			plugin.maxPosition = 10;
			plugin.vc.removeAll();
			plugin.vc.setLayout(new GridLayout(2,2));
			JViewerPanel[] viewerPanels = plugin.vc.allocateViewerPanels(plugin.maxPosition).get();

			fourWay1.add(viewerPanels[0]);
			fourWay1.add(viewerPanels[1]);
			fourWay1.add(viewerPanels[4]);
			fourWay1.add(viewerPanels[5]);

			fourWay2.add(viewerPanels[2]);
			fourWay2.add(viewerPanels[3]);
			fourWay2.add(viewerPanels[6]);
			fourWay2.add(viewerPanels[7]);

			plugin.vc.add(fourWay1);
			plugin.vc.add(fourWay2);
			plugin.vc.add(viewerPanels[8]);
			plugin.vc.add(viewerPanels[9]);
		}
	},
	/**
	 * The right-hand quadrants are split, and numbering goes quadrant by quadrant: 0 large
	 * top-left, 1 to 4 in the top-right sub-grid, 5 large bottom-left, 6 to 9 in the bottom-right
	 * sub-grid.
	 */
	EIGHT_PLUS_TWO_L("8plus2_tl_bl","eight_plus_two_l.gif") {
		public void doLayout(final DefaultLayoutPlugin plugin) {
			JPanel fourWay1 = new JPanel(new GridLayout(2,2));
			JPanel fourWay2 = new JPanel(new GridLayout(2,2));
			plugin.maxPosition = 10;
			plugin.vc.removeAll();
			plugin.vc.setLayout(new GridLayout(2,2));
			JViewerPanel[] viewerPanels = plugin.vc.allocateViewerPanels(plugin.maxPosition).get();

			fourWay1.add(viewerPanels[1]);
			fourWay1.add(viewerPanels[2]);
			fourWay1.add(viewerPanels[3]);
			fourWay1.add(viewerPanels[4]);

			fourWay2.add(viewerPanels[6]);
			fourWay2.add(viewerPanels[7]);
			fourWay2.add(viewerPanels[8]);
			fourWay2.add(viewerPanels[9]);

			plugin.vc.add(viewerPanels[0]);
			plugin.vc.add(fourWay1);
			plugin.vc.add(viewerPanels[5]);
			plugin.vc.add(fourWay2);
		}
	},
	/**
	 * The left-hand quadrants are split: 0 to 3 top-left, 4 large top-right, 5 to 8 bottom-left, 9
	 * large bottom-right.
	 */
	EIGHT_PLUS_TWO_R("8plus2_tr_br","eight_plus_two_r.gif") {
		public void doLayout(final DefaultLayoutPlugin plugin) {
			JPanel fourWay1 = new JPanel(new GridLayout(2,2));
			JPanel fourWay2 = new JPanel(new GridLayout(2,2));
			plugin.maxPosition = 10;
			plugin.vc.removeAll();
			plugin.vc.setLayout(new GridLayout(2,2));
			JViewerPanel[] viewerPanels = plugin.vc.allocateViewerPanels(plugin.maxPosition).get();

			fourWay1.add(viewerPanels[0]);
			fourWay1.add(viewerPanels[1]);
			fourWay1.add(viewerPanels[2]);
			fourWay1.add(viewerPanels[3]);

			fourWay2.add(viewerPanels[5]);
			fourWay2.add(viewerPanels[6]);
			fourWay2.add(viewerPanels[7]);
			fourWay2.add(viewerPanels[8]);

			plugin.vc.add(fourWay1);
			plugin.vc.add(viewerPanels[4]);
			plugin.vc.add(fourWay2);
			plugin.vc.add(viewerPanels[9]);
		}
	},
	/**
	 * Viewers 0 and 1 are the large top quadrants; the bottom half is split so its small cells
	 * read 2, 3, 4, 5 across the first row and 6, 7, 8, 9 across the second.
	 */
	EIGHT_PLUS_TWO_T("8plus2_tl_tr","eight_plus_two_t.gif") {
		public void doLayout(final DefaultLayoutPlugin plugin) {
			JPanel fourWay1 = new JPanel(new GridLayout(2,2));
			JPanel fourWay2 = new JPanel(new GridLayout(2,2));
			plugin.maxPosition = 10;
			plugin.vc.removeAll();
			plugin.vc.setLayout(new GridLayout(2,2));
			JViewerPanel[] viewerPanels = plugin.vc.allocateViewerPanels(plugin.maxPosition).get();

			fourWay1.add(viewerPanels[2]);
			fourWay1.add(viewerPanels[3]);
			fourWay1.add(viewerPanels[6]);
			fourWay1.add(viewerPanels[7]);

			fourWay2.add(viewerPanels[4]);
			fourWay2.add(viewerPanels[5]);
			fourWay2.add(viewerPanels[8]);
			fourWay2.add(viewerPanels[9]);

			plugin.vc.add(viewerPanels[0]);
			plugin.vc.add(viewerPanels[1]);
			plugin.vc.add(fourWay1);
			plugin.vc.add(fourWay2);
		}
	},
	/**
	 * Only the top-left quadrant is a single large viewer, index 0. The top-right sub-grid takes 1
	 * to 4, and the bottom two sub-grids read across as one band, 5, 6, 7, 8 then 9, 10, 11, 12,
	 * for 13 panels.
	 */
	TWELVE_PLUS_ONE_TL("12plus1_tl","twelve_plus_one_tl.gif") {
		public void doLayout(final DefaultLayoutPlugin plugin) {
			JPanel fourWay1 = new JPanel(new GridLayout(2,2));
			JPanel fourWay2 = new JPanel(new GridLayout(2,2));
			JPanel fourWay3 = new JPanel(new GridLayout(2,2));
			plugin.maxPosition = 13;
			plugin.vc.removeAll();
			plugin.vc.setLayout(new GridLayout(2,2));
			JViewerPanel[] viewerPanels = plugin.vc.allocateViewerPanels(plugin.maxPosition).get();

			fourWay1.add(viewerPanels[1]);
			fourWay1.add(viewerPanels[2]);
			fourWay1.add(viewerPanels[3]);
			fourWay1.add(viewerPanels[4]);

			fourWay2.add(viewerPanels[5]);
			fourWay2.add(viewerPanels[6]);
			fourWay2.add(viewerPanels[9]);
			fourWay2.add(viewerPanels[10]);

			fourWay3.add(viewerPanels[7]);
			fourWay3.add(viewerPanels[8]);
			fourWay3.add(viewerPanels[11]);
			fourWay3.add(viewerPanels[12]);

			plugin.vc.add(viewerPanels[0]);
			plugin.vc.add(fourWay1);
			plugin.vc.add(fourWay2);
			plugin.vc.add(fourWay3);
		}
	},
	/**
	 * Viewers 0 to 3 fill the top-left sub-grid, 4 is the large top-right viewer, and the bottom
	 * band reads 5 to 8 then 9 to 12 across both sub-grids.
	 */
	TWELVE_PLUS_ONE_TR("12plus1_tr","twelve_plus_one_tr.gif") {
		public void doLayout(final DefaultLayoutPlugin plugin) {
			JPanel fourWay1 = new JPanel(new GridLayout(2,2));
			JPanel fourWay2 = new JPanel(new GridLayout(2,2));
			JPanel fourWay3 = new JPanel(new GridLayout(2,2));
			plugin.maxPosition = 13;
			plugin.vc.removeAll();
			plugin.vc.setLayout(new GridLayout(2,2));
			JViewerPanel[] viewerPanels = plugin.vc.allocateViewerPanels(plugin.maxPosition).get();

			fourWay1.add(viewerPanels[0]);
			fourWay1.add(viewerPanels[1]);
			fourWay1.add(viewerPanels[2]);
			fourWay1.add(viewerPanels[3]);

			fourWay2.add(viewerPanels[5]);
			fourWay2.add(viewerPanels[6]);
			fourWay2.add(viewerPanels[9]);
			fourWay2.add(viewerPanels[10]);

			fourWay3.add(viewerPanels[7]);
			fourWay3.add(viewerPanels[8]);
			fourWay3.add(viewerPanels[11]);
			fourWay3.add(viewerPanels[12]);

			plugin.vc.add(fourWay1);
			plugin.vc.add(viewerPanels[4]);
			plugin.vc.add(fourWay2);
			plugin.vc.add(fourWay3);
		}
	},
	/**
	 * The top band reads 0 to 3 then 4 to 7 across the first two sub-grids, 8 is the large
	 * bottom-left viewer, and 9 to 12 fill the bottom-right sub-grid.
	 */
	TWELVE_PLUS_ONE_BL("12plus1_bl","twelve_plus_one_bl.gif") {
		public void doLayout(final DefaultLayoutPlugin plugin) {
			JPanel fourWay1 = new JPanel(new GridLayout(2,2));
			JPanel fourWay2 = new JPanel(new GridLayout(2,2));
			JPanel fourWay3 = new JPanel(new GridLayout(2,2));
			plugin.maxPosition = 13;
			plugin.vc.removeAll();
			plugin.vc.setLayout(new GridLayout(2,2));
			JViewerPanel[] viewerPanels = plugin.vc.allocateViewerPanels(plugin.maxPosition).get();

			fourWay1.add(viewerPanels[0]);
			fourWay1.add(viewerPanels[1]);
			fourWay1.add(viewerPanels[4]);
			fourWay1.add(viewerPanels[5]);

			fourWay2.add(viewerPanels[2]);
			fourWay2.add(viewerPanels[3]);
			fourWay2.add(viewerPanels[6]);
			fourWay2.add(viewerPanels[7]);

			fourWay3.add(viewerPanels[9]);
			fourWay3.add(viewerPanels[10]);
			fourWay3.add(viewerPanels[11]);
			fourWay3.add(viewerPanels[12]);

			plugin.vc.add(fourWay1);
			plugin.vc.add(fourWay2);
			plugin.vc.add(viewerPanels[8]);
			plugin.vc.add(fourWay3);
		}
	},
	/**
	 * The top band reads 0 to 7 as in the bottom-left variant, 8 to 11 fill the bottom-left
	 * sub-grid, and 12 is the large bottom-right viewer.
	 */
	TWELVE_PLUS_ONE_BR("12plus1_br","twelve_plus_one_br.gif") {
		public void doLayout(final DefaultLayoutPlugin plugin) {
			JPanel fourWay1 = new JPanel(new GridLayout(2,2));
			JPanel fourWay2 = new JPanel(new GridLayout(2,2));
			JPanel fourWay3 = new JPanel(new GridLayout(2,2));
			plugin.maxPosition = 13;
			plugin.vc.removeAll();
			plugin.vc.setLayout(new GridLayout(2,2));
			JViewerPanel[] viewerPanels = plugin.vc.allocateViewerPanels(plugin.maxPosition).get();

			fourWay1.add(viewerPanels[0]);
			fourWay1.add(viewerPanels[1]);
			fourWay1.add(viewerPanels[4]);
			fourWay1.add(viewerPanels[5]);

			fourWay2.add(viewerPanels[2]);
			fourWay2.add(viewerPanels[3]);
			fourWay2.add(viewerPanels[6]);
			fourWay2.add(viewerPanels[7]);

			fourWay3.add(viewerPanels[8]);
			fourWay3.add(viewerPanels[9]);
			fourWay3.add(viewerPanels[10]);
			fourWay3.add(viewerPanels[11]);

			plugin.vc.add(fourWay1);
			plugin.vc.add(fourWay2);
			plugin.vc.add(fourWay3);
			plugin.vc.add(viewerPanels[12]);
		}
	},
	/**
	 * Viewer 0 fills the whole area and viewer 1 floats above it in an inset of about a quarter of
	 * the area at the top-left corner.
	 */
	SINGLE_PIP_TL("pip_tl","single_pip_tl.gif") {
		public void doLayout(final DefaultLayoutPlugin plugin) {
			// JLayeredPane has no layout manager by default, so its two children only get a size
			// from the setBounds calls in resizePIPinTL.
			JLayeredPane layeredPane = new JLayeredPane();
			plugin.maxPosition = 2;
			plugin.vc.removeAll();
			JViewerPanel[] viewerPanels = plugin.vc.allocateViewerPanels(plugin.maxPosition).get();

			// mainPIP and insertPIP belong to the plugin and outlive any one layout, so they are
			// emptied and given a fresh BorderLayout before the new panels go in.
			plugin.mainPIP.removeAll();
			plugin.mainPIP.setLayout(new BorderLayout());
			plugin.mainPIP.add(viewerPanels[0], BorderLayout.CENTER);

			plugin.insertPIP.removeAll();
			plugin.insertPIP.setLayout(new BorderLayout());
			plugin.insertPIP.add(viewerPanels[1], BorderLayout.CENTER);

			// PALETTE_LAYER sits above DEFAULT_LAYER, so the inset paints over the main viewer.
			layeredPane.add(plugin.mainPIP, JLayeredPane.DEFAULT_LAYER);
			layeredPane.add(plugin.insertPIP, JLayeredPane.PALETTE_LAYER);

			plugin.vc.setLayout(new BorderLayout());
			plugin.vc.add(layeredPane, BorderLayout.CENTER);

			// Each resize of vc recomputes both bounds, so the inset keeps its share of the area;
			// without this the layered children would keep their old size.
			plugin.vc.addComponentListener(new java.awt.event.ComponentAdapter() {
				public void componentResized(java.awt.event.ComponentEvent e) {
					resizePIPinTL(plugin);
				}
			});

			// Places the panels now, since the layered pane gives them no size until a resize
			// event arrives.
			resizePIPinTL(plugin);
		}
	},
	/**
	 * Same construction as SINGLE_PIP_TL; only the placement method differs, with the inset in the
	 * top-right quarter.
	 */
	SINGLE_PIP_TR("pip-tr","single_pip_tr.gif") {
		public void doLayout(final DefaultLayoutPlugin plugin) {
			JLayeredPane layeredPane = new JLayeredPane();
			plugin.maxPosition = 2;
			plugin.vc.removeAll();
			JViewerPanel[] viewerPanels = plugin.vc.allocateViewerPanels(plugin.maxPosition).get();

			plugin.mainPIP.removeAll();
			plugin.mainPIP.setLayout(new BorderLayout());
			plugin.mainPIP.add(viewerPanels[0], BorderLayout.CENTER);

			plugin.insertPIP.removeAll();
			plugin.insertPIP.setLayout(new BorderLayout());
			plugin.insertPIP.add(viewerPanels[1], BorderLayout.CENTER);

			layeredPane.add(plugin.mainPIP, JLayeredPane.DEFAULT_LAYER);
			layeredPane.add(plugin.insertPIP, JLayeredPane.PALETTE_LAYER);

			plugin.vc.setLayout(new BorderLayout());
			plugin.vc.add(layeredPane, BorderLayout.CENTER);

			plugin.vc.addComponentListener(new java.awt.event.ComponentAdapter() {
				public void componentResized(java.awt.event.ComponentEvent e) {
					resizePIPinTR(plugin);
				}
			});

			resizePIPinTR(plugin);
		}
	},
	/**
	 * Same construction as SINGLE_PIP_TL with the inset placed by resizePIPinBL.
	 */
	SINGLE_PIP_BL("pip_bl","single_pip_bl.gif") {
		public void doLayout(final DefaultLayoutPlugin plugin) {
			JLayeredPane layeredPane = new JLayeredPane();
			plugin.maxPosition = 2;
			plugin.vc.removeAll();
			JViewerPanel[] viewerPanels = plugin.vc.allocateViewerPanels(plugin.maxPosition).get();

			plugin.mainPIP.removeAll();
			plugin.mainPIP.setLayout(new BorderLayout());
			plugin.mainPIP.add(viewerPanels[0], BorderLayout.CENTER);

			plugin.insertPIP.removeAll();
			plugin.insertPIP.setLayout(new BorderLayout());
			plugin.insertPIP.add(viewerPanels[1], BorderLayout.CENTER);

			layeredPane.add(plugin.mainPIP, JLayeredPane.DEFAULT_LAYER);
			layeredPane.add(plugin.insertPIP, JLayeredPane.PALETTE_LAYER);

			plugin.vc.setLayout(new BorderLayout());
			plugin.vc.add(layeredPane, BorderLayout.CENTER);

			plugin.vc.addComponentListener(new java.awt.event.ComponentAdapter() {
				public void componentResized(java.awt.event.ComponentEvent e) {
					resizePIPinBL(plugin);
				}
			});

			resizePIPinBL(plugin);
		}
	},
	/**
	 * Same construction as SINGLE_PIP_TL with the inset placed by resizePIPinBR.
	 */
	SINGLE_PIP_BR("pip_br","single_pip_br.gif") {
		public void doLayout(final DefaultLayoutPlugin plugin) {
			JLayeredPane layeredPane = new JLayeredPane();
			plugin.maxPosition = 2;
			plugin.vc.removeAll();
			JViewerPanel[] viewerPanels = plugin.vc.allocateViewerPanels(plugin.maxPosition).get();

			plugin.mainPIP.removeAll();
			plugin.mainPIP.setLayout(new BorderLayout());
			plugin.mainPIP.add(viewerPanels[0], BorderLayout.CENTER);

			plugin.insertPIP.removeAll();
			plugin.insertPIP.setLayout(new BorderLayout());
			plugin.insertPIP.add(viewerPanels[1], BorderLayout.CENTER);

			layeredPane.add(plugin.mainPIP, JLayeredPane.DEFAULT_LAYER);
			layeredPane.add(plugin.insertPIP, JLayeredPane.PALETTE_LAYER);

			plugin.vc.setLayout(new BorderLayout());
			plugin.vc.add(layeredPane, BorderLayout.CENTER);

			plugin.vc.addComponentListener(new java.awt.event.ComponentAdapter() {
				public void componentResized(java.awt.event.ComponentEvent e) {
					resizePIPinBR(plugin);
				}
			});

			resizePIPinBR(plugin);
		}
	},
	/**
	 * As SINGLE_PIP_TL, but the inset is a 2x2 grid of four viewers, so maxPosition is 5.
	 */
	QUAD_PIP_TL("four_way_pip_tl","quad_pip_tl.gif") {
		public void doLayout(final DefaultLayoutPlugin plugin) {
			JLayeredPane layeredPane = new JLayeredPane();
			plugin.maxPosition = 5;
			plugin.vc.removeAll();
			JViewerPanel[] viewerPanels = plugin.vc.allocateViewerPanels(plugin.maxPosition).get();

			plugin.mainPIP.removeAll();
			plugin.mainPIP.setLayout(new BorderLayout());
			plugin.mainPIP.add(viewerPanels[0], BorderLayout.CENTER);

			plugin.insertPIP.removeAll();
			plugin.insertPIP.setLayout(new GridLayout(2,2));

			// Indices 1 to 4 fill the inset grid row by row; index 0 is already in mainPIP.
			for (int v = 1; v < 5; ++v)
				plugin.insertPIP.add(viewerPanels[v]);

			layeredPane.add(plugin.mainPIP, JLayeredPane.DEFAULT_LAYER);
			layeredPane.add(plugin.insertPIP, JLayeredPane.PALETTE_LAYER);

			plugin.vc.setLayout(new BorderLayout());
			plugin.vc.add(layeredPane, BorderLayout.CENTER);

			plugin.vc.addComponentListener(new java.awt.event.ComponentAdapter() {
				public void componentResized(java.awt.event.ComponentEvent e) {
					resizePIPinTL(plugin);
				}
			});

			resizePIPinTL(plugin);
		}
	},
	/**
	 * The four-viewer inset in the top-right corner.
	 */
	QUAD_PIP_TR("four_way_pip_tr","quad_pip_tr.gif") {
		public void doLayout(final DefaultLayoutPlugin plugin) {
			JLayeredPane layeredPane = new JLayeredPane();
			plugin.maxPosition = 5;
			plugin.vc.removeAll();
			JViewerPanel[] viewerPanels = plugin.vc.allocateViewerPanels(plugin.maxPosition).get();

			plugin.mainPIP.removeAll();
			plugin.mainPIP.setLayout(new BorderLayout());
			plugin.mainPIP.add(viewerPanels[0], BorderLayout.CENTER);

			plugin.insertPIP.removeAll();
			plugin.insertPIP.setLayout(new GridLayout(2,2));

			for (int v = 1; v < 5; ++v)
				plugin.insertPIP.add(viewerPanels[v]);

			layeredPane.add(plugin.mainPIP, JLayeredPane.DEFAULT_LAYER);
			layeredPane.add(plugin.insertPIP, JLayeredPane.PALETTE_LAYER);

			plugin.vc.setLayout(new BorderLayout());
			plugin.vc.add(layeredPane, BorderLayout.CENTER);

			plugin.vc.addComponentListener(new java.awt.event.ComponentAdapter() {
				public void componentResized(java.awt.event.ComponentEvent e) {
					resizePIPinTR(plugin);
				}
			});

			resizePIPinTR(plugin);
		}
	},
	/**
	 * The four-viewer inset in the bottom-left corner.
	 */
	QUAD_PIP_BL("four_way_pip_bl","quad_pip_bl.gif") {
		public void doLayout(final DefaultLayoutPlugin plugin) {
			JLayeredPane layeredPane = new JLayeredPane();
			plugin.maxPosition = 5;
			plugin.vc.removeAll();
			JViewerPanel[] viewerPanels = plugin.vc.allocateViewerPanels(plugin.maxPosition).get();

			plugin.mainPIP.removeAll();
			plugin.mainPIP.setLayout(new BorderLayout());
			plugin.mainPIP.add(viewerPanels[0], BorderLayout.CENTER);

			plugin.insertPIP.removeAll();
			plugin.insertPIP.setLayout(new GridLayout(2,2));

			for (int v = 1; v < 5; ++v)
				plugin.insertPIP.add(viewerPanels[v]);

			layeredPane.add(plugin.mainPIP, JLayeredPane.DEFAULT_LAYER);
			layeredPane.add(plugin.insertPIP, JLayeredPane.PALETTE_LAYER);

			plugin.vc.setLayout(new BorderLayout());
			plugin.vc.add(layeredPane, BorderLayout.CENTER);

			plugin.vc.addComponentListener(new java.awt.event.ComponentAdapter() {
				public void componentResized(java.awt.event.ComponentEvent e) {
					resizePIPinBL(plugin);
				}
			});

			resizePIPinBL(plugin);
		}
	},
	/**
	 * The four-viewer inset in the bottom-right corner.
	 */
	QUAD_PIP_BR("four_way_pip_br","quad_pip_br.gif") {
		public void doLayout(final DefaultLayoutPlugin plugin) {
			JLayeredPane layeredPane = new JLayeredPane();
			plugin.maxPosition = 5;
			plugin.vc.removeAll();
			JViewerPanel[] viewerPanels = plugin.vc.allocateViewerPanels(plugin.maxPosition).get();

			plugin.mainPIP.removeAll();
			plugin.mainPIP.setLayout(new BorderLayout());
			plugin.mainPIP.add(viewerPanels[0], BorderLayout.CENTER);

			plugin.insertPIP.removeAll();
			plugin.insertPIP.setLayout(new GridLayout(2,2));

			for (int v = 1; v < 5; ++v)
				plugin.insertPIP.add(viewerPanels[v]);

			layeredPane.add(plugin.mainPIP, JLayeredPane.DEFAULT_LAYER);
			layeredPane.add(plugin.insertPIP, JLayeredPane.PALETTE_LAYER);

			plugin.vc.setLayout(new BorderLayout());
			plugin.vc.add(layeredPane, BorderLayout.CENTER);

			plugin.vc.addComponentListener(new java.awt.event.ComponentAdapter() {
				public void componentResized(java.awt.event.ComponentEvent e) {
					resizePIPinBR(plugin);
				}
			});

			resizePIPinBR(plugin);
		}
	},
	/**
	 * Three rows of four columns, 12 viewers.
	 */
	TWELVE_WAY_WIDE("twelve_way_wide","twelve_way_wide.gif") {
		public void doLayout(final DefaultLayoutPlugin plugin) {
			setGrid(3,4,plugin);
		}
	},
	/**
	 * Four rows of six columns, 24 viewers.
	 */
	TWENTY_FOUR_WAY_WIDE("twenty_four_way_wide","twenty_four_way_wide.gif") {
		public void doLayout(final DefaultLayoutPlugin plugin) {
			setGrid(4,6,plugin);
		}
	},
	/**
	 * vc receives two children: viewer 0, and a panel stacking viewers 1 to 3 in one column.
	 */
	FOUR_WAY("four_way_2","four_way_2.gif") {
		public void doLayout(final DefaultLayoutPlugin plugin) {
			plugin.maxPosition = 4;
			plugin.vc.removeAll();
			plugin.vc.setLayout(new LooseGridLayout(2,1));
			JViewerPanel[] viewerPanels = plugin.vc.allocateViewerPanels(plugin.maxPosition).get();

			plugin.vc.add(viewerPanels[0]);
			JPanel rightPanel = new JPanel(new GridLayout(3,1));

			rightPanel.add(viewerPanels[1]);
			rightPanel.add(viewerPanels[2]);
			rightPanel.add(viewerPanels[3]);
			plugin.vc.add(rightPanel);

			// validate lays out the newly added children straight away.
			plugin.vc.validate();
		}
	},
	/**
	 * vc receives four children in this order: viewer 0, a column of viewers 1 and 2, a row of
	 * viewers 3 and 4, and viewer 5.
	 */
	SIX_WAY("six_way","six_way.gif") {
		public void doLayout(final DefaultLayoutPlugin plugin) {
			plugin.maxPosition = 6;
			plugin.vc.removeAll();
			plugin.vc.setLayout(new LooseGridLayout(2,2));

			JViewerPanel[] viewerPanels = plugin.vc.allocateViewerPanels(plugin.maxPosition).get();
			plugin.vc.add(viewerPanels[0]);
			JPanel rightPanel = new JPanel(new GridLayout(2,1));
			rightPanel.add(viewerPanels[1]);
			rightPanel.add(viewerPanels[2]);
			plugin.vc.add(rightPanel);

			JPanel bottomPanel = new JPanel(new GridLayout(1,2));
			bottomPanel.add(viewerPanels[3]);
			bottomPanel.add(viewerPanels[4]);
			plugin.vc.add(bottomPanel);
			plugin.vc.add(viewerPanels[5]);

			plugin.vc.validate();
		}
	}
	;

	/**
	 * Holds the text looked up from the resources with the key, not the key itself; fromName and
	 * toString both use this text.
	 */
	public final String layout;
	public final Image image;

	Layout(String layout, String imageName) {
		// Each constant is built once when the enum class loads, so this lookup runs then.
		this.layout = DefaultLayoutPlugin.resources.getString(layout);
		// getResource resolves the bare file name against DefaultLayoutPlugin's package.
		this.image = Toolkit.getDefaultToolkit().getImage(DefaultLayoutPlugin.class.getResource(imageName));
	}
	
	/**
	 * Implementations replace whatever vc held before and leave maxPosition equal to the number of
	 * panels they requested.
	 */
	public abstract void doLayout(final DefaultLayoutPlugin plugin);
	
	/**
	 * Returns the display text, the same string fromName accepts, so a label round-trips to its
	 * constant.
	 */
	public final String toString() {
		return layout;
	}

	/**
	 * Matches against the display text, so a name stored under one resource set only maps back
	 * while the same text is loaded. The first match wins if two labels are equal. A null name
	 * matches nothing and falls through to the exception.
	 */
	public static Layout fromName(String name) {
		for (Layout layout : values()) {
			if (layout.layout.equals(name))
				return layout;
		}
		// The unmatched name is the exception message.
		throw new IllegalArgumentException(name);
	}
	
	/**
	 * Puts the inset in the top-left quarter with a 5 pixel margin. For an 800x600 vc it gets
	 * width 395 and height 295 at (5, 5).
	 */
	public static void resizePIPinTL(final DefaultLayoutPlugin plugin) {
		Dimension dim = plugin.vc.getSize();
		int x, y, width, height;

		width = (dim.width / 2) - 5;
		height = (dim.height / 2) - 5;
		x = 5;
		y = 5;

		// titles shown above the video push the inset down
		if (plugin.vc.getTitleSettings().isTitlesAreVisible() && plugin.vc.getTitleSettings().getTitlePosition() == 16) {
			// With a font height of 15, the 800x600 case becomes y 20 and height 280, so the
			// inset's bottom edge stays at 300.
			int titleHeight = plugin.vc.getFontMetrics(plugin.vc.getFont()).getHeight();
			y += titleHeight;
			height -= titleHeight;
		}

		// mainPIP always covers all of vc; the inset is only placed on top of it.
		plugin.mainPIP.setBounds(0, 0, dim.width, dim.height);
		plugin.insertPIP.setBounds(x, y, width, height);
		// validate lays out the children of both panels at their new sizes.
		plugin.vc.validate();
	}

	/**
	 * Puts the inset in the bottom-left quarter, starting at the vertical midpoint.
	 */
	public static void resizePIPinBL(final DefaultLayoutPlugin plugin) {
		Dimension dim = plugin.vc.getSize();
		int x, y, width, height;

		width = (dim.width / 2) - 5;
		// The scroll offset is subtracted only from the size that reaches the bottom edge; with
		// 800x600 and an offset of 0 the inset is 395 wide and 295 high.
		height = (dim.height / 2) - 5 - plugin.getScrollOffset();
		x = 5;
		// For 600 pixels of height y is 300; integer division means an odd height such as 601 also
		// gives 300.
		y = (dim.height / 2);

		// titles shown below the video shrink the inset
		if (plugin.vc.getTitleSettings().isTitlesAreVisible() && plugin.vc.getTitleSettings().getTitlePosition() == 17) {
			int titleHeight = plugin.vc.getFontMetrics(plugin.vc.getFont()).getHeight();
			height -= titleHeight;
		}

		plugin.mainPIP.setBounds(0, 0, dim.width, dim.height);
		plugin.insertPIP.setBounds(x, y, width, height);
		plugin.vc.validate();
	}

	/**
	 * Puts the inset in the bottom-right quarter at the centre point; for 800x600 and no offset it
	 * is 395x295 at (400, 300).
	 */
	public static void resizePIPinBR(final DefaultLayoutPlugin plugin) {
		Dimension dim = plugin.vc.getSize();
		int x, y, width, height;

		// The offset comes off both dimensions here because this inset touches both the right and
		// the bottom edge.
		width = (dim.width / 2) - 5 - plugin.getScrollOffset();
		height = (dim.height / 2) - 5 - plugin.getScrollOffset();
		x = (dim.width / 2);
		y = (dim.height / 2);

		// Titles with position 17 take their line height off the bottom of the inset, as in
		// resizePIPinBL.
		if (plugin.vc.getTitleSettings().isTitlesAreVisible() && plugin.vc.getTitleSettings().getTitlePosition() == 17) {
			int titleHeight = plugin.vc.getFontMetrics(plugin.vc.getFont()).getHeight();
			height -= titleHeight;
		}

		plugin.mainPIP.setBounds(0, 0, dim.width, dim.height);
		plugin.insertPIP.setBounds(x, y, width, height);
		plugin.vc.validate();
	}

	/**
	 * Puts the inset in the top-right quarter; for 800x600 and no offset it is 395x295 at (400,
	 * 5).
	 */
	public static void resizePIPinTR(final DefaultLayoutPlugin plugin) {
		Dimension dim = plugin.vc.getSize();
		int x, y, width, height;

		// The offset applies only to width, the side that reaches the right edge.
		width = (dim.width / 2) - 5 - plugin.getScrollOffset();
		height = (dim.height / 2) - 5;
		x = (dim.width / 2);
		y = 5;

		// Titles with position 16 push this inset down and shorten it, as in resizePIPinTL.
		if (plugin.vc.getTitleSettings().isTitlesAreVisible() && plugin.vc.getTitleSettings().getTitlePosition() == 16) {
			int titleHeight = plugin.vc.getFontMetrics(plugin.vc.getFont()).getHeight();
			y += titleHeight;
			height -= titleHeight;
		}

		plugin.mainPIP.setBounds(0, 0, dim.width, dim.height);
		plugin.insertPIP.setBounds(x, y, width, height);
		plugin.vc.validate();
	}
	
	/**
	 * Shared by the even grid constants. GridLayout fills row by row, so index i lands in row i /
	 * columns and column i % columns; with 2 rows and 3 columns index 4 is row 1, column 1.
	 */
	public static void setGrid(int rows, int columns, DefaultLayoutPlugin plugin) {
		plugin.maxPosition = rows * columns;
		plugin.vc.removeAll();
		plugin.vc.setLayout(new GridLayout(rows,columns));
		// The returned array is indexed up to maxPosition - 1 below, so it must hold at least rows
		// * columns entries.
		JViewerPanel[] viewerPanels = plugin.vc.allocateViewerPanels(plugin.maxPosition).get();
		for (int i = 0; i < plugin.maxPosition; ++i) {
			// A null entry is skipped rather than added, so vc gets fewer children and GridLayout
			// moves each later panel one cell earlier.
			if (viewerPanels[i] != null)
				plugin.vc.add(viewerPanels[i]);
		}
	}


}

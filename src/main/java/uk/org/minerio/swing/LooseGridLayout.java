/*
 * Lays out a container's children as a grid of cols by rows cells, taking children in row-major
 * order so that cell (col, row) holds child col + row * cols. Each column is as wide as its widest
 * child's preferred width and each row as tall as its tallest child's preferred height. The
 * preferred, minimum and maximum sizes are all the sums of those widths and heights.
 * layoutContainer spreads the cell origins to fill the container, but it only shrinks components
 * and never stretches them. The add and remove callbacks do nothing, because children are read by
 * index, so the container needs at least cols * rows children.
 */
package uk.org.minerio.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;

import org.apache.log4j.Logger;

/** A LayoutManager for laying out a number of components according to constraints on number of rows and columns */
public class LooseGridLayout implements LayoutManager2 {
	/**
	 * Fixed at construction; these counts alone decide which child goes in which cell.
	 */
	final int cols, rows;
	
	public LooseGridLayout(int cols, int rows) {
		this.cols = cols;
		this.rows = rows;
	}

	public void invalidateLayout(Container target) {
	}

	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	public Dimension minimumLayoutSize(Container container) {
		return preferredLayoutSize(container);
	}

	public Dimension maximumLayoutSize(Container container) {
		return preferredLayoutSize(container);
	}

	public Dimension preferredLayoutSize(Container container) {
		return new Dimension(sum(preferredColumnWidths(container)), sum(preferredRowHeights(container)));
	}

	public void addLayoutComponent(Component component, Object constraint) {
	}

	public void layoutContainer(Container container) {
		int[] preferredColumnWidths = preferredColumnWidths(container);
		int[] preferredRowHeights = preferredRowHeights(container);
		int preferredWidth = sum(preferredColumnWidths);
		int preferredHeight = sum(preferredRowHeights);
		// This is the ratio of actual size to preferred size. For example, a 300-pixel-wide
		// container with a preferred width of 200 gives an xScale of 1.5.
		double xScale = 1.0 * container.getWidth() / preferredWidth;
		double yScale = 1.0 * container.getHeight() / preferredHeight;
		int[] xs = new int[cols];
		int[] ys = new int[rows];
		int left = 0;
		// Each column starts where the previous scaled column ends. The compound += truncates to
		// int at each step, so with widths 50 and 100 at scale 1.5 the column origins are 0 and
		// 75.
		for (int col = 0; col < cols; col++) {
			xs[col] = left;
			left += preferredColumnWidths[col] * xScale;
		}
		int top = 0;
		for (int row = 0; row < rows; row++) {
			ys[row] = top;
			top += preferredRowHeights[row] * yScale;
		}
		// The scales are clamped only after the origins are placed, so components keep their
		// preferred size in a larger container and shrink in a smaller one. At scale 1.5 the
		// widths stay 50 and 100, which leaves gaps between the cells.
		xScale = Math.min(1.0, xScale);
		yScale = Math.min(1.0, yScale);
		for (int row = 0; row < rows; row++)
			for (int col = 0; col < cols; col++)
				container.getComponent(col + row * cols).setBounds(xs[col], ys[row], (int) (preferredColumnWidths[col] * xScale), (int) (preferredRowHeights[row] * yScale));
	}

	public void removeLayoutComponent(Component component) {
	}

	public void addLayoutComponent(String s, Component component) {
	}

	private static int sum(int[] xs) {
		int sum = 0;
		for (int x : xs)
			sum += x;
		return sum;
	}
	
	int[] preferredColumnWidths(Container container) {
		int[] result = new int[cols];
		for (int col = 0; col < cols; col++)
			for (int row = 0; row < rows; row++) {
				try {
					// A missing child is logged and skipped, so the column keeps the maximum found
					// so far. The row-height pass has no such catch and lets the exception
					// propagate.
					result[col] = Math.max(result[col], container.getComponent(col + row * cols).getPreferredSize().width);								
				} catch (ArrayIndexOutOfBoundsException e) {
					Logger.getLogger(getClass()).error("", e);
				}
			}
		return result;
	}
	
	int[] preferredRowHeights(Container container) {
		int[] result = new int[rows];
		for (int row = 0; row < rows; row++)
			for (int col = 0; col < cols; col++) 
				result[row] = Math.max(result[row], container.getComponent(col + row * cols).getPreferredSize().height);						
		return result;
	}
}

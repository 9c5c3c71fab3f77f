package uk.org.minerio.util;

/**
 * <p>
 * Toolkit Utilities, for when we need to play about with the kit!
 * </p>
 *
 */
public class ToolkitUtils {

    /**
     * Ensures that all of a window is visible, and shows it.
     * @param w Window to check position and size of, then show.
     */
    public static void ensureOnScreen(java.awt.Window w) {
        ensureOnScreen(w, true);
    }

    /**
     * Ensures that the window lies on the screen.
     * @param w Window to check position and size of.
     * @param makeVisible Shows the window, or brings it to the front if already visible, if true.
     * If false then the visibility is left unchanged.
     */
    public static void ensureOnScreen(java.awt.Window w, boolean makeVisible) {
        // Get the screen size
        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // Sizes come from the default screen only, so windows on other monitors are judged against
        // it.
        java.awt.Insets screenInsets = java.awt.Toolkit.getDefaultToolkit().getScreenInsets(java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration());
        int adjustment = 24;

        if (makeVisible) {
            if (w.isVisible()) {
                w.toFront();

            } else {
                w.setVisible(true);
            }
        }

        java.awt.Point location = w.getLocation();

        // Only the left edge is tested, so a window partly past the right edge stays where it is.
        // One wholly past it is aligned to the right: with width 1920, right inset 0, x 2000 and a
        // window 800 wide, x becomes 1120.
        if (location.x > (screenSize.width - screenInsets.right)) {
            location.x = screenSize.width - screenInsets.right - w.getSize().width;
        }

        // The window is moved back unless more than 24 pixels of it reach past the left inset.
        if ((location.x + w.getWidth() - screenInsets.left - adjustment) < 0) {
            location.x = screenInsets.left;
        }

        if (location.y > (screenSize.height - screenInsets.bottom)) {
            location.y = screenSize.height - screenInsets.bottom - w.getSize().height;
        }

        if ((location.y + w.getHeight() - screenInsets.top - adjustment) < 0) {
            location.y = screenInsets.top;
        }

        w.setLocation(location);
    }
}

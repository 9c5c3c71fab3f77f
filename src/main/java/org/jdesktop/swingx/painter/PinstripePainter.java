package org.jdesktop.swingx.painter;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Line2D;

import javax.swing.JComponent;

/**
 * A {@code PinstripePainter} paints evenly spaced parallel lines at an angle.
 */
public class PinstripePainter extends AbstractPainter {
    //========================================
    // Instance Variables
    //========================================
    //---------------------
    // Persistent State
    //---------------------
    private double angle = 45;
    private double spacing = 8;
    private Paint paint;
    
    //========================================
    // Constructors
    //========================================
    public PinstripePainter() {
    }

    /**
     * Defaults the angle to 45 degrees, the same as the field initializer, so both constructors
     * start with the same stripe direction.
     */
    public PinstripePainter(Paint paint) {
        this(paint, 45);
    }
    
    public PinstripePainter(Paint paint, double angle) {
        this.paint = paint;
        this.angle = angle;
    }
    
    /**
     * Leaves paint null, so stripes use the component's foreground colour when painted.
     */
    public PinstripePainter(double angle) {
        this.angle = angle;
    }

    //========================================
    // Property methods
    //========================================
    public void setPaint(Paint p) {
        Paint old = getPaint();
        paint = p;
        firePropertyChange("paint", old, getPaint());
    }
    
    public Paint getPaint() {
        return paint;
    }
    
    /**
     * The angle at which the stripes will be painted.
     * Angles are in degrees and are restricted to [0, 360]. If you
     * pass in an angle outside of that range it will be normalized within
     * that range.
     * 
     * @param angle in degrees
     */
    public void setAngle(double angle) {
        // Exactly 360 is kept as is, so the stored angle can be 360 as well as 0.
        if (angle > 360) {
            angle %= 360;
        }
        if (angle < 0) {
            // Maps negatives into (0, 360]: -30 becomes 330, and -360 becomes 360 rather than 0.
            angle = 360 - (-1*angle) % 360;
        }
        //end normalization of angle
        double old = getAngle();
        this.angle = angle;
        firePropertyChange("angle", old, getAngle());
    }
    
    /**
     * Returns the angle at which the stripes will be painted
     * @return angle in degrees
     */
    public double getAngle() {
        return angle;
    }
    
    public void setSpacing(double spacing) {
        double old = getSpacing();
        this.spacing = spacing;
        firePropertyChange("spacing", Double.valueOf(old), Double.valueOf(getSpacing()));
    }
    
    public double getSpacing() {
        return spacing;
    }

    //========================================
    // Painting
    //========================================
    @Override
    public void paintBackground(Graphics2D g, JComponent component) {
        Paint p = getPaint();
        if (p == null) {
            g.setColor(component.getForeground());
        } else {            
            g.setPaint(p);
        }
        
        //create a line the hypotenuse of the bounding box
        double hypLength = Math.sqrt(component.getWidth()*component.getWidth()+component.getHeight()*component.getHeight());
        //rotate the graphics
        double radians = Math.toRadians(getAngle());
        // Rotates the caller's Graphics2D and does not undo it, so anything drawn afterwards with
        // g is rotated too.
        g.rotate(radians);
        // Stripes are counted along the diagonal so every angle covers the box; a 30x40 component
        // with spacing 8 gives a 50 long diagonal and 6 lines. Zero spacing draws no stripes.
        if (getSpacing() == 0) {
            return;
        }
        int numLines = (int)(hypLength/getSpacing());
        for(int i=0; i<numLines; i++) {
            double x = i*getSpacing();
            // Each line runs from -hyp to +hyp so it spans the whole rotated box whichever way it
            // points.
            Line2D line = new Line2D.Double(x, -hypLength, x, hypLength);
            g.draw(line);
        }
    }
}

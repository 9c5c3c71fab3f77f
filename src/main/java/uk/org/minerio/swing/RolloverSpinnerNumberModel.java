/*
 * Spinner number model that wraps at its bounds, so stepping past either end jumps to the other
 * end instead of stopping.
 */
package uk.org.minerio.swing;

import javax.swing.SpinnerNumberModel;

public class RolloverSpinnerNumberModel extends SpinnerNumberModel {
  public RolloverSpinnerNumberModel(int val, int min, int max, int step) {
    super(val, min, max, step);
  }

  public Object getNextValue() {
    Object nv = super.getNextValue();
    Object retObj;
    // The base model returns null past the maximum. For example, with range 0..9 and step 1,
    // stepping up from 9 yields 0.
    if( nv != null ) {
      retObj = nv;
    } else {
      retObj = super.getMinimum();
    }
    return retObj;
  }

  public Object getPreviousValue() {
    Object pv = super.getPreviousValue();
    Object retObj;
    if( pv != null ) {
      retObj = pv;
    } else {
      retObj = super.getMaximum();
    }
    return retObj;
  }
}

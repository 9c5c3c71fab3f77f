/*
 * A fixed set of lens kinds, each pairing a name with the int that is passed to native code.
 * Generic is pinned at 0 and the others count up in declaration order, so NonDepressive is 1 and
 * EZoom is 5. swigToEnum maps an int back to its constant.
 */
package uk.org.minerio.adffmpeg;

public final class LensType {
  public final static LensType Generic = new LensType("Generic", 0);
  public final static LensType NonDepressive = new LensType("NonDepressive");
  public final static LensType Depressive = new LensType("Depressive");
  public final static LensType PALNonDep = new LensType("PALNonDep");
  public final static LensType PALDep = new LensType("PALDep");
  public final static LensType EZoom = new LensType("EZoom");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * Fast path: when the value is a valid index whose entry carries that value, as 3 gives
   * PALNonDep, that entry is returned. Otherwise every entry is scanned, and a value such as -1 or
   * 6 throws IllegalArgumentException.
   */
  public static LensType swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + LensType.class + " with value " + swigValue);
  }

  private LensType(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private LensType(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    // An explicit value restarts the count, so the next implicit constant follows on: Generic at 0
    // makes NonDepressive 1.
    swigNext = swigValue+1;
  }

  private LensType(String swigName, LensType swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * Must stay below the constants so it captures built objects rather than nulls.
   */
  private static LensType[] swigValues = { Generic, NonDepressive, Depressive, PALNonDep, PALDep, EZoom };
  /**
   * Static initializers run in textual order, so the constants have already used this counter and
   * left it at 6 before it is set to 0 here; no constant is built after that.
   */
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}

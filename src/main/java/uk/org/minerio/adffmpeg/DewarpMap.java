/*
 * Wraps a native dewarp mapping built from a lens type, an output size, an origin and a
 * circle-to-sensor ratio. Zoom, method, view position and pan-angle calls adjust it, and each is
 * forwarded to adffmpegJNI. Lens types cross to native code as their int from
 * LensType.swigValue(). Instances come from the public constructor or from
 * AdffmpegProxy.getDewarp, and both routes make the wrapper the owner of the native object.
 */
package uk.org.minerio.adffmpeg;

public class DewarpMap {
  private long swigCPtr;
  /**
   * Private here, unlike in the other wrappers, so subclasses cannot change ownership directly.
   */
  private boolean swigCMemOwn;

  protected DewarpMap(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DewarpMap obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        adffmpegJNI.delete_DewarpMap(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public DewarpMap(LensType lensType, int dewarpSizeX, int dewarpSizeY, int dewarpOriginX, int dewarpOriginY, double circleDiameterToSensorWidthRatio) {
    // A null lensType throws NullPointerException in Java before any native call is made; setLens
    // behaves the same way.
    this(adffmpegJNI.new_DewarpMap(lensType.swigValue(), dewarpSizeX, dewarpSizeY, dewarpOriginX, dewarpOriginY, circleDiameterToSensorWidthRatio), true);
  }

  public void setLens(LensType type) {
    adffmpegJNI.DewarpMap_setLens(swigCPtr, this, type.swigValue());
  }

  public boolean setZoom(double zoom, boolean doRecalculate) throws java.lang.RuntimeException {
    // The one-argument overload calls a separate native entry that does not receive doRecalculate;
    // setMethod is split the same way.
    return adffmpegJNI.DewarpMap_setZoom__SWIG_0(swigCPtr, this, zoom, doRecalculate);
  }

  public boolean setZoom(double zoom) throws java.lang.RuntimeException {
    return adffmpegJNI.DewarpMap_setZoom__SWIG_1(swigCPtr, this, zoom);
  }

  public void setMethod(boolean is3D, boolean isAround, boolean isCeiling, boolean doRecalculate) {
    adffmpegJNI.DewarpMap_setMethod__SWIG_0(swigCPtr, this, is3D, isAround, isCeiling, doRecalculate);
  }

  public void setMethod(boolean is3D, boolean isAround, boolean isCeiling) {
    adffmpegJNI.DewarpMap_setMethod__SWIG_1(swigCPtr, this, is3D, isAround, isCeiling);
  }

  public void moveView(int dx, int dy) throws java.lang.RuntimeException {
    adffmpegJNI.DewarpMap_moveView(swigCPtr, this, dx, dy);
  }

  public void setViewPos(double x, double y) {
    adffmpegJNI.DewarpMap_setViewPos(swigCPtr, this, x, y);
  }

  public double getHorizontalPosition() {
    return adffmpegJNI.DewarpMap_getHorizontalPosition(swigCPtr, this);
  }

  public double getVerticalPosition() {
    return adffmpegJNI.DewarpMap_getVerticalPosition(swigCPtr, this);
  }

  public double getZoom() {
    return adffmpegJNI.DewarpMap_getZoom(swigCPtr, this);
  }

  public boolean setPanAngles(double panHAngle, double panVAngle) {
    return adffmpegJNI.DewarpMap_setPanAngles(swigCPtr, this, panHAngle, panVAngle);
  }

}

/*
 * Carries a frame's width, height, format code, key flag and scaling type in a native object.
 * Values are fixed by the five-argument constructor and read through getters, since the class has
 * no setters. AdffmpegProxy receives instances by address in decodePacket and resizeImage.
 */
package uk.org.minerio.adffmpeg;

public class AdffmpegFrameInfo {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected AdffmpegFrameInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(AdffmpegFrameInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the native object only when this wrapper owns it, then zeroes the address so repeat
   * calls do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        adffmpegJNI.delete_AdffmpegFrameInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public int getWidth() {
    return adffmpegJNI.AdffmpegFrameInfo_width_get(swigCPtr, this);
  }

  public int getHeight() {
    return adffmpegJNI.AdffmpegFrameInfo_height_get(swigCPtr, this);
  }

  public int getFormat() {
    return adffmpegJNI.AdffmpegFrameInfo_format_get(swigCPtr, this);
  }

  public boolean getIsKey() {
    return adffmpegJNI.AdffmpegFrameInfo_isKey_get(swigCPtr, this);
  }

  public int getScalingType() {
    return adffmpegJNI.AdffmpegFrameInfo_scalingType_get(swigCPtr, this);
  }

  public AdffmpegFrameInfo() {
    this(adffmpegJNI.new_AdffmpegFrameInfo__SWIG_0(), true);
  }

  /**
   * Both public constructors allocate a native object and own it.
   */
  public AdffmpegFrameInfo(int w, int h, int f, boolean key, int scaleType) {
    this(adffmpegJNI.new_AdffmpegFrameInfo__SWIG_1(w, h, f, key, scaleType), true);
  }

  public void clear() {
    adffmpegJNI.AdffmpegFrameInfo_clear(swigCPtr, this);
  }

}

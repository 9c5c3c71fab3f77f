/*
 * Java front end to a native decoder, scaler, encoder and muxer, plus a dewarp map. Static methods
 * query the native library and the pixel format tables without needing an instance. Instance
 * methods pass swigCPtr and this to adffmpegJNI, and AdffmpegFrameInfo and AdffmpegEncoderParams
 * arguments travel by native address. Each public constructor allocates an owned native object and
 * then connects it back to this Java object, so the native side can call avlogCB, including a
 * subclass override. Ownership can move between the two sides, and delete() frees only while the
 * Java side holds it.
 */
package uk.org.minerio.adffmpeg;

public class AdffmpegProxy {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected AdffmpegProxy(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(AdffmpegProxy obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        adffmpegJNI.delete_AdffmpegProxy(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Clearing the flag first makes the following delete() zero the address without freeing the
   * native object.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  /**
   * The flag and the native side are updated together; after this, delete() and finalize() no
   * longer free the native object.
   */
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    adffmpegJNI.AdffmpegProxy_change_ownership(this, swigCPtr, false);
  }

  /**
   * The reverse of swigReleaseOwnership: this wrapper again frees the native object on delete().
   */
  public void swigTakeOwnership() {
    swigCMemOwn = true;
    adffmpegJNI.AdffmpegProxy_change_ownership(this, swigCPtr, true);
  }

  public AdffmpegProxy(String outputPixelFormatName) {
    this(adffmpegJNI.new_AdffmpegProxy__SWIG_0(outputPixelFormatName), true);
    // Runs after this(...) has set swigCPtr and swigCMemOwn, which it passes on; all three
    // constructors connect the same way.
    adffmpegJNI.AdffmpegProxy_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  /**
   * count is passed separately from the array, and the Java side never compares it with
   * STRING_ARRAY.length.
   */
  public AdffmpegProxy(String[] STRING_ARRAY, int count) throws java.lang.RuntimeException {
    this(adffmpegJNI.new_AdffmpegProxy__SWIG_1(STRING_ARRAY, count), true);
    adffmpegJNI.AdffmpegProxy_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public AdffmpegProxy(String codecName, String outputPixelFormatName) throws java.lang.RuntimeException {
    this(adffmpegJNI.new_AdffmpegProxy__SWIG_2(codecName, outputPixelFormatName), true);
    adffmpegJNI.AdffmpegProxy_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  protected final static String JavaWrapper_Version = "2.2.19";

  public static int getNativeLoaded() {
    return adffmpegJNI.AdffmpegProxy_nativeLoaded_get();
  }

  public static void ffmpegInit() {
    adffmpegJNI.AdffmpegProxy_ffmpegInit();
  }

  /**
   * Native code writes text into the caller's StringBuffer, and the int result is returned
   * separately.
   */
  public static int getWrapperVersion(StringBuffer SBUF) {
    return adffmpegJNI.AdffmpegProxy_getWrapperVersion(SBUF);
  }

  public static int getAdffmpegVersion(StringBuffer SBUF) {
    return adffmpegJNI.AdffmpegProxy_getAdffmpegVersion(SBUF);
  }

  public static int getInputBufferPaddingSize() {
    return adffmpegJNI.AdffmpegProxy_getInputBufferPaddingSize();
  }

  public static int av_get_pix_fmt(String formatName) {
    return adffmpegJNI.AdffmpegProxy_av_get_pix_fmt(formatName);
  }

  /**
   * Writes into SBUF and returns an int, following the same pattern as the version queries.
   */
  public static int av_get_pix_fmt_name(StringBuffer SBUF, int pix_fmt) {
    return adffmpegJNI.AdffmpegProxy_av_get_pix_fmt_name(SBUF, pix_fmt);
  }

  public static int av_get_bits_per_pixel(int format) {
    return adffmpegJNI.AdffmpegProxy_av_get_bits_per_pixel(format);
  }

  public void openDecoder(String codecName) {
    adffmpegJNI.AdffmpegProxy_openDecoder(swigCPtr, this, codecName);
  }

  public void close() {
    adffmpegJNI.AdffmpegProxy_close(swigCPtr, this);
  }

  public int decodePacket(byte[] inByteArray, int encodedDataSize, byte[] outByteArray, AdffmpegFrameInfo frameInfo) throws java.lang.RuntimeException {
    // frameInfo is passed both as an address and as an object; a null frameInfo reaches native
    // code as address 0.
    return adffmpegJNI.AdffmpegProxy_decodePacket(swigCPtr, this, inByteArray, encodedDataSize, outByteArray, AdffmpegFrameInfo.getCPtr(frameInfo), frameInfo);
  }

  public int resizeImage(byte[] inByteArray, int inDataSize, AdffmpegFrameInfo inFrameInfo, byte[] outByteArray, AdffmpegFrameInfo outFrameInfo) {
    // The input and output descriptions are separate AdffmpegFrameInfo wrappers, each passed by
    // address under the same null-to-0 rule.
    return adffmpegJNI.AdffmpegProxy_resizeImage(swigCPtr, this, inByteArray, inDataSize, AdffmpegFrameInfo.getCPtr(inFrameInfo), inFrameInfo, outByteArray, AdffmpegFrameInfo.getCPtr(outFrameInfo), outFrameInfo);
  }

  /**
   * This overload forwards withPadding to its own native entry; the overload with no arguments
   * uses a different entry and takes no flag.
   */
  public int getWidth(int withPadding) {
    return adffmpegJNI.AdffmpegProxy_getWidth__SWIG_0(swigCPtr, this, withPadding);
  }

  public int getWidth() {
    return adffmpegJNI.AdffmpegProxy_getWidth__SWIG_1(swigCPtr, this);
  }

  public int getHeight(int withPadding) {
    return adffmpegJNI.AdffmpegProxy_getHeight__SWIG_0(swigCPtr, this, withPadding);
  }

  public int getHeight() {
    return adffmpegJNI.AdffmpegProxy_getHeight__SWIG_1(swigCPtr, this);
  }

  public int getFormat() {
    return adffmpegJNI.AdffmpegProxy_getFormat(swigCPtr, this);
  }

  public void setOutputPixelFormats(int count, String[] STRING_ARRAY) {
    adffmpegJNI.AdffmpegProxy_setOutputPixelFormats(swigCPtr, this, count, STRING_ARRAY);
  }

  public void setScalers(int widthScaler, int heightScaler) {
    adffmpegJNI.AdffmpegProxy_setScalers(swigCPtr, this, widthScaler, heightScaler);
  }

  public int getScalerW() {
    return adffmpegJNI.AdffmpegProxy_getScalerW(swigCPtr, this);
  }

  public int getScalerH() {
    return adffmpegJNI.AdffmpegProxy_getScalerH(swigCPtr, this);
  }

  /**
   * The setup, encode and mux calls pass params by native address, so params that have already
   * been deleted arrive as address 0.
   */
  public int setupVideoEncoder(AdffmpegEncoderParams params) {
    return adffmpegJNI.AdffmpegProxy_setupVideoEncoder(swigCPtr, this, AdffmpegEncoderParams.getCPtr(params), params);
  }

  public int setupAudioEncoder(AdffmpegEncoderParams params) {
    return adffmpegJNI.AdffmpegProxy_setupAudioEncoder(swigCPtr, this, AdffmpegEncoderParams.getCPtr(params), params);
  }

  public int setupRemux(AdffmpegEncoderParams params) {
    return adffmpegJNI.AdffmpegProxy_setupRemux(swigCPtr, this, AdffmpegEncoderParams.getCPtr(params), params);
  }

  public int encodeVideo(byte[] inByteArray, byte[] outByteArray, int inputWidth, int inputHeight, String inputFormat) {
    return adffmpegJNI.AdffmpegProxy_encodeVideo(swigCPtr, this, inByteArray, outByteArray, inputWidth, inputHeight, inputFormat);
  }

  /**
   * Unlike encodeVideo, this call takes the params object again along with a channel index.
   */
  public int encodeAudio(byte[] inByteArray, int inDataSize, byte[] outByteArray, int channel, AdffmpegEncoderParams params) {
    return adffmpegJNI.AdffmpegProxy_encodeAudio(swigCPtr, this, inByteArray, inDataSize, outByteArray, channel, AdffmpegEncoderParams.getCPtr(params), params);
  }

  public int muxvideo(AdffmpegEncoderParams params, long timestamp, int width, int height, byte[] inByteArray, int actualDataSize) {
    return adffmpegJNI.AdffmpegProxy_muxvideo(swigCPtr, this, AdffmpegEncoderParams.getCPtr(params), params, timestamp, width, height, inByteArray, actualDataSize);
  }

  public int muxaudio(int channel, byte[] inByteArray, int actualDataSize) {
    return adffmpegJNI.AdffmpegProxy_muxaudio(swigCPtr, this, channel, inByteArray, actualDataSize);
  }

  public int audioBlocksStillInQueue(int channel) {
    return adffmpegJNI.AdffmpegProxy_audioBlocksStillInQueue(swigCPtr, this, channel);
  }

  public DewarpMap getDewarp() {
    // A zero address becomes null; any other address is wrapped in a DewarpMap marked as owner, so
    // that wrapper's delete() or finalize() frees it.
    long cPtr = adffmpegJNI.AdffmpegProxy_getDewarp(swigCPtr, this);
    return (cPtr == 0) ? null : new DewarpMap(cPtr, true);
  }

  public void setDewarpParams(boolean doDewarp, String lensType, int dewarpImageW, int dewarpImageH, int warpedCentreX, int warpedCentreY, double circleDiameterToSensorWidthRatio, boolean isCeiling) {
    adffmpegJNI.AdffmpegProxy_setDewarpParams(swigCPtr, this, doDewarp, lensType, dewarpImageW, dewarpImageH, warpedCentreX, warpedCentreY, circleDiameterToSensorWidthRatio, isCeiling);
  }

  public void avlogCB(int level, String message) {
    // The exact-class check sends a plain AdffmpegProxy to the normal native entry, while any
    // subclass goes through the SwigExplicit entry, so calling super.avlogCB from an override
    // reaches that explicit entry.
    if (getClass() == AdffmpegProxy.class) adffmpegJNI.AdffmpegProxy_avlogCB(swigCPtr, this, level, message); else adffmpegJNI.AdffmpegProxy_avlogCBSwigExplicitAdffmpegProxy(swigCPtr, this, level, message);
  }

}

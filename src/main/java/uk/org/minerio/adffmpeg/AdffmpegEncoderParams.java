/*
 * Holds encoder and muxer settings in a native object that this class only points to. Each getter
 * and setter is a single adffmpegJNI call that reads or writes one field through swigCPtr, so no
 * value is stored on the Java side. An instance built with the public constructor allocates and
 * owns its native object. AdffmpegProxy's setup, encode and mux methods receive it through
 * getCPtr. The native memory is released by delete(), called explicitly or from finalize(), after
 * which the address is zero.
 */
package uk.org.minerio.adffmpeg;

public class AdffmpegEncoderParams {
  /**
   * Address of the native object; zero means there is none, either from the start or after
   * delete() has run.
   */
  private long swigCPtr;
  /**
   * True only when delete() must free the native object as well as forgetting its address.
   */
  protected boolean swigCMemOwn;

  /**
   * Wraps an existing native address without allocating anything; cMemoryOwn decides whether
   * delete() will later free it, so pass false for memory that something else releases.
   */
  protected AdffmpegEncoderParams(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Gives native calls the address to use; a null wrapper becomes 0, so null params passed to
   * AdffmpegProxy reach native code as a zero address.
   */
  protected static long getCPtr(AdffmpegEncoderParams obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Lets garbage collection release native memory that delete() was never called for; after an
   * explicit delete() this does nothing, because the address is already zero.
   */
  protected void finalize() {
    delete();
  }

  /**
   * Safe to repeat: the ownership flag is cleared before the native free and the address is zeroed
   * afterwards, so a second call, or finalize() after an explicit call, never frees twice. An
   * object it does not own only loses its address.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        adffmpegJNI.delete_AdffmpegEncoderParams(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setFilename(String value) {
    // The value goes straight to the native object; this class keeps no Java field for it, so
    // getFilename() returns whatever the native side holds.
    adffmpegJNI.AdffmpegEncoderParams_filename_set(swigCPtr, this, value);
  }

  public String getFilename() {
    return adffmpegJNI.AdffmpegEncoderParams_filename_get(swigCPtr, this);
  }

  public void setContainer(String value) {
    adffmpegJNI.AdffmpegEncoderParams_container_set(swigCPtr, this, value);
  }

  public String getContainer() {
    return adffmpegJNI.AdffmpegEncoderParams_container_get(swigCPtr, this);
  }

  public void setInVideoCodec(String value) {
    adffmpegJNI.AdffmpegEncoderParams_inVideoCodec_set(swigCPtr, this, value);
  }

  public String getInVideoCodec() {
    return adffmpegJNI.AdffmpegEncoderParams_inVideoCodec_get(swigCPtr, this);
  }

  public void setOutVideoCodec(String value) {
    adffmpegJNI.AdffmpegEncoderParams_outVideoCodec_set(swigCPtr, this, value);
  }

  public String getOutVideoCodec() {
    return adffmpegJNI.AdffmpegEncoderParams_outVideoCodec_get(swigCPtr, this);
  }

  /**
   * No range check happens in Java for any int field; zero or negative widths, heights and rates
   * are passed on unchanged.
   */
  public void setWidth(int value) {
    adffmpegJNI.AdffmpegEncoderParams_width_set(swigCPtr, this, value);
  }

  public int getWidth() {
    return adffmpegJNI.AdffmpegEncoderParams_width_get(swigCPtr, this);
  }

  public void setHeight(int value) {
    adffmpegJNI.AdffmpegEncoderParams_height_set(swigCPtr, this, value);
  }

  public int getHeight() {
    return adffmpegJNI.AdffmpegEncoderParams_height_get(swigCPtr, this);
  }

  public void setPixelFormat(String value) {
    adffmpegJNI.AdffmpegEncoderParams_pixelFormat_set(swigCPtr, this, value);
  }

  public String getPixelFormat() {
    return adffmpegJNI.AdffmpegEncoderParams_pixelFormat_get(swigCPtr, this);
  }

  public void setVideoBitrate(int value) {
    adffmpegJNI.AdffmpegEncoderParams_videoBitrate_set(swigCPtr, this, value);
  }

  public int getVideoBitrate() {
    return adffmpegJNI.AdffmpegEncoderParams_videoBitrate_get(swigCPtr, this);
  }

  public void setVideoMaxrate(int value) {
    adffmpegJNI.AdffmpegEncoderParams_videoMaxrate_set(swigCPtr, this, value);
  }

  public int getVideoMaxrate() {
    return adffmpegJNI.AdffmpegEncoderParams_videoMaxrate_get(swigCPtr, this);
  }

  public void setVideoMinrate(int value) {
    adffmpegJNI.AdffmpegEncoderParams_videoMinrate_set(swigCPtr, this, value);
  }

  public int getVideoMinrate() {
    return adffmpegJNI.AdffmpegEncoderParams_videoMinrate_get(swigCPtr, this);
  }

  public void setBufsize(int value) {
    adffmpegJNI.AdffmpegEncoderParams_bufsize_set(swigCPtr, this, value);
  }

  public int getBufsize() {
    return adffmpegJNI.AdffmpegEncoderParams_bufsize_get(swigCPtr, this);
  }

  public void setPacketsize(int value) {
    adffmpegJNI.AdffmpegEncoderParams_packetsize_set(swigCPtr, this, value);
  }

  public int getPacketsize() {
    return adffmpegJNI.AdffmpegEncoderParams_packetsize_get(swigCPtr, this);
  }

  public void setMuxrate(int value) {
    adffmpegJNI.AdffmpegEncoderParams_muxrate_set(swigCPtr, this, value);
  }

  public int getMuxrate() {
    return adffmpegJNI.AdffmpegEncoderParams_muxrate_get(swigCPtr, this);
  }

  /**
   * The time base is kept as two separate ints, with the numerator here and the denominator in
   * setTimeBaseDen; neither is checked on the Java side, a zero denominator included.
   */
  public void setTimeBaseNum(int value) {
    adffmpegJNI.AdffmpegEncoderParams_timeBaseNum_set(swigCPtr, this, value);
  }

  public int getTimeBaseNum() {
    return adffmpegJNI.AdffmpegEncoderParams_timeBaseNum_get(swigCPtr, this);
  }

  public void setTimeBaseDen(int value) {
    adffmpegJNI.AdffmpegEncoderParams_timeBaseDen_set(swigCPtr, this, value);
  }

  public int getTimeBaseDen() {
    return adffmpegJNI.AdffmpegEncoderParams_timeBaseDen_get(swigCPtr, this);
  }

  public void setGop_size(int value) {
    adffmpegJNI.AdffmpegEncoderParams_gop_size_set(swigCPtr, this, value);
  }

  public int getGop_size() {
    return adffmpegJNI.AdffmpegEncoderParams_gop_size_get(swigCPtr, this);
  }

  public void setAudioCodec(String value) {
    adffmpegJNI.AdffmpegEncoderParams_audioCodec_set(swigCPtr, this, value);
  }

  public String getAudioCodec() {
    return adffmpegJNI.AdffmpegEncoderParams_audioCodec_get(swigCPtr, this);
  }

  public void setAudioBitrate(int value) {
    adffmpegJNI.AdffmpegEncoderParams_audioBitrate_set(swigCPtr, this, value);
  }

  public int getAudioBitrate() {
    return adffmpegJNI.AdffmpegEncoderParams_audioBitrate_get(swigCPtr, this);
  }

  public void setAudioFreq(int value) {
    adffmpegJNI.AdffmpegEncoderParams_audioFreq_set(swigCPtr, this, value);
  }

  public int getAudioFreq() {
    return adffmpegJNI.AdffmpegEncoderParams_audioFreq_get(swigCPtr, this);
  }

  public void setAudioChannels(int value) {
    adffmpegJNI.AdffmpegEncoderParams_audioChannels_set(swigCPtr, this, value);
  }

  public int getAudioChannels() {
    return adffmpegJNI.AdffmpegEncoderParams_audioChannels_get(swigCPtr, this);
  }

  /**
   * Kept separate from audioFreq, with its own native accessor pair, so setting one does not
   * change the other.
   */
  public void setInAudioFreq(int value) {
    adffmpegJNI.AdffmpegEncoderParams_inAudioFreq_set(swigCPtr, this, value);
  }

  public int getInAudioFreq() {
    return adffmpegJNI.AdffmpegEncoderParams_inAudioFreq_get(swigCPtr, this);
  }

  /**
   * The only public constructor: it allocates a fresh native object and takes ownership, so this
   * wrapper must be deleted or collected to release it.
   */
  public AdffmpegEncoderParams() {
    this(adffmpegJNI.new_AdffmpegEncoderParams(), true);
  }

}

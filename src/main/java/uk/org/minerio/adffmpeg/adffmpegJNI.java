/*
 * Declares the native entry points behind the Java wrappers for frame info, encoder parameters,
 * the proxy that decodes, scales, encodes and muxes, and the dewarp map. Each call on an existing
 * object takes the native object's address as a long, with the Java wrapper object beside it. The
 * new_* methods return a fresh address, and the delete_* methods free the object at a given
 * address. Native log output reaches Java through the single static forwarding method. The static
 * initializer runs native module setup when the class is loaded, so the native library must
 * already be loaded by then, or class initialization fails with UnsatisfiedLinkError.
 */
package uk.org.minerio.adffmpeg;

/**
 * Every member is static and the class holds no fields, so all state lives on the native side at
 * the addresses passed in.
 */
public class adffmpegJNI {
  /**
   * Frame info fields have getters only. Values come from the five-argument constructor, and clear
   * resets the object in place.
   */
  public final static native int AdffmpegFrameInfo_width_get(long jarg1, AdffmpegFrameInfo jarg1_);
  public final static native int AdffmpegFrameInfo_height_get(long jarg1, AdffmpegFrameInfo jarg1_);
  public final static native int AdffmpegFrameInfo_format_get(long jarg1, AdffmpegFrameInfo jarg1_);
  public final static native boolean AdffmpegFrameInfo_isKey_get(long jarg1, AdffmpegFrameInfo jarg1_);
  public final static native int AdffmpegFrameInfo_scalingType_get(long jarg1, AdffmpegFrameInfo jarg1_);
  /**
   * The argument types of the second constructor (int, int, int, boolean, int) follow the same
   * order as the getters above: width, height, format, isKey, scalingType.
   */
  public final static native long new_AdffmpegFrameInfo__SWIG_0();
  public final static native long new_AdffmpegFrameInfo__SWIG_1(int jarg1, int jarg2, int jarg3, boolean jarg4, int jarg5);
  public final static native void AdffmpegFrameInfo_clear(long jarg1, AdffmpegFrameInfo jarg1_);
  /**
   * Frees the native frame info. The address must not be passed to any other call afterwards.
   */
  public final static native void delete_AdffmpegFrameInfo(long jarg1);
  /**
   * Each encoder parameter has a set/get pair on the same address. Text fields cross as Java
   * Strings and numeric fields as int.
   */
  public final static native void AdffmpegEncoderParams_filename_set(long jarg1, AdffmpegEncoderParams jarg1_, String jarg2);
  public final static native String AdffmpegEncoderParams_filename_get(long jarg1, AdffmpegEncoderParams jarg1_);
  public final static native void AdffmpegEncoderParams_container_set(long jarg1, AdffmpegEncoderParams jarg1_, String jarg2);
  public final static native String AdffmpegEncoderParams_container_get(long jarg1, AdffmpegEncoderParams jarg1_);
  public final static native void AdffmpegEncoderParams_inVideoCodec_set(long jarg1, AdffmpegEncoderParams jarg1_, String jarg2);
  public final static native String AdffmpegEncoderParams_inVideoCodec_get(long jarg1, AdffmpegEncoderParams jarg1_);
  public final static native void AdffmpegEncoderParams_outVideoCodec_set(long jarg1, AdffmpegEncoderParams jarg1_, String jarg2);
  public final static native String AdffmpegEncoderParams_outVideoCodec_get(long jarg1, AdffmpegEncoderParams jarg1_);
  public final static native void AdffmpegEncoderParams_width_set(long jarg1, AdffmpegEncoderParams jarg1_, int jarg2);
  public final static native int AdffmpegEncoderParams_width_get(long jarg1, AdffmpegEncoderParams jarg1_);
  public final static native void AdffmpegEncoderParams_height_set(long jarg1, AdffmpegEncoderParams jarg1_, int jarg2);
  public final static native int AdffmpegEncoderParams_height_get(long jarg1, AdffmpegEncoderParams jarg1_);
  public final static native void AdffmpegEncoderParams_pixelFormat_set(long jarg1, AdffmpegEncoderParams jarg1_, String jarg2);
  public final static native String AdffmpegEncoderParams_pixelFormat_get(long jarg1, AdffmpegEncoderParams jarg1_);
  public final static native void AdffmpegEncoderParams_videoBitrate_set(long jarg1, AdffmpegEncoderParams jarg1_, int jarg2);
  public final static native int AdffmpegEncoderParams_videoBitrate_get(long jarg1, AdffmpegEncoderParams jarg1_);
  public final static native void AdffmpegEncoderParams_videoMaxrate_set(long jarg1, AdffmpegEncoderParams jarg1_, int jarg2);
  public final static native int AdffmpegEncoderParams_videoMaxrate_get(long jarg1, AdffmpegEncoderParams jarg1_);
  public final static native void AdffmpegEncoderParams_videoMinrate_set(long jarg1, AdffmpegEncoderParams jarg1_, int jarg2);
  public final static native int AdffmpegEncoderParams_videoMinrate_get(long jarg1, AdffmpegEncoderParams jarg1_);
  public final static native void AdffmpegEncoderParams_bufsize_set(long jarg1, AdffmpegEncoderParams jarg1_, int jarg2);
  public final static native int AdffmpegEncoderParams_bufsize_get(long jarg1, AdffmpegEncoderParams jarg1_);
  public final static native void AdffmpegEncoderParams_packetsize_set(long jarg1, AdffmpegEncoderParams jarg1_, int jarg2);
  public final static native int AdffmpegEncoderParams_packetsize_get(long jarg1, AdffmpegEncoderParams jarg1_);
  public final static native void AdffmpegEncoderParams_muxrate_set(long jarg1, AdffmpegEncoderParams jarg1_, int jarg2);
  public final static native int AdffmpegEncoderParams_muxrate_get(long jarg1, AdffmpegEncoderParams jarg1_);
  public final static native void AdffmpegEncoderParams_timeBaseNum_set(long jarg1, AdffmpegEncoderParams jarg1_, int jarg2);
  public final static native int AdffmpegEncoderParams_timeBaseNum_get(long jarg1, AdffmpegEncoderParams jarg1_);
  public final static native void AdffmpegEncoderParams_timeBaseDen_set(long jarg1, AdffmpegEncoderParams jarg1_, int jarg2);
  public final static native int AdffmpegEncoderParams_timeBaseDen_get(long jarg1, AdffmpegEncoderParams jarg1_);
  /**
   * The gop_size field keeps its underscore form in both method names.
   */
  public final static native void AdffmpegEncoderParams_gop_size_set(long jarg1, AdffmpegEncoderParams jarg1_, int jarg2);
  public final static native int AdffmpegEncoderParams_gop_size_get(long jarg1, AdffmpegEncoderParams jarg1_);
  public final static native void AdffmpegEncoderParams_audioCodec_set(long jarg1, AdffmpegEncoderParams jarg1_, String jarg2);
  public final static native String AdffmpegEncoderParams_audioCodec_get(long jarg1, AdffmpegEncoderParams jarg1_);
  public final static native void AdffmpegEncoderParams_audioBitrate_set(long jarg1, AdffmpegEncoderParams jarg1_, int jarg2);
  public final static native int AdffmpegEncoderParams_audioBitrate_get(long jarg1, AdffmpegEncoderParams jarg1_);
  public final static native void AdffmpegEncoderParams_audioFreq_set(long jarg1, AdffmpegEncoderParams jarg1_, int jarg2);
  public final static native int AdffmpegEncoderParams_audioFreq_get(long jarg1, AdffmpegEncoderParams jarg1_);
  public final static native void AdffmpegEncoderParams_audioChannels_set(long jarg1, AdffmpegEncoderParams jarg1_, int jarg2);
  public final static native int AdffmpegEncoderParams_audioChannels_get(long jarg1, AdffmpegEncoderParams jarg1_);
  public final static native void AdffmpegEncoderParams_inAudioFreq_set(long jarg1, AdffmpegEncoderParams jarg1_, int jarg2);
  public final static native int AdffmpegEncoderParams_inAudioFreq_get(long jarg1, AdffmpegEncoderParams jarg1_);
  /**
   * Creates and frees encoder parameter objects, which the setup, encodeAudio and muxvideo calls
   * below take by address plus wrapper.
   */
  public final static native long new_AdffmpegEncoderParams();
  public final static native void delete_AdffmpegEncoderParams(long jarg1);
  /**
   * There are three proxy constructors: one string, a string array with an int count, or two
   * strings. Only the array and two-string forms declare RuntimeException.
   */
  public final static native long new_AdffmpegProxy__SWIG_0(String jarg1);
  public final static native long new_AdffmpegProxy__SWIG_1(String[] jarg1, int jarg2) throws RuntimeException;
  public final static native long new_AdffmpegProxy__SWIG_2(String jarg1, String jarg2) throws RuntimeException;
  /**
   * Frees the native proxy. After this call, any instance method given the same address would work
   * on freed memory.
   */
  public final static native void delete_AdffmpegProxy(long jarg1);
  /**
   * These static members take no object address and act without a proxy instance: the loaded flag,
   * initialization, version queries and pixel format lookups.
   */
  public final static native int AdffmpegProxy_nativeLoaded_get();
  public final static native void AdffmpegProxy_ffmpegInit();
  /**
   * The version text is written into the caller's StringBuffer rather than returned. The int
   * result is a separate value.
   */
  public final static native int AdffmpegProxy_getWrapperVersion(StringBuffer jarg2);
  public final static native int AdffmpegProxy_getAdffmpegVersion(StringBuffer jarg1);
  public final static native int AdffmpegProxy_getInputBufferPaddingSize();
  /**
   * Converts a pixel format name to its int id. av_get_pix_fmt_name goes the other way, writing
   * the name for id jarg3 into the given StringBuffer.
   */
  public final static native int AdffmpegProxy_av_get_pix_fmt(String jarg1);
  public final static native int AdffmpegProxy_av_get_pix_fmt_name(StringBuffer jarg2, int jarg3);
  public final static native int AdffmpegProxy_av_get_bits_per_pixel(int jarg1);
  /**
   * openDecoder takes one string on an existing proxy, and close acts on the same proxy address.
   */
  public final static native void AdffmpegProxy_openDecoder(long jarg1, AdffmpegProxy jarg1_, String jarg2);
  public final static native void AdffmpegProxy_close(long jarg1, AdffmpegProxy jarg1_);
  /**
   * Takes the packet bytes with an int length, an output byte array, and a frame info passed as
   * address plus wrapper. It declares RuntimeException and returns an int.
   */
  public final static native int AdffmpegProxy_decodePacket(long jarg1, AdffmpegProxy jarg1_, byte[] jarg2, int jarg3, byte[] jarg4, long jarg5, AdffmpegFrameInfo jarg5_) throws RuntimeException;
  /**
   * Takes source bytes with their length and a source frame info, then a destination array with
   * its own frame info. Each frame info travels as address plus wrapper.
   */
  public final static native int AdffmpegProxy_resizeImage(long jarg1, AdffmpegProxy jarg1_, byte[] jarg2, int jarg3, long jarg4, AdffmpegFrameInfo jarg4_, byte[] jarg5, long jarg6, AdffmpegFrameInfo jarg6_);
  /**
   * getWidth and getHeight each come in two forms, one with an extra int argument and one without.
   */
  public final static native int AdffmpegProxy_getWidth__SWIG_0(long jarg1, AdffmpegProxy jarg1_, int jarg2);
  public final static native int AdffmpegProxy_getWidth__SWIG_1(long jarg1, AdffmpegProxy jarg1_);
  public final static native int AdffmpegProxy_getHeight__SWIG_0(long jarg1, AdffmpegProxy jarg1_, int jarg2);
  public final static native int AdffmpegProxy_getHeight__SWIG_1(long jarg1, AdffmpegProxy jarg1_);
  public final static native int AdffmpegProxy_getFormat(long jarg1, AdffmpegProxy jarg1_);
  /**
   * Passes a count in jarg2 together with a String array of format names.
   */
  public final static native void AdffmpegProxy_setOutputPixelFormats(long jarg1, AdffmpegProxy jarg1_, int jarg2, String[] jarg3);
  /**
   * setScalers takes two ints, and getScalerW and getScalerH each return an int from the same
   * proxy.
   */
  public final static native void AdffmpegProxy_setScalers(long jarg1, AdffmpegProxy jarg1_, int jarg2, int jarg3);
  public final static native int AdffmpegProxy_getScalerW(long jarg1, AdffmpegProxy jarg1_);
  public final static native int AdffmpegProxy_getScalerH(long jarg1, AdffmpegProxy jarg1_);
  /**
   * Video setup, audio setup and remux setup each read an encoder parameter object given by
   * address plus wrapper, and each returns an int.
   */
  public final static native int AdffmpegProxy_setupVideoEncoder(long jarg1, AdffmpegProxy jarg1_, long jarg2, AdffmpegEncoderParams jarg2_);
  public final static native int AdffmpegProxy_setupAudioEncoder(long jarg1, AdffmpegProxy jarg1_, long jarg2, AdffmpegEncoderParams jarg2_);
  public final static native int AdffmpegProxy_setupRemux(long jarg1, AdffmpegProxy jarg1_, long jarg2, AdffmpegEncoderParams jarg2_);
  /**
   * encodeVideo takes two byte arrays, two ints and a string, and returns an int.
   */
  public final static native int AdffmpegProxy_encodeVideo(long jarg1, AdffmpegProxy jarg1_, byte[] jarg2, byte[] jarg3, int jarg4, int jarg5, String jarg6);
  /**
   * encodeAudio takes an input array with an int, an output array with an int, and the encoder
   * parameters.
   */
  public final static native int AdffmpegProxy_encodeAudio(long jarg1, AdffmpegProxy jarg1_, byte[] jarg2, int jarg3, byte[] jarg4, int jarg5, long jarg6, AdffmpegEncoderParams jarg6_);
  /**
   * Here jarg3 is a plain long with no wrapper object beside it, unlike the parameter object
   * before it.
   */
  public final static native int AdffmpegProxy_muxvideo(long jarg1, AdffmpegProxy jarg1_, long jarg2, AdffmpegEncoderParams jarg2_, long jarg3, int jarg4, int jarg5, byte[] jarg6, int jarg7);
  /**
   * muxaudio takes an int, a byte array and its int length. audioBlocksStillInQueue takes an int
   * and returns an int count.
   */
  public final static native int AdffmpegProxy_muxaudio(long jarg1, AdffmpegProxy jarg1_, int jarg2, byte[] jarg3, int jarg4);
  public final static native int AdffmpegProxy_audioBlocksStillInQueue(long jarg1, AdffmpegProxy jarg1_, int jarg2);
  /**
   * Returns an address as a long, with no wrapper object attached at this level.
   */
  public final static native long AdffmpegProxy_getDewarp(long jarg1, AdffmpegProxy jarg1_);
  /**
   * Sets the dewarp state in one call: two flags, a string, four ints and a double.
   */
  public final static native void AdffmpegProxy_setDewarpParams(long jarg1, AdffmpegProxy jarg1_, boolean jarg2, String jarg3, int jarg4, int jarg5, int jarg6, int jarg7, double jarg8, boolean jarg9);
  /**
   * There are two log entry points. The Explicit one targets the native base implementation
   * directly, so a Java override calling up to its base does not re-enter itself.
   */
  public final static native void AdffmpegProxy_avlogCB(long jarg1, AdffmpegProxy jarg1_, int jarg2, String jarg3);
  public final static native void AdffmpegProxy_avlogCBSwigExplicitAdffmpegProxy(long jarg1, AdffmpegProxy jarg1_, int jarg2, String jarg3);
  /**
   * director_connect ties the Java object to its native counterpart with ownership and
   * weak-reference flags. change_ownership later switches which side owns the native object.
   */
  public final static native void AdffmpegProxy_director_connect(AdffmpegProxy obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void AdffmpegProxy_change_ownership(AdffmpegProxy obj, long cptr, boolean take_or_release);
  /**
   * Builds a dewarp map from five ints and a double, and returns its native address.
   */
  public final static native long new_DewarpMap(int jarg1, int jarg2, int jarg3, int jarg4, int jarg5, double jarg6);
  public final static native void delete_DewarpMap(long jarg1);
  /**
   * setLens takes an int lens selector on an existing map.
   */
  public final static native void DewarpMap_setLens(long jarg1, DewarpMap jarg1_, int jarg2);
  /**
   * setZoom has a form with an extra flag and one without. Both return a boolean and declare
   * RuntimeException.
   */
  public final static native boolean DewarpMap_setZoom__SWIG_0(long jarg1, DewarpMap jarg1_, double jarg2, boolean jarg3) throws RuntimeException;
  public final static native boolean DewarpMap_setZoom__SWIG_1(long jarg1, DewarpMap jarg1_, double jarg2) throws RuntimeException;
  /**
   * The two setMethod overloads differ only in taking four or three boolean flags.
   */
  public final static native void DewarpMap_setMethod__SWIG_0(long jarg1, DewarpMap jarg1_, boolean jarg2, boolean jarg3, boolean jarg4, boolean jarg5);
  public final static native void DewarpMap_setMethod__SWIG_1(long jarg1, DewarpMap jarg1_, boolean jarg2, boolean jarg3, boolean jarg4);
  /**
   * moveView shifts by two int amounts and may throw. setViewPos sets the position directly from
   * two doubles.
   */
  public final static native void DewarpMap_moveView(long jarg1, DewarpMap jarg1_, int jarg2, int jarg3) throws RuntimeException;
  public final static native void DewarpMap_setViewPos(long jarg1, DewarpMap jarg1_, double jarg2, double jarg3);
  /**
   * Returns the current view position and zoom as doubles from the same map address.
   */
  public final static native double DewarpMap_getHorizontalPosition(long jarg1, DewarpMap jarg1_);
  public final static native double DewarpMap_getVerticalPosition(long jarg1, DewarpMap jarg1_);
  public final static native double DewarpMap_getZoom(long jarg1, DewarpMap jarg1_);
  /**
   * Sets pan angles from two doubles and reports the outcome as a boolean.
   */
  public final static native boolean DewarpMap_setPanAngles(long jarg1, DewarpMap jarg1_, double jarg2, double jarg3);
  /**
   * This static entry point for native code forwards the log level and message to the instance's
   * avlogCB, so an override in a Java subclass receives native log lines.
   */
  public static void SwigDirector_AdffmpegProxy_avlogCB(AdffmpegProxy self, int level, String message) {
    self.avlogCB(level, message);
  }

  /**
   * Native setup for the whole module, run only from the static initializer below.
   */
  private final static native void swig_module_init();

  static {
    // This runs once per class loader when the class initializes, before any other static method
    // here can be called.
    swig_module_init();
  }
}

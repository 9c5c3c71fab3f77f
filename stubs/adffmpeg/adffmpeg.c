/*
 * Stand-in for the maker's native codec wrapper "libadffmpeg" (adffmpegJNI 2.2.19), which cannot
 * be had. It is a JNI library over the system's FFmpeg (libavcodec, libavformat, libswscale,
 * libswresample, libavutil) that implements the entry points of
 * uk.org.minerio.adffmpeg.adffmpegJNI the Java code calls:
 *   - the AdffmpegFrameInfo and AdffmpegEncoderParams structs,
 *   - AdffmpegProxy: versions, pixel-format look-ups, decoder open/decode/close, resizeImage,
 *     and the encoder/muxer used by codecs.FFmpegEncoder (observer.ParExport exports),
 *   - the SWIG director plumbing that sends FFmpeg log messages to AdffmpegProxy.avlogCB.
 * Written from the Java callers. The DewarpMap entry points (nothing calls them) are left out.
 *
 * Conventions taken from the Java side:
 *   - decodePacket/resizeImage/encodeVideo return the size of the output; when the output array
 *     is too small nothing is copied, the result is kept, and the next call (made with a bigger
 *     array; encodeVideo with a null input) hands it over. Errors are negative FFmpeg codes.
 *   - decoded pictures are packed (no line padding) in the first wanted output pixel format,
 *     or in the decoder's own format when that is one of the wanted formats.
 *   - muxvideo timestamps are milliseconds.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>

#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/audio_fifo.h>
#include <libavutil/imgutils.h>
#include <libavutil/opt.h>
#include <libavutil/pixdesc.h>
#include <libswresample/swresample.h>
#include <libswscale/swscale.h>

#define WRAPPER_VERSION "2.2.19"
#define MAX_OUT_FORMATS 16
#define MAX_AUDIO_QUEUE 64

typedef struct {
	int width;
	int height;
	int format;
	jboolean isKey;
	int scalingType;
} FrameInfo;

typedef struct {
	char *filename;
	char *container;
	char *inVideoCodec;
	char *outVideoCodec;
	char *pixelFormat;
	char *audioCodec;
	int width, height;
	int videoBitrate, videoMaxrate, videoMinrate;
	int bufsize, packetsize, muxrate;
	int timeBaseNum, timeBaseDen, gop_size;
	int audioBitrate, audioFreq, audioChannels, inAudioFreq;
} EncParams;

typedef struct {
	jobject self;                 /* weak global ref to the Java AdffmpegProxy */
	int outFormats[MAX_OUT_FORMATS];
	int numOutFormats;
	int scalerW, scalerH;

	/* decoder */
	AVCodecContext *dec;
	AVFrame *frame;
	struct SwsContext *sws;
	uint8_t *pending;             /* converted picture not yet handed over */
	int pendingSize;
	int lastWidth, lastHeight, lastFormat;

	/* encoder / muxer */
	AVFormatContext *oc;
	AVStream *vst, *ast;
	AVCodecContext *venc, *aenc;
	struct SwsContext *encSws;
	int64_t vframes;
	uint8_t *lastPkt;
	int lastPktSize, lastPktKey, lastPktCap;
	int vTbNum, vTbDen;
	int headerWritten;
	int64_t firstTs, lastVpts;
	int firstTsSet;
	SwrContext *swr;
	AVAudioFifo *fifo;
	int64_t aencPts, amuxPts;
	AVPacket *aqueue[MAX_AUDIO_QUEUE];   /* encoded audio waiting for encodeAudio to return it */
	int aqueueLen;
	AVPacket *pendingMux[MAX_AUDIO_QUEUE]; /* audio muxed before the header could be written */
	int pendingMuxLen;
	EncParams deferred;           /* video encoder settings kept until the picture size is known */
	int hasDeferred;
} Proxy;

static JavaVM *jvm;
static jclass jniClass;
static jmethodID directorLogMethod;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	(void) reserved;
	jvm = vm;
	return JNI_VERSION_1_6;
}

static void throwRuntime(JNIEnv *env, const char *msg)
{
	jclass cls = (*env)->FindClass(env, "java/lang/RuntimeException");
	if (cls) (*env)->ThrowNew(env, cls, msg);
}

static char *dupJString(JNIEnv *env, jstring s)
{
	const char *c;
	char *r;
	if (!s) return NULL;
	c = (*env)->GetStringUTFChars(env, s, NULL);
	if (!c) return NULL;
	r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

static void appendToBuffer(JNIEnv *env, jobject sbuf, const char *text)
{
	jclass cls;
	jmethodID mid;
	jstring js;
	if (!sbuf || !text) return;
	cls = (*env)->GetObjectClass(env, sbuf);
	mid = (*env)->GetMethodID(env, cls, "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
	if (!mid) return;
	js = (*env)->NewStringUTF(env, text);
	(*env)->CallObjectMethod(env, sbuf, mid, js);
	(*env)->DeleteLocalRef(env, js);
}

/* ---------------------------------------------------------------- logging (director) */

static void logCallback(void *avcl, int level, const char *fmt, va_list vl)
{
	Proxy *p = NULL;
	JNIEnv *env = NULL;
	int attached = 0;
	char line[1024];
	int prefix = 1;

	if (level > av_log_get_level()) return;
	if (avcl) {
		const AVClass *cls = *(const AVClass **) avcl;
		if (cls && cls->class_name) {
			if (!strcmp(cls->class_name, "AVCodecContext")) p = ((AVCodecContext *) avcl)->opaque;
			else if (!strcmp(cls->class_name, "AVFormatContext")) p = ((AVFormatContext *) avcl)->opaque;
		}
	}
	/* AdffmpegProxy.avlogCB only knows the levels of AVLogLevel (multiples of 8, -8..48) */
	if (!p || !p->self || !jvm || !directorLogMethod || (level % 8) != 0 || level > AV_LOG_DEBUG) {
		av_log_default_callback(avcl, level, fmt, vl);
		return;
	}
	av_log_format_line(avcl, level, fmt, vl, line, sizeof(line), &prefix);
	if ((*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
		if ((*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL) != JNI_OK) return;
		attached = 1;
	}
	{
		jobject self = (*env)->NewLocalRef(env, p->self);
		if (self) {
			jstring msg = (*env)->NewStringUTF(env, line);
			jthrowable pendingEx = (*env)->ExceptionOccurred(env);
			if (!pendingEx) {
				(*env)->CallStaticVoidMethod(env, jniClass, directorLogMethod, self, (jint) level, msg);
				if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
			}
			(*env)->DeleteLocalRef(env, msg);
			(*env)->DeleteLocalRef(env, self);
		}
	}
	if (attached) (*jvm)->DetachCurrentThread(jvm);
}

JNIEXPORT void JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_swig_1module_1init(JNIEnv *env, jclass cls)
{
	jniClass = (*env)->NewGlobalRef(env, cls);
	directorLogMethod = (*env)->GetStaticMethodID(env, cls, "SwigDirector_AdffmpegProxy_avlogCB",
			"(Luk/org/minerio/adffmpeg/AdffmpegProxy;ILjava/lang/String;)V");
}

/* ---------------------------------------------------------------- AdffmpegFrameInfo */

#define FI(ptr) ((FrameInfo *) (intptr_t) (ptr))

JNIEXPORT jint JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegFrameInfo_1width_1get(JNIEnv *env, jclass c, jlong p, jobject o) { return p ? FI(p)->width : 0; }
JNIEXPORT jint JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegFrameInfo_1height_1get(JNIEnv *env, jclass c, jlong p, jobject o) { return p ? FI(p)->height : 0; }
JNIEXPORT jint JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegFrameInfo_1format_1get(JNIEnv *env, jclass c, jlong p, jobject o) { return p ? FI(p)->format : 0; }
JNIEXPORT jboolean JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegFrameInfo_1isKey_1get(JNIEnv *env, jclass c, jlong p, jobject o) { return p ? FI(p)->isKey : JNI_FALSE; }
JNIEXPORT jint JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegFrameInfo_1scalingType_1get(JNIEnv *env, jclass c, jlong p, jobject o) { return p ? FI(p)->scalingType : 0; }

JNIEXPORT jlong JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_new_1AdffmpegFrameInfo_1_1SWIG_10(JNIEnv *env, jclass c)
{
	return (jlong) (intptr_t) calloc(1, sizeof(FrameInfo));
}

JNIEXPORT jlong JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_new_1AdffmpegFrameInfo_1_1SWIG_11(JNIEnv *env, jclass c, jint w, jint h, jint f, jboolean key, jint scale)
{
	FrameInfo *fi = calloc(1, sizeof(FrameInfo));
	fi->width = w;
	fi->height = h;
	fi->format = f;
	fi->isKey = key;
	fi->scalingType = scale;
	return (jlong) (intptr_t) fi;
}

JNIEXPORT void JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegFrameInfo_1clear(JNIEnv *env, jclass c, jlong p, jobject o)
{
	if (p) memset(FI(p), 0, sizeof(FrameInfo));
}

JNIEXPORT void JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_delete_1AdffmpegFrameInfo(JNIEnv *env, jclass c, jlong p)
{
	free(FI(p));
}

/* ---------------------------------------------------------------- AdffmpegEncoderParams */

#define EP(ptr) ((EncParams *) (intptr_t) (ptr))

#define STR_FIELD(name) \
JNIEXPORT void JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegEncoderParams_1##name##_1set(JNIEnv *env, jclass c, jlong p, jobject o, jstring v) \
{ if (!p) return; free(EP(p)->name); EP(p)->name = dupJString(env, v); } \
JNIEXPORT jstring JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegEncoderParams_1##name##_1get(JNIEnv *env, jclass c, jlong p, jobject o) \
{ return (p && EP(p)->name) ? (*env)->NewStringUTF(env, EP(p)->name) : NULL; }

#define INT_FIELD(name, jname) \
JNIEXPORT void JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegEncoderParams_1##jname##_1set(JNIEnv *env, jclass c, jlong p, jobject o, jint v) \
{ if (p) EP(p)->name = v; } \
JNIEXPORT jint JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegEncoderParams_1##jname##_1get(JNIEnv *env, jclass c, jlong p, jobject o) \
{ return p ? EP(p)->name : 0; }

STR_FIELD(filename)
STR_FIELD(container)
STR_FIELD(inVideoCodec)
STR_FIELD(outVideoCodec)
STR_FIELD(pixelFormat)
STR_FIELD(audioCodec)
INT_FIELD(width, width)
INT_FIELD(height, height)
INT_FIELD(videoBitrate, videoBitrate)
INT_FIELD(videoMaxrate, videoMaxrate)
INT_FIELD(videoMinrate, videoMinrate)
INT_FIELD(bufsize, bufsize)
INT_FIELD(packetsize, packetsize)
INT_FIELD(muxrate, muxrate)
INT_FIELD(timeBaseNum, timeBaseNum)
INT_FIELD(timeBaseDen, timeBaseDen)
INT_FIELD(gop_size, gop_1size)
INT_FIELD(audioBitrate, audioBitrate)
INT_FIELD(audioFreq, audioFreq)
INT_FIELD(audioChannels, audioChannels)
INT_FIELD(inAudioFreq, inAudioFreq)

JNIEXPORT jlong JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_new_1AdffmpegEncoderParams(JNIEnv *env, jclass c)
{
	return (jlong) (intptr_t) calloc(1, sizeof(EncParams));
}

JNIEXPORT void JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_delete_1AdffmpegEncoderParams(JNIEnv *env, jclass c, jlong p)
{
	EncParams *e = EP(p);
	if (!e) return;
	free(e->filename);
	free(e->container);
	free(e->inVideoCodec);
	free(e->outVideoCodec);
	free(e->pixelFormat);
	free(e->audioCodec);
	free(e);
}

/* ---------------------------------------------------------------- AdffmpegProxy: statics */

#define PX(ptr) ((Proxy *) (intptr_t) (ptr))

JNIEXPORT jint JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegProxy_1nativeLoaded_1get(JNIEnv *env, jclass c)
{
	return 1;
}

JNIEXPORT void JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegProxy_1ffmpegInit(JNIEnv *env, jclass c)
{
	/* Codecs and formats register themselves in this FFmpeg; only the log hook is set up */
	av_log_set_callback(logCallback);
}

JNIEXPORT jint JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegProxy_1getWrapperVersion(JNIEnv *env, jclass c, jobject sbuf)
{
	appendToBuffer(env, sbuf, WRAPPER_VERSION);
	return (jint) strlen(WRAPPER_VERSION);
}

JNIEXPORT jint JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegProxy_1getAdffmpegVersion(JNIEnv *env, jclass c, jobject sbuf)
{
	const char *v = av_version_info();
	appendToBuffer(env, sbuf, v);
	return (jint) strlen(v);
}

JNIEXPORT jint JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegProxy_1getInputBufferPaddingSize(JNIEnv *env, jclass c)
{
	return AV_INPUT_BUFFER_PADDING_SIZE;
}

JNIEXPORT jint JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegProxy_1av_1get_1pix_1fmt(JNIEnv *env, jclass c, jstring name)
{
	const char *n;
	int r;
	if (!name) return AV_PIX_FMT_NONE;
	n = (*env)->GetStringUTFChars(env, name, NULL);
	r = av_get_pix_fmt(n);
	(*env)->ReleaseStringUTFChars(env, name, n);
	return r;
}

JNIEXPORT jint JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegProxy_1av_1get_1pix_1fmt_1name(JNIEnv *env, jclass c, jobject sbuf, jint fmt)
{
	const char *n = av_get_pix_fmt_name(fmt);
	if (!n) return -1;
	appendToBuffer(env, sbuf, n);
	return (jint) strlen(n);
}

JNIEXPORT jint JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegProxy_1av_1get_1bits_1per_1pixel(JNIEnv *env, jclass c, jint fmt)
{
	const AVPixFmtDescriptor *d = av_pix_fmt_desc_get(fmt);
	return d ? av_get_bits_per_pixel(d) : 0;
}

/* ---------------------------------------------------------------- AdffmpegProxy: life cycle */

static int setOutFormats(JNIEnv *env, Proxy *p, jobjectArray fmts, int count)
{
	int i, n = 0;
	jsize len = fmts ? (*env)->GetArrayLength(env, fmts) : 0;
	if (count > len) count = len;
	for (i = 0; i < count && n < MAX_OUT_FORMATS; i++) {
		jstring s = (*env)->GetObjectArrayElement(env, fmts, i);
		char *c = dupJString(env, s);
		int f = c ? av_get_pix_fmt(c) : AV_PIX_FMT_NONE;
		free(c);
		(*env)->DeleteLocalRef(env, s);
		if (f != AV_PIX_FMT_NONE) p->outFormats[n++] = f;
	}
	p->numOutFormats = n;
	return n;
}

static Proxy *newProxy(void)
{
	Proxy *p = calloc(1, sizeof(Proxy));
	p->scalerW = 1;
	p->scalerH = 1;
	p->lastVpts = -1;
	return p;
}

static int openDecoder(Proxy *p, const char *codecName)
{
	const AVCodec *codec = avcodec_find_decoder_by_name(codecName);
	if (!codec) return AVERROR_DECODER_NOT_FOUND;
	if (p->dec) avcodec_free_context(&p->dec);
	p->dec = avcodec_alloc_context3(codec);
	p->dec->opaque = p;
	p->dec->thread_count = 1;
	p->dec->flags |= AV_CODEC_FLAG_LOW_DELAY;
	if (!p->frame) p->frame = av_frame_alloc();
	free(p->pending);
	p->pending = NULL;
	p->pendingSize = 0;
	return avcodec_open2(p->dec, codec, NULL);
}

JNIEXPORT jlong JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_new_1AdffmpegProxy_1_1SWIG_10(JNIEnv *env, jclass c, jstring fmt)
{
	Proxy *p = newProxy();
	char *f = dupJString(env, fmt);
	int pf = f ? av_get_pix_fmt(f) : AV_PIX_FMT_NONE;
	free(f);
	if (pf != AV_PIX_FMT_NONE) {
		p->outFormats[0] = pf;
		p->numOutFormats = 1;
	}
	return (jlong) (intptr_t) p;
}

JNIEXPORT jlong JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_new_1AdffmpegProxy_1_1SWIG_11(JNIEnv *env, jclass c, jobjectArray fmts, jint count)
{
	Proxy *p = newProxy();
	if (setOutFormats(env, p, fmts, count) == 0) {
		free(p);
		throwRuntime(env, "No known output pixel format");
		return 0;
	}
	return (jlong) (intptr_t) p;
}

JNIEXPORT jlong JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_new_1AdffmpegProxy_1_1SWIG_12(JNIEnv *env, jclass c, jstring codec, jstring fmt)
{
	Proxy *p = newProxy();
	char *cn = dupJString(env, codec);
	char *f = dupJString(env, fmt);
	int pf = f ? av_get_pix_fmt(f) : AV_PIX_FMT_NONE;
	int err = cn ? openDecoder(p, cn) : AVERROR_DECODER_NOT_FOUND;
	free(f);
	if (pf != AV_PIX_FMT_NONE) {
		p->outFormats[0] = pf;
		p->numOutFormats = 1;
	}
	if (err < 0) {
		char msg[256];
		snprintf(msg, sizeof(msg), "Cannot open decoder %s: %s", cn ? cn : "(null)", av_err2str(err));
		free(cn);
		if (p->dec) avcodec_free_context(&p->dec);
		av_frame_free(&p->frame);
		free(p);
		throwRuntime(env, msg);
		return 0;
	}
	free(cn);
	return (jlong) (intptr_t) p;
}

static void freePacketQueue(AVPacket **q, int *len)
{
	int i;
	for (i = 0; i < *len; i++) av_packet_free(&q[i]);
	*len = 0;
}

static void closeEncoder(Proxy *p)
{
	if (p->oc) {
		if (!p->headerWritten && avformat_write_header(p->oc, NULL) >= 0) p->headerWritten = 1;
		if (p->headerWritten) {
			int i;
			for (i = 0; i < p->pendingMuxLen; i++) {
				av_packet_rescale_ts(p->pendingMux[i], p->pendingMux[i]->time_base, p->ast->time_base);
				av_interleaved_write_frame(p->oc, p->pendingMux[i]);
			}
			av_write_trailer(p->oc);
		}
		if (!(p->oc->oformat->flags & AVFMT_NOFILE)) avio_closep(&p->oc->pb);
		avformat_free_context(p->oc);
		p->oc = NULL;
		p->vst = p->ast = NULL;
	}
	freePacketQueue(p->pendingMux, &p->pendingMuxLen);
	freePacketQueue(p->aqueue, &p->aqueueLen);
	avcodec_free_context(&p->venc);
	avcodec_free_context(&p->aenc);
	sws_freeContext(p->encSws);
	p->encSws = NULL;
	swr_free(&p->swr);
	if (p->fifo) av_audio_fifo_free(p->fifo);
	p->fifo = NULL;
	av_freep(&p->lastPkt);
	p->lastPktSize = p->lastPktCap = 0;
	p->headerWritten = 0;
	free(p->deferred.outVideoCodec);
	free(p->deferred.pixelFormat);
	memset(&p->deferred, 0, sizeof(p->deferred));
	p->hasDeferred = 0;
}

static void closeProxy(Proxy *p)
{
	avcodec_free_context(&p->dec);
	av_frame_free(&p->frame);
	sws_freeContext(p->sws);
	p->sws = NULL;
	free(p->pending);
	p->pending = NULL;
	p->pendingSize = 0;
	closeEncoder(p);
}

JNIEXPORT void JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_delete_1AdffmpegProxy(JNIEnv *env, jclass c, jlong ptr)
{
	Proxy *p = PX(ptr);
	if (!p) return;
	closeProxy(p);
	if (p->self) (*env)->DeleteWeakGlobalRef(env, p->self);
	free(p);
}

JNIEXPORT void JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegProxy_1director_1connect(JNIEnv *env, jclass c, jobject obj, jlong ptr, jboolean memOwn, jboolean weak)
{
	Proxy *p = PX(ptr);
	if (!p) return;
	if (p->self) (*env)->DeleteWeakGlobalRef(env, p->self);
	/* always weak: a strong ref from native memory would keep the Java object from being freed */
	p->self = (*env)->NewWeakGlobalRef(env, obj);
}

JNIEXPORT void JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegProxy_1change_1ownership(JNIEnv *env, jclass c, jobject obj, jlong ptr, jboolean take)
{
	/* the native object keeps only a weak reference either way */
}

JNIEXPORT void JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegProxy_1avlogCB(JNIEnv *env, jclass c, jlong ptr, jobject o, jint level, jstring msg)
{
	char *m = dupJString(env, msg);
	if (m && level <= av_log_get_level()) fputs(m, stderr);
	free(m);
}

JNIEXPORT void JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegProxy_1avlogCBSwigExplicitAdffmpegProxy(JNIEnv *env, jclass c, jlong ptr, jobject o, jint level, jstring msg)
{
	Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegProxy_1avlogCB(env, c, ptr, o, level, msg);
}

/* ---------------------------------------------------------------- AdffmpegProxy: decoding */

JNIEXPORT void JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegProxy_1openDecoder(JNIEnv *env, jclass c, jlong ptr, jobject o, jstring codec)
{
	Proxy *p = PX(ptr);
	char *cn = dupJString(env, codec);
	int err;
	if (!p || !cn) {
		free(cn);
		throwRuntime(env, "No decoder named");
		return;
	}
	err = openDecoder(p, cn);
	if (err < 0) {
		char msg[256];
		snprintf(msg, sizeof(msg), "Cannot open decoder %s: %s", cn, av_err2str(err));
		throwRuntime(env, msg);
	}
	free(cn);
}

JNIEXPORT void JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegProxy_1close(JNIEnv *env, jclass c, jlong ptr, jobject o)
{
	if (ptr) closeProxy(PX(ptr));
}

JNIEXPORT void JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegProxy_1setOutputPixelFormats(JNIEnv *env, jclass c, jlong ptr, jobject o, jint count, jobjectArray fmts)
{
	Proxy *p = PX(ptr);
	if (!p) return;
	setOutFormats(env, p, fmts, count);
	free(p->pending);
	p->pending = NULL;
	p->pendingSize = 0;
}

JNIEXPORT void JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegProxy_1setScalers(JNIEnv *env, jclass c, jlong ptr, jobject o, jint w, jint h)
{
	Proxy *p = PX(ptr);
	if (!p) return;
	p->scalerW = w > 0 ? w : 1;
	p->scalerH = h > 0 ? h : 1;
}

JNIEXPORT jint JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegProxy_1getScalerW(JNIEnv *env, jclass c, jlong ptr, jobject o) { return ptr ? PX(ptr)->scalerW : 1; }
JNIEXPORT jint JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegProxy_1getScalerH(JNIEnv *env, jclass c, jlong ptr, jobject o) { return ptr ? PX(ptr)->scalerH : 1; }

JNIEXPORT jint JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegProxy_1getWidth_1_1SWIG_10(JNIEnv *env, jclass c, jlong ptr, jobject o, jint withPadding)
{
	Proxy *p = PX(ptr);
	if (!p || !p->dec) return 0;
	return withPadding ? p->dec->coded_width : p->lastWidth;
}

JNIEXPORT jint JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegProxy_1getWidth_1_1SWIG_11(JNIEnv *env, jclass c, jlong ptr, jobject o)
{
	return ptr ? PX(ptr)->lastWidth : 0;
}

JNIEXPORT jint JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegProxy_1getHeight_1_1SWIG_10(JNIEnv *env, jclass c, jlong ptr, jobject o, jint withPadding)
{
	Proxy *p = PX(ptr);
	if (!p || !p->dec) return 0;
	return withPadding ? p->dec->coded_height : p->lastHeight;
}

JNIEXPORT jint JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegProxy_1getHeight_1_1SWIG_11(JNIEnv *env, jclass c, jlong ptr, jobject o)
{
	return ptr ? PX(ptr)->lastHeight : 0;
}

JNIEXPORT jint JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegProxy_1getFormat(JNIEnv *env, jclass c, jlong ptr, jobject o)
{
	return ptr ? PX(ptr)->lastFormat : AV_PIX_FMT_NONE;
}

/* Copies a kept result into a Java array if it fits; returns the result size either way. */
static int handOver(JNIEnv *env, jbyteArray out, uint8_t **data, int *size)
{
	int n = *size;
	if (out && (*env)->GetArrayLength(env, out) >= n) {
		(*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *) *data);
		free(*data);
		*data = NULL;
		*size = 0;
	}
	return n;
}

static enum AVPixelFormat unjpeg(enum AVPixelFormat f, int *fullRange)
{
	*fullRange = 1;
	switch (f) {
	case AV_PIX_FMT_YUVJ420P: return AV_PIX_FMT_YUV420P;
	case AV_PIX_FMT_YUVJ422P: return AV_PIX_FMT_YUV422P;
	case AV_PIX_FMT_YUVJ444P: return AV_PIX_FMT_YUV444P;
	case AV_PIX_FMT_YUVJ440P: return AV_PIX_FMT_YUV440P;
	case AV_PIX_FMT_YUVJ411P: return AV_PIX_FMT_YUV411P;
	default: *fullRange = 0; return f;
	}
}

/* Converts/scales a picture into a newly allocated packed buffer; returns its size or < 0. */
static int convertPicture(struct SwsContext **ctx, const uint8_t *const srcData[4], const int srcLines[4],
		int sw, int sh, enum AVPixelFormat sf, int srcFullRange,
		int dw, int dh, enum AVPixelFormat df, int flags, uint8_t **outBuf)
{
	uint8_t *dstData[4];
	int dstLines[4];
	int size, ret, dstFull;
	enum AVPixelFormat sfx = unjpeg(sf, &ret);
	srcFullRange |= ret;
	df = unjpeg(df, &dstFull);
	size = av_image_get_buffer_size(df, dw, dh, 1);
	if (size < 0) return size;
	*ctx = sws_getCachedContext(*ctx, sw, sh, sfx, dw, dh, df, flags, NULL, NULL, NULL);
	if (!*ctx) return AVERROR(EINVAL);
	{
		int *inv, *tab, srcRange, dstRange, brightness, contrast, saturation;
		if (sws_getColorspaceDetails(*ctx, &inv, &srcRange, &tab, &dstRange, &brightness, &contrast, &saturation) >= 0)
			sws_setColorspaceDetails(*ctx, inv, srcFullRange, tab, dstFull, brightness, contrast, saturation);
	}
	*outBuf = malloc(size);
	if (!*outBuf) return AVERROR(ENOMEM);
	av_image_fill_arrays(dstData, dstLines, *outBuf, df, dw, dh, 1);
	ret = sws_scale(*ctx, srcData, srcLines, 0, sh, dstData, dstLines);
	if (ret < 0) {
		free(*outBuf);
		*outBuf = NULL;
		return ret;
	}
	return size;
}

JNIEXPORT jint JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegProxy_1decodePacket(JNIEnv *env, jclass c, jlong ptr, jobject o,
		jbyteArray in, jint inSize, jbyteArray out, jlong infoPtr, jobject infoObj)
{
	Proxy *p = PX(ptr);
	FrameInfo *info = FI(infoPtr);
	AVPacket *pkt;
	int ret, got = 0, i, outFmt;

	if (!p || !p->dec) {
		throwRuntime(env, "Decoder not open");
		return -1;
	}
	if (info) memset(info, 0, sizeof(*info));

	/* a result kept from the last call because the output array was too small */
	if (p->pending) {
		if (info) {
			info->width = p->lastWidth;
			info->height = p->lastHeight;
			info->format = p->lastFormat;
			info->isKey = p->frame->key_frame ? JNI_TRUE : JNI_FALSE;
		}
		return handOver(env, out, &p->pending, &p->pendingSize);
	}
	if (!in || inSize <= 0 || inSize > (*env)->GetArrayLength(env, in)) return AVERROR(EINVAL);

	pkt = av_packet_alloc();
	if (!pkt || av_new_packet(pkt, inSize) < 0) {
		av_packet_free(&pkt);
		return AVERROR(ENOMEM);
	}
	(*env)->GetByteArrayRegion(env, in, 0, inSize, (jbyte *) pkt->data);
	ret = avcodec_send_packet(p->dec, pkt);
	av_packet_free(&pkt);
	if (ret < 0 && ret != AVERROR(EAGAIN)) return ret;

	for (;;) {
		AVFrame *f = av_frame_alloc();
		ret = avcodec_receive_frame(p->dec, f);
		if (ret < 0) {
			av_frame_free(&f);
			break;
		}
		av_frame_unref(p->frame);
		av_frame_move_ref(p->frame, f);
		av_frame_free(&f);
		got = 1;
	}
	if (!got) return (ret == AVERROR(EAGAIN) || ret == AVERROR_EOF) ? 0 : ret;

	/* the decoder's own format if it is wanted, else the first wanted one */
	outFmt = p->numOutFormats > 0 ? p->outFormats[0] : p->frame->format;
	for (i = 0; i < p->numOutFormats; i++) {
		if (p->outFormats[i] == p->frame->format) outFmt = p->frame->format;
	}

	p->lastWidth = p->frame->width / p->scalerW;
	p->lastHeight = p->frame->height / p->scalerH;
	p->lastFormat = outFmt;
	ret = convertPicture(&p->sws, (const uint8_t *const *) p->frame->data, p->frame->linesize,
			p->frame->width, p->frame->height, p->frame->format, p->frame->color_range == AVCOL_RANGE_JPEG,
			p->lastWidth, p->lastHeight, outFmt, SWS_BILINEAR, &p->pending);
	if (ret < 0) return ret;
	p->pendingSize = ret;
	if (info) {
		info->width = p->lastWidth;
		info->height = p->lastHeight;
		info->format = outFmt;
		info->isKey = (p->frame->key_frame || p->frame->pict_type == AV_PICTURE_TYPE_I) ? JNI_TRUE : JNI_FALSE;
	}
	return handOver(env, out, &p->pending, &p->pendingSize);
}

JNIEXPORT jint JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegProxy_1resizeImage(JNIEnv *env, jclass c, jlong ptr, jobject o,
		jbyteArray in, jint inSize, jlong inInfoPtr, jobject inInfoObj, jbyteArray out, jlong outInfoPtr, jobject outInfoObj)
{
	Proxy *p = PX(ptr);
	FrameInfo *ii = FI(inInfoPtr), *oi = FI(outInfoPtr);
	uint8_t *src, *dst = NULL;
	const uint8_t *srcData[4];
	int srcLines[4], need, ret, flags;

	if (!p || !ii || !oi || !in) return AVERROR(EINVAL);
	need = av_image_get_buffer_size(ii->format, ii->width, ii->height, 1);
	if (need < 0) return need;
	if (inSize < need || (*env)->GetArrayLength(env, in) < need) return AVERROR(EINVAL);
	ret = av_image_get_buffer_size(oi->format, oi->width, oi->height, 1);
	if (ret < 0) return ret;
	if (!out || (*env)->GetArrayLength(env, out) < ret) return ret;

	src = (uint8_t *) (*env)->GetByteArrayElements(env, in, NULL);
	av_image_fill_arrays((uint8_t **) srcData, srcLines, src, ii->format, ii->width, ii->height, 1);
	/* the output's scaling type is taken as swscale flags; 0 means bilinear */
	flags = oi->scalingType > 0 ? oi->scalingType : SWS_BILINEAR;
	ret = convertPicture(&p->sws, srcData, srcLines, ii->width, ii->height, ii->format, 0,
			oi->width, oi->height, oi->format, flags, &dst);
	(*env)->ReleaseByteArrayElements(env, in, (jbyte *) src, JNI_ABORT);
	if (ret < 0) return ret;
	(*env)->SetByteArrayRegion(env, out, 0, ret, (const jbyte *) dst);
	free(dst);
	return ret;
}

/* ---------------------------------------------------------------- AdffmpegProxy: encoding */

static int isKeyPacket(enum AVCodecID id, const uint8_t *d, int n)
{
	int i;
	switch (id) {
	case AV_CODEC_ID_MPEG4:
		for (i = 0; i + 4 < n; i++)
			if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1 && d[i + 3] == 0xB6) return (d[i + 4] >> 6) == 0;
		return 0;
	case AV_CODEC_ID_H264:
		for (i = 0; i + 3 < n; i++)
			if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1 && ((d[i + 3] & 0x1F) == 5 || (d[i + 3] & 0x1F) == 7)) return 1;
		return 0;
	case AV_CODEC_ID_MPEG1VIDEO:
	case AV_CODEC_ID_MPEG2VIDEO:
		for (i = 0; i + 5 < n; i++)
			if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1 && d[i + 3] == 0) return ((d[i + 5] >> 3) & 7) == 1;
		return 0;
	default:
		return 1;
	}
}

JNIEXPORT jint JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegProxy_1setupRemux(JNIEnv *env, jclass c, jlong ptr, jobject o, jlong ep, jobject epo)
{
	Proxy *p = PX(ptr);
	EncParams *e = EP(ep);
	const AVCodec *in;
	int ret;

	if (!p || !e || !e->filename) return AVERROR(EINVAL);
	closeEncoder(p);
	ret = avformat_alloc_output_context2(&p->oc, NULL, e->container, e->filename);
	if (ret < 0) return ret;
	p->oc->opaque = p;
	if (e->packetsize > 0) p->oc->packet_size = e->packetsize;
	if (e->muxrate > 0) av_opt_set_int(p->oc, "muxrate", e->muxrate, AV_OPT_SEARCH_CHILDREN);

	p->vst = avformat_new_stream(p->oc, NULL);
	if (!p->vst) return AVERROR(ENOMEM);
	p->vTbNum = e->timeBaseNum > 0 ? e->timeBaseNum : 1;
	p->vTbDen = e->timeBaseDen > 0 ? e->timeBaseDen : 25;
	p->vst->time_base = (AVRational) { p->vTbNum, p->vTbDen };
	p->vst->codecpar->codec_type = AVMEDIA_TYPE_VIDEO;
	in = e->inVideoCodec ? avcodec_find_decoder_by_name(e->inVideoCodec) : NULL;
	p->vst->codecpar->codec_id = in ? in->id : AV_CODEC_ID_NONE;
	if (e->width > 0 && e->height > 0) {
		p->vst->codecpar->width = e->width;
		p->vst->codecpar->height = e->height;
	}

	if (!(p->oc->oformat->flags & AVFMT_NOFILE)) {
		ret = avio_open(&p->oc->pb, e->filename, AVIO_FLAG_WRITE);
		if (ret < 0) return ret;
	}
	p->vframes = 0;
	p->firstTsSet = 0;
	p->lastVpts = -1;
	p->aencPts = p->amuxPts = 0;
	return 0;
}

/* an encoder by its own name ("mpeg4", "libx264") or by its codec's name ("h264") */
static const AVCodec *findEncoder(const char *name)
{
	const AVCodec *codec;
	const AVCodecDescriptor *d;
	if (!name) return NULL;
	codec = avcodec_find_encoder_by_name(name);
	if (codec) return codec;
	d = avcodec_descriptor_get_by_name(name);
	return d ? avcodec_find_encoder(d->id) : NULL;
}

static int openVideoEncoder(Proxy *p, EncParams *e, int w, int h)
{
	const AVCodec *codec = findEncoder(e->outVideoCodec);
	AVCodecContext *v;
	int ret;
	if (!codec) return AVERROR_ENCODER_NOT_FOUND;
	v = avcodec_alloc_context3(codec);
	v->opaque = p;
	v->width = w;
	v->height = h;
	v->time_base = (AVRational) { p->vTbNum, p->vTbDen };
	v->framerate = (AVRational) { p->vTbDen, p->vTbNum };
	v->pix_fmt = e->pixelFormat ? av_get_pix_fmt(e->pixelFormat) : AV_PIX_FMT_NONE;
	if (v->pix_fmt == AV_PIX_FMT_NONE) v->pix_fmt = codec->pix_fmts ? codec->pix_fmts[0] : AV_PIX_FMT_YUV420P;
	if (e->videoBitrate > 0) v->bit_rate = e->videoBitrate;
	if (e->videoMaxrate > 0) v->rc_max_rate = e->videoMaxrate;
	if (e->videoMinrate > 0) v->rc_min_rate = e->videoMinrate;
	if (e->bufsize > 0) v->rc_buffer_size = e->bufsize;
	if (e->gop_size > 0) v->gop_size = e->gop_size;
	v->max_b_frames = 0;
	v->thread_count = 1;
	/* one packet out for each frame in, as encodeVideo hands back */
	if (v->priv_data) av_opt_set(v->priv_data, "tune", "zerolatency", 0);
	if (p->oc->oformat->flags & AVFMT_GLOBALHEADER) v->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
	ret = avcodec_open2(v, codec, NULL);
	if (ret < 0) {
		avcodec_free_context(&v);
		return ret;
	}
	p->venc = v;
	ret = avcodec_parameters_from_context(p->vst->codecpar, v);
	p->vst->time_base = v->time_base;
	return ret;
}

JNIEXPORT jint JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegProxy_1setupVideoEncoder(JNIEnv *env, jclass c, jlong ptr, jobject o, jlong ep, jobject epo)
{
	Proxy *p = PX(ptr);
	EncParams *e = EP(ep);
	if (!p || !e || !p->oc) return AVERROR(EINVAL);
	if (!findEncoder(e->outVideoCodec)) return AVERROR_ENCODER_NOT_FOUND;
	p->vst->codecpar->codec_id = findEncoder(e->outVideoCodec)->id;
	if (e->width > 0 && e->height > 0) return openVideoEncoder(p, e, e->width, e->height);
	/* size unknown yet (-1): opened on the first frame, at the frame's size */
	p->deferred = *e;
	p->deferred.filename = p->deferred.container = p->deferred.inVideoCodec = p->deferred.audioCodec = NULL;
	p->deferred.outVideoCodec = strdup(e->outVideoCodec);
	p->deferred.pixelFormat = e->pixelFormat ? strdup(e->pixelFormat) : NULL;
	p->hasDeferred = 1;
	return 0;
}

static int chooseSampleRate(const AVCodec *codec, int want)
{
	const int *r = codec->supported_samplerates;
	int best = want;
	if (!r) return want;
	best = r[0];
	for (; *r; r++) {
		if (*r == want) return want;
		if (abs(*r - want) < abs(best - want)) best = *r;
	}
	return best;
}

JNIEXPORT jint JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegProxy_1setupAudioEncoder(JNIEnv *env, jclass c, jlong ptr, jobject o, jlong ep, jobject epo)
{
	Proxy *p = PX(ptr);
	EncParams *e = EP(ep);
	const AVCodec *codec;
	AVCodecContext *a;
	AVChannelLayout inLayout = AV_CHANNEL_LAYOUT_MONO;
	int ret, inRate, channels;

	if (!p || !e || !p->oc) return AVERROR(EINVAL);
	codec = findEncoder(e->audioCodec ? e->audioCodec : "ac3");
	if (!codec) return AVERROR_ENCODER_NOT_FOUND;
	inRate = e->inAudioFreq > 0 ? e->inAudioFreq : (e->audioFreq > 0 ? e->audioFreq : 8000);
	channels = e->audioChannels > 0 ? e->audioChannels : 1;
	if (channels > 2) channels = 2;

	a = avcodec_alloc_context3(codec);
	a->opaque = p;
	a->sample_fmt = codec->sample_fmts ? codec->sample_fmts[0] : AV_SAMPLE_FMT_FLTP;
	a->sample_rate = chooseSampleRate(codec, e->audioFreq > 0 ? e->audioFreq : inRate);
	av_channel_layout_default(&a->ch_layout, channels);
	if (e->audioBitrate > 0) a->bit_rate = e->audioBitrate;
	a->time_base = (AVRational) { 1, a->sample_rate };
	if (p->oc->oformat->flags & AVFMT_GLOBALHEADER) a->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
	ret = avcodec_open2(a, codec, NULL);
	if (ret < 0) {
		avcodec_free_context(&a);
		return ret;
	}
	p->aenc = a;

	p->ast = avformat_new_stream(p->oc, NULL);
	if (!p->ast) return AVERROR(ENOMEM);
	p->ast->time_base = a->time_base;
	ret = avcodec_parameters_from_context(p->ast->codecpar, a);
	if (ret < 0) return ret;

	/* input: the 16 bit mono PCM of ADPCMCodec.decodeLE at the input rate */
	ret = swr_alloc_set_opts2(&p->swr, &a->ch_layout, a->sample_fmt, a->sample_rate,
			&inLayout, AV_SAMPLE_FMT_S16, inRate, 0, NULL);
	if (ret < 0 || (ret = swr_init(p->swr)) < 0) return ret;
	p->fifo = av_audio_fifo_alloc(a->sample_fmt, channels, a->frame_size > 0 ? a->frame_size * 4 : 4096);
	return p->fifo ? 0 : AVERROR(ENOMEM);
}

static int keepLastPacket(Proxy *p, AVPacket *pkt)
{
	if (pkt->size > p->lastPktCap) {
		av_freep(&p->lastPkt);
		p->lastPkt = av_malloc(pkt->size);
		if (!p->lastPkt) return AVERROR(ENOMEM);
		p->lastPktCap = pkt->size;
	}
	memcpy(p->lastPkt, pkt->data, pkt->size);
	p->lastPktSize = pkt->size;
	p->lastPktKey = (pkt->flags & AV_PKT_FLAG_KEY) != 0;
	return pkt->size;
}

JNIEXPORT jint JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegProxy_1encodeVideo(JNIEnv *env, jclass c, jlong ptr, jobject o,
		jbyteArray in, jbyteArray out, jint w, jint h, jstring fmtName)
{
	Proxy *p = PX(ptr);
	AVFrame *f;
	AVPacket *pkt;
	uint8_t *src;
	const uint8_t *srcData[4];
	int srcLines[4], need, ret, sf;
	char *fn;

	if (!p || !p->oc) return AVERROR(EINVAL);
	if (!in) {
		/* hand over the last packet again, into a bigger array */
		if (!p->lastPkt) return 0;
		if (out && (*env)->GetArrayLength(env, out) >= p->lastPktSize)
			(*env)->SetByteArrayRegion(env, out, 0, p->lastPktSize, (const jbyte *) p->lastPkt);
		return p->lastPktSize;
	}
	if (!p->venc) {
		if (!p->hasDeferred || w <= 0 || h <= 0) return AVERROR(EINVAL);
		ret = openVideoEncoder(p, &p->deferred, w, h);
		if (ret < 0) return ret;
	}
	fn = dupJString(env, fmtName);
	sf = fn ? av_get_pix_fmt(fn) : AV_PIX_FMT_NONE;
	free(fn);
	if (sf == AV_PIX_FMT_NONE) return AVERROR(EINVAL);
	need = av_image_get_buffer_size(sf, w, h, 1);
	if (need < 0) return need;
	if ((*env)->GetArrayLength(env, in) < need) return AVERROR(EINVAL);

	f = av_frame_alloc();
	f->format = p->venc->pix_fmt;
	f->width = p->venc->width;
	f->height = p->venc->height;
	ret = av_frame_get_buffer(f, 0);
	if (ret < 0) {
		av_frame_free(&f);
		return ret;
	}
	src = (uint8_t *) (*env)->GetByteArrayElements(env, in, NULL);
	av_image_fill_arrays((uint8_t **) srcData, srcLines, src, sf, w, h, 1);
	p->encSws = sws_getCachedContext(p->encSws, w, h, sf, f->width, f->height, f->format, SWS_BICUBIC, NULL, NULL, NULL);
	if (p->encSws) sws_scale(p->encSws, srcData, srcLines, 0, h, f->data, f->linesize);
	(*env)->ReleaseByteArrayElements(env, in, (jbyte *) src, JNI_ABORT);
	if (!p->encSws) {
		av_frame_free(&f);
		return AVERROR(EINVAL);
	}
	f->pts = p->vframes++;
	ret = avcodec_send_frame(p->venc, f);
	av_frame_free(&f);
	if (ret < 0) return ret;

	pkt = av_packet_alloc();
	ret = avcodec_receive_packet(p->venc, pkt);
	if (ret == AVERROR(EAGAIN)) {
		av_packet_free(&pkt);
		return 0;
	}
	if (ret < 0) {
		av_packet_free(&pkt);
		return ret;
	}
	ret = keepLastPacket(p, pkt);
	av_packet_free(&pkt);
	if (ret > 0 && out && (*env)->GetArrayLength(env, out) >= ret)
		(*env)->SetByteArrayRegion(env, out, 0, ret, (const jbyte *) p->lastPkt);
	return ret;
}

static int writeHeaderIfReady(Proxy *p)
{
	int ret, i;
	if (p->headerWritten) return 0;
	ret = avformat_write_header(p->oc, NULL);
	if (ret < 0) return ret;
	p->headerWritten = 1;
	for (i = 0; i < p->pendingMuxLen; i++) {
		av_packet_rescale_ts(p->pendingMux[i], p->pendingMux[i]->time_base, p->ast->time_base);
		av_interleaved_write_frame(p->oc, p->pendingMux[i]);
	}
	freePacketQueue(p->pendingMux, &p->pendingMuxLen);
	return 0;
}

JNIEXPORT jint JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegProxy_1muxvideo(JNIEnv *env, jclass c, jlong ptr, jobject o,
		jlong ep, jobject epo, jlong timestamp, jint w, jint h, jbyteArray in, jint size)
{
	Proxy *p = PX(ptr);
	AVPacket *pkt;
	int64_t pts;
	int ret;

	if (!p || !p->oc || !p->vst || !in || size <= 0 || size > (*env)->GetArrayLength(env, in)) return AVERROR(EINVAL);
	if (!p->headerWritten) {
		if (!p->venc && w > 0 && h > 0) {
			p->vst->codecpar->width = w;
			p->vst->codecpar->height = h;
		}
		ret = writeHeaderIfReady(p);
		if (ret < 0) return ret;
	}
	if (!p->firstTsSet) {
		p->firstTs = timestamp;
		p->firstTsSet = 1;
	}
	pkt = av_packet_alloc();
	if (!pkt || av_new_packet(pkt, size) < 0) {
		av_packet_free(&pkt);
		return AVERROR(ENOMEM);
	}
	(*env)->GetByteArrayRegion(env, in, 0, size, (jbyte *) pkt->data);
	if (p->venc && p->lastPkt && size == p->lastPktSize && !memcmp(pkt->data, p->lastPkt, size)) {
		if (p->lastPktKey) pkt->flags |= AV_PKT_FLAG_KEY;
	} else if (isKeyPacket(p->vst->codecpar->codec_id, pkt->data, size)) {
		pkt->flags |= AV_PKT_FLAG_KEY;
	}
	pts = av_rescale_q(timestamp - p->firstTs, (AVRational) { 1, 1000 }, p->vst->time_base);
	if (pts <= p->lastVpts) pts = p->lastVpts + 1;
	p->lastVpts = pts;
	pkt->pts = pkt->dts = pts;
	pkt->stream_index = p->vst->index;
	ret = av_interleaved_write_frame(p->oc, pkt);
	av_packet_free(&pkt);
	return ret < 0 ? ret : size;
}

/* Encodes whole frames from the FIFO into the queue of encoded audio. */
static int encodeAudioFrames(Proxy *p)
{
	int fs = p->aenc->frame_size > 0 ? p->aenc->frame_size : 1024;
	while (av_audio_fifo_size(p->fifo) >= fs && p->aqueueLen < MAX_AUDIO_QUEUE) {
		AVFrame *f = av_frame_alloc();
		int ret;
		f->nb_samples = fs;
		f->format = p->aenc->sample_fmt;
		f->sample_rate = p->aenc->sample_rate;
		av_channel_layout_copy(&f->ch_layout, &p->aenc->ch_layout);
		ret = av_frame_get_buffer(f, 0);
		if (ret < 0) {
			av_frame_free(&f);
			return ret;
		}
		av_audio_fifo_read(p->fifo, (void **) f->data, fs);
		f->pts = p->aencPts;
		p->aencPts += fs;
		ret = avcodec_send_frame(p->aenc, f);
		av_frame_free(&f);
		if (ret < 0) return ret;
		for (;;) {
			AVPacket *pkt = av_packet_alloc();
			ret = avcodec_receive_packet(p->aenc, pkt);
			if (ret < 0 || p->aqueueLen >= MAX_AUDIO_QUEUE) {
				av_packet_free(&pkt);
				break;
			}
			p->aqueue[p->aqueueLen++] = pkt;
		}
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegProxy_1encodeAudio(JNIEnv *env, jclass c, jlong ptr, jobject o,
		jbyteArray in, jint inSize, jbyteArray out, jint channel, jlong ep, jobject epo)
{
	Proxy *p = PX(ptr);
	AVPacket *pkt;
	int ret, n;

	if (!p || !p->aenc || !p->swr) return AVERROR(EINVAL);
	if (in && inSize >= 2 && inSize <= (*env)->GetArrayLength(env, in)) {
		int inSamples = inSize / 2;
		int maxOut = swr_get_out_samples(p->swr, inSamples);
		uint8_t **conv = NULL;
		const uint8_t *src;
		ret = av_samples_alloc_array_and_samples(&conv, NULL, p->aenc->ch_layout.nb_channels, maxOut, p->aenc->sample_fmt, 0);
		if (ret < 0) return ret;
		src = (const uint8_t *) (*env)->GetByteArrayElements(env, in, NULL);
		n = swr_convert(p->swr, conv, maxOut, &src, inSamples);
		(*env)->ReleaseByteArrayElements(env, in, (jbyte *) src, JNI_ABORT);
		if (n > 0) av_audio_fifo_write(p->fifo, (void **) conv, n);
		av_freep(&conv[0]);
		av_freep(&conv);
		if (n < 0) return n;
	}
	ret = encodeAudioFrames(p);
	if (ret < 0) return ret;
	if (p->aqueueLen == 0) return 0;

	pkt = p->aqueue[0];
	n = pkt->size;
	if (!out || (*env)->GetArrayLength(env, out) < n) return AVERROR(ENOSPC);
	(*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *) pkt->data);
	av_packet_free(&p->aqueue[0]);
	memmove(p->aqueue, p->aqueue + 1, (p->aqueueLen - 1) * sizeof(AVPacket *));
	p->aqueueLen--;
	return n;
}

JNIEXPORT jint JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegProxy_1audioBlocksStillInQueue(JNIEnv *env, jclass c, jlong ptr, jobject o, jint channel)
{
	Proxy *p = PX(ptr);
	int fs;
	if (!p || !p->aenc) return 0;
	fs = p->aenc->frame_size > 0 ? p->aenc->frame_size : 1024;
	return (p->aqueueLen > 0 || (p->fifo && av_audio_fifo_size(p->fifo) >= fs)) ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_uk_org_minerio_adffmpeg_adffmpegJNI_AdffmpegProxy_1muxaudio(JNIEnv *env, jclass c, jlong ptr, jobject o,
		jint channel, jbyteArray in, jint size)
{
	Proxy *p = PX(ptr);
	AVPacket *pkt;
	int ret, fs;

	if (!p || !p->oc || !p->ast || !in || size <= 0 || size > (*env)->GetArrayLength(env, in)) return AVERROR(EINVAL);
	pkt = av_packet_alloc();
	if (!pkt || av_new_packet(pkt, size) < 0) {
		av_packet_free(&pkt);
		return AVERROR(ENOMEM);
	}
	(*env)->GetByteArrayRegion(env, in, 0, size, (jbyte *) pkt->data);
	fs = p->aenc && p->aenc->frame_size > 0 ? p->aenc->frame_size : 1536;
	pkt->time_base = (AVRational) { 1, p->aenc ? p->aenc->sample_rate : 48000 };
	pkt->pts = pkt->dts = p->amuxPts;
	pkt->duration = fs;
	pkt->flags |= AV_PKT_FLAG_KEY;
	pkt->stream_index = p->ast->index;
	p->amuxPts += fs;
	if (!p->headerWritten) {
		/* the picture size is not known before the first video frame: keep the packet */
		if (p->pendingMuxLen >= MAX_AUDIO_QUEUE) {
			av_packet_free(&pkt);
			return AVERROR(ENOSPC);
		}
		p->pendingMux[p->pendingMuxLen++] = pkt;
		return size;
	}
	av_packet_rescale_ts(pkt, pkt->time_base, p->ast->time_base);
	ret = av_interleaved_write_frame(p->oc, pkt);
	av_packet_free(&pkt);
	return ret < 0 ? ret : size;
}

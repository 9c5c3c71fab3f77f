/*
 * Exports a recorded index of partition files to one video file per camera. It first scans the
 * recordings, then re-reads every audio and video record and feeds it to an FFmpegEncoder for that
 * camera. call() needs its steps in a fixed order. checkWhichChannelsNeedTranscode fills the
 * shared per-camera maps and sets (resolutions, codec names, audio tracks, which cameras to
 * re-encode) and may switch parameters.outContainer. Only after that are the output paths built,
 * possibly through a save dialog, and the channel mask derived from the audio sets. Encoders are
 * created on a camera's first usable frame and closed after the last file, and the viewer is
 * paused at the start of the export.
 */
package uk.org.minerio.observer;

import fj.F;
import fj.data.Option;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

import uk.org.minerio.codecs.ADPCMCodec;
import uk.org.minerio.codecs.FFmpegEncoder;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.graphics.Dimension;
import uk.org.minerio.graphics.PixMap;
import uk.org.minerio.i18n.Common;
import uk.org.minerio.io.ImageBuffer;
import uk.org.minerio.io.ImageDecoder;
import uk.org.minerio.io.StopPipelineException;
import uk.org.minerio.io.file.AudioData;
import uk.org.minerio.io.file.Data;
import uk.org.minerio.io.file.FileCorruptException;
import uk.org.minerio.io.file.MasterIndexFile;
import uk.org.minerio.io.file.PartitionFile;
import uk.org.minerio.io.file.Record;
import uk.org.minerio.io.file.VideoData;
import uk.org.minerio.io.file.VideoFormat;
import uk.org.minerio.monitorablefutures.Monitorable;
import uk.org.minerio.monitorablefutures.MonitorableExecutorService;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.swing.State;
import uk.org.minerio.swing.Worker;
import uk.org.minerio.swingflow.Progress;
import uk.org.minerio.swingflow.Rerun;
import uk.org.minerio.swingflow.Stage;
import uk.org.minerio.swingflow.TypedStage;
import uk.org.minerio.util.MineRioLog;

/**
 * Runs as a monitorable task: in-progress and failure Progress values are offered to the inherited
 * updates queue during call, and the value call returns carries the final outcome.
 */
public class ParExport extends Monitorable<Progress<ParExport.Messages>> {

    private static final String EXT_MP4 = "mp4";
    private static final String EXT_AVI = "avi";
    /**
     * The DVD container writes ".mpg" files, whereas AVI and MP4 use their container name as the
     * extension (see getExtensionFromFormat).
     */
    private static final String EXT_DVD = "mpg";
    private static final String CONT_MP4 = "mp4";
    private static final String CONT_AVI = "avi";
    private static final String CONT_DVD = "dvd";
    /**
     * Supplies the viewer control that is paused for the export and restored afterwards.
     */
    private ControlSet controlSet;
    
    /**
     * Only assigned when a viewer control exists at call time; while it is null,
     * restorePlaybackState does nothing.
     */
    private State previousViewerState;

    /**
     * Progress labels for this stage; toString returns the display text, so REMUXING and
     * TRANSCODING show the same words.
     */
    enum Messages {
        CREATING_DVD_STRUCTURE(Common.CREATING_DVD_STRUCTURE), ERROR("Error"), COMPLETE(Common.COMPLETE), REMUXING("Converting"), TRANSCODING("Converting");

        private final String text;

        Messages(String s) {
            text = s;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    // Output codecs and the camera-associated audio channel flag
    private static final String forceTranscodeCodec = "mjpeg";
    /**
     * Codec used for re-encoded video when a camera changes resolution, mixes codecs or has an
     * unknown codec.
     */
    private static final String transcodeCodec = "mpeg4";
    /**
     * Bit set in a record's channel number when the audio belongs to one camera; the other bits
     * give that camera's number, e.g. channel 0x8003 is camera 3's own audio. Channels without
     * this bit are global audio, muxed into every exported camera.
     */
    private static final int CameraAssocAudioMask = 0x8000;

    /**
     * Export settings; outContainer is not final because the scan can switch it between "avi" and
     * "mp4", and its final value decides the file extensions and each encoder's container.
     */
    public static class Parameters {
        private final MasterIndexFile index;
        private final String outFilename;
        private String outContainer;
        /**
         * False unless setNtsc is called before call; the value is passed to every encoder.
         */
        private boolean isNtsc;
        /**
         * When set, the scan re-encodes every camera with the forced codec and switches to AVI,
         * except for DVD output, whose rule is checked first.
         */
        private boolean forceTranscode;

        public Parameters(MasterIndexFile index, String outFilename, String outContainer, boolean forceTranscode) {
            this.index = index;
            this.outFilename = outFilename;
            this.outContainer = outContainer;
            this.forceTranscode = forceTranscode;
            isNtsc = false;
        }

        public String getOutputFilename() {
            return outFilename;
        }

        public void setNtsc(boolean ntsc) {
            this.isNtsc = ntsc;
        }
    }

    // Mask for audio/video frames
    private final int audiovideo = 3079;

    private Parameters parameters = null;

    /**
     * Cameras whose video is decoded and re-encoded; cameras not in it have their compressed
     * frames copied into the output unchanged.
     */
    private Set<Integer> videoTranscode;
    /**
     * Per channel, the largest width and height seen during the scan; encoders created from video
     * frames are sized from it.
     */
    private Map<Integer, Dimension> cameraRes;
    /**
     * Camera numbers, with the flag bit removed, that have their own audio track.
     */
    private Set<Integer> camerasWithAudio;
    /**
     * Audio channel numbers without the camera flag; their samples go to every exported camera.
     */
    private Set<Integer> globalAudioChannels;
    /**
     * Sample rate of the most recently first-seen audio track, or 48000 after countAudioChannels
     * adds a track for a silent DVD camera; used when a video frame creates an encoder and for
     * generated silence.
     */
    private int inAudioFreq;
    /**
     * Codec name of the last frame seen per camera during the scan, handed to the encoder as its
     * input codec.
     */
    private Map<Integer, String> inputCodecNames;
    private Map<Integer, String> outputCodecNames;
    /**
     * Absolute output path per camera, built by generateOutputFilelist before any encoder exists.
     */
    private Map<Integer, String> outputFileList;
    /**
     * Timestamp of the last re-encoded frame per DVD camera without audio, so addSilence can size
     * the gap it fills.
     */
    Map<Integer, Long> lastFrameTime;

    /**
     * Scratch buffers reused for every frame; in copy mode vidEncodeBuf's buffer is pointed
     * straight at the source frame bytes instead of being filled.
     */
    private FFmpegEncoder.EncodeBuffer vidEncodeBuf;
    private FFmpegEncoder.EncodeBuffer audEncodeBuf;

    /**
     * Decodes every video frame so that its size and key-frame flag are known, even when the
     * compressed data is copied.
     */
    private ImageDecoder decoder;

    /**
     * Only allocates state; no file is read until getFileList or call runs the scan.
     */
    public ParExport(Parameters parameters, ControlSet cs)
    {
        this.parameters = parameters;
        this.controlSet = cs;

        videoTranscode = new HashSet<Integer>();
        cameraRes = new HashMap<Integer, Dimension>();
        camerasWithAudio = new HashSet<Integer>();
        globalAudioChannels = new HashSet<Integer>();
        inputCodecNames = new HashMap<Integer, String>();
        outputCodecNames = new HashMap<Integer, String>();
        outputFileList = new HashMap<Integer, String>();
        lastFrameTime = new HashMap<Integer, Long>();
        decoder = new ImageDecoder(new String[]{"yuv420p"});// Decoded pixmaps are requested in yuv420p.
        vidEncodeBuf = new FFmpegEncoder.EncodeBuffer();
        audEncodeBuf = new FFmpegEncoder.EncodeBuffer();
    }

    /**
     * Wraps this task as a rerunnable stage whose function ignores its component and returns this
     * instance. The label is chosen from outContainer as it stands now, before any scan can change
     * it.
     */
    public Stage stage(Option<Stage> next)
    {
        // Kept when outContainer matches none of the three known containers.
        String text = "Unknown";
        if (this.parameters.outContainer.equals(CONT_AVI)) {
            text = Common.AVI;
        } else if (this.parameters.outContainer.equals(CONT_MP4)) {
            text = Common.AVI;
        } else if (this.parameters.outContainer.equals(CONT_DVD)) {
            text = Common.BURNING_DVD;
        }
        return TypedStage.stage(Rerun.ALLOWED, text, new F<Component, Monitorable<Progress<Messages>>>() {

            @Override
            public Monitorable<Progress<Messages>> f(Component ignore)
            {
                return ParExport.this;
            }

        }, Arrays.asList(Messages.values()), Messages.ERROR, next);
    }

    /**
     * Runs the full scan and filename generation, so for non-DVD output the save dialog can appear
     * here too. Returns null when a file cannot be read or is corrupt. The scan fills the same
     * fields call uses; call scans and builds names again, and the sets absorb the repeats.
     */
    public String[] getFileList()
    {
        String[] filelist = null;
        try {
            Set<Integer> cameras = checkWhichChannelsNeedTranscode();
            Map<Integer, String> fl = generateOutputFilelist(cameras);
            // One path per camera found by the scan.
            filelist = fl.values().toArray(new String[cameras.size()]);
        } catch (IOException ioe) {
            Logger.getLogger(getClass()).error("Error scanning file to determine transcode parameters", ioe);
        } catch (FileCorruptException fce) {
            Logger.getLogger(getClass()).error("Error scanning file to determine transcode parameters", fce);
        }
        return filelist;
    }

    /**
     * Main export. Returns Failed when the scan throws. It also returns Failed when the thread is
     * interrupted, whether by cancellation or by an I/O or runtime error during remuxing.
     * Otherwise it returns Complete.
     */
    @Override
    public Progress<Messages> call(MonitorableExecutorService executorService)
    {
        // The viewer is paused before the scan; restorePlaybackState reapplies the saved state
        // after the remux loop.
        storePlaybackStateAndPause();

        // One decode buffer is reused for every video frame of every camera.
        ImageBuffer decodeBuf = new ImageBuffer();


        // Skip video for each camera until its first key frame
        Set<Integer> firstKeyFrameFound = new HashSet<Integer>();

        Set<Integer> cameras;
        long channelMask;
        try {
            // The scan must come first: generateOutputFilelist reads the possibly changed
            // outContainer, and createChannelMask reads the audio sets the scan fills.
            cameras = checkWhichChannelsNeedTranscode();
            // Assigned to the field before remuxing because every encoder takes its output path
            // from it.
            outputFileList = generateOutputFilelist(cameras);
            channelMask = createChannelMask(cameras);
        } catch (IOException ioe) {
            Logger.getLogger(getClass()).error("Error scanning file to determine transcode parameters", ioe);
            return Progress._Failed(100, 100, Messages.ERROR, "");
        } catch (FileCorruptException fce) {
            Logger.getLogger(getClass()).error("Error scanning file to determine transcode parameters", fce);
            return Progress._Failed(100, 100, Messages.ERROR, "");
        }
        
        // One encoder per camera, created on first frame
        Map<Integer, FFmpegEncoder> ffmpegEnc = new HashMap<Integer, FFmpegEncoder>();

        // curFile and the record counter feed updateProgress; progress holds the last percentage
        // actually accepted by the queue.
        int curFile = 0;
        int progress = 0;
        for (PartitionFile iFile : parameters.index.getFiles()) {
            // Cancellation is checked between files and between records; the remaining files are
            // skipped, but the encoders are still closed below.
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            try {
                int records = iFile.getNumberOfEntries();
                int curRecord = 0;

                // Reads only records that match the audio/video type mask and the channels of the
                // exported cameras and audio tracks.
                Record indexRecord = iFile.getFirst(audiovideo, channelMask);
                while (indexRecord != null && !Thread.currentThread().isInterrupted()) {
                    // Audio bits are tested first, so a record carrying both audio and video bits
                    // is handled as audio.
                    if ((indexRecord.getDataType() & 0xc00) != 0) {
                        try {
                            // Empty when the audio belongs to a camera with no video in the export
                            // or to an unregistered channel; such frames are dropped.
                            Set<Integer> audioCams = listOfCamerasWithAudioTracks(indexRecord, cameras);
                            if (!audioCams.isEmpty()) {
                                remuxAudioFrame(iFile.getEntryData(indexRecord), audioCams, ffmpegEnc);
                            }
                        } catch (FileCorruptException fce) {
                            // A corrupt audio frame is logged and skipped so the export goes on
                            // with the next record.
                            MineRioLog.logError(getClass(), "Error remuxing audio frame", fce);
                        }
                    } else if ((indexRecord.getDataType() & 7) != 0) {
                        try {
                            remuxVideoFrame(iFile.getEntryData(indexRecord), indexRecord, decodeBuf, firstKeyFrameFound, ffmpegEnc);
                        } catch (FileCorruptException fce) {
                            // A corrupt video frame is logged and skipped in the same way.
                            MineRioLog.logError(getClass(), "Error remuxing video frame", fce);
                        }
                    }
                    // Progress is recomputed after every record, including skipped ones.
                    progress = updateProgress(progress, curFile, curRecord, records);
                    indexRecord = iFile.getNext(audiovideo, channelMask, indexRecord, false);
                    curRecord++;
                }
            } catch (IOException ioe) {
                // Errors that stop the current file post a Failed update and set the interrupt
                // flag, which ends the whole loop and makes the final result Failed.
                updates.offer(Progress._Failed(100, 100, Messages.ERROR, ""));
                Thread.currentThread().interrupt();
                Logger.getLogger(getClass()).error("Error remuxing file", ioe);
            } catch (RuntimeException re) {
                updates.offer(Progress._Failed(100, 100, Messages.ERROR, ""));
                Thread.currentThread().interrupt();
                Logger.getLogger(getClass()).error("Error remuxing frame", re);
            } finally {
                try {
                    // Each partition file is closed once processed, whether it ended normally or
                    // failed.
                    iFile.close();
                } catch (IOException e) {
                    Logger.getLogger(getClass()).warn("Error closing file", e);
                }
            }
            curFile++;
        }

        // Only cameras that received at least one usable frame have an encoder to close.
        for (int camera : cameras) {
            if (ffmpegEnc.containsKey(camera)) {
                ffmpegEnc.get(camera).close();
            }
        }

        restorePlaybackState();

        // The interrupt flag doubles as the failure signal, so a cancelled export also reports
        // ERROR.
        if (Thread.currentThread().isInterrupted()) {
            return Progress._Failed(100, 100, Messages.ERROR, "");
        }
        return Progress._Complete(Messages.COMPLETE, "");
    }

    /**
     * Sets bit (camera - 1) for each exported camera, adds the camera-audio flag bit when that
     * camera has its own audio, and sets bit (channel - 1) for each global audio channel. Example:
     * cameras {1, 3}, camera 3 with audio, and global channel 2 give 0x1 | 0x4 | 0x8000 | 0x2 =
     * 0x8007. Channel numbers are taken as starting at 1.
     */
    long createChannelMask(Set<Integer> cameras)
    {
        long channelMask = 0;
        for (int camera : cameras) {
            long mask = 1L << (camera - 1);

            if (camerasWithAudio.contains(camera)) {
                mask |= CameraAssocAudioMask;
            }
            channelMask |= mask;
        }
        for (int audioChannel : globalAudioChannels) {
            long audiomask = 1L << (audioChannel - 1);
            channelMask |= audiomask;
        }
        return channelMask;
    }

    /**
     * Decides which cameras an audio record feeds. A flagged channel feeds only its own camera,
     * and only if that camera is exported. A registered global channel feeds every exported
     * camera. Anything else yields an empty set.
     */
    private Set<Integer> listOfCamerasWithAudioTracks(Record indexRecord, Set<Integer> cameras)
    {
        Set<Integer> audioCams = new HashSet<Integer>();
        int maskedCameraNum = indexRecord.getChannel();
        if ((maskedCameraNum & CameraAssocAudioMask) != 0) {
            int camera = (maskedCameraNum & ~CameraAssocAudioMask);
            if (cameras.contains(camera)) {
                audioCams.add(camera);
            }
        } else if (globalAudioChannels.contains(maskedCameraNum)) {
            audioCams.addAll(cameras);
        }
        return audioCams;
    }

    /**
     * Counts audio tracks for a camera's output: one per global channel plus one if the camera has
     * its own audio, e.g. two global channels and camera audio give 3. With generate set and DVD
     * output, a camera with no audio gets one track and inAudioFreq is forced to 48000, so the
     * encoder has a track for the silence addSilence writes.
     */
    private int countAudioChannels(int camera, String container, boolean generate)
    {
        int count = globalAudioChannels.size();
        if (camerasWithAudio.contains(camera)) {
            count++;
        }
        if (generate && container.equals(CONT_DVD) && count == 0) {
            count = 1;
            inAudioFreq = 48000;
        }

        return count;
    }

    /**
     * Turns one audio record into encoded audio and muxes it into every target camera. Frames with
     * type bit 0x800 are used as they are, frames with 0x400 are ADPCM-decoded first, and any
     * other type is ignored. An encoder missing for a target camera is created here with width and
     * height -1 and this frame's sample rate.
     */
    private void remuxAudioFrame(Data srcData, Set<Integer> audioCams, Map<Integer, FFmpegEncoder> ffmpegEnc)
    {
        byte[] srcFrame;
        if ((srcData.getType() & 0x800) != 0) {
            srcFrame = srcData.getData();
        } else if ((srcData.getType() & 0x400) != 0) {
            srcFrame = ADPCMCodec.decodeLE(srcData.getData(), srcData.getData().length);
        } else {
            return;
        }

        // The record must be AudioData for its sample rate to be read.
        int sr = ((AudioData) srcData).getSampleRate();

        // A single audio track is used to call encodeAudio.
        // We chose the first (arbitrary) for this task, and the
        // encoded result is then muxed into every audio track.
        int firstAudioCam = 0;

        // firstAudioCam keeps the first camera the set yields, with 0 meaning not yet set; only
        // that camera's encoder encodes, and its output bytes are muxed into all target cameras.
        for (int camera : audioCams) {
            if (firstAudioCam == 0) {
                firstAudioCam = camera;
            }

            if (!ffmpegEnc.containsKey(camera)) {
                ffmpegEnc.put(camera,
                        new FFmpegEncoder(inputCodecNames.get(camera), -1, -1,
                        outputFileList.get(camera), videoTranscode.contains(camera), parameters.outContainer,
                        outputCodecNames.get(camera), parameters.isNtsc, countAudioChannels(camera, parameters.outContainer, true), sr));
            }
        }

        // Starts at -1 so that a first pass producing no encoded data ends the loop.
        int muxResult = -1;
        do {
            int srcFrameLength = 0;
            if (srcFrame != null) {
                srcFrameLength = srcFrame.length;
            }
            // On later passes srcFrame is null, so the length is 0 and the encoder only drains
            // what it has buffered.
            audEncodeBuf.ensureSize(srcFrameLength);

            int encodeResult = ffmpegEnc.get(firstAudioCam).encodeAudio(srcFrame, srcFrameLength, audEncodeBuf, firstAudioCam);
            if (encodeResult > 0 && audEncodeBuf.datasize > 0) {
                for (int camera : audioCams) {
                    // Each camera's encoder muxes the same encoded buffer; the loop condition
                    // tests only the last camera's result.
                    muxResult = ffmpegEnc.get(camera).muxAudio(camera, audEncodeBuf);
                    if (muxResult <= 0) {
                        MineRioLog.logError(ParExport.class, "Muxing audio frame failed, error: " + muxResult, null);
                    }
                }
            } else {
                // Failures are logged only for a real input frame; a drain pass that returns no
                // data is expected.
                if (srcFrame != null && encodeResult < 0) {
                    MineRioLog.logError(ParExport.class, "Encoding audio frame failed, error: " + encodeResult, null);
                }
            }
            // Cleared so that every further pass is a drain pass.
            srcFrame = null;
        } // Later passes drain audio blocks still queued in the encoder.
        while (muxResult > 0 && ffmpegEnc.get(firstAudioCam).audioBlocksStillInQueue(firstAudioCam));
    }

    /**
     * Decodes one video record and drops it until the camera's first key frame. It creates the
     * camera's encoder on first use, then either re-encodes the decoded pixels or copies the
     * compressed bytes. Returns the mux result of the copy path, and 0 for skipped, undecodable or
     * re-encoded frames.
     */
    private int remuxVideoFrame(Data srcFrame, Record indexRecord, ImageBuffer decodeBuf, Set<Integer> firstKeyFrameFound, Map<Integer, FFmpegEncoder> ffmpegEnc)
    {
        int err = 0;
        PixMap pic;
        // The decode buffer is shared by all cameras, so its channel is set for each frame.
        decodeBuf.setChannel(indexRecord.getChannel());
        Option<PixMap> picp = decodeVideo(indexRecord, srcFrame, decodeBuf);
        if (picp.isSome()) {
            pic = picp.some();
            int camera = srcFrame.getChannel();
            int iwidth = pic.getWidth();
            int iheight = pic.getHeight();

            long timestamp = srcFrame.getTimestamp(); // get presentation time of image
            // Frames before the first key frame are dropped, because predicted frames cannot be
            // rebuilt without a key frame to start from.
            if (!firstKeyFrameFound.contains(camera)) {
                if (pic.isKeyFrame()) {
                    firstKeyFrameFound.add(camera);
                } else { // skip frame
                    return 0;
                }
            }

            // Sized from the largest resolution found in the scan. Java evaluates arguments left
            // to right, so a 48000 set by countAudioChannels is already seen by the final
            // inAudioFreq argument.
            if (!ffmpegEnc.containsKey(camera)) {
                ffmpegEnc.put(camera, new FFmpegEncoder(inputCodecNames.get(camera),
                        cameraRes.get(camera).getWidth(), cameraRes.get(camera).getHeight(),
                        outputFileList.get(camera), videoTranscode.contains(camera), parameters.outContainer,
                        outputCodecNames.get(camera), parameters.isNtsc, countAudioChannels(camera, parameters.outContainer, true), inAudioFreq));
            }
            FFmpegEncoder enc = ffmpegEnc.get(camera);

            if (videoTranscode.contains(camera)) {
                // Grows the output buffer to the decoded picture's byte count before encoding.
                vidEncodeBuf.ensureSize(pic.getPixelByteCount());
                int res = enc.encodeVideo(iwidth, iheight, pic.getPixelBytes(), vidEncodeBuf);
                if (res > 0) {
                    // Muxed with the encoder's own output dimensions, which can differ from this
                    // frame's size.
                    enc.muxVideo(timestamp, enc.getEncodedVideoWidth(), enc.getEncodedVideoHeight(), vidEncodeBuf);

                    // A DVD camera with no real audio gets silence after each encoded frame,
                    // covering the time since its previous frame.
                    if (parameters.outContainer.equals(CONT_DVD)) {
                        if (countAudioChannels(camera, parameters.outContainer, false) == 0) {
                            addSilence(camera, timestamp, ffmpegEnc);
                        }
                    }
                } else {
                    MineRioLog.logError(ParExport.class, "Encoding frame failed: Error " + res, null);
                }
            } else {
                // Copy mode: the source compressed bytes are muxed as they are, without copying
                // the array.
                vidEncodeBuf.buffer = srcFrame.getData();
                vidEncodeBuf.datasize = vidEncodeBuf.buffer.length;
                err = enc.muxVideo(timestamp, iwidth, iheight, vidEncodeBuf);
                if (err <= 0) {
                    MineRioLog.logError(ParExport.class, "Muxing video frame failed, error: " + err, null);
                }
            }
        }
        return err;
    }

    /**
     * On a camera's first call only its timestamp is recorded. Later calls build zeroed samples
     * for the time since the previous frame, two bytes per sample: 2 × rate × milliseconds / 1000,
     * e.g. 48000 Hz and a 40 ms gap give 3840 bytes. The record type 2048 (0x800) makes
     * remuxAudioFrame use the bytes without ADPCM decoding.
     */
    private void addSilence(int camera, long timestamp, Map<Integer, FFmpegEncoder> ffmpegEnc)
    {
        if (lastFrameTime.containsKey(camera)) {
            Set<Integer> audioCams = new HashSet<Integer>();
            audioCams.add(camera);
            // Timestamps are treated as milliseconds.
            int elapsed = (int) (timestamp - lastFrameTime.get(camera));
            // Fall back to two seconds for implausible gaps
            if ((elapsed < 0) || (elapsed > 10000)) {
                // A negative gap, or one over 10 seconds, becomes 2000 ms, which is 192000 bytes
                // at 48000 Hz.
                elapsed = 2000;
            }
            int blocksize = 2 * inAudioFreq * elapsed / 1000;
            byte[] data = new byte[blocksize];

            AudioData silence = new AudioData(2048, data, camera, 0, inAudioFreq);
            remuxAudioFrame(silence, audioCams, ffmpegEnc);
        }
        // Updated on every call, including the first.
        lastFrameTime.put(camera, timestamp);
    }

    /**
     * Copies the record's bytes into the shared decode buffer and sets its MIME type from the data
     * type. Types 1 and 8 are JPEG; 2, 4, 16 and 32 are chosen by their MPEG-4 or H.264 frame
     * format. It then runs the decoder and returns the picture left in the buffer. For other
     * types, or when no format is present, the buffer keeps the MIME type set for an earlier
     * frame.
     */
    private Option<PixMap> decodeVideo(Record indexRecord, Data data, ImageBuffer decodeBuf)
    {
        // Grows the buffer to fit before the copy; the data length marks how much of it is valid.
        decodeBuf.ensureCapacity(data.getData().length);
        System.arraycopy(data.getData(), 0, decodeBuf.getData(), 0, data.getData().length);
        decodeBuf.setDataLength(data.getData().length);
        switch (indexRecord.getDataType()) {
            case 1:
            case 8:
                decodeBuf.setMIMEType("image/jpeg");
                break;
            case 2:
            case 4:
            case 16:
            case 32: {
                Option<VideoFormat> fmt = ((VideoData) data).getVideoFormat();
                if (fmt.isSome()) {
                    switch (fmt.some()) {
                        case MPEG4_I_FRAME:
                        case MPEG4_GOV_I_FRAME:
                            decodeBuf.setMIMEType("image/admp4i");
                            break;
                        case MPEG4_P_FRAME:
                        case MPEG4_GOV_P_FRAME:
                            decodeBuf.setMIMEType("image/admp4p");
                            break;
                        case H264_I_FRAME:
                            decodeBuf.setMIMEType("image/adh264i");
                            break;
                        case H264_P_FRAME:
                            decodeBuf.setMIMEType("image/adh264p");
                            break;
                        default:
                            break;
                    }
                }
            }
            break;
            default:
                break;
        }

        try {
            decoder.enqueue(decodeBuf);
        } catch (StopPipelineException e) {
            // ImageDecoder is never closed, so cannot throw this.
        }
        // None here makes remuxVideoFrame skip the frame.
        return decodeBuf.getPictureData();
    }

    /**
     * Builds one absolute output path per camera. For non-DVD output the user is asked: a chosen
     * directory becomes the folder, a chosen file gives both folder and base name, and no choice
     * falls back to outFilename. With more than one camera each name gets "_Camera_N", e.g. "rec"
     * with cameras 1 and 2 as AVI gives rec_Camera_1.avi and rec_Camera_2.avi, while one camera
     * gives rec.avi.
     */
    private HashMap<Integer, String> generateOutputFilelist(Set<Integer> cameras)
    {
        HashMap<Integer, String> flist = new HashMap<Integer, String>();
        File base = new File(parameters.outFilename);
        String name = "";
        String extension = "";
        boolean userDefinedFilename = false;

        if (!parameters.outContainer.equals(CONT_DVD)) {
            File userFile = promptUserForFilename(base);
            if (userFile != null) {
                if (userFile.isDirectory()) {
                    base = userFile;
                    userDefinedFilename = false;
                } else {
                    base = userFile.getParentFile();
                    // Any extension the user typed is dropped; the container's extension is
                    // appended below.
                    name = FilenameUtils.getBaseName(userFile.getAbsolutePath());
                    userDefinedFilename = true;
                }
            }

            extension = getExtensionFromFormat(parameters.outContainer);
        }

        // Auto-save path, taken for DVD output, for a directory choice and when no file was
        // chosen.
        if (userDefinedFilename == false) {    //Auto save
            if (base.isDirectory()) {
                // In a directory the output is named after the first partition file of the index.
                name = FilenameUtils.getBaseName(parameters.index.getFiles()[0].getAbsolutePath());
                extension = getExtensionFromFormat(parameters.outContainer);
            } else {
                // A file path names the output beside it: "clip" or "clip.avi" gives clip.avi
                name = FilenameUtils.getBaseName(base.getAbsolutePath());
                // base may be relative, so it is made absolute before taking its parent.
                base = base.getAbsoluteFile().getParentFile();
                extension = getExtensionFromFormat(parameters.outContainer);
            }
        } 
        
        //Create output filenames
        for (int camera : cameras) {
            String prefix = "";
            if (cameras.size() > 1) {
                prefix = "_Camera_" + camera;
            }
            File file = new File(base, name + prefix + extension);
            flist.put(camera, file.getAbsolutePath());
        }

        return flist;
    }

    /**
     * "dvd" maps to ".mpg"; any other container is used as its own extension, e.g. "mp4" gives
     * ".mp4".
     */
    private String getExtensionFromFormat(String container)
    {
        String extension;
        if (container.equals(CONT_DVD)) {
            extension = "." + EXT_DVD;
        } else {
            extension = "." + container;
        }
        return extension;
    }
    
    /**
     * Shows a save dialog until the user picks a name that does not exist, confirms overwriting,
     * or cancels; cancelling shows a message naming base as the auto-save folder. A pick counts as
     * existing if either the typed path or that path plus "." and the container exists.
     */
    private File promptUserForFilename(File base)
    {
        File chosen = null;
        boolean fileChooserRequired = true;
        
        while (fileChooserRequired) {
            // The chooser is subclassed only to put the branding icon on its dialog window.
            JFileChooser fileChooser = new JFileChooser(base) {
                @Override
                protected JDialog createDialog(Component parent)
                        throws HeadlessException {
                    JDialog dialog = super.createDialog(parent);
                    dialog.setIconImage(MineRioObserVer.branding.getCorporateIconImage());
                    return dialog;
                }
            };
            fileChooser.setDialogTitle("Save Video File(s)");
            fileChooser.setAcceptAllFileFilterUsed(false);
            fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("Video Files", EXT_AVI, EXT_MP4, EXT_DVD));
            fileChooser.setAcceptAllFileFilterUsed(true);

            int option = fileChooser.showSaveDialog(null);

            if (option == JFileChooser.APPROVE_OPTION) {
                chosen = fileChooser.getSelectedFile();
                File fileWithAppendix = new File(chosen.toString() + "." + parameters.outContainer);
                if (chosen.exists() == true || fileWithAppendix.exists() == true) {
                    int confirm = JOptionPane.showConfirmDialog(null,
                            "<html><br><b>Overwrite Existing File(s)?</b><br><br>Selecting \"No\" will allow you to re-choose filename&nbsp;&nbsp;&nbsp;<br><br></html>",
                            "File Exists",
                            JOptionPane.YES_NO_OPTION);

                    // Answering No leaves the flag set, so the dialog opens again.
                    if (confirm == JOptionPane.YES_OPTION) {
                        fileChooserRequired = false;
                    }
                } else {
                    fileChooserRequired = false;
                }
            } else {
                fileChooserRequired = false;
                JOptionPane.showMessageDialog(null,
                        "<html><br>File(s) autosaving to base directory:<br><br><b>" + base + "\\" + "</b>&nbsp;&nbsp;&nbsp;<br><br></html>");
            }
        }

        return(chosen);
    }

    /**
     * Pre-pass over every record of every partition file, using each file's own video and audio
     * channel bitmasks. Audio records register tracks and sample rates; video records register
     * cameras, codecs, resolutions and the re-encode decision. Returns the camera numbers that
     * have video, so audio-only channels are not in it. Stops early on interrupt, leaving the
     * state partly filled.
     */
    private Set<Integer> checkWhichChannelsNeedTranscode() throws IOException, FileCorruptException
    {
        Set<Integer> cameras = new HashSet<Integer>();
        Map<Integer, Integer> cameraTypeMask = new HashMap<Integer, Integer>();

        for (PartitionFile iFile : parameters.index.getFiles()) {
            long bitmask = iFile.getVideoBitmask() | iFile.getAudioBitmask();
            // Frame info
            Record indexRecord = iFile.getFirst(audiovideo, bitmask);
            while (indexRecord != null) {
                // Audio
                if ((indexRecord.getDataType() & 0xc00) != 0) {
                    setupTranscodeAudioFrame(iFile, indexRecord);
                } // Video
                else if ((indexRecord.getDataType() & 7) != 0) {
                    setupTranscodeVideoFrame(iFile, indexRecord, cameras, cameraTypeMask);
                }
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                indexRecord = iFile.getNext(audiovideo, bitmask, indexRecord, false);
            }
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
        }
        return cameras;
    }

    /**
     * Registers an audio record's track on first sight: flagged channels go to camerasWithAudio
     * under the camera number, others to globalAudioChannels. Only a new track's first frame is
     * read for its sample rate, so inAudioFreq ends at the rate of the last new track, and a
     * corrupt frame leaves the previous rate in place.
     */
    private void setupTranscodeAudioFrame(PartitionFile iFile, Record indexRecord) throws IOException
    {
        boolean cameraAdded = false;
        int maskedCameraNum = indexRecord.getChannel();
        if ((maskedCameraNum & CameraAssocAudioMask) != 0) {
            int camera = (maskedCameraNum & ~CameraAssocAudioMask);
            if (!camerasWithAudio.contains(camera)) {
                camerasWithAudio.add(camera);
                cameraAdded = true;
            }
        } else if (!globalAudioChannels.contains(maskedCameraNum)) {
            globalAudioChannels.add(maskedCameraNum);
            cameraAdded = true;
        }

        // Take the sample rate from each newly seen audio track
        if (cameraAdded) {
            try {
                Data srcFrame = iFile.getEntryData(indexRecord);
                inAudioFreq = ((AudioData) srcFrame).getSampleRate();
            } catch (FileCorruptException fce) {
            }
        }
    }

    /**
     * Updates one camera's scan state from a video record and decides whether it must be
     * re-encoded and into which codec, possibly changing outContainer for the whole export. Once a
     * camera is in videoTranscode, later frames only update its codec name and resolution.
     */
    private void setupTranscodeVideoFrame(PartitionFile iFile, Record indexRecord, Set<Integer> cameras, Map<Integer, Integer> cameraTypeMask) throws IOException, FileCorruptException
    {
        final int VIDEO_DATATYPE_JPEG = 9;
        final int VIDEO_DATATYPE_MPEG = 54;
        int cameraNum = indexRecord.getChannel();
        int dtype = indexRecord.getDataType();
        // Read for every frame because its width and height feed the resolution check.
        VideoData entry = (VideoData) iFile.getEntryData(indexRecord);
  
        if (!cameras.contains(cameraNum)) {
            cameras.add(cameraNum);
        }

        // Overwritten on every frame, so the last frame's codec is the one handed to the encoder.
        inputCodecNames.put(cameraNum, getCodecName(iFile, indexRecord));

        //Get resolution of each camera and transcode if rez doesn't match
        int channel = indexRecord.getChannel();
        Dimension frameRes = Dimension.createDimension(entry.getWidth(), entry.getHeight());
        if (cameraRes.containsKey(channel) == false) {
            cameraRes.put(channel, frameRes);
        }
        // A differing size stores the larger of each dimension and forces re-encoding to mpeg4,
        // e.g. 640x480 followed by 704x240 stores 704x480.
        if (!frameRes.equals(cameraRes.get(channel))) {
            int maxw = Math.max(cameraRes.get(channel).getWidth(), frameRes.getWidth());
            int maxh = Math.max(cameraRes.get(channel).getHeight(), frameRes.getHeight());
            cameraRes.put(channel, Dimension.createDimension(maxw, maxh));

            if (!videoTranscode.contains(cameraNum)) {
                videoTranscode.add(cameraNum);
                outputCodecNames.put(cameraNum, transcodeCodec);
            }
        }

        // There only needs to be one transcode per channel so return if channel has been transcoded
        if (videoTranscode.contains(cameraNum)) {
            return;
        }

        // Container rules, applied to each frame until the camera is re-encoded. DVD always
        // re-encodes to MPEG-2 video. forceTranscode re-encodes to the forced codec and switches
        // to AVI. AVI with H.264 frames switches to MP4, and MP4 with JPEG-type data switches to
        // AVI.
        if (parameters.outContainer.equals(CONT_DVD)) {
            videoTranscode.add(cameraNum);
            outputCodecNames.put(cameraNum, "mpeg2video");
        } else if (parameters.forceTranscode) {
            videoTranscode.add(cameraNum);
            outputCodecNames.put(cameraNum, forceTranscodeCodec);
            parameters.outContainer = EXT_AVI;
        } else if (parameters.outContainer.equals(EXT_AVI) && ((dtype & VIDEO_DATATYPE_MPEG) != 0)) {
            entry = (VideoData) iFile.getEntryData(indexRecord);
            Option<VideoFormat> fmt = entry.getVideoFormat();
            if (fmt.isSome()) {
                switch (fmt.some()) {
                    case H264_I_FRAME:
                    case H264_P_FRAME:
                        parameters.outContainer = EXT_MP4;
                        break;
                    default:
                        break;
                }
            }
        } else if (parameters.outContainer.equals(EXT_MP4) && ((dtype & VIDEO_DATATYPE_JPEG) != 0)) {
            parameters.outContainer = EXT_AVI;
        }

        // Only cameras still being copied reach this check and have their type mask updated.
        if (!videoTranscode.contains(cameraNum)) {
            // Check if only one encoding is in the set for this channel.
            // If not then check the data types present for this stream
            // for this channel to detect codec changes within this stream.
            int videoDataTypeCount = 0;
            // Combines this frame's type bits with those seen before for the camera, so a camera
            // that sends both JPEG-type and MPEG-type records counts two codecs.
            int videoDataTypeMask = dtype;
            String chanCodec = "unknown";
            if (cameraTypeMask.containsKey(cameraNum)) {
                videoDataTypeMask |= cameraTypeMask.get(cameraNum);
            }
            if ((videoDataTypeMask & VIDEO_DATATYPE_JPEG) != 0) {
                videoDataTypeCount++;
                chanCodec = forceTranscodeCodec;
            }
            if ((videoDataTypeMask & VIDEO_DATATYPE_MPEG) != 0) {
                // The format comes from the current frame only; without a format the MPEG bits add
                // no count.
                Option<VideoFormat> fmt = entry.getVideoFormat();
                if (fmt.isSome()) {
                    switch (fmt.some()) {
                        case H264_I_FRAME:
                        case H264_P_FRAME:
                            videoDataTypeCount++;
                            chanCodec = "h264";
                            break;
                        default:
                            videoDataTypeCount++;
                            chanCodec = transcodeCodec;
                            break;
                    }
                }
            }
            // Set flags to transcode
            if (chanCodec.equals("unknown")) {
                MineRioLog.logWarning(ParExport.class, "Unknown codec in input file", null);
                // Adding 2 makes the count exceed 1, so a camera with an unknown codec is
                // re-encoded.
                videoDataTypeCount += 2;
            }
            // More than one codec forces re-encoding to mpeg4 in AVI; otherwise the first detected
            // codec stays as the output codec, since later frames do not overwrite it.
            if (videoDataTypeCount > 1) {
                videoTranscode.add(cameraNum);
                outputCodecNames.put(cameraNum, transcodeCodec);
                parameters.outContainer = EXT_AVI;
            } else if (!outputCodecNames.containsKey(cameraNum)) {
                outputCodecNames.put(cameraNum, chanCodec);
            }
            // Update structure maintaining information about data types in a channel
            cameraTypeMask.put(cameraNum, videoDataTypeMask);
        }
    }

    private String getCodecName(PartitionFile iFile, Record indexRecord) throws IOException, FileCorruptException
    {
        String codec = PartitionFile.indexCodecName(indexRecord.getDataType());
        if (codec.equals("mpeg4")) {
            Option<VideoFormat> fmt = ((VideoData) iFile.getEntryData(indexRecord)).getVideoFormat();
            if (fmt.isSome()) {
                switch (fmt.some()) {
                    case H264_I_FRAME:
                    case H264_P_FRAME:
                        codec = "h264";
                        break;
                    default:
                        break;
                }
            }
        }
        return codec;
    }

    /**
     * Splits 100 percent evenly over the files by integer division and scales the record position
     * within the current file. Example with 3 files: fileMult is 33, so record 50 of 100 in the
     * second file (curFile 1) gives 33 + 50*33/100 = 49. A value is offered only when it rises,
     * and progress advances only if the queue accepts it, so a rejected update is retried on the
     * next record.
     */
    private int updateProgress(int progress, int curFile, int curRecord, int records)
    {
        int fileMult = (100 / parameters.index.getFiles().length);
        int newProg = curFile * fileMult + (curRecord * fileMult / records);
        if (newProg > progress) {
            boolean updated = updates.offer(Progress._InProgress(newProg, 100, Messages.REMUXING, ""));
            if (updated) {
                progress = newProg;
            }
        }
        return progress;
    }
    
    /**
     * Saves the viewer's state and pauses it; without a viewer control nothing changes.
     */
    private void storePlaybackStateAndPause()
    {
        final JViewer vc = controlSet.getViewerControl();
        if (vc != null) {
            previousViewerState = vc.getState();
            vc.pause();
        }
    }

    /**
     * Reapplies the saved state on a Worker rather than the calling thread; the viewer control is
     * looked up again now, not reused from pause time.
     */
    private void restorePlaybackState()
    {
        final JViewer vc = controlSet.getViewerControl();
        if (previousViewerState != null) {
            new Worker() {
                @Override
                public void doInBackground()
                {
                    previousViewerState.applyTo(vc);
                }
            }.execute();
        }
    }
}

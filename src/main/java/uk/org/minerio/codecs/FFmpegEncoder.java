/*
 * Wraps an AdffmpegEncoder to encode video frames and audio blocks and mux them into an output
 * file. The constructor builds the settings with generateCodecParams, fixes audio at AC3 and
 * 128000 bit/s and the pixel format at yuv420p, then creates the native encoder. The same params
 * object is later passed to encodeAudio and muxVideo. Callers encode into an EncodeBuffer and pass
 * that buffer to muxAudio or muxVideo, then call close to release the encoder.
 */
package uk.org.minerio.codecs;

import uk.org.minerio.adffmpeg.AdffmpegEncoder;
import uk.org.minerio.adffmpeg.AdffmpegEncoderParams;

public class FFmpegEncoder
{
    private AdffmpegEncoder encoder;
    private AdffmpegEncoderParams params;
    
    /**
     * Reusable output holder: buffer is the storage and datasize is the count of valid bytes after
     * an encode, though a resize sets datasize to the full capacity.
     */
    public static class EncodeBuffer
    {
        private static final int InitialEncodeBufferSize = 16384;
        public byte[] buffer;
        public int datasize;
        
        public EncodeBuffer()
        {
            this(InitialEncodeBufferSize);
        }
        
        public EncodeBuffer(int initialsize)
        {
            resize(initialsize);
        }

        public void resize(int newsize)
        {
            buffer = new byte[newsize];
            datasize = newsize;
        }
        
        /**
         * Compares against datasize rather than buffer.length, and the encode methods overwrite
         * datasize with the byte count. So a buffer that is already big enough can still be
         * reallocated here, and resize drops its old contents.
         */
        public void ensureSize(int size)
        {
            if(datasize < size)
            {
                resize(size);
            }
        }
    }
    
    public FFmpegEncoder(String inputCodecName, int inputWidth, int inputHeight, String filename, boolean transcode, String container, String videoCodec, boolean isNtsc, int audioChannels, int audioFreq)
    {
        params = generateCodecParams(inputWidth, inputHeight, container, isNtsc, audioChannels, audioFreq);
        
        params.setInVideoCodec(inputCodecName);
        params.setOutVideoCodec(videoCodec);
        // Audio is always AC3
        params.setAudioCodec("ac3");
        params.setAudioBitrate(128000);
        
        params.setPixelFormat("yuv420p");
        
        params.setFilename(filename);
        params.setContainer(container);
        encoder = new AdffmpegEncoder(transcode, true, params);
    }
    
    public AdffmpegEncoderParams generateCodecParams(int inputWidth, int inputHeight, String container, boolean ntsc, int audioChannels, int audioFreq)
    {
        AdffmpegEncoderParams codecParams = new AdffmpegEncoderParams();
        
        // DVD output ignores the input size and the audioChannels argument. Video is fixed at
        // 720x480 for NTSC (time base 1001/30000, GOP 18) or 720x576 otherwise (1/25, GOP 15), and
        // audio is fixed at mono 48000 Hz, with only the input sample rate taken from the caller.
        if (container.equals("dvd"))
        {
            codecParams.setVideoBitrate(6000000);
            codecParams.setVideoMaxrate(9000000);
            codecParams.setVideoMinrate(0);
            codecParams.setBufsize(1835008);
            codecParams.setPacketsize(2048);
            codecParams.setMuxrate(10080000);
            codecParams.setAudioFreq(48000);
            codecParams.setAudioChannels(1); //Mono
            codecParams.setInAudioFreq(audioFreq); //May vary
            if(ntsc)
            {
                codecParams.setWidth(720);
                codecParams.setHeight(480);
                codecParams.setTimeBaseNum(1001);
                codecParams.setTimeBaseDen(30000);
                codecParams.setGop_size(18);
            }
            else
            {
                codecParams.setWidth(720);
                codecParams.setHeight(576);
                codecParams.setTimeBaseNum(1);
                codecParams.setTimeBaseDen(25);
                codecParams.setGop_size(15);
            }
        }
        else
        {
            codecParams.setWidth(inputWidth);
            codecParams.setHeight(inputHeight);
            if(ntsc)
            {
                codecParams.setTimeBaseNum(1001);
                codecParams.setTimeBaseDen(30000);
                codecParams.setGop_size(18);
            }
            else
            {
                codecParams.setTimeBaseNum(1);
                codecParams.setTimeBaseDen(25);
                codecParams.setGop_size(15);
            }
            // Below is magic and will probably need to be tweaked further
            int bitrate = ((int)Math.sqrt(inputWidth * inputHeight))*4096;
            int maxrate = (int)(bitrate * 1.5);
            codecParams.setVideoBitrate(bitrate);
            codecParams.setVideoMaxrate(maxrate);
            codecParams.setVideoMinrate(0);
            codecParams.setBufsize(maxrate);
            codecParams.setAudioChannels(audioChannels);
            // With no audio channels the sample rates are left unset.
            if(audioChannels > 0)
            {
                codecParams.setInAudioFreq(audioFreq);
                codecParams.setAudioFreq(audioFreq);
            }
        }

        return codecParams;
    }
    
    public boolean audioBlocksStillInQueue(int channel)
    {
        int result = encoder.audioBlocksStillInQueue(channel);
        // Any nonzero native result means blocks are still queued for that channel.
        return result == 0 ? false : true;
    }
    
    public int encodeAudio(byte[] srcBuf, int srcLen, EncodeBuffer dst, int camera)
    {
        // The native return value is stored as is, so a negative error code also ends up in
        // datasize.
        dst.datasize = encoder.encodeAudio(srcBuf, srcLen, dst.buffer, camera, params);
        
        return dst.datasize;
    }
    
    public int encodeVideo(int width, int height, byte[] src, EncodeBuffer dst)
    {
        String pf = "yuv420p";
        
        int res = encoder.encodeVideo(src, dst.buffer, width, height, pf);
        
        if (res > dst.buffer.length)
        {
            // NOTE: This relies on FFMPEG not handling the encoded data until after the encode
            //      code returns. When copying the frame in the next call to encodeVideo, the
            //      data in the old dst.buffer is left un-copied
            dst.buffer = new byte[Integer.highestOneBit(res)*2];
            // Call the encoder again with a null src buffer to re-emit that last frame
            // into the new dst buffer
            res = encoder.encodeVideo(null, dst.buffer, width, height, pf);
        }
        // On a negative error code, datasize becomes 0 while the code itself is still returned to
        // the caller.
        if(res >= 0)
        {
            dst.datasize = res;
        }
        else
        {
            dst.datasize = 0;
        }
        
        return res;
    }
    
    public int getEncodedVideoWidth()
    {
        return params.getWidth();
    }
    
    public int getEncodedVideoHeight()
    {
        return params.getHeight();
    }
    
    public int muxAudio(int camera, EncodeBuffer data)
    {
        return encoder.muxaudio(camera, data.buffer, data.datasize);
    }
    
    public int muxVideo(long timestamp, int width, int height, EncodeBuffer data)
    {
        // Uses the shared params and the caller's timestamp together with the bytes counted by
        // data.datasize.
        return encoder.muxvideo(params, timestamp, width, height, data.buffer, data.datasize);
    }
    
    public void close()
    {
        encoder.close();
    }
}

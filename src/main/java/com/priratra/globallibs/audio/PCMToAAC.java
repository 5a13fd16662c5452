/*
 * Runs the input file through a MediaCodec AAC-LC mono encoder. One loop alternates between
 * feeding input buffers and draining output buffers until the encoder flags end of stream. Each
 * encoded frame gets a 7-byte ADTS header, built by addADTSHeader from the configured sample rate
 * and the frame length, so the output is a raw AAC stream. Failures are logged, and the codec is
 * released whether or not encoding succeeds.
 */
package com.priratra.globallibs.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.priratra.globallibs.AppUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * Encodes 16-bit mono PCM into an AAC file (ADTS frames) with the device's MediaCodec encoder.
 */
public class PCMToAAC {
    /**
     * A rate's position in this list is its ADTS sampling-frequency index; for example, 44100 is 4
     * and 16000 is 8.
     */
    private static final List<Integer> SAMPLE_RATES = Arrays.asList(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350);
    private static final long TIMEOUT_US = 10000;
    private final String outPath;
    private final int sampleRate;
    private final int bitRate;

    public PCMToAAC(String outPath, int sampleRate, int bitRate) {
        this.outPath = outPath;
        this.sampleRate = sampleRate;
        this.bitRate = bitRate;
    }

    public void convert(File pcmFile) {
        MediaCodec codec = null;
        try (FileInputStream in = new FileInputStream(pcmFile); FileOutputStream out = new FileOutputStream(outPath)) {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            long pcmBytes = 0;
            while (true) {
                // Once end of stream is queued, no more input is requested, but the loop keeps
                // draining output.
                int inIdx = inputDone ? -1 : codec.dequeueInputBuffer(TIMEOUT_US);
                if (inIdx >= 0) {
                    ByteBuffer buf = codec.getInputBuffer(inIdx);
                    byte[] chunk = new byte[buf.remaining()];
                    int n = in.read(chunk);
                    // 时间戳按16位单声道计算
                    long timeUs = pcmBytes * 1000000L / (2L * sampleRate);
                    if (n <= 0) {
                        // A read of -1 at end of file queues an empty buffer with the
                        // end-of-stream flag, which the encoder later sets on its last output
                        // buffer to end the loop.
                        codec.queueInputBuffer(inIdx, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        buf.put(chunk, 0, n);
                        codec.queueInputBuffer(inIdx, 0, n, timeUs, 0);
                        pcmBytes += n;
                    }
                }
                int outIdx = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                // Negative indexes, such as no output yet or a format change, write nothing, and
                // the loop goes back to feeding input.
                if (outIdx < 0) continue;
                // The codec-config buffer is left out because the ADTS header already carries
                // profile, rate and channels.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    byte[] frame = new byte[info.size + 7];
                    addADTSHeader(frame);
                    ByteBuffer buf = codec.getOutputBuffer(outIdx);
                    buf.position(info.offset);
                    buf.get(frame, 7, info.size);
                    out.write(frame);
                }
                codec.releaseOutputBuffer(outIdx, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
            }
        } catch (Exception e) {
            AppUtil.e(e);
        } finally {
            if (codec != null) codec.release();
        }
    }

    /**
     * 7-byte ADTS header: AAC LC, this sample rate (44100 when not in the table), one channel.
     */
    private void addADTSHeader(byte[] frame) {
        int len = frame.length;
        int freqIdx = SAMPLE_RATES.contains(sampleRate) ? SAMPLE_RATES.indexOf(sampleRate) : 4;
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xF9;
        frame[2] = (byte) ((1 << 6) + (freqIdx << 2));
        // The frame length counts the header: 393 bytes of AAC give len 400, so byte 3 gets 0x40,
        // byte 4 gets 50 and byte 5 gets 0x1F.
        frame[3] = (byte) ((1 << 6) + (len >> 11));
        frame[4] = (byte) ((len & 0x7FF) >> 3);
        frame[5] = (byte) (((len & 7) << 5) + 0x1F);
        frame[6] = (byte) 0xFC;
    }
}

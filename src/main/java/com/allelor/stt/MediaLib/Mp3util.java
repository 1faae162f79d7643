/*
 * Decodes an in-memory MP3 byte array to 16-bit PCM with Android's MediaCodec and then, if
 * enabled, resamples the result to 16 kHz mono. It also declares two native LAME encoder entry
 * points, linked from the mp3lame library that the constructor loads. decodeToPcm feeds the input
 * in buffer-sized slices and drains decoder output into a Vector of shorts. When the codec reports
 * a new format, it updates the sample rate and channel count that the resampling step later reads.
 */
package com.allelor.stt.MediaLib;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Vector;

public class Mp3util {

    public int index = -1;
    public int count = 0;
    public int total = 0;
    // Boolean resampling
    public Boolean resample = true;

	/**
	 * These methods are backed by the mp3lame native library and can only be linked after the
	 * constructor's System.loadLibrary call has run.
	 */
	public final native int encodeBuffer(short[] pcm, byte[] mp3);
	public final native void initEncoder(int numChannels, int sampleRate, int bitRate, int mode, int quality);

    public short[] decodeToPcm(byte[] bytes) throws IOException {
    	int i = 0;

	        final String mime = "audio/mpeg";
	        // The declared 16 kHz mono is only a starting value; the INFO_OUTPUT_FORMAT_CHANGED
	        // branch replaces sampleRate and channelCount with the decoder's actual output format
	        // before resampling reads them.
	        MediaFormat srcFormat = MediaFormat.createAudioFormat(mime, 16000, 1);

	        MediaCodec codec = MediaCodec.createDecoderByType(mime);
	        codec.configure(srcFormat, null, null, 0);
	        codec.start();
	        
	        
	        ByteBuffer[] codecInputBuffers  = codec.getInputBuffers();
	        ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();

	        int sampleRate = srcFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
	        int channelCount = srcFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
	        
	        Log.d("", "mime "+mime);
            Log.d("", "sampleRate "+sampleRate);
            Log.d("", "KEY_CHANNEL_COUNT "+channelCount);

	        // start decode loop
        	MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        	final long kTimeOutUs = 10000;
        	Vector<Short> pcmSamples = new Vector<Short>();
        	boolean sawInputEOF = false;
        	long presentationTimeUs = 0;

        	int totalBytesRead = 0;
        	int inputBufIndex = -1;
        	int count = 0;
        	final int chunkSize = 512;

        	// Before input ends, count rises once per feed attempt and resets whenever output
        	// carries data, so 50 attempts in a row without data stop the loop. After input ends,
        	// count stops rising and only the end-of-stream flag breaks out.
        	while (count < 50) {
        	    if (!sawInputEOF)
        	    {
        	        count++;
        	        inputBufIndex = codec.dequeueInputBuffer(kTimeOutUs);
        	        if (inputBufIndex >= 0)
        	        {
        	            ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
        	            ((Buffer) dstBuf).clear();

        	            // Once every byte has been queued, a 512-byte zero block goes in flagged
        	            // as end-of-stream, so the decoder flushes the frames it still holds.
        	            if (totalBytesRead >= bytes.length)
        	            {
        	                sawInputEOF = true;

        	                for(int a=0; a<chunkSize; a++)
        	                    dstBuf.put((byte)0);

        	                codec.queueInputBuffer(inputBufIndex, 0, chunkSize,
        	                        presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

        	            }
        	            else
        	            {
        	                // clear() sets the limit to the buffer's capacity, so each slice is
        	                // the smaller of a full buffer and the bytes still left.
        	                int sampleSize = Math.min(dstBuf.limit(), bytes.length - totalBytesRead);
        	                dstBuf.put(bytes, totalBytesRead, sampleSize);
        	                totalBytesRead += sampleSize;
        	                // Timestamps treat the input as 16-bit samples at 16 kHz: 32000 bytes
        	                // read gives 16000 samples, or 1000000 microseconds.
        	                presentationTimeUs = (totalBytesRead / 2) * 1000000L / 16000L;
        	                if (!sawInputEOF && sampleSize > 0)
        	                {
        	                	codec.queueInputBuffer(inputBufIndex, 0, sampleSize,
        	                            presentationTimeUs, 0);
        	                }
        	            }
        	        }
        	        else
        	        {
        	            // A negative index means no input buffer freed up within the 10 ms
        	            // timeout; the attempt still counts toward the 50-attempt limit.
        	            Log.d("", "inputBufIndex "+inputBufIndex);
        	        }
        	    } // !sawInputEOF

        	    // decode to PCM
        	    int res = codec.dequeueOutputBuffer(info, kTimeOutUs);

        	    if (res >= 0) {
        	        if (info.size > 0) {
        	            count = 0;
        	        }

        	        int outputBufIndex = res;
        	        ByteBuffer buf = codecOutputBuffers[outputBufIndex];
        	        // Reads info.size / 2 shorts from the buffer's current position; the clear()
        	        // that follows resets position and limit before the buffer goes back to the
        	        // codec.
        	        for(int i2 = 0; i2 < info.size; i2 += 2){
        	        	pcmSamples.add(buf.getShort());
        	        }
        	        ((Buffer) buf).clear();

        	        codec.releaseOutputBuffer(outputBufIndex, false);

        	        // Checked after the buffer is read, so the samples carried with the
        	        // end-of-stream flag are kept.
        	        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
        	        {
        	            break;
        	        }
        	    }
        	    else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
        	    {
        	        // Some times the output buffer changes, refresh it here
        	        codecOutputBuffers = codec.getOutputBuffers();
        	        Log.d("", "output buffers have changed.");
        	    }
        	    else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
        	    {
        	        MediaFormat outFormat = codec.getOutputFormat();
        	        sampleRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        	        channelCount = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        	        Log.d("", "output format has changed to "+outFormat);
        	    }
        	    else
        	    {
        	        Log.d("", "dequeueOutputBuffer returned "+res);
        	    }
        	}

        	Log.d("", "stopping...");
        	Iterator it = pcmSamples.iterator();

        	short[] bout = new short[pcmSamples.size()];
        	i = 0;
        	while(it.hasNext()) {
        		bout[i++] = (Short) it.next();
        	}

        	// Resample to 16000 Hz mono
        	if (this.resample.booleanValue() && (sampleRate != 16000 || channelCount != 1)) {
        	    long oldLength = bout.length;
        	    // For example, one second of 44100 Hz stereo is 88200 interleaved shorts, which
        	    // gives 16000 * 88200 / 44100 / 2 = 16000 outputs. Both channels are averaged
        	    // together, because each span covers interleaved samples.
        	    int newLength = (int) (16000L * oldLength / sampleRate / channelCount);
        	    short[] newData = new short[newLength];
        	    double oldLengthD = oldLength;
        	    double ratio = newLength / oldLengthD;

        	    for (int k = 0; k < newLength; k++) {
        	        long startSample = k * oldLength;
        	        long endSample = (k + 1) * oldLength;
        	        int startSampleInt = (int) (startSample / newLength);
        	        int endSampleInt = (int) (endSample / newLength);
        	        // Each output sample averages an input span of oldLength/newLength samples.
        	        // leftDiv and rightDiv weight the partly covered samples at each end; a span
        	        // inside one sample (upsampling) weights it by leftDiv alone.
        	        int leftDiv = (int) (Math.min(endSample, (startSampleInt + 1L) * newLength) - startSample);
        	        int rightDiv = (int) (endSample % newLength);
        	        // Trace for 88200 samples going to 16000 at k = 0: startSampleInt is 0,
        	        // endSampleInt is 5, leftDiv is 16000 and rightDiv is 8200. Samples 0 to 4
        	        // each weigh 16000/88200 and sample 5 weighs 8200/88200, so the weights sum to
        	        // 1.
        	        double sum = (double) bout[startSampleInt] * leftDiv / oldLengthD;
        	        int j = startSampleInt;
        	        while (++j < endSampleInt) {
        	            sum += bout[j] * ratio;
        	        }
        	        // For the last k, endSampleInt equals oldLength but rightDiv is 0, so bout is
        	        // never read past its end.
        	        if (rightDiv > 0 && endSampleInt > startSampleInt) {
        	            sum += (double) bout[endSampleInt] * rightDiv / oldLengthD;
        	        }
        	        // The cast truncates the fractional part toward zero.
        	        newData[k] = (short) sum;
        	    }
        	    bout = newData;
        	}

        	codec.stop();
		    codec.release();

        	return bout;
  
    }

    public Mp3util()
    {
        System.loadLibrary("mp3lame");
    }



}

/*
 * Captures 16 kHz mono 16-bit audio from the voice-recognition source on a RecordThread, in frames
 * of 800 samples kept in a ring of 100 slots. A copy of each frame is posted to a main-looper
 * handler, which drives SttSession's shared static state. Message 1 marks the session running and
 * clears pending, message 2 sends 1000 and marks it disconnected, and message 3 routes one frame.
 * stop() clears running, waits for the loop to end, releases the AudioRecord and posts message 2.
 * The loop only runs while running is 1, so running must be set before the thread starts.
 */
package app.audio.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Message;
import android.util.AndroidRuntimeException;
import android.util.Log;

import app.audio.log.AudioLog;
import app.stt.socket.SttSession;

import java.util.Arrays;
import java.util.concurrent.Semaphore;

public class AudioRecorder
{
	public interface Listener
	{
	}
	
	public final int audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
	public final int sampleRate = 16000;
	/**
	 * 16000 / 20 = 800 samples, so each read covers 50 ms.
	 */
	public final int frameSize = sampleRate / 20;
	public final int bufferSize;
	public int bufferCount = 100;
	
	public AudioRecord recorder = null;
	
	public short[][] buffers = null;
	public int[] lengths = null;
	public int writeIndex = 0;
	public int count = 0;
	public int readCount;
	
	/**
	 * Set to 1 and 0 by RecordThread and polled by stop() from another thread, hence volatile.
	 */
	public volatile int recording = 0;
	
	public Listener listener = null;
	public android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			// With no listener, every message is dropped, including frames already queued.
			if (listener == null) return;
			
			switch (msg.what)
			{
				case 1:
					if (listener != null)
					{
						AudioLog.info("[EDU]onStart");
						SttSession.running = true;
						SttSession.instance.connected = true;
						SttSession.pending.clear();
					}
					break;

				case 2:
					if (listener != null)
					{
						AudioLog.info("[EDU]onStop");
						
						Message protoStopMessage = new Message();
						protoStopMessage.what = 1000;
						if (SttSession.handler != null) SttSession.handler.sendMessage(protoStopMessage);
						
						SttSession.instance.connected = false;
					}
					break;
					
				case 3:
					short[] audio = (short[])msg.obj;
					if (listener != null)
					{
						if (audio != null && audio.length > 0)
						{
							// The first frame after message 1 finds running true. It clears the
							// flag and sends 1100 in place of the frame, so that frame is neither
							// sent nor queued.
							if (SttSession.running && SttSession.handler != null)
							{
								SttSession.running = false;
								
								Message stopMessage = new Message();
								stopMessage.what = 1100;
								SttSession.handler.sendMessage(stopMessage);
							}
							else
							{
								// When more frames are pending than maxFrames, the cache is
								// stopped and the frame goes out as 1003, if a handler exists,
								// without being queued.
								boolean overflow = SttSession.pending.size() > SttSession.maxFrames;
								
								if (overflow)
								{
									SttSession.cache.stop();
									Message overflowMessage = new Message();
									overflowMessage.what = 1003;
									overflowMessage.obj = audio;
									if (SttSession.handler != null) SttSession.handler.sendMessage(overflowMessage);
								}
								else
								{
									// Without overflow the frame goes out as 1002 when a handler
									// exists, and it is added to pending either way.
									if (SttSession.handler != null)
									{
										Message flushMessage = new Message();
										flushMessage.what = 1002;
										flushMessage.obj = audio;
										SttSession.handler.sendMessage(flushMessage);
									}
									SttSession.pending.add(audio);
								}
							}
						}
					}
					break;
			}
		}
	};
	
	public AudioRecorder()
	{
		// grow the buffer in steps of the minimum size until it holds at least 8000 bytes
		int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		int increment = minBufferSize;
		while (minBufferSize < 8000) minBufferSize += increment;
		this.bufferSize = minBufferSize;
		
		this.releaseRecorder();

		this.recorder = new AudioRecord(this.audioSource, this.sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, this.bufferSize);

		Log.d("SSR", this.recorder.toString());
		Log.d("SSR", this.recorder.getState()+"");

		// A recorder that fails to initialize throws here, for example when record permission is
		// missing.
		if (this.recorder == null || this.recorder.getState() != AudioRecord.STATE_INITIALIZED) throw new AndroidRuntimeException("AudioIn INITIAL ERROR. Check Manifest Permission");

		// 100 slots of 800 shorts each; lengths keeps how many samples each read filled.
		this.buffers = new short[this.bufferCount][this.frameSize];
		this.lengths = new int[this.bufferCount];
		Semaphore semaphore = new Semaphore(0, true);
	}
	
	public Thread recordThread = null;
	/**
	 * stop() sets this to 0 to end RecordThread's loop; volatile so the thread sees the change.
	 */
	public volatile int running = 0;
	
	
	public class RecordThread extends Thread
	{
		@Override
		public void run()
		{
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			
			recording = 1;
			
			while (running == 1)
			{
				int len = recorder.read(buffers[writeIndex], 0, frameSize);
				// A negative return is an error code: it is logged, the loop ends, and recording
				// drops to 0.
				if (len < 0)
				{
					if (len == AudioRecord.ERROR_BAD_VALUE)
					{
						AudioLog.error("[EDU]Invalid value returned from audio recorder");
					}
					else if (len == AudioRecord.ERROR_INVALID_OPERATION)
					{
						AudioLog.error("[EDU]Invalid operation on AudioRecord object");
					}
					else
					{
						AudioLog.error("[EDU]Invalid value returned from audio recorder: " + len);
					}
					break;
				}

				if (listener != null)
				{
					// A copy of the samples read is sent because this slot is overwritten once
					// the ring wraps, possibly before the main thread handles the message.
					handler.sendMessage(handler.obtainMessage(3, Arrays.copyOf(buffers[writeIndex], len)));
				}

				lengths[writeIndex] = len;
				writeIndex += 1;

				if (writeIndex == bufferCount)
				{
					writeIndex = 0;
				}

				// On the 101st frame count passes bufferCount, and writeIndex, count and readCount
				// all restart at 0.
				count++;
				if (count > bufferCount)
				{
					writeIndex = 0;
					count = 0;
					readCount = 0;
				}
				
				try
				{
					// An interrupt from stop() during this pause ends the loop.
					Thread.sleep(10L);
				}
				catch(InterruptedException e)
				{
					break;
				}
			}
			
			recording = 0;
		}
	}
	
	public int stop()
	{
		running = 0;
		
		int recordInterrupt = 0;
		// Polls every 10 ms. After 101 polls, about one second, it interrupts the thread and stops
		// waiting.
		while (recording == 1)
		{
			recordInterrupt++;
			try {Thread.sleep(10L);} catch(InterruptedException e) {}
			if (recordInterrupt > 100)
			{
				recordThread.interrupt();
				break;
			}
		}
		
		try
		{
			releaseRecorder();
		}
		catch(IllegalStateException e)
		{
			return -1;
		}
		
		// Message 2 makes the handler send 1000 to SttSession's handler and mark the session
		// disconnected.
		if (listener != null) handler.sendEmptyMessage(2);
		
		return 1;
	}
	
	/**
	 * Stops and releases the recorder, ignoring errors from each step so release runs even after a
	 * failed stop. Nulling recorder makes repeat calls do nothing.
	 */
	public final void releaseRecorder()
	{
		if (recorder != null)
		{
			try
			{
				recorder.stop();
			}
			catch(Exception e)
			{
			}

			try
			{
				recorder.release();
			}
			catch(Exception e)
			{
			}

			recorder = null;
		}
	}
	
	@Override
	public void finalize() throws Throwable
	{
		releaseRecorder();
		super.finalize();
	}
}

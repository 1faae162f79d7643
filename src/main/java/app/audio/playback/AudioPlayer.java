/*
 * Plays 16-bit mono PCM at 16000 Hz through a single streaming AudioTrack on the music stream. The
 * track is built in the constructor with the minimum buffer size. playPcm stops a playing track,
 * starts it again and writes the whole array, holding writing at 1 during the write.
 */
package app.audio.playback;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AudioPlayer
{
	public AudioTrack track = null;
	public int sampleRate = 16000;
	public String label = null;
	public int writing = 0;

	public AudioPlayer()
	{
		super();
		if (this.track != null)
		{
			this.track.stop();
			this.track.release();
			this.track = null;
		}
		int bufferSize = AudioTrack.getMinBufferSize(this.sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		this.track = new AudioTrack(AudioManager.STREAM_MUSIC, this.sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
	}
	
	public void playPcm(byte[] pcm)
	{
		if (pcm == null) return;
		
		writing = 1;
		
		if (this.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
		{
			this.track.stop();
		}
		this.track.setStereoVolume(1F, 1F);
		this.track.play();
		// In stream mode this write blocks until all bytes are queued, so writing returns to 0
		// only afterwards.
		this.track.write(pcm, 0, pcm.length);
		
		writing = 0;
		
		this.track.setStereoVolume(1F, 1F);
	}
}

/*
 * Decodes MP3 bytes to 16-bit PCM, packs the samples little-endian into bytes and passes them to
 * one shared static player; exceptions are logged and swallowed, never thrown to the caller.
 */
package app.stt.socket;

import com.allelor.stt.MediaLib.Mp3util;

import app.audio.log.AudioLog;
import app.audio.playback.AudioPlayer;
import text.StringHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioSender {

    public static AudioPlayer player = new AudioPlayer();

    public static void decodeAndPlay(byte[] mp3) {
        try {

            // decode
            short[] pcm16 = new Mp3util().decodeToPcm(mp3);

            // Two bytes per sample, so 1,000 samples make a 2,000-byte buffer that putShort fills
            // completely in order.
            ByteBuffer signal = ByteBuffer.allocate(2 * pcm16.length);
            signal.order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < pcm16.length; i++)  signal.putShort(pcm16[i]);

            if( mp3 != null )
                player.playPcm(signal.array());    // 16 bit pcm 전송

        } catch (Exception e) {
            AudioLog.error(StringHelper.newBuilder("[EDU]Exception : ").append(e.toString()).toString());
            e.printStackTrace();
        }
    }
}

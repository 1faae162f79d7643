/*
 * Holds process-wide recording state in static fields: a shared instance, a list of pending 16-bit
 * sample frames, a running flag, a recorder and a handler, plus an empty recorder listener.
 */
package app.stt.socket;

import android.os.Handler;

import app.audio.record.AudioRecorder;

import java.util.ArrayList;

public class SttSession {

    public static int maxFrames = 200;

    public static SttSession instance = new SttSession();
    public static ArrayList<short[]> pending = new ArrayList<short[]>();
    public static boolean running = false;

    public static AudioRecorder cache = new AudioRecorder();

    public boolean connected;

    public static Handler handler = null;

    // audio recorder 관리용.
    public AudioRecorder.Listener listener = new AudioRecorder.Listener() {

    };

}

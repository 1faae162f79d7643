/*
 * Posted to the main handler for a stopRecording command, it points the recorder at the manager's
 * callback handler and asks it to stop, answering through two StopRecordingCallback instances.
 */
package app.voice.recorder;

import android.os.Handler;

public final class StopRecordingTask implements Runnable {

  public final VoiceRecorderPlugin plugin;

  public final String callbackId;

  public StopRecordingTask(VoiceRecorderPlugin plugin, String myCallbackId) {
    callbackId = myCallbackId;
    this.plugin = plugin;
  }

  @Override
  public final void run() {
    Handler handler = plugin.manager.getCallbackHandler();
    plugin.recorder.setExternalHandler(handler);
    plugin.recorder.stopAndNotify(false, new StopRecordingCallback(0, this), new StopRecordingCallback(1, this), false);
  }
}

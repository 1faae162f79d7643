/*
 * Posted to the recorder's worker handler, it stops the recorder's timer and then releases the
 * recorder, in that order.
 */
package app.voice.recorder;

public final class RecorderCleanupTask implements Runnable {

  public final VoiceRecorder recorder;

  public RecorderCleanupTask(VoiceRecorder recorder) {
    this.recorder = recorder;
  }

  @Override
  public final void run() {
    recorder.stopTimer();
    recorder.release();
  }
}

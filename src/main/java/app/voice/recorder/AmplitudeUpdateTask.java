/*
 * Carries one amplitude reading and, when run, forwards it as an onRecordingInfoUpdate event whose
 * data map holds the value under the amp key.
 */
package app.voice.recorder;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class AmplitudeUpdateTask implements Runnable {

  public final VoiceRecorderPlugin plugin;

  public final double amplitude;

  public AmplitudeUpdateTask(VoiceRecorderPlugin plugin, double amplitude) {
    this.amplitude = amplitude;
    this.plugin = plugin;
  }

  @Override
  public final void run() {
    plugin.sendEvent("onRecordingInfoUpdate", MapsKt.hashMapOf(new Pair[] {new Pair("amp", Double.valueOf(amplitude))}));
  }
}

/*
 * StopRecordingTask passes a pair of these to VoiceRecorder.stopAndNotify. Index 0 and index 1
 * behave alike: each ignores the int and resolves the stop request's callback id with an empty
 * success map.
 */
package app.voice.recorder;


import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class StopRecordingCallback extends Lambda<Unit> implements Function1<Integer, Unit> {

  public final Object task;

  @Override
  public final Unit invoke(Integer p1) {
    // Both variants answer the stop request with an empty success result
    switch (index) {
      case 0: {
        p1.intValue();
        // task is cast back to StopRecordingTask to reach its plugin and callback id.
        StopRecordingTask stopTask = (StopRecordingTask) task;
        stopTask.plugin.manager.callJavascript(stopTask.callbackId, MapsKt.emptyMap(), true);
        return Unit.INSTANCE;
      }
      case 1: {
        p1.intValue();
        StopRecordingTask stopTask = (StopRecordingTask) task;
        stopTask.plugin.manager.callJavascript(stopTask.callbackId, MapsKt.emptyMap(), true);
        return Unit.INSTANCE;
      }
    }
    throw null;
  }

  public StopRecordingCallback(int index, Object task) {
    super(1);
    this.index = index;
    this.task = task;
  }

  public final int index;
}

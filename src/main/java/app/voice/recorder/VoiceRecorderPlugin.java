/*
 * Bridges JavaScript commands to a single VoiceRecorder: execute dispatches the start, stop,
 * listener and cleanup commands, posting recording work as tasks to a main-looper handler.
 * Recorder events such as amplitude updates and capture results reach JavaScript through
 * sendEvent, which forwards them only while a state listener callback id is stored. The lifecycle
 * hooks stop an active recording on pause and release the recorder on init, using the recorder's
 * worker handler.
 */
package app.voice.recorder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.util.AppUtil;
import app.webview.js.JsInterfaceManager;
import app.webview.js.JsPlugin;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class VoiceRecorderPlugin extends JsPlugin {

  /**
   * Callback id of the current state listener; while it is null, sendEvent drops every event.
   */
  public String stateCallbackId;

  public final String tag;

  public final Handler mainHandler;

  public final File recordingDir;

  public final VoiceRecorder recorder;

  public VoiceRecorderPlugin(Context context, JsInterfaceManager manager) {
    super(context, manager);

    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(manager, "manager");

    tag = "VoiceRecorderPlugin";
    mainHandler = new Handler(Looper.getMainLooper());
    // Recordings live in a voiceRecording folder under the doc path; StartRecordingTask confines
    // files to it and removeAllLocalRecordedFiles empties it.
    recordingDir = new File(AppUtil.INSTANCE.getDocPath(context, false), "voiceRecording");
    if (!recordingDir.exists()) {
      recordingDir.mkdirs();
    }
    recorder = new VoiceRecorder(context);

    final class AmplitudeListener extends Lambda<Unit> implements Function1<Double, Unit> {

      @Override
      public Unit invoke(Double p1) {
        double amplitude = p1.doubleValue();
        // Amplitude updates reach the JS listener on the main thread
        VoiceRecorderPlugin.this.mainHandler.post(new AmplitudeUpdateTask(VoiceRecorderPlugin.this, amplitude));
        return Unit.INSTANCE;
      }

      AmplitudeListener() {
        super(1);
      }
    }

    // The amplitude listener is set once, here in the constructor.
    recorder.setAmplitudeCallback(new AmplitudeListener());
  }

  @Override
  public void onDestroy() {
  }

  @Override
  public void onInit() {
    // Cleanup runs on the recorder's worker handler, and the state listener is cleared, so after
    // init no events are forwarded until a new listener is set.
    VoiceRecorder.Companion.getWorkerHandler().post(new RecorderCleanupTask(recorder));
    stateCallbackId = null;
  }

  @Override
  public void onPause() {
    boolean isRecording;
    isRecording = recorder.isRecording();
    // Stopping on pause passes true and the no-op callbacks, since no JavaScript call is waiting
    // for this stop.
    if (isRecording) {
      recorder.stopAndNotify(true, NoOpCallback.first, NoOpCallback.second, false);
    }
  }

  @Override
  public void onResume() {
  }

  @Override
  public void execute(String callbackId, String command, Map<String, ? extends Object> params) {
    File[] fileArray;

    Intrinsics.checkNotNullParameter(callbackId, "callbackId");
    Intrinsics.checkNotNullParameter(command, "command");
    Intrinsics.checkNotNullParameter(params, "params");

    // Start and stop are posted to the main handler and answer later through their callbacks,
    // while the listener and cleanup commands run inline. Unknown commands get no answer.
    if (Intrinsics.areEqual(command, "startRecording")) {
      Intrinsics.checkNotNullParameter(callbackId, "callbackId");
      Intrinsics.checkNotNullParameter(params, "params");
      mainHandler.post(new StartRecordingTask(this, params, callbackId));
    } else {
      if (Intrinsics.areEqual(command, "stopRecording")) {
        Intrinsics.checkNotNullParameter(callbackId, "callbackId");
        Intrinsics.checkNotNullParameter(params, "params");
        mainHandler.post(new StopRecordingTask(this, callbackId));
      } else {
        if (Intrinsics.areEqual(command, "setStateListener")) {
          // The id is only stored and gets no immediate reply; sendEvent later uses it for every
          // event.
          stateCallbackId = callbackId;
        } else {
          if (Intrinsics.areEqual(command, "removeStateListener")) {
            stateCallbackId = null;
            manager.callJavascript(callbackId, MapsKt.emptyMap(), true);
          } else {
            if (Intrinsics.areEqual(command, "removeAllLocalRecordedFiles")) {
              Intrinsics.checkNotNullParameter(callbackId, "callbackId");
              Intrinsics.checkNotNullParameter(params, "params");

              // Each entry directly in the recording folder is deleted, and the caller is then
              // answered with success.
              fileArray = recordingDir.listFiles();
              for (File file : fileArray) {
                file.delete();
              }

              manager.callJavascript(callbackId, MapsKt.emptyMap(), true);
            }
          }
        }
      }
    }
  }

  public final void sendEvent(String event, Map<String, ? extends Object> data) {
    String listenerId;
    Map response;

    Intrinsics.checkNotNullParameter(event, "event");

    // For example, captureFailed sends {event: captureFailed} with no data key, while
    // captureComplete adds data holding localPath, mimeType, duration and size.
    listenerId = stateCallbackId;
    if (listenerId != null) {
      response = new HashMap();
      response.put("event", event);
      if (data != null) {
        response.put("data", data);
      }
      manager.callJavascript(listenerId, response, true, false);
    }
  }

  @Override
  public String getPluginId() {
    // The plugin id is the same string used as the log tag.
    return tag;
  }
}

/*
 * Starts a voice recording from a JavaScript request: it reads optional settings from the params
 * map, builds a target path inside the plugin's recording directory, configures the shared
 * VoiceRecorder and calls startRecording. Two Lambda classes answer the original callback id when
 * the recorder reports a start or a failure. The FileCallback later reports the finished file as a
 * captureComplete or captureFailed event through VoiceRecorderPlugin.sendEvent on the main
 * handler. Settings that are absent stay null, and the recorder receives them as null.
 */
package app.voice.recorder;

import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;
import android.webkit.MimeTypeMap;

import app.plugin.error.ErrorCodes;
import app.plugin.error.FileCallback;
import app.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import text.StringHelper;

public final class StartRecordingTask implements Runnable {

  public final VoiceRecorderPlugin plugin;

  public final String callbackId;

  public final Map params;

  public StartRecordingTask(VoiceRecorderPlugin plugin, Map params, String myCallbackId) {
    this.params = params;
    callbackId = myCallbackId;
    this.plugin = plugin;
  }

  /**
   * Compares canonical paths, so .. segments and symbolic links are resolved before the check. The
   * trailing separator keeps a sibling such as voiceRecording2 from matching voiceRecording, and
   * the directory itself does not count as inside. Any IOException counts as outside.
   */
  private static boolean isInsideDirectory(File dir, String path) {
    try {
      String base = dir.getCanonicalPath();
      String target = new File(path).getCanonicalPath();
      return target.startsWith(base + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  @Override
  public final void run() {
    String fileName;
    Integer bitrate;
    Integer samplingRate;
    Integer channel;
    Integer audioSource;
    Integer audioEncoder;
    Object fileNameValue;
    Object bitrateValue;
    Object samplingRateValue;
    Object channelValue;
    Object sourceValue;
    Object encoderValue;
    String text;

    // Without a fileName param the file is voiceRecord.mp4; the numeric and enum settings stay
    // null when their keys are missing.
    fileName = "voiceRecord.mp4";
    bitrate = null;
    samplingRate = null;
    channel = null;
    audioSource = null;
    audioEncoder = null;

    // A failure anywhere in this block, such as a fileName that is not a String, is printed and
    // ignored. Settings read before it keep their values, and later ones stay at their defaults.
    try {
      if ((fileNameValue = params.get("fileName")) != null) {
        fileName = (String) fileNameValue;
      }

      if ((bitrateValue = params.get("audioEncodingBitRate")) != null) {
        // Only the key's presence decides whether a value is set; a present value is converted by
        // toIntOrDefault with 0 as the default argument.
        bitrate = Integer.valueOf(AppUtils.toIntOrDefault(bitrateValue, 0, 1));
      }

      if ((samplingRateValue = params.get("audioSamplingRate")) != null) {
        samplingRate = Integer.valueOf(AppUtils.toIntOrDefault(samplingRateValue, 0, 1));
      }

      if ((channelValue = params.get("audioChannel")) != null) {
        channel = Integer.valueOf(AppUtils.toIntOrDefault(channelValue, 0, 1));
      }

      // Audio source names map to MediaRecorder.AudioSource values
      if ((sourceValue = params.get("androidAudioSource")) != null) {
        // Matching is exact and case-sensitive; names other than the five listed leave audioSource
        // null, just as an absent key does.
        text = AppUtils.toStringOrDefault(sourceValue, null, 1);
        // If the conversion yields null, this check throws, and the catch below also skips the
        // encoder setting.
        Intrinsics.checkNotNullParameter(text, "text");
        if (Intrinsics.areEqual(text, "DEFAULT")) {
          audioSource = MediaRecorder.AudioSource.DEFAULT;
        } else if (Intrinsics.areEqual(text, "MIC")) {
          audioSource = MediaRecorder.AudioSource.MIC;
        } else if (Intrinsics.areEqual(text, "CAMCORDER")) {
          audioSource = MediaRecorder.AudioSource.CAMCORDER;
        } else if (Intrinsics.areEqual(text, "UNPROCESSED")) {
          audioSource = MediaRecorder.AudioSource.UNPROCESSED;
        } else if (Intrinsics.areEqual(text, "VOICE_CALL")) {
          audioSource = MediaRecorder.AudioSource.VOICE_CALL;
        }
      }

      // Audio encoder names map to MediaRecorder.AudioEncoder values
      if ((encoderValue = params.get("androidAudioEncoder")) != null) {
        // Only DEFAULT, AAC and AMR_NB are recognised; any other name leaves audioEncoder null.
        text = AppUtils.toStringOrDefault(encoderValue, null, 1);
        Intrinsics.checkNotNullParameter(text, "text");
        if (Intrinsics.areEqual(text, "DEFAULT")) {
          audioEncoder = MediaRecorder.AudioEncoder.DEFAULT;
        } else if (Intrinsics.areEqual(text, "AAC")) {
          audioEncoder = MediaRecorder.AudioEncoder.AAC;
        } else if (Intrinsics.areEqual(text, "AMR_NB")) {
          audioEncoder = MediaRecorder.AudioEncoder.AMR_NB;
        }
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }

    // The path is the recording directory, a separator and the file name. For example, fileName
    // memo gives dir/memo, which has no extension and so becomes dir/memo.mp4 below.
    String fullPath = StringHelper.appendAndGet(new StringBuilder().append(plugin.recordingDir.getAbsolutePath()), File.separator, fileName);
    String extension = MimeTypeMap.getFileExtensionFromUrl(fullPath);
    Intrinsics.checkNotNullExpressionValue(extension, "MimeTypeMap.getFileExten\u2026onFromUrl(recordFullPath)");
    if (extension.length() == 0) {
      fullPath = StringHelper.concatStrings(fullPath, ".mp4");
    }
    // Names that resolve outside the directory, such as ../x.mp4, are answered with UNKNOWN_ERROR
    // before the recorder is touched.
    if (!isInsideDirectory(plugin.recordingDir, fullPath)) {
      plugin.manager.callJavascript(callbackId, ErrorCodes.UNKNOWN_ERROR, false);
      return;
    }
    // All setters run before startRecording so the recorder uses this request's settings; null
    // values are passed through unchanged.
    plugin.recorder.setAudioSource(audioSource);
    plugin.recorder.setAudioEncoder(audioEncoder);
    // Recomputed from the final path, so an appended .mp4 yields mp4.
    plugin.recorder.setFileExtension(MimeTypeMap.getFileExtensionFromUrl(fullPath));
    // The recorder is given the manager's callback handler before starting, as StopRecordingTask
    // also does before stopping.
    Handler handler = plugin.manager.getCallbackHandler();
    plugin.recorder.setExternalHandler(handler);
    plugin.recorder.setAudioBitRate(bitrate);
    plugin.recorder.setAudioSamplingRate(samplingRate);
    plugin.recorder.setAudioChannels(channel);

    // Ignores the int it receives and resolves the JavaScript call with an empty map and success
    // true.
    final class StartedCallback extends Lambda<Unit> implements Function1<Integer, Unit> {

      @Override
      public Unit invoke(Integer p1) {
        p1.intValue();
        plugin.manager.callJavascript(callbackId, MapsKt.emptyMap(), true);
        return Unit.INSTANCE;
      }

      StartedCallback() {
        super(1);
      }
    }

    // Maps result code 2 to PERMISSION_DENIED and every other code to UNKNOWN_ERROR, both sent as
    // failures on the same callback id.
    final class FailedCallback extends Lambda<Unit> implements Function1<Integer, Unit> {

      @Override
      public Unit invoke(Integer p1) {
        int resultCode = p1.intValue();
        if (resultCode == 2) {
          plugin.manager.callJavascript(callbackId, ErrorCodes.PERMISSION_DENIED, false);
        } else {
          plugin.manager.callJavascript(callbackId, ErrorCodes.UNKNOWN_ERROR, false);
        }
        return Unit.INSTANCE;
      }

      FailedCallback() {
        super(1);
      }
    }

    // The start and failure lambdas answer callbackId, while the finished file is reported
    // separately as an event to the state listener.
    plugin.recorder.startRecording(fullPath, new FileCallback() {
      @Override
      public void onFileLoaded(File expectedFile) {
        Intrinsics.checkNotNullParameter(expectedFile, "expectedFile");

        // Reads the duration and MIME type from the saved file; the retriever is released before
        // the file size is read.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(expectedFile.getAbsolutePath());
        // The duration comes back in milliseconds, as text.
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        try {
          retriever.release();
        } catch (IOException e) {
          e.printStackTrace();
        }
        // In the log, 2048 bytes gives 2048 Byte ( 2.0 Kb ), and an empty file logs 0.0 Kb.
        long bytes = expectedFile.length();
        StringBuilder builder = StringHelper.newBuilder("Capture complete : ").append(expectedFile.getAbsolutePath()).append(",").append(bytes).append(" Byte ( ");
        Intrinsics.checkNotNullParameter(expectedFile, "file");
        double sizeInBytes = expectedFile.length();
        Log.d("VoiceRecorderPlugin", builder.append(sizeInBytes > 0 ? sizeInBytes / 1024 : 0.0).append(" Kb )").append(",").append(mimeType).append(", duration : ").append(duration).toString());

        HashMap info = new HashMap();
        String absolutePath = expectedFile.getAbsolutePath();
        Intrinsics.checkNotNullExpressionValue(absolutePath, "expectedFile.absolutePath");
        info.put("localPath", absolutePath);
        // These checks throw if the retriever returned no MIME type or duration, so the event is
        // sent only when both exist.
        Intrinsics.checkNotNullExpressionValue(mimeType, "mimeType");
        info.put("mimeType", mimeType);
        Intrinsics.checkNotNullExpressionValue(duration, "duration");
        info.put("duration", duration);
        // size is the byte count as a Long, while duration stays the milliseconds string.
        info.put("size", Long.valueOf(bytes));
        // Posted to the main handler, so sendEvent reads stateCallbackId on the main thread.
        plugin.mainHandler.post(new Runnable() {
                  @Override
                  public final void run() {
                    plugin.sendEvent("captureComplete", info);
                  }
                });
      }

      @Override
      public void onFileError(File file) {
        Log.d("VoiceRecorderPlugin", "Capture Failed");
        plugin.mainHandler.post(new Runnable() {
                  @Override
                  public final void run() {
                    plugin.sendEvent("captureFailed", null);
                  }
                });
      }
    },
    new StartedCallback(),
    new FailedCallback(),
    false);
  }
}

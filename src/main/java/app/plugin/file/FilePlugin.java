/*
 * Turns a local file into data for a WebView caller. execute dispatches on the command string:
 * "toByteArray" replies with the file's raw bytes, and "toBase64" replies with Base64 text that
 * can be wrapped as a data URI. Both commands add a MIME type guessed from the extension. Every
 * path for these two commands ends in exactly one callJavascript on the inherited manager,
 * carrying a success flag and either the payload or a shared ErrorCodes map. Any other command
 * returns without a reply.
 */
package app.plugin.file;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;
import android.webkit.MimeTypeMap;

import app.plugin.error.ErrorCodes;
import app.webview.js.JsInterfaceManager;
import app.webview.js.JsPlugin;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 파일 관련 처리 플러그인
 */
public final class FilePlugin extends JsPlugin {
    
    /**
     * Serves both as the log tag and as the id returned by getPluginId, so renaming it changes
     * both.
     */
    public final String TAG;

    @Override
    public String getPluginId() {
        return TAG;
    }

    public FilePlugin(Context context, JsInterfaceManager manager) {
        super(context, manager);
        TAG = "FilePlugin";
    }

    @Override
    public void execute(String callbackId, String command, Map<String, ? extends Object> params) {
        JsInterfaceManager manager;
        Map map;
        boolean success;
        String localPath;
        if (Intrinsics.areEqual (command, "toByteArray")) {
            try {
                // A non-String value throws ClassCastException on the cast, and the catch turns
                // that into a null path and so a PARAMETER_ERROR reply.
                Object obj = params.get("localPath");
                if (obj != null) {
                    localPath = (String) obj;
                } else {
                    localPath = null;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                localPath = null;
            }
            if (localPath == null) {
                manager = this.manager;
                map = ErrorCodes.PARAMETER_ERROR;
                success = false;
            } else {
                File file = new File(localPath);
                // A missing file and an empty file both answer FILE_NOT_EXISTS, so the caller
                // cannot tell them apart.
                if (! file.exists()) {
                    manager = this.manager;
                    map = ErrorCodes.FILE_NOT_EXISTS;
                    success = false;
                } else if (file.length() <= 0) {
                    manager = this.manager;
                    map = ErrorCodes.FILE_NOT_EXISTS;
                    success = false;
                } else {
                    String TAG = this.TAG;
                    StringBuilder sb = new StringBuilder();
                    sb.append("Convert to JS Array : ");
                    double sizeBytes = (double) file.length();
                    // The size is only logged, e.g. 2048 bytes gives 2.0 kb. The zero guard never
                    // triggers here because empty files were rejected above.
                    double sizeKb = sizeBytes > 0 ? sizeBytes / ((double) 1024) : 0.0;
                    sb.append(sizeKb);
                    sb.append(" kb");
                    Log.d(TAG, sb.toString());
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    String fileName = file.getName();
                    // extension starts after the last '.'
                    int extStart = StringsKt.lastIndexOf(fileName, '.', fileName.length() - 1, false) + 1;
                    String extension = file.getName();
                    // For "photo.JPG" the last dot is at index 5, so extStart is 6, giving "JPG"
                    // and then "jpg". With no dot, lastIndexOf returns -1, extStart is 0, and the
                    // whole lowercased name is looked up.
                    extension = extension.substring(extStart);
                    extension = extension.toLowerCase();
                    String mimeType = mime.getMimeTypeFromExtension(extension);
                    // Extensions the platform MIME map does not know fall back to the generic
                    // binary type, so the reply's mimeType is never null.
                    if (mimeType == null) {
                        mimeType = "application/octet-stream";
                    }
                    long convertStartTime = new Date().getTime();
                    Pair[] pairArr = new Pair[]{new Pair<>("data", FilesKt.readBytes(file)), new Pair<>("mimeType", mimeType)};
                    HashMap fileData = MapsKt.hashMapOf(pairArr);
                    long convertFinishTime = new Date().getTime();
                    Log.d(TAG, new StringBuilder().append("Convert Duration : ").append(convertFinishTime - convertStartTime).toString());
                    manager = this.manager;
                    success = true;
                    map = fileData;
                }
            }
            manager.callJavascript(callbackId, map, success);
        } else if (Intrinsics.areEqual(command, "toBase64")) {
            localPath = null;
            boolean attachContentType = false;
            try {
                // If the localPath cast fails, localPath stays null and the reply is
                // PARAMETER_ERROR.
                Object obj = params.get("localPath");
                if (obj != null) {
                    localPath = (String) obj;
                }
                // attachContentType must be a Boolean. Any other type throws on the cast, and the
                // catch resets the flag to false while keeping localPath if it was already read.
                Object attachObj = params.get("attachContentType");
                if (attachObj != null) {
                    attachContentType = ((Boolean) attachObj).booleanValue();
                }
            } catch (Exception exception2) {
                exception2.printStackTrace();
                attachContentType = false;
            }
            if (localPath == null) {
                success = false;
                manager = this.manager;
                map = ErrorCodes.PARAMETER_ERROR;
            } else {
                File file = new File(localPath);
                if (! file.exists()) {
                    success = false;
                    manager = this.manager;
                    map = ErrorCodes.FILE_NOT_EXISTS;
                } else if (file.length() <= 0) {
                    success = false;
                    manager = this.manager;
                    map = ErrorCodes.FILE_NOT_EXISTS;
                } else {
                    String TAG = this.TAG;
                    StringBuilder sb = new StringBuilder();
                    sb.append("Convert to Base64 : ");
                    double sizeBytes = (double) file.length();
                    double sizeKb = sizeBytes > 0 ? sizeBytes / ((double) 1024) : 0.0;
                    sb.append(sizeKb);
                    sb.append(" kb");
                    Log.d(TAG, sb.toString());
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    String fileName = file.getName();
                    // extension starts after the last '.'
                    int extStart = StringsKt.lastIndexOf(fileName, '.', fileName.length() - 1, false) + 1;
                    String extension = file.getName();
                    extension = extension.substring(extStart);
                    extension = extension.toLowerCase();
                    String mimeType = mime.getMimeTypeFromExtension(extension);
                    if (mimeType == null) {
                        mimeType = "application/octet-stream";
                    }
                    long convertStartTime = new Date().getTime();
                    if (attachContentType) {
                        // With attachContentType set, data becomes a data URI: "data:", the MIME
                        // type, ";base64," and then the encoded text. convertToBase64 is called
                        // inside each branch, so the file is read once.
                        Pair[] pairArr2 = new Pair[]{new Pair<>("data", new StringBuilder().append("data:").append(mimeType).append(";base64,").append(convertToBase64(file)).toString()), new Pair<>("mimeType", mimeType)};
                        map = MapsKt.hashMapOf(pairArr2);
                    } else {
                        Pair[] pairArr2 = new Pair[]{new Pair<>("data", convertToBase64(file)), new Pair<>("mimeType", mimeType)};
                        map = MapsKt.hashMapOf(pairArr2);
                    }
                    // success is true even if convertToBase64 met a read error. In that case data
                    // is empty, or holds only the data URI prefix.
                    success = true;
                    long convertFinishTime = new Date().getTime();
                    Log.d(TAG, new StringBuilder().append("Convert Duration : ").append(convertFinishTime - convertStartTime).toString());
                    manager = this.manager;
                }
            }
            manager.callJavascript(callbackId, map, success);
        }
    }

    /** Returns the file content as Base64 text, or "" if it cannot be read. */
    private static String convertToBase64(File f) {
        // Stays "" unless the whole file is read and encoded, because both exception handlers fall
        // through to return it.
        String result = "";
        try (InputStream stream = new FileInputStream(f.getAbsolutePath())) {
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // NO_PADDING drops the trailing '=' characters and NO_WRAP omits line breaks. For
            // example, a 4-byte file encodes to 6 characters instead of 8.
            Base64OutputStream base64Stream = new Base64OutputStream(output, Base64.NO_PADDING | Base64.NO_WRAP);
            while (true) {
                // Reads up to 1024 bytes at a time. Only the first read bytes of the buffer are
                // passed on, because the last chunk is usually shorter.
                int read = stream.read(buffer);
                if (read == -1) {
                    break;
                }
                base64Stream.write(buffer, 0, read);
            }
            // Closing the Base64 stream flushes its buffered tail bytes into output. Reading
            // output before this would lose the end of the file.
            base64Stream.close();
            result = output.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}

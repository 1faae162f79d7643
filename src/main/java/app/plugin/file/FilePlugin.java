package app.plugin.file;

import android.content.Context;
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
        boolean z;
        String localPath;
        if (Intrinsics.areEqual (command, "toByteArray")) {
            try {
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
                z = false;
            } else {
                File file = new File(localPath);
                if (! file.exists()) {
                    manager = this.manager;
                    map = ErrorCodes.FILE_NOT_EXISTS;
                    z = false;
                } else if (file.length() <= 0) {
                    manager = this.manager;
                    map = ErrorCodes.FILE_NOT_EXISTS;
                    z = false;
                } else {
                    String TAG = this.TAG;
                    StringBuilder sb = new StringBuilder();
                    File file2 = file;
                    sb.append("Convert to JS Array : ");
                    double d2 = (double) file2.length();
                    double d3 = d2 > 0 ? d2 / ((double) 1024) : 0.0;
                    sb.append(d3);
                    sb.append(" kb");
                    Log.d(TAG, sb.toString());
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    String fileName = file.getName();
                    // extension starts after the last '.'
                    int extStart = StringsKt.lastIndexOf(fileName, '.', fileName.length() - 1, false) + 1;
                    String fileName2 = file.getName();
                    fileName2 = fileName2.substring(extStart);
                    fileName2 = fileName2.toLowerCase();
                    String mimeType = mime.getMimeTypeFromExtension(fileName2);
                    if (mimeType == null) {
                        mimeType = "application/octet-stream";
                    }
                    long convertStartTime = new Date().getTime();
                    Pair[] pairArr = new Pair[]{new Pair<>("data", FilesKt.readBytes(file)), new Pair<>("mimeType", mimeType)};
                    HashMap fileData = MapsKt.hashMapOf(pairArr);
                    long convertFinishTime = new Date().getTime();
                    Log.d(TAG, new StringBuilder().append("Convert Duration : ").append(convertFinishTime - convertStartTime).toString());
                    manager = this.manager;
                    z = true;
                    map = fileData;
                }
            }
            JsInterfaceManager.callJavascriptWithDefaults(manager, callbackId, map, z, false, false, 24);
        } else if (Intrinsics.areEqual(command, "toBase64")) {
            String str = null;
            boolean z2 = false;
            try {
                Object obj2 = params.get("localPath");
                if (obj2 != null) {
                    str = (String) obj2;
                }
                Object obj3 = params.get("attachContentType");
                if (obj3 != null) {
                    z2 = ((Boolean) obj3).booleanValue();
                }
            } catch (Exception exception2) {
                exception2.printStackTrace();
                z2 = false;
            }
            if (str == null) {
                z = false;
                manager = this.manager;
                map = ErrorCodes.PARAMETER_ERROR;
            } else {
                File file3 = new File(str);
                if (! file3.exists()) {
                    z = false;
                    manager = this.manager;
                    map = ErrorCodes.FILE_NOT_EXISTS;
                } else if (file3.length() <= 0) {
                    z = false;
                    manager = this.manager;
                    map = ErrorCodes.FILE_NOT_EXISTS;
                } else {
                    String TAG = this.TAG;
                    StringBuilder sb = new StringBuilder();
                    File file4 = file3;
                    sb.append("Convert to Base64 : ");
                    double d2 = (double) file4.length();
                    double d3 = d2 > 0 ? d2 / ((double) 1024) : 0.0;
                    sb.append(d3);
                    sb.append(" kb");
                    Log.d(TAG, sb.toString());
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    String fileName = file3.getName();
                    // extension starts after the last '.'
                    int extStart = StringsKt.lastIndexOf(fileName, '.', fileName.length() - 1, false) + 1;
                    String fileName2 = file3.getName();
                    fileName2 = fileName2.substring(extStart);
                    fileName2 = fileName2.toLowerCase();
                    String mimeType2 = mime.getMimeTypeFromExtension(fileName2);
                    if (mimeType2 == null) {
                        mimeType2 = "application/octet-stream";
                    }
                    long convertStartTime = new Date().getTime();
                    if (z2) {
                        Pair[] pairArr2 = new Pair[]{new Pair<>("data", new StringBuilder().append("data:").append(mimeType2).append(";base64,").append(convertToBase64(file3)).toString()), new Pair<>("mimeType", mimeType2)};
                        map = MapsKt.hashMapOf(pairArr2);
                    } else {
                        Pair[] pairArr2 = new Pair[]{new Pair<>("data", convertToBase64(file3)), new Pair<>("mimeType", mimeType2)};
                        map = MapsKt.hashMapOf(pairArr2);
                    }
                    z = true;
                    long convertFinishTime = new Date().getTime();
                    Log.d(TAG, new StringBuilder().append("Convert Duration : ").append(convertFinishTime - convertStartTime).toString());
                    manager = this.manager;
                }
            }
            JsInterfaceManager.callJavascriptWithDefaults(manager, callbackId, map, z, false, false, 24);
        }
    }

    /** Returns the file content as Base64 text, or "" if it cannot be read. */
    private static String convertToBase64(File f) {
        String result = "";
        try (InputStream stream = new FileInputStream(f.getAbsolutePath())) {
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // flags 3 = NO_PADDING | NO_WRAP
            Base64OutputStream base64Stream = new Base64OutputStream(output, 3);
            while (true) {
                int read = stream.read(buffer);
                if (read == -1) {
                    break;
                }
                base64Stream.write(buffer, 0, read);
            }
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

/*
 * A JavaScript plugin that downloads remote files into a cache directory and returns their local
 * paths. For downloadFile it validates the parameters and names the file from an MD5 of the
 * URL-encoded address. It then joins a running download of the same URL, answers from an unexpired
 * cached file, or lists a new DownloadTask in the static downloads list and runs a FileDownloader
 * on a single-thread executor. Companion is the lock shared with DownloadCompleteHandler for that
 * list. Default-expiry files carry cachePrefix and are deleted in onDestroy.
 */
package app.http.download;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import app.util.AppUtil;
import app.util.AppUtils;
import app.webview.js.JsInterfaceManager;
import app.webview.js.JsPlugin;
import app.plugin.error.ErrorCodes;

import kotlin.collections.MapsKt;
import kotlin.Pair;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * HTTP File downloader plugin.
 * Call downloadFile(remoteUrl,fileName) with javascript will get a local file path.
 */
public final class HttpPlugin extends JsPlugin {

    static {
        // -1 is a marker: a request whose expires equals it is kept until onDestroy instead of for
        // a time span.
        expires = -1;
        cachePrefix = "__pg__";
    }

    //读取downloads时用作同步锁
    public static final Companion Companion = new Companion(null);

    public static long expires;
    public static String cachePrefix;
    //记录着当前正在下载的任务，用来同步调用方式的文件请求。避免多个线程同时请求一个文件
    public static ArrayList<DownloadTask> downloads = new ArrayList<>();

    /**
     * One worker thread, so downloads from all plugin instances run one after another in
     * submission order.
     */
    public final static Executor executor = Executors.newSingleThreadExecutor();

    public final File cacheDir;

    public final String pluginName = "HttpPlugin";

    public HttpPlugin(Context context, JsInterfaceManager manager) {
        super(context, manager);
        cacheDir = new File(AppUtil.INSTANCE.getDocPath(context, false), "downloadedFiles");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    @Override
    public String getPluginId() {
        return pluginName;
    }

    @Override
    public void execute(final String callbackId, String command, Map<String, ?> params) {
        boolean success;
        Map json;
        switch (command) {
            case "downloadFile":
                success = false;

                //缓存时长，单位：毫秒
                long expires = HttpPlugin.expires;
                //文件名
                String fileName;
                Object obj = params.get("fileName");
                if (obj != null && obj instanceof String) {
                    fileName = (String) obj;
                } else {
                    fileName = "";
                }
                //远程地址
                String remoteUrl = null;
                Object obj2 = params.get("remoteUrl");
                if (obj2 != null && obj2 instanceof String) {
                    remoteUrl = (String) obj2;
                }
                //可选参数
                Object expiresValue = params.get("expires");
                // A supplied value, in milliseconds, replaces -1 and makes the entry time-limited,
                // unless it converts to -1.
                if (expiresValue != null) {
                    expires = AppUtils.toLong(expiresValue, 0, 1);
                }
                if (remoteUrl == null || remoteUrl.length() == 0) {
                    json = ErrorCodes.PARAMETER_ERROR;
                    manager.callJavascript(callbackId, json, success);
                    return;
                }
                //检查地址是否有效
                boolean isUri = false;
                try {
                    Uri uriCheck = Uri.parse(remoteUrl);
                    // A string without a scheme, such as a bare path, is rejected with
                    // PARAMETER_ERROR.
                    if (uriCheck != null && uriCheck.getScheme() != null && (uriCheck.getScheme()).length() > 0) {
                        isUri = true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (!isUri) {
                    json = ErrorCodes.PARAMETER_ERROR;
                    manager.callJavascript(callbackId, json, success);
                    return;
                }
                //若没有指定filename，则从远程地址获取filename
                if ("".equals(fileName)) {
                    try {
                        Uri uri = Uri.parse(remoteUrl);
                        String lastUrlPath = uri.getLastPathSegment();
                        if (lastUrlPath != null && lastUrlPath.length() > 0) {
                            fileName = lastUrlPath;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                //对remoteUrl进行URLEncode-Utf-8字符串处理后取md5，避免包含"/"造成错误路径
                final String urlMd5;
                try {
                    String encodedUrl = URLEncoder.encode(remoteUrl, "utf-8");
                    // Each of the 16 digest bytes becomes two hex digits, giving a 32-character
                    // prefix, so different URLs with the same file name map to different files.
                    byte[] digested = MessageDigest.getInstance("MD5").digest(encodedUrl.getBytes(Charsets.UTF_8));
                    StringBuilder hex = new StringBuilder();
                    for (byte b : digested) {
                        hex.append(String.format("%02x", b));
                    }
                    urlMd5 = hex.toString();
                } catch (Exception ex) {
                    // rethrow throws the original exception unwrapped; the throw statement lets
                    // the compiler treat urlMd5 as assigned after the try.
                    throw rethrow(ex);
                }
                final String localFileName = urlMd5 + "_" + fileName;
                //拼上filePath得到realPath
                StringBuilder sbTemp = new StringBuilder();
                // The default expiry gives <cacheDir>/__pg___<md5>_b.png, which onDestroy matches
                // by prefix; any other value gives <cacheDir>/<md5>_b.png.
                if (expires == HttpPlugin.expires) {
                    //带前缀的缓存，js层生命周期结束时删除
                    sbTemp.append(this.cacheDir.getAbsolutePath()).append(File.separator).append(cachePrefix)
                            .append('_');
                } else {
                    //有时限缓存
                    sbTemp.append(this.cacheDir.getAbsolutePath()).append(File.separator);
                }
                sbTemp.append(localFileName);
                final String realPath = sbTemp.toString();

                //如果已经下载过该文件，直接返回旧的结果
                File file = new File(realPath);
                // A fileName containing segments such as ../ can resolve outside cacheDir, and
                // such a path is refused before any file is read or deleted.
                if (!isInsideCacheDir(file)) {
                    json = ErrorCodes.PARAMETER_ERROR;
                    manager.callJavascript(callbackId, json, success);
                    return;
                }
                //如果没下完的话，直接把回调添加至下载任务中
                DownloadTask existTask = null;
                // Matching is by remoteUrl alone, so a second caller joins the running task even
                // with another file name or expiry, and receives that task's localPath.
                synchronized (Companion) {
                    for (DownloadTask task : downloads) {
                        if (task.remoteUrl.equals(remoteUrl)) {
                            existTask = task;
                            break;
                        }
                    }
                    if (existTask != null) {
                        existTask.addCallback(this.manager, callbackId);
                        return;
                    }
                }

                //判断已有的缓存文件是否过期
                if (file.exists() && expires != HttpPlugin.expires && (new Date()).getTime() - file.lastModified() > expires) {
                    file.delete();
                }
                // A zero-length file is not a cache hit and is downloaded again.
                if (file.exists() && file.length() > 0) {
                    //存在时直接通过回调返回realPath
                    Pair<String, String>[] arrayOfPair = new Pair[1];
                    String path = file.getAbsolutePath();
                    arrayOfPair[0] = new Pair<>("localPath", path);
                    Map<String, String> cacheResult = MapsKt.hashMapOf(arrayOfPair);
                    Log.d("HttpPlugin", "Use cache file! " + file.getAbsolutePath());
                    manager.callJavascript(callbackId, cacheResult, true);
                    return;
                }

                //准备下载
                DownloadTask task = new DownloadTask(context, remoteUrl, realPath);
                // The callback is added before the task is listed, so a request that joins the
                // task cannot come ahead of the first caller.
                task.addCallback(manager, callbackId);
                synchronized (Companion) {
                    downloads.add(task);
                }
                FileDownloader downloader = new FileDownloader();
                // Set before executeOnExecutor, since onPostExecute invokes onResult when the
                // download ends.
                downloader.onResult = DownloadCompleteHandler.INSTANCE;
                downloader.executeOnExecutor(executor, task);
                break;
            case "removeAllDownloadedFiles":
                File[] subFiles = this.cacheDir.listFiles();
                // Deletes every entry, prefixed or time-limited, then reports success with an
                // empty map.
                for (File subFile : subFiles) {
                    subFile.delete();
                }
                manager.callJavascript(callbackId, MapsKt.emptyMap(), true);
                break;
        }

    }

    /**
     * js层生命周期结束回调
     */
    @Override
    public void onDestroy() {
        File[] subFiles = this.cacheDir.listFiles();
        for (File file : subFiles) {
            // Only files whose names start with cachePrefix, that is default-expiry downloads, are
            // removed; time-limited entries survive.
            if (StringsKt.startsWith(file.getName(), cachePrefix, false)) {
                file.delete();
            }
        }
    }

    //判断文件是否位于缓存目录之内
    private boolean isInsideCacheDir(File file) {
        try {
            // The trailing separator keeps a sibling such as downloadedFilesX from matching, and
            // canonical paths resolve .. segments first.
            String base = this.cacheDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException ex) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    //将受检异常原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds no state; it serves only as the lock object for downloads.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
        }
    }

}

/*
 * Holds the state of one download shared by HttpPlugin, FileDownloader and
 * DownloadCompleteHandler: the source URL, the target path and file, progress and outcome flags,
 * and the JavaScript callbacks to answer when it ends.
 */
package app.http.download;

import android.content.Context;

import app.webview.js.JsInterfaceManager;

import java.io.File;
import java.util.ArrayList;

/**
 * 下载任务
 */
public final class DownloadTask {

    public final String remoteUrl, localPath;

    /**
     * Grows through addCallback while the task is listed in HttpPlugin.downloads;
     * DownloadCompleteHandler reads it only after removing the task from that list.
     */
    public ArrayList<CallbackEntry> callbacks;

    public boolean finished, cancelled;

    public long bytesDownloaded;

    public File file;

    public DownloadTask(Context context, String remoteUrl, String localPath) {

        this.remoteUrl = remoteUrl;
        this.localPath = localPath;
        this.file = new File(localPath);

        this.callbacks = new ArrayList<>();
    }

    /**
     * 添加一个回调至任务中
     */
    public synchronized void addCallback(JsInterfaceManager manager, String callbackId) {
        callbacks.add(new CallbackEntry(manager, callbackId));
    }

    /**
     * 记录下载任务发出的回调信息
     */
    public final static class CallbackEntry {

        public final JsInterfaceManager manager;

        public final String callbackId;

        public CallbackEntry(JsInterfaceManager manager, String callbackId) {
            this.manager = manager;
            this.callbackId = callbackId;
        }
    }
}

/*
 * Runs when a FileDownloader finishes and answers every JavaScript caller waiting on that
 * download. It takes the first task of the result list and removes it from HttpPlugin's shared
 * downloads list under the Companion lock. It then reads the task's callback list under the task's
 * own lock. Each entry, in the order it was added, receives either the local file path with
 * success or NETWORK_ERROR with failure.
 */
package app.http.download;

import app.plugin.error.ErrorCodes;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public final class DownloadCompleteHandler extends Lambda<Unit> implements Function1<ArrayList<DownloadTask>, Unit> {

    public final static DownloadCompleteHandler INSTANCE = new DownloadCompleteHandler();

    public DownloadCompleteHandler() {
        super(1);
    }

    @Override
    public Unit invoke(ArrayList<DownloadTask> it) {

        if (it.size() > 0) {

            // HttpPlugin starts each downloader with exactly one task, so the first element is the
            // whole result; an empty list does nothing.
            DownloadTask task = CollectionsKt.first(it);

            ArrayList<DownloadTask> downloads;
            synchronized (HttpPlugin.Companion) {
                downloads = HttpPlugin.downloads;
                // Removed before notifying, under the lock HttpPlugin joins callers with, so every
                // joined callback is in the list read below. A later request for the same URL then
                // uses the cached file or starts a fresh download.
                downloads.remove(task);
            }

            //连接正常，并且文件下载完整
            if (task.finished) {

                ArrayList<DownloadTask.CallbackEntry> callbacks;
                // This is the lock addCallback holds, so the list reference is read consistently
                // with earlier additions.
                synchronized (task) {
                    callbacks = task.callbacks;
                }

                //按顺序执行所有回调
                Iterator<DownloadTask.CallbackEntry> iterator = callbacks.iterator();
                while (iterator.hasNext()) {

                    DownloadTask.CallbackEntry entry = iterator.next();

                    Pair<String, String>[] arrayOfPair = new Pair[1];
                    arrayOfPair[0] = new Pair<>("localPath", task.localPath);
                    // Each callback gets its own single-entry map, e.g. {localPath:
                    // <cacheDir>/__pg___<md5>_b.png}.
                    Map<String, ?> result = MapsKt.hashMapOf(arrayOfPair);

                    entry.manager.callJavascript(entry.callbackId, result, true);
                }

            } else {

                ArrayList<DownloadTask.CallbackEntry> callbacks;
                synchronized (task) {
                    callbacks = task.callbacks;
                }

                //其它错误
                Iterator<DownloadTask.CallbackEntry> iterator = callbacks.iterator();
                while (iterator.hasNext()) {

                    DownloadTask.CallbackEntry entry = iterator.next();

                    // Reached alike for cancellation, a status other than 200 or 201, an empty
                    // body, a request exception or an I/O failure, since all of them leave
                    // finished false.
                    entry.manager.callJavascript(entry.callbackId,
                            ErrorCodes.NETWORK_ERROR, false);
                }
            }
        }

        return Unit.INSTANCE;
    }

}

/*
 * Downloads each given task's URL to its local file on a background thread and hands the task list
 * to onResult once all tasks are done. doInBackground issues a blocking GET through the shared
 * OkHttpClient and streams the body into the file in 4 KB chunks. It sets finished only when the
 * copy ended uncancelled with at least one byte written; other outcomes leave finished false and
 * remove the partial file. onResult must be set before execution starts, because onPostExecute
 * passes it the list that doInBackground returned.
 */
package app.http.download;

import android.os.AsyncTask;
import android.util.Log;

import app.util.HttpClientHolder;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 文件下载器
 */
public final class FileDownloader extends AsyncTask<DownloadTask, ArrayList<DownloadTask>, ArrayList<DownloadTask>> {

    //处理下载结果
    public Function1<ArrayList<DownloadTask>, Unit> onResult = NoOpResultHandler.INSTANCE;

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public ArrayList<DownloadTask> doInBackground(DownloadTask... tasks) {

        final OkHttpClient client = HttpClientHolder.client;
        final ArrayList<DownloadTask> taskList = new ArrayList<>();

        // Every task is appended to the result before any check, so cancelled or failed tasks
        // still reach onResult and their callers still get an answer.
        for (DownloadTask task : tasks) {

            //添加任务至结果集
            taskList.add(task);

            //如果任务被取消了，直接跳过
            if (isCancelled()) {
                task.cancelled = true;
                continue;
            }

            final String url = task.remoteUrl;
            try {
                final Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .build();
                final Call call = client.newCall(request);

                Response response = call.execute();
                // Only 200 and 201 are accepted; any other status closes the response and skips
                // the task with finished still false.
                if (response.code() == HttpURLConnection.HTTP_OK || response.code() == HttpURLConnection.HTTP_CREATED) {
                    Headers headers = response.headers();
                    for (int i = 0, count = headers.size(); i < count; i++) {
                        Log.d("FileDownloader", headers.name(i) + ": " + headers.value(i));
                    }
                } else {
                    response.close();
                    continue;
                }

                InputStream in = null;
                FileOutputStream out = null;

                try {
                    byte[] buffer = new byte[1024 * 4];
                    int read;
                    // Starting from zero lets the check after the loop treat an empty body as a
                    // failure.
                    task.bytesDownloaded = 0;

                    ResponseBody body = response.body();
                    if (body != null) {

                        //打开远程流
                        in = body.byteStream();

                        //确保下载路径没有旧文件
                        if (task.file.exists()) {
                            task.file.delete();
                        }

                        //打开本地流
                        out = new FileOutputStream(task.file);

                    } else {
                        response.close();
                        continue;
                    }

                    //更新进度
                    publishProgress(taskList);

                    //流拷贝
                    while (true) {

                        //下载线程被取消了
                        if (isCancelled()) {
                            // Marking the task cancelled makes the check after the loop delete the
                            // partial file.
                            task.cancelled = true;
                            break;
                        }

                        //读取数据
                        read = in.read(buffer);
                        // -1 signals the end of the response body stream.
                        if (read == -1) {
                            break;
                        }

                        //写入本地文件
                        out.write(buffer, 0, read);

                        //更新进度
                        task.bytesDownloaded += read;
                        // Progress is published after every chunk, but onProgressUpdate only calls
                        // the superclass, so nothing here consumes it.
                        publishProgress(taskList);
                    }

                    // The data is flushed and closed before the checks below. Example: an empty
                    // 200 body copies 0 bytes, fails the bytesDownloaded > 0 test, and its file is
                    // deleted.
                    out.flush();
                    out.close();

                    //如果任务没有被取消，并且下载完整
                    if (!task.cancelled && (task.bytesDownloaded > 0) && task.file.exists()) {
                        task.finished = true;
                    } else {
                        //文件下载不完整，删除掉旧文件
                        if (task.file.exists()) {
                            task.file.delete();
                        }
                    }

                } catch (IOException ex) {
                    // I/O errors leave finished false, so callers get an error result, and the
                    // partial file is removed so no later request takes it as a cache hit.
                    ex.printStackTrace();
                    if (task.file.exists()) {
                        task.file.delete();
                    }
                } finally {
                    // Runs on every exit from the copy block, including the continue for a missing
                    // body, when both streams are still null.
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                // Catches request and connection failures from execute(); the task keeps finished
                // false.
                ex.printStackTrace();
            }
        }

        //下载完成
        return taskList;
    }

    @Override
    public void onProgressUpdate(ArrayList<DownloadTask>... values) {
        super.onProgressUpdate(values);
    }

    @Override
    public void onPostExecute(ArrayList<DownloadTask> downloadTasks) {
        super.onPostExecute(downloadTasks);
        // AsyncTask runs onPostExecute on the main thread, so onResult and the JavaScript
        // callbacks it triggers run there.
        onResult.invoke(downloadTasks);
    }
}

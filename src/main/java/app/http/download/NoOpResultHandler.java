/*
 * The default onResult for FileDownloader: it accepts the finished task list and does nothing, so
 * a downloader without a handler completes silently.
 */
package app.http.download;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;

public final class NoOpResultHandler extends Lambda<Unit> implements Function1<ArrayList<DownloadTask>, Unit> {

    public final static NoOpResultHandler INSTANCE = new NoOpResultHandler();

    public NoOpResultHandler()
    {
        super(1);
    }

    @Override
    public Unit invoke(ArrayList<DownloadTask> result) {
        return Unit.INSTANCE;
    }
}

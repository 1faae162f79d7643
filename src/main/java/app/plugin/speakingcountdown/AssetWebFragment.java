/*
 * Shows an HTML asset in a plugin WebView and rewrites its viewport to the web frame's size.
 * viewFrame and webFrame are set from outside, and webFrame must be set before initialize, which
 * reads its right and bottom. Views found by id are cached in viewCache until the view is
 * destroyed.
 */
package app.plugin.speakingcountdown;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import app.webview.PluginWebViewFragment;
import com.brabezo.april30.android.MainActivity;
import geometry.Rect2;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public final class AssetWebFragment extends PluginWebViewFragment
{
    /**
     * Asset path that initialize reads.
     */
    public String dataFileName;
    public Rect2 viewFrame;
    public Rect2 webFrame;
    public HashMap viewCache;

    public final void setViewFrame(Rect2 frame)
    {
        this.viewFrame = frame;
    }

    public final void setWebFrame(Rect2 frame)
    {
        this.webFrame = frame;
    }

    @Override
    public void initialize()
    {
        String inFile = this.dataFileName;
        String data;
        try
        {
            Context context = getContext();
            if (context != null)
            {
                InputStream stream = context.getAssets().open(inFile);
                // The array is sized from available() and filled with a single read, then decoded
                // as UTF-8.
                byte[] bytes = new byte[stream.available()];
                stream.read(bytes);
                stream.close();
                data = new String(bytes, Charsets.UTF_8);
            }
            else
            {
                // With no context, or after a read error, an empty page is loaded.
                data = "";
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            data = "";
        }
        // fit the page's viewport to the size of the web frame
        StringBuilder s = new StringBuilder("width=");
        s.append(this.webFrame.right).append(",height=").append(this.webFrame.bottom);
        // Only this exact, case-sensitive text is replaced. A web frame with right 320 and bottom
        // 480 yields "width=320,height=480".
        String replace = StringsKt.replace(data, "width=device-width,height=device-height", s.toString(), false);
        // The asset base URL lets relative links in the page resolve against the app's assets.
        getWebView().loadDataWithBaseURL("file:///android_asset/", replace, "text/html", "utf-8", null);
    }

    @Override
    public void setupWebView(Context context)
    {
        super.setupWebView(context);
        if (this.getView() == null)
        {
            return;
        }
        WebView webView = getWebView();
        // Color 0 is fully transparent, so whatever lies behind the WebView shows through.
        webView.setBackgroundColor(0);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Returns null without caching when there is no root view yet. A null lookup result is stored,
     * but it reads back as a miss, so the lookup runs again next time.
     */
    public View findViewByIdCached(int id)
    {
        if (this.viewCache == null)
        {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(id);
        if (view == null)
        {
            View root = this.getView();
            if (root == null)
            {
                return null;
            }
            view = root.findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }

    @Override
    public boolean isUserBackEnabled()
    {
        // Back navigation by the user is turned off for this fragment.
        return false;
    }

    public void applyKeepScreenOn()
    {
        ((MainActivity) getActivity()).applyKeepScreenOn();
    }

    @Override
    public void onDestroyView()
    {
        // Cached views belong to the destroyed hierarchy, so the cache is emptied with it.
        super.onDestroyView();
        this.clearViewCache();
    }

    @Override
    public void clearViewCache()
    {
        if (this.viewCache != null)
        {
            this.viewCache.clear();
        }
    }
}

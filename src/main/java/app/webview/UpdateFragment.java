/*
 * Fragment for an update screen. onCreateView inflates its layout. Each onStart looks up the
 * update button, caching it by id in viewCache, and sets its click handler. When the network is up
 * and the host is MainActivity, the handler opens the WebView package's store page and then
 * finishes the activity; with no network it shows a toast. A lazily created PausableScheduler is
 * paused in onPause, resumed in onResume and cleared in onDestroy.
 */
package app.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.navigator.ResourceIds;
import scheduling.PausableScheduler;
import app.util.AppUtil;
import com.brabezo.april30.android.MainActivity;
import com.brabezo.april30.android.R;

import java.util.HashMap;

public final class UpdateFragment extends  BaseFragment {
    /**
     * Created on first use by getLifecycleHelper, so read it through that method.
     */
    public PausableScheduler lifecycleHelper;
    /**
     * Maps view ids to looked-up views; null until the first onStart that has a view.
     */
    public HashMap viewCache;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view;
        // No layout is inflated without a container or a context, or when the fragment is detached; the fragment
        // then has no view.
        if(container == null) view = null;
        else if(this.isDetached()) view = null;
        else if(this.getContext() == null) view = null;
        else view = inflater.inflate(R.layout.fragment_update_webview, container, false);
        return view;
    }

    @Override
    public void onDestroyView() {
        // super.onDestroyView already calls clearViewCache, which empties this same map.
        super.onDestroyView();
        HashMap cache = this.viewCache;
        if(cache != null) cache.clear();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The button is bound only when a view, an attachment and a context all exist; otherwise
        // onStart does nothing more.
        if(this.getView() != null && !this.isDetached() && this.getContext() != null) {
            int buttonId = ResourceIds.update_btn;
            if(this.viewCache == null) this.viewCache = new HashMap();
            View button;
            // A cache miss, including a stored null from a failed lookup, triggers a fresh
            // findViewById.
            if((button = (View) this.viewCache.get(buttonId)) == null) {
                View root;
                if((root = this.getView()) == null) button = null;
                else {
                    button = root.findViewById(buttonId);
                    this.viewCache.put(buttonId, button);
                }
            }
            ((FrameLayout)button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context context = UpdateFragment.this.getContext();
                    if(context != null) {
                        // Because of this order, no network shows the toast, while a working
                        // network with a context that is not MainActivity does nothing.
                        if(AppUtil.INSTANCE.isNetworkAvailable(context)) {
                            if(context instanceof MainActivity) {
                                // Open the WebView page in the store, then close the app
                                try {
                                    // Errors from starting the store intent are only printed, so
                                    // the step after the try block still runs.
                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.webview")));

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                ((MainActivity) context).finish();
                            }
                        } else
                            Toast.makeText(context, R.string.check_network_state, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Goes through getLifecycleHelper, so a scheduler is created here if none existed yet.
        this.getLifecycleHelper().clearAll();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.getLifecycleHelper().pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.getLifecycleHelper().resume();
    }

    @Override
    public void clearViewCache() {
        HashMap cache = this.viewCache;
        if(cache != null) cache.clear();
    }

    @Override
    public boolean shouldKeepAlive() {
        // Returns the same value as the base class.
        return false;
    }

    public final PausableScheduler getLifecycleHelper() {
        // Creates the scheduler on the first call and returns the same instance on every later
        // call.
        if(this.lifecycleHelper == null) this.lifecycleHelper = new PausableScheduler();
        PausableScheduler helper = this.lifecycleHelper;
        if(helper == null) throw new NullPointerException();
        return helper;
    }
}

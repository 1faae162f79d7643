/*
 * Base fragment that logs each lifecycle callback under getLogTag() and adds setup that runs once
 * per view. The first onStart that finds a view calls initialize() and then notifies every
 * StartListener. onDestroyView resets that state and calls clearViewCache(), so a recreated view
 * is initialized again. It also tracks paused state between onResume and onPause. Because the base
 * onCreateView returns null, onStart only reaches initialize when a subclass supplies a view.
 */
package app.webview;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * 다음 순서대로 호출됨
 * - (1) onAttach
 * - (2) onCreate
 * - (3) onCreateView
 * - (4) onViewCreated
 * - (5) onActivityCreated
 * - (6) onStart
 * - (7) onResume
 * - (8) onPause
 * - (9) onStop
 * - (10) onDestroyView
 * - (11) onDestroy
 * - (12) onDetach
 * < End Lifecycle >
 */
public class BaseFragment extends Fragment {

    /**
     * The default tag is always "BaseFragment", even in subclasses, unless getLogTag is
     * overridden.
     */
    public final String tag = BaseFragment.class.getSimpleName();
    /**
     * True once initialize has run for the current view; cleared in onCreate and onDestroyView.
     */
    public boolean initialized;
    /**
     * Starts true, so the fragment counts as paused until its first onResume.
     */
    public boolean paused = true;

    public BaseFragment() {
    }

    @Override
    public void onAttach(Context context) {
        Log.d(getLogTag(), "OnAttach : " + getClass().getSimpleName());
        super.onAttach(context);
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        Log.d(getLogTag(), "OnAttachFragment : " + getClass().getSimpleName());
        super.onAttachFragment(childFragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(getLogTag(), "OnCreate : " + getClass().getSimpleName());
        initialized = false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(getLogTag(), "OnCreateView : " + getClass().getSimpleName());
        // With no view returned here, onStart takes its early return and never calls initialize.
        return null;
    }

    @Override
    public void onDestroyView() {
        Log.d(getLogTag(), "OnDestroyView : " + getClass().getSimpleName());
        super.onDestroyView();
        // Clearing the flag lets the next onStart with a new view run initialize and notify the
        // listeners again.
        initialized = false;
        clearViewCache();
    }


    @Override
    public void onDestroy() {
        Log.d(getLogTag(), "OnDestroy : " + getClass().getSimpleName());
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(getLogTag(), "OnDetatch : " + getClass().getSimpleName());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(getLogTag(), "OnActivityCreated : " + getClass().getSimpleName());
    }

    @Override
    public void onStart() {
        // Without a view (or once detached) there is nothing to initialize yet
        if(isDetached() || getView() == null) {
            super.onStart();
            return;
        }

        // Order matters: initialize runs first and the flag is set before listeners are called, so
        // a listener sees an initialized fragment.
        if(!initialized) {
            initialize();
            initialized = true;
            // Iterates over a copy so a listener can add or remove listeners during onInitialized
            // without a ConcurrentModificationException.
            for(StartListener l : new ArrayList<>(startListeners)) l.onInitialized();
        }
        super.onStart();
        Log.d(getLogTag(), "OnStart : " + getClass().getSimpleName());
    }

    /**
     * Listeners stay registered after notification, so they fire again each time a new view is
     * initialized.
     */
    public ArrayList<StartListener> startListeners = new ArrayList<>();
    public interface StartListener {
        void onInitialized();
    }

    @Override
    public void onStop() {
        Log.d(getLogTag(), "OnStop : " + getClass().getSimpleName());
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Log.d(getLogTag(), "OnSaveInstanceState : " + getClass().getSimpleName());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        Log.d(getLogTag(), "OnViewStateRestored : " + getClass().getSimpleName());
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onPause() {
        Log.d(getLogTag(), "OnPause : " + getClass().getSimpleName());
        super.onPause();
        // Set after super.onPause, so isPaused turns true once the platform pause has finished.
        paused = true;
    }

    @Override
    public void onResume() {
        Log.d(getLogTag(), "OnResume : " + getClass().getSimpleName());
        super.onResume();
        // Cleared after super.onResume; isPaused stays true until resume has completed.
        paused = false;
    }

    /**
     * Called from onDestroyView; override to release cached views or other references.
     */
    public void clearViewCache() {
    }

    /**
     * Subclasses can override this to change the tag used in every lifecycle log line.
     */
    public String getLogTag() {
        return tag;
    }

    /**
     * Hook that returns false here; subclasses override it.
     */
    public boolean shouldKeepAlive() {
        return false;
    }

    /**
     * Called from onStart once per view, before the StartListeners are notified; the base only
     * logs.
     */
    public void initialize() {
        Log.d(getLogTag(), "Init : " + getClass().getSimpleName());
    }

    /**
     * True from construction until the first onResume, and again after each onPause.
     */
    public final synchronized boolean isPaused() {
        return paused;
    }
}

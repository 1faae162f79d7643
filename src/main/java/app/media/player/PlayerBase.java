/*
 * Base for media players that holds the Android context, a shared PlayerState and the registered
 * PlayerListener callbacks. Subclasses supply release(), and notifyListeners tells every
 * registered listener that the player stopped.
 */
package app.media.player;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class PlayerBase {

    public PlayerState state;
    public Context context;
    public List<PlayerListener> listeners;

    public PlayerBase(Context context) {
        this.context = context;
        state = new PlayerState();
        listeners = new ArrayList<PlayerListener>();
    }

    public abstract void release();

    /**
     * Calls onStop, and no other callback, on each listener. It iterates the snapshot from
     * getListeners, so a listener may add or remove listeners during the loop.
     */
    public void notifyListeners() {
        for (PlayerListener listener : getListeners()) {
            listener.onStop(this);
        }
    }

    // Returns a copy so listeners may be changed while notifying
    public List<PlayerListener> getListeners() {
        // The constructor sets the list, but the field is public and can be set to null later.
        if (this.listeners == null) {
            return null;
        }
        return new ArrayList(this.listeners);
    }
}

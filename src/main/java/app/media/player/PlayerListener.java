/*
 * Callbacks for player lifecycle events, each receiving the PlayerBase that raised it.
 */
package app.media.player;

public interface PlayerListener {
    void onStart(PlayerBase base);

    void onStop(PlayerBase base);

    void onError(PlayerBase base);

    void onReset(PlayerBase base);

    void onPrepared(PlayerBase base);
}

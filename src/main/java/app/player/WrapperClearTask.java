/*
 * Calls clear() on every registered wrapper, then empties the plugin's list so none of them can
 * still be found by id.
 */
package app.player;

public final class WrapperClearTask implements Runnable {
    public final PlayerPlugin manager;

    @Override
    public final void run() {
        for (PlayerWrapper player : manager.players) {
            player.clear();
        }
        manager.players.clear();
    }

    public WrapperClearTask(PlayerPlugin manager) {
        this.manager = manager;
    }
}

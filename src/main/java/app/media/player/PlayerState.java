/*
 * Holds one untyped value for a player, null until something assigns it.
 */
package app.media.player;

public class PlayerState {
    public Object value = null;

    public PlayerState() {
    }
}

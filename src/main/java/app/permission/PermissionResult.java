/*
 * Holds a request code plus granted, requested and denied permission lists; each subclass defines
 * what happens in onFinished.
 */
package app.permission;

import java.util.ArrayList;

public abstract class PermissionResult {
    public Integer requestCode;

    public ArrayList<String> granted = new ArrayList<>();

    public ArrayList<String> requested = new ArrayList<>();

    public ArrayList<String> denied = new ArrayList<>();


    public final boolean isAllGranted() {
        // Compares only list sizes: with 3 requested and 3 granted it returns true, whatever the
        // names are.
        return this.granted.size() == this.requested.size();
    }

    public abstract void onFinished();
}

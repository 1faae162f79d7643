/*
 * Callback that receives the requested permissions and their collected result.
 */
package app.permission;

public interface PermissionCallback {
    void onResult(String[] permissions, PermissionResult result);
}

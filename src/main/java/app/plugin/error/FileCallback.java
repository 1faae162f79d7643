/*
 * Tells a listener that a file either loaded or failed.
 */
package app.plugin.error;

import java.io.File;

public interface FileCallback {
    void onFileLoaded(File file);

    void onFileError(File file);
}

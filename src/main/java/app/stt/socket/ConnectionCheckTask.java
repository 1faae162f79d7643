/*
 * Permission callback: once the request finishes, it starts the owner's session if every
 * permission was granted, and otherwise reports record result 0.
 */
package app.stt.socket;

import app.permission.PermissionResult;

public final class ConnectionCheckTask extends PermissionResult {

    public final AndroidAppInterface owner;

    public ConnectionCheckTask(AndroidAppInterface owner) {
        this.owner = owner;
    }

    @Override
    public void onFinished() {
        if( isAllGranted() ) {
            owner.startSession();
        }
        else {
            owner.reportRecordResult(0);
        }
    }

}

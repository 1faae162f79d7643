package app.stt.socket;

import text.StringHelper;

public final class JsRecordTask implements Runnable {

    public final AndroidAppInterface owner;
    public final String recordId;

    public JsRecordTask(AndroidAppInterface owner, String recordId) {
        this.owner = owner;
        this.recordId = recordId;
    }

    @Override
    public final void run() {
        StringBuilder cmd = StringHelper.newBuilder("appInterface.appGetRecordToByteArray(");
        // recordId goes in unquoted, so it must already be a valid JavaScript argument.
        cmd.append(recordId).append(");");
        // Must run on the UI thread; the script's result is discarded.
        owner.getMWebView().evaluateJavascript(cmd.toString(), NoOpValueCallback.instance);
    }

}

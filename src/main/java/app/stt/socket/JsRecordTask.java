package app.stt.socket;

import text.StringHelper;

public final class JsRecordTask implements Runnable {

    public final AndroidAppInterface owner;
    public final String recordJson;

    public JsRecordTask(AndroidAppInterface owner, String recordJson) {
        this.owner = owner;
        this.recordJson = recordJson;
    }

    @Override
    public final void run() {
        StringBuilder cmd = StringHelper.newBuilder("appInterface.appGetRecordToByteArray(");
        // recordJson goes in unquoted, so it must already be a valid JavaScript argument.
        cmd.append(recordJson).append(");");
        // Must run on the UI thread; the script's result is discarded.
        owner.getMWebView().evaluateJavascript(cmd.toString(), NoOpValueCallback.instance);
    }

}

package app.stt.socket;

import android.os.Message;

import app.stt.socket.model.SttRequest;
import com.google.gson.Gson;

import config.Logger;
import text.StringHelper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * On a certificate failure, this asks its SttClient to reconnect once using the other bundled
 * certificate.
 */
public class RetryWebSocketClient extends WebSocketClient {

    public final SttClient controller;
    public final SttRequest request;

    @Override
    public void onError(Exception err) {
        Logger.info(StringHelper.newBuilder("[EDU]onError!! - ").append(err.toString()).toString());

        // handshake 실패 시 다른 인증서로 재시도
        final String msg = err.toString();
        // Matched on the exception text; any other error, or a certificate failure on the retry,
        // ends the request through endFailProcess.
        if( msg.contains("SSLHandshakeException") && msg.contains("CertPathValidatorException") ) {

            // 1회 retry
            if( controller.useNewCert ) {
                // Cleared first so the retry loads the other certificate and cannot retry a second
                // time.
                controller.useNewCert = false;

                // what = 1 makes SttClient.handler rerun processExcute with this same request.
                Message message = new Message();
                message.what = 1;
                message.obj = request;
                controller.handler.sendMessage(message);
            } else {
                controller.endFailProcess("websocket error");
            }
        } else {
            controller.endFailProcess("websocket error");
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        controller.sendData(new Gson().toJson(request));
    }

    @Override
    public void onMessage(String message) {
        // A JSON result goes to the listener as type 1; any other text is the server's fail message.
        if (message.startsWith("{")) {
            Message result = new Message();
            result.obj = message;
            controller.listener.onResult(1, controller.status, result);
            controller.endProcess(message);
        } else {
            controller.endFailProcess(message);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    public RetryWebSocketClient(SttClient controller, URI serverUri, SttRequest pending) {
        super(serverUri);

        this.controller = controller;
        this.request = pending;
    }

}

/*
 * Runs one speech request over a secure WebSocket. processExcute runs only from the main-looper
 * handler on what == 1 messages. It copies the request into the result fields, builds a
 * RetryWebSocketClient, installs a TLS socket factory that trusts one certificate from the app's
 * raw resources, and connects. The client's callbacks come back through sendData, endProcess and
 * endFailProcess, and endFailProcess reports result type 4 to listener. useNewCert picks which
 * certificate is loaded, and the client clears it before posting a retry, so a certificate failure
 * is retried once with the other certificate.
 */
package app.stt.socket;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brabezo.april30.android.R;

import app.stt.socket.model.SttRequest;
import config.Logger;
import text.StringHelper;

import org.java_websocket.client.WebSocketClient;

import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SttClient  {

    public byte[]		    resultBytes = null;
    public String 		    resultText = "";
    public URI 		    serverUri = null;
    /**
     * Replaced on every processExcute, so sendData, endProcess and endFailProcess always act on
     * the most recently created client.
     */
    public WebSocketClient webSocketClient = null;

    // ssl certification status
    public boolean useNewCert = true;

    // callback
    public ResultListener listener = null;
    /**
     * Source of the raw certificate resources; processExcute reads it, so it must be non-null
     * before a request runs.
     */
    public Context context = null;

    // response items
    public int resultCode = -1;
    /**
     * Set to 1 when a request starts and passed unchanged to every listener callback.
     */
    public int status = -1;

	// ---------------------------------------------------------------------------
	// message Type

	public enum ResultCode {

		RES_UNKWON,
		RES_INIT_VOICE_OK,
		RES_INIT_VOICE_FAIL,
		RES_SET_COMMAND_OK,
		RES_SET_COMMAND_FAIL,
		RES_SET_TEXT_OK,
		RES_R_RESULT_OK,
		RES_FRAME_PROC_RETURN,
		RES_SET_REFERENCE_RETURN,
		RES_REF_ID_RESIST_OK,
		RES_REF_RESIST_FAIL,
		RES_ASSESSMENT_RETURN,
		RES_SET_PARAM_OK,
		RES_SET_PARAM_FAIL,
		RES_GET_PARAM_OK,
		RES_GET_PARAM_FAIL,
		RES_SET_GRADE_OK,
		RES_SET_GRADE_FAIL,
		RES_SET_VOICE_PATH_OK,
		RES_SET_VOICE_PATH_FAIL,

	}

	/**
	 * Bound to the main looper, so a retry posted from the socket's error callback runs
	 * processExcute on the main thread; only messages with what == 1 and an SttRequest in obj are
	 * acted on.
	 */
	public Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1)
			{
				SttRequest request = (SttRequest)msg.obj;
				processExcute(request);
			}
		}

	}; // end handler


	public interface ResultListener {
		public void onResult(int type, int status, Message msg);
	}

	// ---------------------------------------------------------------------------
	// message Send



	public final void sendData(String message) {

		Logger.warn("STT send : " + message);
		webSocketClient.send(message);
	}

	// ---------------------------------------------------------------------------
	// methods

	private void processExcute(SttRequest pending) {

		Logger.info("[EDU]processExcute : 1");

		// status 초기화
		this.resultCode = pending.resultCode;
		this.resultText = pending.text;
		this.resultBytes = pending.audio;
		this.status = 1;

		// Websocket Instant
		try {
			final URI uri = this.serverUri;

			Logger.info("[EDU]createWebSocketClient");

			webSocketClient = new RetryWebSocketClient(this, uri, pending);

			try {
				// 리소스에 포함된 인증서만 신뢰하도록 설정
				int cert = this.useNewCert? R.raw.crt_rec_20191108: R.raw.crt_rec;
				Certificate ca  = null;
				KeyStore keyStore = null;
				TrustManagerFactory tmf = null;
				SSLContext sslContext = null;

				// If the certificate cannot be read, keyStore stays null and tmf.init(null) falls
				// back to the platform's default trust store instead of the single resource
				// certificate.
				try {
					CertificateFactory cf = CertificateFactory.getInstance("X.509");
					InputStream caInput = context.getResources().openRawResource(cert);
					ca = cf.generateCertificate(caInput);

					keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
					keyStore.load(null, null);
					keyStore.setCertificateEntry("ca", ca);

				} catch (Exception e) {
					e.printStackTrace();
					keyStore = null;
				}

				tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(keyStore);

				sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, tmf.getTrustManagers(), null);

				SSLSocketFactory sf = sslContext.getSocketFactory();
				webSocketClient.setSocketFactory(sf);
				webSocketClient.setSocket(sf.createSocket());

			} catch (Exception e) {
				Logger.info(
						StringHelper.newBuilder("[EDU]Exception!! : ").append(e.toString()).toString());
				e.printStackTrace();
			}

		} catch (Exception e) {

			Logger.info(StringHelper.newBuilder("[EDU]Exception!! : ").append(e.toString()).toString());
			e.printStackTrace();
		}

		// Runs even when the SSL setup above threw, so the connection is still attempted with
		// whatever socket settings were applied before the exception.
		webSocketClient.connect();

	}

	/**
	 * Calls the listener before closing the socket, so the failure is reported even if close
	 * throws; listener must be set by then.
	 */
	public final void endFailProcess(String msg ) {
		Logger.info("[EDU]endFailProcess : " + msg);

		Message putMsg = new Message();
		putMsg.obj = msg;

		// retrun
		listener.onResult(4, status, putMsg);
		webSocketClient.close();
	}

	/**
	 * Success path: the client has already passed the result to the listener before calling this,
	 * so only the socket is closed.
	 */
	public final void endProcess(String msg ) {
		Logger.info("[EDU]endProcess : " + msg);

		webSocketClient.close();
	}


	/**
	 * Constructor
	 *
	 */
    public SttClient(URI uri, final Context context) {
        try {

            this.context = context;
            this.serverUri = uri;

        } catch (Exception e) {
            Logger.error(StringHelper.newBuilder("[EDU][FAIL]").append(e.toString()).toString());
            e.printStackTrace();
        }
    }


}

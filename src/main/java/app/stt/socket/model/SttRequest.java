package app.stt.socket.model;

// 음성평가 웹소켓연결 관련
public class SttRequest {

    /**
     * processExcute copies this into SttClient.resultCode, and audio into resultBytes.
     */
    public int resultCode;
    public String sessionId;
    public String text;
    public String refText;
    public boolean isFinal;
    public boolean useSsl;

    public byte[] audio;

    public SttOptions options;

}

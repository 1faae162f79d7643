package app.stt.socket.model;

// 음성평가 모듈 파라미터
public class SttOptions {

    public int level;		// 채점 레벨, 기본값: 7
    public int mode;		// 기본값: 1
    public int timeoutSec;	// 입력대기시간(초)
    public int intervalMs;	// 입력구간(밀리초)

    /**
     * The 30-second wait covers 60 intervals of 500 ms.
     */
    public SttOptions() {
        level = 7;
        mode = 1;
        timeoutSec = 30;
        intervalMs = 500;
    }
}

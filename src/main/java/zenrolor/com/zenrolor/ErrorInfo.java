/*
 * Maps numeric error codes to user-facing messages, keeping the last code set on an instance. Each
 * constant's value is its message's index in ERROR_MSG, so the two lists must stay in the same
 * order.
 */
package zenrolor.com.zenrolor;

public class ErrorInfo {
    final static int ERROR_WIFI             = 0;
    final static int ERROR_FREE_STORAGE     = 1;
    final static int ERROR_DOWN_URL	        = 2;
    final static int ERROR_NO               = 3;
    final static int ERROR_CONNECT_FTP       = 4;
    final static int ERROR_INPUTSTREAM      = 5;
    final static int ERROR_WRITE            = 6;
    final static int ERROR_LOGIN            = 7;
    final static int ERROR_OUTFILE          = 8;
    final static int ERROR_ACCESS_OUTFILE   = 9;
    final static int ERROR_CONNECT_HTTP      = 10;
    final static int ERROR_READ             = 11;
    final static int ERROR_SOCKET           = 12;
    final static int ERROR_EXPIRE           = 13;

    /**
     * Fourteen messages for codes 0 to 13, where index 3 is the message for ERROR_NO.
     */
    final static String[] ERROR_MSG = {"WIFI 사용할 수 없음",
                                    "저장공간이 부족",
                                    "다운로드 URL 실패",
                                    "NO ERROR",
                                    "접속 실패(FTP)",
                                    "InputStream 실패",
                                    "쓰기 실패",
                                    "로그인 실패",
                                    "파일 만들기 실패",
                                    "파일 접근 실패",
                                    "접속 실패(HTTP)",
                                    "읽기 실패",
                                    "SOCKET 실패",
                                    "다운로드 기간이 종료되었습니다."};

    /**
     * Starts at ERROR_NO, whose message reads "NO ERROR".
     */
    int	code = ERROR_NO;



    public void setCode(int code){
        this.code = code;
    }
    public int getCode(){
        return code;
    }

    public static String getErrorMsg(int errorCode) {
        // Returns null when the code is past the end: 13 passes because the length 14 is not below
        // 14, while 14 gives null.
        return (ERROR_MSG.length < (errorCode + 1)) ? null : ERROR_MSG[errorCode];
    }
}

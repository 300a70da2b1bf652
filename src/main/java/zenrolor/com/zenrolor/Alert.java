/*
 * Shows a modal support-library AlertDialog whose title, message and button labels come from
 * parallel string arrays indexed by a MODE_ constant. A button is added only where its label for
 * that mode is non-empty. Any press is forwarded as POSITIVE, NEGATIVE or NEUTRAL to the
 * OnAlertResult set through setOnAlertResult. The dialog cannot be dismissed with back or an
 * outside tap, so the user closes it by pressing a button.
 */
package zenrolor.com.zenrolor;

import android.content.Context;
import android.content.DialogInterface;

public class Alert {
    public final static int MODE_DEFAULT = 0;
    public final static int MODE_LOGIN_FAIL_NO_ID = 1;
    public final static int MODE_LOGIN_FAIL_NO_PASS = 2;
    public final static int MODE_LOGIN_FAIL = 3;
    public final static int MODE_LOAD_PUSH = 4;//푸시서비스 가능 알림창.
    public final static int MODE_END_ING = 5;
    public final static int MODE_END = 6;
    public final static int MODE_NETWORK = 7;
    public final static int MODE_DOWNLOAD_DEL = 8;
    public final static int MODE_STORAGE_DEL = 9;

    /**
     * Every array is indexed by mode, so a new MODE_ value needs an entry at the same position in
     * each of them.
     */
    final String[] ALERT_TITLE = new String[]{"알림", "로그인 실패", "로그인 실패", "로그인 실패", "알림", "종료", "종료", "알림", "삭제", "삭제"};
    /**
     * show(int) would display an empty message for MODE_DEFAULT and MODE_LOGIN_FAIL; show(mode,
     * strMsg) supplies the text instead.
     */
    final String[] ALERT_MSG = new String[]{"", "아이디를 입력해 주세요.", "비밀번호를 입력해 주세요."
            , ""
            , "'zenrolor'에서 알림을 보내고자 합니다.\n동의하시겠습니까?"
            , "파일 다운로드 중입니다.\n종료 하시겠습니까?"
            , "babfile을 종료 하시겠습니까?"
            , "Wi-Fi 환경을 활성화 및\n설정에서 3G/LTE를 활성화 해주세요."
            , "선택한 항목을 삭제하시겠습니까?"
            , "선택한 항목을 삭제하시겠습니까?"
    };
    final String[] ALERT_POSITIVE_BUTTON = new String[]{"확인", "확인", "확인", "확인", "허용", "앱만 종료", "종료", "확인", "확인", "확인", "확인"};
    final String[] ALERT_NEGATIVE_BUTTON = new String[]{"", "", "", "", "허용안함", "취소", "취소", "", "취소", "취소"};
    /**
     * Only MODE_END_ING has a neutral label, making it the one three-button dialog. Modes with an
     * empty negative label get just one button.
     */
    final String[] ALERT_NEUTRAL_BUTTON = new String[]{"", "", "", "", "", "중지후 종료", "", "", "", ""};

    int mode = MODE_DEFAULT;
    OnAlertResult onAlertResult = null;
    Context context = null;

    public Alert(Context context) {
        this.context = context;
    }

    public void setOnAlertResult(OnAlertResult onAlertResult) {
        this.onAlertResult = onAlertResult;
    }

    public void show(int mode) {
        this.mode = mode;

        show(this.mode, ALERT_MSG[mode]);
    }

    /**
     * This overload leaves the mode field untouched; only show(int) records it.
     */
    public void show(int mode, String strMsg) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setTitle(ALERT_TITLE[mode]);
        builder.setMessage(strMsg);

        if (ALERT_POSITIVE_BUTTON[mode].isEmpty() == false)
            builder.setPositiveButton(ALERT_POSITIVE_BUTTON[mode], onClick);

        if (ALERT_NEGATIVE_BUTTON[mode].isEmpty() == false)
            builder.setNegativeButton(ALERT_NEGATIVE_BUTTON[mode], onClick);

        if (ALERT_NEUTRAL_BUTTON[mode].isEmpty() == false)
            builder.setNeutralButton(ALERT_NEUTRAL_BUTTON[mode], onClick);

        builder.setCancelable(false);
        builder.show();
    }

    // reports 0 = positive, 1 = negative, 2 = neutral
    DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            // setOnAlertResult must be called before a button is pressed; with no listener set, a
            // press throws NullPointerException.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:   // yes botton
                    onAlertResult.onAlertResult(OnAlertResult.POSITIVE);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    onAlertResult.onAlertResult(OnAlertResult.NEGATIVE);
                    break;

                case DialogInterface.BUTTON_NEUTRAL:
                    onAlertResult.onAlertResult(OnAlertResult.NEUTRAL);
                    break;
            }
        }
    };
}

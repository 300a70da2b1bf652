/*
 * Custom dialog built from the alert_dailog layout, with a message line and OK and cancel buttons.
 * It reports OK as POSITIVE and cancel as NEGATIVE to the context that created it. The constructor
 * casts that context to OnAlertResult, so only a context implementing it can create the dialog.
 * The views exist only after onCreate, which Dialog runs when the dialog is first shown.
 */
package zenrolor.com.zenrolor;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AlertDialog extends Dialog {
    private Context mParent = null;
    /**
     * Set once onCreate has built the views.
     */
    private boolean mbCreate = false;
    private TextView mtvMessage;
    OnAlertResult onAlertResult = null;

    public AlertDialog(@NonNull Context context) {
        super(context);
        mParent = context;
        // Throws ClassCastException unless the context implements OnAlertResult.
        onAlertResult = (OnAlertResult) mParent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_dailog);

        init();

        mbCreate = true;
    }

    private void init() {
        mtvMessage = findViewById(R.id.tv_message);

        Button btnOK = findViewById(R.id.btnOK);
        btnOK.setOnClickListener(mClickListener);

        Button btnCancel = findViewById(R.id.btnCancle);
        btnCancel.setOnClickListener(mClickListener);
    }

    /**
     * mtvMessage is null until onCreate has run, so this must come after show or it throws
     * NullPointerException.
     */
    public void setMessage(String strMsg) {
        mtvMessage.setText(strMsg);
    }

    public View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnOK:
                    onAlertResult.onAlertResult(OnAlertResult.POSITIVE);
                    break;
                case R.id.btnCancle:
                    onAlertResult.onAlertResult(OnAlertResult.NEGATIVE);
                    break;
            }
        }
    };
}

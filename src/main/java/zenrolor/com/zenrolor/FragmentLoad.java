/*
 * Runs the startup step and hides the action bar. On a first run, marked by the default-value
 * flag, it turns auto-start on and clears the flag so this happens only once. It then either shows
 * the push-alert dialog or reports RESULT_OK to the activity straight away.
 */
package zenrolor.com.zenrolor;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentLoad extends Fragment {

    public static final int RESULT_OK = 0;
    public static final int RESULT_CANCEL = 1;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_load, container, false);

        init(view);


        return view;
    }

    void init(final View view) {
        ((DownloadActivity) getActivity()).getSupportActionBar().hide();

        // The default-value flag is cleared right after it is used, so later launches keep
        // whatever auto-start the user chose.
        if (((DownloadActivity) getActivity()).getSetting().readDefaultValue()) {
            ((DownloadActivity) getActivity()).getSetting().writeAutoStart(true);
            ((DownloadActivity) getActivity()).getSetting().writeDefaultValue(false);
        }


        if (((DownloadActivity) getActivity()).getSetting().readUsePushAlert()) {
            ((DownloadActivity) getActivity()).showAlert(Alert.MODE_LOAD_PUSH);
        } else {
            ((DownloadActivity) getActivity()).onFragmentResult(RESULT_OK);
        }

    }


}

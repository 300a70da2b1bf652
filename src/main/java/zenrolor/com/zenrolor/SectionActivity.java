/*
 * Maps each section constant to the Activity class it opens, which callers get from getActivity.
 */
package zenrolor.com.zenrolor;

import android.app.Activity;

public enum SectionActivity {

	S1S1(MainActivity.class),
	S1S2(DownloadActivity.class);
	
	private Class<? extends Activity> activityClass;
	
	SectionActivity(Class<? extends Activity> klas) {
		this.activityClass = klas;
	}
	
	public Class<? extends Activity> getActivity() {
		return activityClass;
	}
}

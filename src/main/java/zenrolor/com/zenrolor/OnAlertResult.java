/*
 * Reports which dialog button was pressed, as one of three constants.
 */
package zenrolor.com.zenrolor;

public interface OnAlertResult {
	public static final int POSITIVE = 0;
	public static final int NEGATIVE = 1;
	public static final int NEUTRAL = 2;
	public void onAlertResult(int resultButton);
}

/*
 * Receives the id of a button pressed inside a list.
 */
package zenrolor.com.zenrolor;

public interface OnListButtonClickListener {
	public void onListButtonClick(int btnId);
}

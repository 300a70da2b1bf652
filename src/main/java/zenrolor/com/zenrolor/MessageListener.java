/*
 * Callback taking a result code and optional data; MainActivity implements it.
 */
package zenrolor.com.zenrolor;

public interface MessageListener
{
    void onMsgBoxResult(int nWhat, Object... obj);
}

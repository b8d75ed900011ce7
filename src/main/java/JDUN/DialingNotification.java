/*
 * Listener for dial progress, receiving the entry name or uid, the state code and the error code.
 */
package JDUN;

public interface DialingNotification {

	public void notifyDialingState(String entryName, int state, int status);

}

/*
 * Maps integer dialing-state codes to English descriptions. The abstract class holds thirty public
 * constants numbered 0 through 29 with no gaps. Its one static method turns any of those codes
 * back into text. Callers pass the int they hold and always get a non-null string back.
 */
package JDUN;

/**
 * Declared abstract and holding only static members, so it cannot be instantiated itself;
 * everything is reached through the class name.
 */
public abstract class DialingState
{
	/**
	 * Codes run consecutively from 0. A new state needs both a constant here and a matching branch
	 * in getDialingStateString, or that state will read as Unknown State.
	 */
	public final static int OpenPort = 0;

	public final static int PortOpened = 1;

	public final static int ConnectDevice = 2;

	public final static int DeviceConnected = 3;

	public final static int AllDevicesConnected = 4;

	public final static int Authenticate = 5;

	public final static int AuthNotify = 6;

	public final static int AuthRetry = 7;

	public final static int AuthCallback = 8;

	public final static int AuthChangePassword = 9;

	public final static int AuthProject = 10;

	public final static int AuthLinkSpeed = 11;

	public final static int AuthAck = 12;

	public final static int ReAuthenticate = 13;

	public final static int Authenticated = 14;

	public final static int PrepareForCallback = 15;

	public final static int WaitForModemReset = 16;

	public final static int WaitForCallback = 17;

	public final static int Projected = 18;

	public final static int StartAuthentication = 19;

	public final static int CallbackComplete = 20;

	public final static int LogonNetwork = 21;

	public final static int SubEntryConnected = 22;

	public final static int SubEntryDisconnected = 23;

	public final static int Interactive = 24;

	public final static int RetryAuthentication = 25;

	public final static int CallbackSetByCaller = 26;

	public final static int PasswordExpired = 27;

	public final static int Connected = 28;

	/**
	 * Highest code the lookup recognises; any larger value falls through to the final branch.
	 */
	public final static int Disconnected = 29;

	/**
	 * Compares the code against each constant in turn and returns the text of the first match. For
	 * example, 2 gives Connecting device and 28 gives Connected. Values outside 0 to 29, such as
	 * -1 or 30, reach the last else.
	 */
	public static final String getDialingStateString(int state)
	{
		if (state == OpenPort)
		{
			return "Opening the communication port";
		}
		else if (state == PortOpened)
		{
			return "The communication port is opened";
		}
		else if (state == ConnectDevice)
		{
			return "Connecting device";
		}
		else if (state == DeviceConnected)
		{
			return "Device connected";
		}
		else if (state == AllDevicesConnected)
		{
			return "All devices connected";
		}
		else if (state == Authenticate)
		{
			return "Starting authentication process";
		}
		else if (state == AuthNotify)
		{
			return "An authentication event has occurred";
		}
		else if (state == AuthRetry)
		{
			return "The client has requested another validation attempt with a new username/password/domain";
		}
		else if (state == AuthCallback)
		{
			return "The remote access server has requested a callback number";
		}
		else if (state == AuthChangePassword)
		{
			return "The client has requested to change the password on the account";
		}
		else if (state == AuthProject)
		{
			return "The projection phase is starting";
		}
		else if (state == AuthLinkSpeed)
		{
			return "The link-speed calculation phase is starting";
		}
		else if (state == AuthAck)
		{
			return "Authentication request acknowledged";
		}
		else if (state == ReAuthenticate)
		{
			return "Reauthentication is starting";
		}
		else if (state == Authenticated)
		{
			return "Completed authentication";
		}
		else if (state == PrepareForCallback)
		{
			// Long texts are split over two literals joined with +, and the returned string is a
			// single line.
			return "The line is about to disconnect "
					+ "in preparation for callback";
		}
		else if (state == WaitForModemReset)
		{
			return "The client is delaying in order to give the modem "
					+ "time to reset itself in preparation for callback";
		}
		else if (state == WaitForCallback)
		{
			return "The client is waiting for an incoming call from the "
					+ "remote access server";
		}
		else if (state == Projected)
		{
			return "Projection result information is available";
		}
		else if (state == StartAuthentication)
		{
			return "User authentication is being initiated";
		}
		else if (state == CallbackComplete)
		{
			return "The client has been called back and is about "
					+ "to resume authentication";
		}
		else if (state == LogonNetwork)
		{
			return "Logging on to the network";
		}
		else if (state == SubEntryConnected)
		{
			return "A subentry has been connected";
		}
		else if (state == SubEntryDisconnected)
		{
			return "A subentry has been disconnected";
		}
		else if (state == Interactive)
		{
			// Interactive maps to the text Terminal state, not to a text that repeats the
			// constant's name.
			return "Terminal state";
		}
		else if (state == RetryAuthentication)
		{
			return "Retry authentication state";
		}
		else if (state == CallbackSetByCaller)
		{
			return "Callback state";
		}
		else if (state == PasswordExpired)
		{
			return "Change password state";
		}
		else if (state == Connected)
		{
			return "Connected";
		}
		else if (state == Disconnected)
		{
			return "Disconnected";
		}
		else
		{
			// Returned for any int that matches none of the thirty constants.
			return "Unknown State";
		}
	}
}

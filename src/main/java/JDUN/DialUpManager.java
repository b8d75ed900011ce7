/*
 * Wraps a native dial-up networking library behind Java methods: a static block loads one of two
 * native libraries by OS name, the constructors check a registration key and the native RAS layer,
 * and most public methods return null, false or -1 when either load failed. Phone-book entries are
 * addressed by name, while dials made without an entry are tracked by a generated uid. Synchronous
 * dials put a pending marker in the shared static pendingDials table, start a native asynchronous
 * dial, then poll that table once a second until notifyCallback or hangUpEntry replaces or removes
 * the marker. Each callback is also forwarded on a new thread to the DialingNotification set by
 * the second constructor.
 */
package JDUN;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class DialUpManager {

	/**
	 * Passed unchanged to the native defineClass during construction.
	 */
	private int definitionId = 3479345;
	/**
	 * Cleared by the static block when the native library cannot be loaded; constructors then
	 * throw, and the guarded methods return their failure value.
	 */
	private static boolean libraryLoaded = true;
	/**
	 * Static, so one failed RAS check in any constructor disables the guarded methods for every
	 * instance.
	 */
	private static boolean rasLoaded = true;
	/**
	 * Static and shared: a constructor given a listener replaces it for all instances; while null,
	 * callbacks only update pendingDials.
	 */
	private static DialingNotification notification;
	static {
		// The UnsatisfiedLinkError is swallowed so the class still loads; the failure shows up
		// later as an exception from the constructors.
		try {
			if (isWindows2000Family())
				System.loadLibrary("jdun2k");
			else
				System.loadLibrary("jdun98");
		} catch (UnsatisfiedLinkError e) {
			libraryLoaded = false;
		}
	}

	// When true, the registration key check is skipped and dialing is subject to trial limits
	private boolean isTrialVersion() {
		// Returning false makes the constructors require a valid key and makes every dial method
		// skip its trial checks.
		return false;
	}

	/**
	 * Static trial state read by the dial methods; registered chooses between the dial-count limit
	 * and the trialEndTime deadline.
	 */
	private static boolean registered = false;
	/**
	 * Milliseconds since the epoch, compared with System.currentTimeMillis() in the registered
	 * branch of the dial checks.
	 */
	private static long trialEndTime = Long.parseLong("1059362950478");
	/**
	 * Counts trial dials across all instances; the dial methods refuse once it reaches 3.
	 */
	private static int trialDialCount = 0;
	/**
	 * Only the constructors check this key, so setRegistrationKey must be called before an
	 * instance is created.
	 */
	private static String registrationKey = "";

	/**
	 * Substring match on the lowercased name: only the four listed older Windows names give false,
	 * and any other name, non-Windows systems included, gives true. Example: "Windows NT" becomes
	 * "windows nt" and returns false, while "Windows XP" returns true.
	 */
	private static boolean isWindows2000Family() {
		String osName = System.getProperty("os.name").toLowerCase();
		if (osName.indexOf("windows 95") >= 0)
			return false;
		if (osName.indexOf("windows 98") >= 0)
			return false;
		if (osName.indexOf("windows me") >= 0)
			return false;
		if (osName.indexOf("windows nt") >= 0)
			return false;
		return true;
	}

	/**
	 * Order matters: library check, then key check, then defineClass, then the RAS check. An
	 * invalid key shows a modal dialog and ends the whole JVM with System.exit(1) instead of
	 * throwing.
	 */
	public DialUpManager() throws LibraryLoadFailedException {
		if (!libraryLoaded) throw new JDUNLibraryLoadFailedException();
		if (!isTrialVersion()) {
			// The in-memory key is tried first; the key file is read only when that fails.
			if (!isValidKey(registrationKey)&&!hasValidKeyFile()) {
				JOptionPane
				.showMessageDialog(
						null, "Invalid or missing Registration Key", "Invalid Key", JOptionPane.ERROR_MESSAGE);
				System.exit(1);
			}
		}
		defineClass(definitionId);
		// rasLoaded is static, so clearing it here also affects instances created earlier.
		if (!isRasLibraryLoaded()) {
			rasLoaded = false;
			throw new RASLibraryLoadFailedException();
		}
	}

	/**
	 * Same sequence as the no-argument constructor, but the listener is stored first, so it is
	 * replaced even when construction then throws or exits.
	 */
	public DialUpManager(DialingNotification dn) throws LibraryLoadFailedException {
		notification = dn;
		if (!libraryLoaded) throw new JDUNLibraryLoadFailedException();
		if (!isTrialVersion()) {
			if (!isValidKey(registrationKey)&&!hasValidKeyFile()) {
				JOptionPane
				.showMessageDialog(
						null, "Invalid or missing Registration Key", "Invalid Key", JOptionPane.ERROR_MESSAGE);
				System.exit(1);
			}
		}
		defineClass(definitionId);
		if (!isRasLibraryLoaded()) {
			rasLoaded = false;
			throw new RASLibraryLoadFailedException();
		}
	}

	/**
	 * Reads jdunkey.txt relative to the working directory with one read sized by the file length,
	 * trims surrounding whitespace and validates the text natively; any Exception yields false.
	 */
	private static boolean hasValidKeyFile() {
		try {
			File keyFile = null;
			if ((keyFile = new File("jdunkey.txt")).exists()) {
				FileInputStream fis = new FileInputStream(keyFile);
				BufferedInputStream bis = new BufferedInputStream(fis);
				byte[] data = new byte[(int)keyFile.length()];
				bis.read(data);
				bis.close();
				String key = (new String(data)).trim();
				if (isValidKey(key)) return true;
			}
		} catch (Exception e) {}
		return false;
	}

	public static final void setRegistrationKey(String k) {
		registrationKey = k;
	}

	/**
	 * Only Exceptions are caught; an Error thrown by the native call still propagates to the
	 * caller.
	 */
	private static final boolean isValidKey(String k) {
		try {
			return isValidKeyJNI(k);
		} catch (Exception e) {
			return false;
		}
	}

	private static native boolean isValidKeyJNI(String k);

	private static final void maybeShowTrialNotice() {
		if (registered) return;
		// Math.random() is uniform in [0, 1), so roughly one call in four shows the notice.
		if (Math.random() > 0.75) {
			JPanel panel = new JPanel(new BorderLayout());
			panel.add(new JLabel("You are running the trial version of JDUN (Java Dial-up Networking) by Sample Vendor Inc."), BorderLayout.NORTH);
			panel.add(new JLabel("Commercial use of this version is prohibited. Go to vendor.example to register."), BorderLayout.SOUTH);
			JOptionPane.showMessageDialog(null, panel);
		}
	}

	private static final void showDialLimitNotice() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JLabel("You have reached the dial limit of this trial version of JDUN by Sample Vendor Inc."), BorderLayout.NORTH);
		panel.add(new JLabel("Commercial use of this version is prohibited. Go to vendor.example to register."), BorderLayout.SOUTH);
		JOptionPane.showMessageDialog(null, panel);
	}

	/**
	 * Null when either library failed; otherwise the native result for the named entry.
	 */
	public String getUsername(String entryName) {
		if (!libraryLoaded) return null;
		if (!rasLoaded) return null;
		return getUsernameJNI(entryName);
	}

	public String getPassword(String entryName) {
		if (!libraryLoaded) return null;
		if (!rasLoaded) return null;
		return getPasswordJNI(entryName);
	}

	private native String getUsernameJNI(String entryName);

	private native String getPasswordJNI(String entryName);

	private native boolean hasInternetJNI();

	/**
	 * No load guard here; any Exception from the native call is reported as not connected.
	 */
	public boolean isInternetConnected() {
		try {
			return hasInternetJNI();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * -1 means a library is unavailable; any other value comes straight from the native layer.
	 */
	public int getEntryDialingState(String entryName) {
		if (!libraryLoaded) return -1;
		if (!rasLoaded) return -1;
		return getEntryDialingStateJNI(entryName);
	}

	private native int getEntryDialingStateJNI(String e);

	/**
	 * An Exception yields an empty string rather than null.
	 */
	public String getPPPIPAddress(String entryName) {
		try {
			return getPPPIPAddressJNI(entryName);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Takes the number used for a dial made without an entry and passes it straight to the native
	 * lookup.
	 */
	public String getPPPIPAddressForNonEntry(String phoneNumber) {
		try {
			return getPPPIPAddressForNonEntryJNI(phoneNumber);
		} catch (Exception e) {
			return "";
		}
	}

	private native String getPPPIPAddressJNI(String entryName);

	private native String getPPPIPAddressForNonEntryJNI(String phoneNumber);

	public String getPPPIPAddressServer(String entryName) {
		try {
			return getPPPIPAddressServerJNI(entryName);
		} catch (Exception e) {
			return "";
		}
	}

	public String getPPPIPAddressServerForNonEntry(String phoneNumber) {
		try {
			return getPPPIPAddressServerForNonEntryJNI(phoneNumber);
		} catch (Exception e) {
			return "";
		}
	}

	private native String getPPPIPAddressServerJNI(String entryName);

	private native String getPPPIPAddressServerForNonEntryJNI(String phoneNumber);

	public boolean renameEntry(String oldEntryName, String newEntryName) {
		if (!libraryLoaded) return false;
		if (!rasLoaded) return false;
		return renameEntryJNI(oldEntryName, newEntryName);
	}

	private native boolean renameEntryJNI(String oldEntryName, String newEntryName);

	public boolean deleteEntry(String entryName) {
		if (!libraryLoaded) return false;
		if (!rasLoaded) return false;
		return deleteEntryJNI(entryName);
	}

	private native boolean deleteEntryJNI(String entryName);

//	SHOW GUI DIALOGS
	public void displayCreateEntryWindowAsynchronous() {
		if (!libraryLoaded) return;
		if (!rasLoaded) return;
		// Runs the native dialog on a new thread so the caller returns at once; the synchronous
		// variant blocks until the native call returns.
		Thread t = new Thread() {
			public final void run() {
				showCreateEntryDialog();
			}
		};
		t.start();
	}

	public void displayCreateEntryWindowSynchronous() {
		if (!libraryLoaded) return;
		if (!rasLoaded) return;
		showCreateEntryDialog();
	}

	private native void showCreateEntryDialog();

	public void displayEditEntryWindowAsynchronous(final String entryName) {
		if (!libraryLoaded) return;
		if (!rasLoaded) return;
		Thread t = new Thread() {
			// Copies the final parameter into a field read by run on the new thread.
			String name = entryName;

			public final void run() {
				showEditEntryDialog(name);
			}
		};
		t.start();
	}

	public void displayEditEntryWindowSynchronous(String entryName) {
		if (!libraryLoaded) return;
		if (!rasLoaded) return;
		showEditEntryDialog(entryName);
	}

	private native void showEditEntryDialog(String entryName);
//NOTIFICATION CALLBACK
	private synchronized void notifyCallback(final String entryName, final int state, final int error) {
		// A positive error replaces the entry's value with the boxed code, which a waiting
		// synchronous dial reads as failure and answers with a hang-up.
		if (error > 0) {
			pendingDials.remove(entryName);
			pendingDials.put(entryName, new Integer(error));
		}
		// Checked after the error branch, so a callback that carries both Connected and an error
		// leaves completedMarker in the table.
		if (state == DialingState.Connected) {
			pendingDials.remove(entryName);
			pendingDials.put(entryName, completedMarker);
		}
		else {
			// A state other than Connected arriving after completion hangs the entry up, which also drops
			// it from pendingDials.
			Object o = pendingDials.get(entryName);
			if (completedMarker.equals(o)) {
				hangUpEntry(entryName);
			}
		}
		// The listener runs on its own thread so the native caller is not blocked; since each
		// callback gets a separate thread, listeners may see callbacks out of order, while the
		// lock on notification keeps two deliveries from overlapping.
		Thread t = new Thread() {
			String name = "";
			int stateCode = -1;
			int errorCode = -1;

			{
				name = entryName;
				stateCode = state;
				errorCode = error;
			}

			public final void run() {
				// The static listener is read when the thread runs, so a listener replaced in
				// between receives the callback.
				if (notification == null) return;
				synchronized (notification) {
					notification.notifyDialingState(name, stateCode, errorCode);
				}
			}
		};
		t.start();
	}
//LIBRARY CHECKING
	private boolean isLibraryLoaded() {
		return libraryLoaded;
	}

	public String getErrorMessageForCode(int error) {
		if (!libraryLoaded) return null;
		if (!rasLoaded) return null;
		// Zero is answered locally without calling the native lookup.
		if (error == 0) return "No Error";
		return getErrorMessage(error);
	}

	public boolean isConnected() {
		if (!libraryLoaded) return false;
		if (!rasLoaded) return false;
		// Scans every entry name and stops at the first one the native layer reports as connected.
		String[] entries = getEntryNames();
		if (entries == null) return false;
		for (int f = 0; f < entries.length; f++) {
			if (isEntryConnected(entries[f])) return true;
		}
		return false;
	}

	public boolean isNonEntryConnected(String phoneNumber) {
		// The phone number or uid goes through the same native check as an entry name.
		return isEntryConnected(phoneNumber);
	}

	public boolean isEntryConnected(String entryName) {
		if (!libraryLoaded) return false;
		if (!rasLoaded) return false;
		return isEntryConnectedJNI(entryName);
	}

	private native boolean isEntryConnectedJNI(String entryName);

	private native String getErrorMessage(int error);

	private boolean isRasLibraryLoaded() {
		return loadedRasLibrary();
	}

	private native boolean loadedRasLibrary();
//GET ENTRY NAMES & DEVICES
	public boolean hasEntry(String entryName) {
		// Exact, case-sensitive comparison; a null entryName never matches.
		String[] entryNames = getEntryNames();
		if (entryNames == null) return false;
		for (int f = 0; f < entryNames.length; f++)
			if (entryNames[f].equals(entryName)) return true;
		return false;
	}

	final native String getDefaultEntryJNI();

	public long getStatisticDuration(String entryName) {
		try {
			// -2 signals a thrown Exception; other values are the native counter unchanged.
			return getStatTimeJNI(entryName);
		} catch (Exception e) {
			return -2;
		}
	}

	public long getStatisticReceived(String entryName) {
		try {
			return getStatReceivedJNI(entryName);
		} catch (Exception e) {
			return -2;
		}
	}

	public long getStatisticTransmitted(String entryName) {
		try {
			return getStatTransmittedJNI(entryName);
		} catch (Exception e) {
			return -2;
		}
	}

	final native long getStatTimeJNI(String entryName);

	final native long getStatTransmittedJNI(String entryName);

	final native long getStatReceivedJNI(String entryName);

	public String getDefaultEntry() {
		try {
			return getDefaultEntryJNI();
		} catch (Exception e) {
			return null;
		} catch (Error e) {
			return null;
		}
	}

	public String[] getEntryNames() {
		if (!libraryLoaded) return null;
		if (!rasLoaded) return null;
		return getEntryNamesJNI();
	}

	public DialUpDevice getDialUpDeviceModem() {
		return getDialUpDevice("modem");
	}

	public DialUpDevice getDialUpDevice(String name) {
		// Types are compared case-insensitively and the first match wins; for example, "MODEM"
		// matches a device of type "modem". Null when nothing matches or the device list is
		// unavailable.
		DialUpDevice[] devices = getDialUpDevices();
		if (devices == null) return null;
		for (int f = 0; f < devices.length; f++)
			if (devices[f].getType().toLowerCase().equals(name.toLowerCase()))
				return devices[f];
		return null;
	}

	public DialUpDevice[] getDialUpDevices() {
		if (!libraryLoaded) return null;
		if (!rasLoaded) return null;
		// The native layer returns a flat array of alternating names and types, so [n0, t0, n1,
		// t1] becomes two devices, with f stepping by two and q counting pairs.
		String[] deviceStringArray = getDevicesJNI();
		if (deviceStringArray == null) return null;
		// An empty native array gives an empty device array, while a null one gives null.
		if (deviceStringArray.length <= 0) return new DialUpDevice[0];
		DialUpDevice[] devices = new DialUpDevice[deviceStringArray.length / 2];
		for (int f = 0; f < devices.length; f++) {
			devices[f] = new DialUpDevice("", "");//placeholders, filled in from the native pairs below
		}
		int q = 0;
		for (int f = 0; f < deviceStringArray.length; f += 2) {
			devices[q].name = deviceStringArray[f];
			devices[q].type = deviceStringArray[f + 1];
			q += 1;
		}
		return devices;
	}

	private native String[] getEntryNamesJNI();

	private native String[] getDevicesJNI();
//GET & SET ENTRY PROPERTIES
	public DialUpEntryProperties getDialUpEntryProperties(String entryName) {
		try {
			// Null is rejected inside the try, so a null name and a failing native call both give
			// null.
			if (entryName == null) return null;
			return getEntryPropertiesJNI(entryName);
		} catch (Exception e) {
			return null;
		} catch (Error e) {
			return null;
		}
	}

	private native DialUpEntryProperties getEntryPropertiesJNI(String entryName);

	public boolean createEntry(String entryName) {
		if (hasEntry(entryName)) return false;
		// Default properties use an empty string and the modem-type device, which is null when no
		// such device is found.
		return setDialUpEntryProperties(entryName, new DialUpEntryProperties("", getDialUpDeviceModem()));
	}

	public boolean createEntry(String entryName, DialUpEntryProperties prop) {
		// An existing entry is left untouched and false is returned.
		if (hasEntry(entryName)) return false;
		return setDialUpEntryProperties(entryName, prop);
	}

	public boolean setDialUpEntryProperties(String entryName, DialUpEntryProperties prop) {
		// No load guard; goes straight to the native call, so it can also overwrite an existing
		// entry.
		return setEntryPropertiesJNI(entryName, prop);
	}

	private native boolean setEntryPropertiesJNI(String entryName, DialUpEntryProperties entryInformation);
//DIAL ENTRIES
	public int dialEntrySynchronous(String entryName) {
		return dialEntrySynchronous(entryName, "");
	}

	/**
	 * Shared by all instances and keyed by entry name or uid: pendingMarker while a synchronous
	 * dial waits, completedMarker after Connected, or a boxed error code. A missing key means the
	 * dial was hung up. Markers are compared by identity.
	 */
	private static Hashtable pendingDials = new Hashtable();
	private static Object pendingMarker = new Object();
	private static Object completedMarker = new Object();

	public int dialEntrySynchronous(String entryName, String callbackNumber) {
		if (!libraryLoaded) return -1;
		if (!rasLoaded) return -1;
		// Unregistered use allows three dials: counts 0, 1 and 2 pass and are incremented, and the
		// fourth call sees 3, shows the limit notice and returns -1.
		if (isTrialVersion()) {
			if (!registered) {
				if (trialDialCount >= 3) {
					showDialLimitNotice();
					return -1;
				}
				maybeShowTrialNotice();
				trialDialCount += 1;
			}
			else {
				if (System.currentTimeMillis() > trialEndTime) return -1;
			}
		}
		int err = 0;
		// The marker goes in before the dial starts, so a fast callback's completed or error value
		// cannot be overwritten by it afterwards.
		pendingDials.put(entryName, pendingMarker);
		if ((err = dialEntryAsynch(entryName, callbackNumber)) != 0) {
			pendingDials.remove(entryName);
			return err;
		}
		// Polls once a second with no timeout and ignores interrupts, so the loop ends only when
		// the entry's value changes or disappears.
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) { }
			Object o = pendingDials.get(entryName);
			// -2 when the entry was removed while waiting, such as by hangUpEntry on another
			// thread.
			if (o == null) return -2;
			if (o != pendingMarker) {
				if (o == completedMarker) {
					pendingDials.remove(entryName);
					return 0;
				}
				else if (o instanceof Integer) {
					err = ((Integer) o).intValue();
					// hangUpEntry also removes the entry from pendingDials, so nothing is left
					// behind after a failure.
					hangUpEntry(entryName);
					return err;
				}
			}
		}
	}

	public boolean dialEntryAsynchronous(String entryName) {
		return dialEntryAsynchronous(entryName, "");
	}

	public boolean dialEntryAsynchronous(String entryName, String callbackNumber) {
		if (!libraryLoaded) return false;
		if (!rasLoaded) return false;
		if (isTrialVersion()) {
			if (!registered) {
				if (trialDialCount >= 3) {
					showDialLimitNotice();
					return false;
				}
				maybeShowTrialNotice();
				trialDialCount += 1;
			}
			else {
				if (System.currentTimeMillis() > trialEndTime) return false;
			}
		}
		// No pending marker is added here; callbacks for this name still put completed or error
		// values into pendingDials, and these stay until hangUpEntry removes them.
		if (dialEntryAsynch(entryName, callbackNumber) != 0) return false;
		return true;
	}

	private native int dialEntryAsynch(String entryName, String callbackNumber);

	public int dialEntrySynchronous(String entryName,  String callbackNumber, String domain) {
		if (!libraryLoaded) return -1;
		if (!rasLoaded) return -1;
		if (isTrialVersion()) {
			if (!registered) {
				if (trialDialCount >= 3) {
					showDialLimitNotice();
					return -1;
				}
				maybeShowTrialNotice();
				trialDialCount += 1;
			}
			else {
				if (System.currentTimeMillis() > trialEndTime) return -1;
			}
		}
		int err = 0;
		pendingDials.put(entryName, pendingMarker);
		// Same wait protocol as the two-argument variant, but dials through dialEntryAsynch2 with
		// empty username and password.
		if ((err = dialEntryAsynch2(entryName,  callbackNumber, domain, "", "")) != 0) {
			pendingDials.remove(entryName);
			return err;
		}
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) { }
			Object o = pendingDials.get(entryName);
			if (o == null) return -2;
			if (o != pendingMarker) {
				if (o == completedMarker) {
					pendingDials.remove(entryName);
					return 0;
				}
				else if (o instanceof Integer) {
					err = ((Integer) o).intValue();
					hangUpEntry(entryName);
					return err;
				}
			}
		}
	}

	public boolean dialEntryAsynchronous(String entryName,  String phoneNumber, String domain) {
		if (!libraryLoaded) return false;
		if (!rasLoaded) return false;
		if (isTrialVersion()) {
			if (!registered) {
				if (trialDialCount >= 3) {
					showDialLimitNotice();
					return false;
				}
				maybeShowTrialNotice();
				trialDialCount += 1;
			}
			else {
				if (System.currentTimeMillis() > trialEndTime) return false;
			}
		}
		if (dialEntryAsynch2(entryName,  phoneNumber ,domain, "", "") != 0) return false;
		return true;
	}

	private native int dialEntryAsynch2(String entryName,  String phoneNumber, String domain, String username, String password);

	public int dialEntrySynchronous(String entryName, String phoneNumber, String domain, String username) {
		if (!libraryLoaded) return -1;
		if (!rasLoaded) return -1;
		if (isTrialVersion()) {
			if (!registered) {
				if (trialDialCount >= 3) {
					showDialLimitNotice();
					return -1;
				}
				maybeShowTrialNotice();
				trialDialCount += 1;
			}
			else {
				if (System.currentTimeMillis() > trialEndTime) return -1;
			}
		}
		int err = 0;
		pendingDials.put(entryName, pendingMarker);
		// Only the password is left empty here; the five-argument variant passes it through.
		if ((err = dialEntryAsynch2(entryName,  phoneNumber ,domain, username, "")) != 0) {
			pendingDials.remove(entryName);
			return err;
		}
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) { }
			Object o = pendingDials.get(entryName);
			if (o == null) return -2;
			if (o != pendingMarker) {
				if (o == completedMarker) {
					pendingDials.remove(entryName);
					return 0;
				}
				else if (o instanceof Integer) {
					err = ((Integer) o).intValue();
					hangUpEntry(entryName);
					return err;
				}
			}
		}
	}

	public boolean dialEntryAsynchronous(String entryName, String phoneNumber, String domain, String username) {
		if (!libraryLoaded) return false;
		if (!rasLoaded) return false;
		if (isTrialVersion()) {
			if (!registered) {
				if (trialDialCount >= 3) {
					showDialLimitNotice();
					return false;
				}
				maybeShowTrialNotice();
				trialDialCount += 1;
			}
			else {
				if (System.currentTimeMillis() > trialEndTime) return false;
			}
		}
		if (dialEntryAsynch2(entryName, phoneNumber ,domain, username, "") != 0) return false;
		return true;
	}

	public int dialEntrySynchronous(String entryName, String phoneNumber, String domain, String username, String password) {
		if (!libraryLoaded) return -1;
		if (!rasLoaded) return -1;
		if (isTrialVersion()) {
			if (!registered) {
				if (trialDialCount >= 3) {
					showDialLimitNotice();
					return -1;
				}
				maybeShowTrialNotice();
				trialDialCount += 1;
			}
			else {
				if (System.currentTimeMillis() > trialEndTime) return -1;
			}
		}
		int err = 0;
		pendingDials.put(entryName, pendingMarker);
		if ((err = dialEntryAsynch2(entryName,  phoneNumber ,domain, username, password)) != 0) {
			pendingDials.remove(entryName);
			return err;
		}
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) { }
			Object o = pendingDials.get(entryName);
			if (o == null) return -2;
			if (o != pendingMarker) {
				if (o == completedMarker) {
					pendingDials.remove(entryName);
					return 0;
				}
				else if (o instanceof Integer) {
					err = ((Integer) o).intValue();
					hangUpEntry(entryName);
					return err;
				}
			}
		}
	}

	public boolean dialEntryAsynchronous(String entryName, String phoneNumber, String domain, String username, String password) {
		if (!libraryLoaded) return false;
		if (!rasLoaded) return false;
		if (isTrialVersion()) {
			if (!registered) {
				if (trialDialCount >= 3) {
					showDialLimitNotice();
					return false;
				}
				maybeShowTrialNotice();
				trialDialCount += 1;
			}
			else {
				if (System.currentTimeMillis() > trialEndTime) return false;
			}
		}
		if (dialEntryAsynch2(entryName,  phoneNumber ,domain, username, password) != 0) return false;
		return true;
	}

	public String dialNonEntrySynchronous(String number, String username, String password) {
		return dialNonEntrySynchronous(number, username, password, "");
	}

	/**
	 * Returns the uid once the connection completes and null on any failure; the native error code
	 * from a failed callback is discarded.
	 */
	public String dialNonEntrySynchronous(String number, String username, String password, String domain) {
		if (!libraryLoaded) return null;
		if (!rasLoaded) return null;
		if (isTrialVersion()) {
			if (!registered) {
				if (trialDialCount >= 3) {
					showDialLimitNotice();
					return null;
				}
				maybeShowTrialNotice();
				trialDialCount += 1;
			}
			else {
				if (System.currentTimeMillis() > trialEndTime) return null;
			}
		}
		String uid = generateUid();
		// A dial that fails to start is removed from pendingDials again.
		pendingDials.put(uid, pendingMarker);
		if (dialEntryAsynch3(uid, username, password, domain, number) != 0) {
			pendingDials.remove(uid);
			return null;
		}
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) { }
			Object o = pendingDials.get(uid);
			// Null when the uid was removed while waiting, such as by hangUpNonEntry.
			if (o == null) return null;
			if (o != pendingMarker) {
				if (o == completedMarker) {
					pendingDials.remove(uid);
					return uid;
				}
				else if (o instanceof Integer) {
					hangUpEntry(uid);
					return null;
				}
			}
		}
	}

	public String dialNonEntryAsynchronous(String number, String username, String password) {
		return dialNonEntryAsynchronous(number, username, password, "");
	}

	public String dialNonEntryAsynchronous(String number, String username, String password, String domain) {
		if (!libraryLoaded) return null;
		if (!rasLoaded) return null;
		if (isTrialVersion()) {
			// Unlike the other dial methods, the trial check here applies the dial-count limit
			// whatever the value of registered.
			if (trialDialCount >= 3) {
				showDialLimitNotice();
				return null;
			}
			maybeShowTrialNotice();
			trialDialCount += 1;
		}
		String uid = generateUid();
		// The uid is returned before the connection completes; callers pass it to hangUpNonEntry
		// or isNonEntryConnected.
		if (dialEntryAsynch3(uid, username, password, domain, number) != 0) return null;
		return uid;
	}

	final String generateUid() {
		// "UID", the current millis, a dot and an integer in 0..999; for example, time 1000 and
		// random 0.4567 give "UID1000.456".
		long time = System.currentTimeMillis();
		return ("UID"+String.valueOf(time)+ "."+String.valueOf((int)(Math.random()*1000)));
	}

	private native int dialEntryAsynch3(String uid, String username, String password, String domain, String number);

	public boolean hangUpNonEntry(String phoneDialingInfo) {
		// A uid from a non-entry dial is hung up through the same path as an entry name.
		return hangUpEntry(phoneDialingInfo);
	}

	public boolean hangUpEntry(String entryName) {
		if (!libraryLoaded) return false;
		if (!rasLoaded) return false;
		if (entryName == null) return false;
		// Removing the key before the native hang-up makes a waiting synchronous dial return -2,
		// or null for a non-entry dial.
		pendingDials.remove(entryName);
		return hangUpEntryJNI(entryName);
	}

	private native boolean hangUpEntryJNI(String entryName);

	/**
	 * Receives definitionId from both constructors before the RAS check.
	 */
	private native void defineClass(int id);
}

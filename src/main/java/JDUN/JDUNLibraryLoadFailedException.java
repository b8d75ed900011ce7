/*
 * Checked exception carrying a fixed message that the JDUN library failed to load.
 */
package JDUN;

public class JDUNLibraryLoadFailedException extends LibraryLoadFailedException
{
	public JDUNLibraryLoadFailedException()
	{
		super("The JDUN Library has failed to load");
	}
}

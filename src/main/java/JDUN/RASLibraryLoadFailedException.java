/*
 * Checked exception carrying a fixed message that the RAS library failed to load.
 */
package JDUN;

public class RASLibraryLoadFailedException extends LibraryLoadFailedException
{
	public RASLibraryLoadFailedException()
	{
		super("The RAS Library has failed to load");
	}
}

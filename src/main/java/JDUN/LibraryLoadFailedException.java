/*
 * Abstract checked base for library-load failures; subclasses must supply the message text.
 */
package JDUN;

public abstract class LibraryLoadFailedException extends Exception
{	
	public LibraryLoadFailedException(String s)
	{
		super(s);
	}

}

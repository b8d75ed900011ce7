package com.torvoria.client.util;

import java.io.File;
import java.io.FilenameFilter;

/***************************************************************************
 *   Class that acts as a filefilter for wildcart filtering.
 *   
 *    the list of files, only the file whose names match the filter text
 *    will be displayed.  The wildcard characters are ...
 *    	*	matches anything 
 *    	?	matches any one character
 ***************************************************************************/

public class WildcardFileFilter    
    implements FilenameFilter
{
    /***********************************************************************
     * member variables
     ***********************************************************************/	
 	protected String m_strFilter = null;

 	
    /***********************************************************************
     * method: 	accept( File )
     * purpose:	determines whether the given file matches the filter.
     * returns:	boolean
     **********************************************************************/	
	public boolean accept(File pathName) 
	{
		// A null file is rejected with an exception rather than filtered out.
		if(pathName != null)
		{
		 	if(m_strFilter == null)
		 		return true;
		
			String strName = pathName.getName();
		
			return match(strName, m_strFilter);				
		}
		
		throw new IllegalArgumentException("Cannot pass in a null path name.");	
	}	



	/***********************************************************************
     * method: 		accept( File, String )
     * purpose:		required by FilenameFilter to determine which files to 
     * 				display.
     * returns:		boolean
     * arguments:	dir  - the directory in which the file was found.
     *  			name - the name of the file.
     **********************************************************************/	
    public boolean accept(File dir, String name) 
    {
    	// Both the directory and the name must be present, otherwise an exception is thrown.
    	if( (dir != null) && (name != null) )
    	{
		 	// A null filter accepts every name.
		 	if(m_strFilter == null)
		 		return true;

			// compare file name with the filter
			return match(name, m_strFilter);			
    	}
		
		throw new IllegalArgumentException("Cannot pass in null arguments.");
	}
	
	
	/***********************************************************************
     * method: 		getFilter
     * purpose:		Returns the current filtering string.
     * returns:		String
     ***********************************************************************/
	public String getFilter()
	{
		return m_strFilter;
	
	}	// getFilter
	
	
	/***********************************************************************
	* method: 		match( String, String )
	* purpose:	  	Performs the case-insensitive compare between the string
	* 				text and the filtering text.
	* returns:	  	boolean
	* arguments:	s  - String with the filename to be tested.
	*  	        	m  - String with the filtering to be applied.
	* notes:		This is a recursive algorithm.
	***********************************************************************/	
	protected boolean match(String s, String m)
	{
		if((s == null) || (m == null))
			throw new IllegalArgumentException("Cannot pass in null arguments.");
	
	   	int sl = s.length();
	   	int ml = m.length();
	   	
	   	int pos = 0;
	   	
		// Advances while characters match case-insensitively or the pattern has '?'; stops at the
		// first '*' or mismatch.
		while (pos < sl && pos < ml
				&& (m.charAt(pos) == '?' || Character.toUpperCase(m.charAt(pos)) == Character.toUpperCase(s.charAt(pos))))
	      	pos++;				
	      
	   	// At a '*', tries it matching nothing, then matching one more character of the name,
	   	// recursing on both; for example "*.log" against "a.log" consumes "a" and then matches
	   	// ".log".
	   	if (pos == ml)
	      	return pos == sl;
	   	else if (m.charAt(pos) == '*')
	      	return match(s.substring(pos), m.substring(pos+1)) 
	      		|| (pos < sl && match(s.substring(pos + 1), m.substring(pos)));
	   	else
	      	return false;
	
	} // match
	
	
    /***********************************************************************
     * method: 		setFilter( String )
     * purpose: 	Sets the filtering string.
     * returns: 	void
     * arguments:	strFilter - String containing the filtering text.
     ***********************************************************************/
	public void setFilter(String strFilter)
	{
		m_strFilter = strFilter;
	}
	
} // Wildcard FileFilter

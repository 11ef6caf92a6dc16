/*
 * Reads a whole character stream into one String and closes the reader; on an IOException the text
 * read so far is returned.
 */
package com.ixsafen;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileHelper
{
	public static String readStream( InputStream inputStream )
	{
		BufferedReader reader = null;
		String result = "";
		
		try
		{
			reader = new BufferedReader( new InputStreamReader( inputStream ) );
			String line;
			// readLine drops line terminators, so the input "a\nb" comes back as "ab".
			while( ( line = reader.readLine() ) != null )
				result += line;
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
		finally
		{
			if( reader != null )
			{
				try
				{
					reader.close();
				}
				catch( IOException e )
				{
					e.printStackTrace();
				}
			}
		}

		return result;
	}
}

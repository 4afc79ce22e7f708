package com.pribenix.upnp.log;

/**
 * Tells a MediaStore row id (decimal digits) from a file path or name in object ids and media URLs.
 */
public class EncodingChecks
{
	/**
	 * True when the text is a row id: one or more decimal digits and nothing else.
	 */
	public static boolean isValidEncoding(String text)
	{
		if (text == null || text.isEmpty())
			return false;

		for (int i = 0; i < text.length(); i++)
		{
			if (!Character.isDigit(text.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * True when an object id part is a row id rather than an encoded path.
	 */
	public static boolean isEncoded(String text)
	{
		return isValidEncoding(text);
	}
}

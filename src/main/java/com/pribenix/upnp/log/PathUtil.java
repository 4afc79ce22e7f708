/*
 * String helpers that split a path at the platform File.separator into its file name, extension
 * and parent directory. A single trailing separator is ignored, so a directory path yields its
 * last component.
 */
package com.pribenix.upnp.log;

import java.io.File;

public class PathUtil
{
	/**
	 * "/music/a.flac" gives "a.flac", and "/music/album/" gives "album"; a null or empty path
	 * gives "".
	 */
	public static String getFileName(String filePath)
	{
		String fileName = "";
		if (filePath != null && !filePath.isEmpty())
		{
			if (filePath.endsWith(File.separator))
				filePath = filePath.substring(0, filePath.length() - 1);
			int fileNameOffset = filePath.lastIndexOf(File.separator);
			fileName = filePath.substring((fileNameOffset >= 0) ? (fileNameOffset + 1) : 0);
		}
		return fileName;
	}

	public static String getFileExtension(String filePath)
	{
		String fileName = getFileName(filePath);
		// The last dot wins: "a.b.flac" gives "flac", a name without a dot gives "", and ".hidden"
		// gives "hidden".
		int extensionOffset = fileName.lastIndexOf(".");
		String extension = (extensionOffset >= 0) ? fileName.substring(extensionOffset + 1) : "";
		return extension;
	}

	public static String getParentPath(String filePath)
	{
		if (filePath.endsWith(File.separator))
			filePath = filePath.substring(0, filePath.length() - 1);
		int fileNameOffset = filePath.lastIndexOf(File.separator);
		// The parent keeps its trailing separator: "/music/a.flac" gives "/music/", and a bare
		// name gives "".
		String parentPath = (fileNameOffset >= 0) ? filePath.substring(0, fileNameOffset + 1) : "";
		return parentPath;
	}
}

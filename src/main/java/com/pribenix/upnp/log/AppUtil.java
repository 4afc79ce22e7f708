/*
 * Small Android helpers that read this app's version name and version code from the package
 * manager, and copy a bundled asset into a directory. Failures are printed and yield fallback
 * values rather than propagating.
 */
package com.pribenix.upnp.log;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AppUtil
{
	private static final String LOG_TAG = AppUtil.class.getSimpleName();

	public static String getAppVersionName(Context context)
	{
		// Stays "" when the package lookup throws NameNotFoundException.
		String versionName = "";

		try
		{
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		return versionName;
	}

	public static int getAppVersionCode(Context context)
	{
		// Stays 0 when the package lookup fails.
		int versionCode = 0;

		try
		{
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		return versionCode;
	}

	/**
	 * Copies the asset with the same name into directory only when no file exists there yet, so a
	 * file already on disk is never overwritten; an IOException is printed and logged when logging
	 * is enabled.
	 */
	public static void copyAssetToFile(Context context, String directory, String assetFileName)
	{
		AssetManager assetManager = context.getAssets();

		try
		{
			File targetFile = new File(directory, assetFileName);

			if (!targetFile.exists())
			{
				InputStream inputStream = assetManager.open(assetFileName);
				OutputStream outputStream = new FileOutputStream(targetFile);

				copyStream(inputStream, outputStream);

				inputStream.close();

				outputStream.flush();
				outputStream.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();

			if (LogUtil.isEnabled())
				LogUtil.error(LOG_TAG, "Failed to copy asset file: " + assetFileName);
		}
	}

	/**
	 * Moves data in 1024-byte chunks until read returns -1 at end of stream; neither stream is
	 * closed here.
	 */
	private static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException
	{
		byte[] buffer = new byte[1024];

		while (true)
		{
			int bytes = inputStream.read(buffer);
			if (bytes == -1)
				break;

			outputStream.write(buffer, 0, bytes);
		}
	}
}

/*
 * A process-wide switch and tag prefix sit in front of android.util.Log. configure sets the prefix
 * and the enabled flag. tagFor and getTag build tags so that the prefix plus the name never exceed
 * 50 characters. Each level method drops its message while logging is disabled, formats an
 * optional method name in brackets, and passes the text to logPrint.
 */
package com.pribenix.upnp.log;

import android.util.Log;

public class LogUtil
{
	private static boolean enabled = false;
	private static String prefix = "";
	private static int prefixLength = 0;
	/**
	 * Length cap shared by the prefix in configure and by the combined tag in tagFor.
	 */
	private static int maxPrefixLength = 50;

	public static String getTag(@SuppressWarnings("rawtypes") Class cls)
	{
		return tagFor(cls.getSimpleName());
	}

	public static String tagFor(String name)
	{
		// Only the name is cut, never the prefix; with a 5-character prefix a name longer than 45
		// characters keeps its first 45.
		return (name.length() > maxPrefixLength - prefixLength) ? prefix + name.substring(0, maxPrefixLength - prefixLength) : prefix + name;
	}

	/**
	 * ("scan", "done") gives "[scan] done"; a null or empty method name leaves only the message,
	 * and both empty give "".
	 */
	private static String formatMessage(String methodName, String message)
	{
		String method = "";
		if (methodName != null && !methodName.isEmpty())
		{
			method = "[" + methodName + "] ";
		}
		if (message != null && !message.isEmpty())
		{
			method += message;
		}
		return method;
	}
	
	public static void logPrint(String tag, int priority, Throwable tr, Object... args)
	{
		String msg;
		// A lone argument with no throwable is printed via its toString; each level method below
		// passes exactly one formatted string, so it takes this path.
		if (tr == null && args != null && args.length == 1)
		{
			msg = args[0].toString();
		}
		else
		{
			// Otherwise every argument is concatenated in order and the throwable's stack trace
			// follows on a new line.
			StringBuilder sb = new StringBuilder();
			if (args != null)
			{
				for (Object object : args)
				{
					sb.append(object);
				}
			}
			if (tr != null)
			{
				sb.append("\n").append(android.util.Log.getStackTraceString(tr));
			}
			msg = sb.toString();
		}

		android.util.Log.println(priority, tag, msg);
	}

	public static void debug(String tag, String message)
	{
		debug(tag, null, message);
	}

	public static void debug(String tag, String methodName, String message)
	{
		if (enabled)
			logPrint(tag, Log.DEBUG, null, formatMessage(methodName, message));
	}

	/**
	 * A null prefix clears it; a longer one is cut to 50 characters, and prefixLength is kept in
	 * step for tagFor.
	 */
	public static void configure(String prefix, boolean enabled)
	{
		if (prefix == null)
		{
			LogUtil.prefix = "";
			LogUtil.prefixLength = 0;
		}
		else
		{
			LogUtil.prefix = prefix;
			if (LogUtil.prefix.length() > maxPrefixLength)
				LogUtil.prefix = LogUtil.prefix.substring(0, maxPrefixLength);
			LogUtil.prefixLength = LogUtil.prefix.length();
		}
		LogUtil.enabled = enabled;
	}

	public static boolean isEnabled()
	{
		return enabled;
	}

	public static void error(String tag, String message)
	{
		error(tag, null, message);
	}

	public static void error(String tag, String methodName, String message)
	{
		if (enabled)
			logPrint(tag, Log.ERROR, null, formatMessage(methodName, message));
	}

	public static void info(String tag, String message)
	{
		info(tag, null, message);
	}

	public static void info(String tag, String methodName, String message)
	{
		if (enabled)
			logPrint(tag, Log.INFO, null, formatMessage(methodName, message));
	}

	public static void verbose(String tag, String message)
	{
		verbose(tag, null, message);
	}

	public static void verbose(String tag, String methodName, String message)
	{
		if (enabled)
			logPrint(tag, Log.VERBOSE, null, formatMessage(methodName, message));
	}

	public static void warn(String tag, String message)
	{
		warn(tag, null, message);
	}

	public static void warn(String tag, String methodName, String message)
	{
		if (enabled)
			logPrint(tag, Log.WARN, null, formatMessage(methodName, message));
	}
}

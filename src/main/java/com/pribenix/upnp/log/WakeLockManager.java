/*
 * Reference-counted partial wake lock for one tag suffix. Every acquire increments the count, and
 * only the first one actually takes the lock. release(false) decrements the count and frees the
 * lock when it reaches zero, while release(true) frees it and resets the count at once. Delayed
 * release posts a message to a Handler on the main looper, which later calls release(false). All
 * public methods are synchronized on the manager, so the count check and the lock calls stay
 * consistent across threads.
 */
package com.pribenix.upnp.log;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.pribenix.upnp.uri.UpnpConfig;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class WakeLockManager
{
	private final String tag = WakeLockManager.class.getSimpleName();
	private final int releaseMessageId = 1;
	/**
	 * Ten minutes, used by releaseWithDefaultDelay.
	 */
	private final int defaultTimeoutMs = 1000 * 60 * 10;

	private String wakeLockTag				= null;
	private UpnpConfig config				= null;
	private AtomicInteger refCount			= new AtomicInteger();
	private PowerManager.WakeLock wakeLock	= null;
	private ReleaseHandler handler			= null;

	public WakeLockManager(Context context, String tagSuffix)
	{
		this(context, null, tagSuffix);
	}

	public WakeLockManager(Context context, UpnpConfig config, String tagSuffix)
	{
		super();
		this.config = config;

		PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		// The system wake lock tag is the package name plus "." plus the suffix, while wakeLockTag
		// below is only the log tag, such as "player-WakeLockManager".
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.getPackageName() + "." + tagSuffix);

		handler = new ReleaseHandler(Looper.getMainLooper());

		wakeLockTag = ((tagSuffix != null && !tagSuffix.isEmpty()) ? (tagSuffix + "-") : "") + tag;
	}

	public synchronized void acquire()
	{
		// Without a config, acquiring is always allowed; with one, a disabled config makes acquire
		// a no-op, and the count does not change.
		if (config == null || config.isEnabled())
		{
			if (refCount.get() == 0 && wakeLock != null && !wakeLock.isHeld())
			{
				if (LogUtil.isEnabled())
					LogUtil.error(wakeLockTag, "##### Acquire Wake Lock #####");
				wakeLock.acquire();
			}

			refCount.incrementAndGet();

			if (LogUtil.isEnabled())
				LogUtil.error(wakeLockTag, "acquireWakeLock", String.format(Locale.US, "Current reference count(%d)", refCount.get()));
		}
	}

	public synchronized void releaseDelayed(int delayMs)
	{
		// A release that is already pending is cancelled and applied immediately, dropping one
		// reference before the new delay is scheduled, so repeated calls do not stack pending
		// messages.
		if (handler.hasMessages(releaseMessageId))
		{
			handler.removeMessages(releaseMessageId);
			release(false);
		}

		// Nothing is scheduled when no references remain.
		if (refCount.get() > 0)
		{
			if (LogUtil.isEnabled())
				LogUtil.error(wakeLockTag, "releaseWakeLockDelayed", String.format(Locale.US, "Current reference count(%d)", refCount.get()));

			handler.sendEmptyMessageDelayed(releaseMessageId, delayMs);
		}
	}

	public synchronized void release(boolean bForce)
	{
		if (refCount.get() > 0)
		{
			// When forced, the lock is freed whatever the count; otherwise it is freed only by the
			// decrement that reaches zero, and any pending delayed release is cancelled in both
			// cases.
			if (bForce || refCount.decrementAndGet() == 0)
			{
				handler.removeMessages(releaseMessageId);

				if (wakeLock != null)
				{
					if (wakeLock.isHeld())
					{
						wakeLock.release();
						if (LogUtil.isEnabled())
							LogUtil.error(wakeLockTag, "##### Release Wake Lock #####");
					}
				}

				if (bForce)
					refCount.set(0);
			}

			if (LogUtil.isEnabled())
				LogUtil.error(wakeLockTag, "releaseWakeLock", String.format(Locale.US, "Current reference count(%d)", refCount.get()));
		}
	}

	public synchronized void releaseWithDefaultDelay()
	{
		releaseDelayed(defaultTimeoutMs);
	}

	/**
	 * Runs on the main looper, so a delayed release happens on the main thread.
	 */
	private class ReleaseHandler extends Handler
	{
		ReleaseHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case releaseMessageId:
				release(false);
				break;

			default:
				break;
			}
		}
	}
}

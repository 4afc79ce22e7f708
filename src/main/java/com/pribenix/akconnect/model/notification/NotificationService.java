/*
 * Runs an Android service that lets bound clients show, update and dismiss notifications. onCreate
 * builds one NotificationHandler from the application context, and each call on the binder is
 * forwarded to that handler. The handler is released when the task is removed or the service is
 * destroyed.
 */
package com.pribenix.akconnect.model.notification;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.pribenix.akconnect.model.artwork.ArtworkDownloadedInfo;
import com.pribenix.akconnect.model.data.NotificationBean;
import com.pribenix.akconnect.model.data.NotificationData;
import com.pribenix.upnp.util.LogUtil;

public class NotificationService extends Service {
    private final String tag = LogUtil.getTag(this.getClass());

    private NotificationBinder binder = null;

    private NotificationHandler     handler = null;

    /**
     * A plain Binder subclass, so only a client in the same process can call these methods
     * directly; each call does nothing while handler is null.
     */
    private class NotificationBinder extends Binder implements NotificationCallback {
        @Override
        public void show(NotificationData data, int estimatedSize) {
            if (handler != null) {
                handler.show(data, estimatedSize);
            }
        }

        @Override
        public void update(ArtworkDownloadedInfo artworkDownloadedInfo) {
            if (handler != null) {
                handler.update(artworkDownloadedInfo);
            }
        }

        @Override
        public void dismiss(NotificationBean bean) {
            if (handler != null) {
                handler.dismiss(bean);
            }
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        if (LogUtil.isDebugEnabled()) LogUtil.debug(this.tag, "****** onBind NotificationService ******");

        // Created once on the first bind, so every later bind gets the same binder instance.
        if (binder == null) {
            binder = new NotificationBinder();
        }

        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (LogUtil.isDebugEnabled()) LogUtil.debug(this.tag, "****** onCreate NotificationService ******");

        this.handler = new NotificationHandler(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (LogUtil.isDebugEnabled()) LogUtil.debug(this.tag, "****** onDestroy NotificationService ******");

        if (this.handler != null) {
            this.handler.release();
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (LogUtil.isDebugEnabled()) LogUtil.debug(this.tag, "****** onStartCommand NotificationService ******");

		// START_NOT_STICKY: if the process is killed, Android does not recreate the service just
		// to redeliver a start request.
		return START_NOT_STICKY;
	}

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);

        if (LogUtil.isDebugEnabled()) LogUtil.debug(this.tag, "****** onTaskRemoved NotificationService ******");

        // The handler is also released here because a service can keep running after its task is
        // removed from recents, so onDestroy may not follow.
        if (this.handler != null) {
            this.handler.release();
        }
    }
}

/*
 * Runs one UPnP control action on its own thread with a message loop, and reports its end through
 * the callback. startAction starts the thread. run then prepares a Looper, builds a handler on it,
 * and checks that the device offers the subclass's service and action. It calls executeAction and
 * loops until quitLooper stops it. Subclasses hand results back by posting MSG_FAILURE, which
 * reportFailure handles on this thread before quitting the loop. The looper field doubles as a
 * liveness flag: once cancel or reportFailure clears it, queued messages and late responses are
 * ignored.
 */
package com.pribenix.upnp.action;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pribenix.upnp.device.DeviceInfo;
import com.pribenix.upnp.log.LogUtil;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UDAServiceType;

public abstract class ActionThread<T extends ActionCallback2> extends Thread implements ActionController<T> {

    /**
     * Log tag derived from the concrete subclass, so each action logs under its own class.
     */
    protected final String tag = LogUtil.getTag(getClass());
    /**
     * Handler message codes: MSG_EXECUTE runs onPrepared and MSG_FAILURE runs reportFailure.
     */
    protected final int MSG_EXECUTE = 0x00000001;
    protected final int MSG_FAILURE = 0x00000002;

    protected Context context = null;
    protected ControlPoint controlPoint = null;
    protected DeviceInfo device = null;
    protected T callback = null;
    protected Object userData = null;
    /**
     * Set in run while the loop is live and cleared by quitLooper; the handler and subclass
     * callbacks treat null as finished or cancelled.
     */
    protected Looper looper = null;
    protected Handler handler = null;
    /**
     * Read and written under this object's lock, so cancel and the check in run cannot interleave.
     */
    protected boolean cancelled = false;

    public ActionThread(Context context, ControlPoint controlPoint, DeviceInfo device) {
        super();

        this.context = context;
        this.controlPoint = controlPoint;
        this.device = device;
    }

    @Override
    public synchronized void startAction() {
        // Thread.start may be called only once, so each instance performs a single action.
        super.start();
    }

    public void setCallback(T callback) {
        this.callback = callback;
    }
    @Override
    public void setUserData(Object userData) {
        this.userData = userData;
    }

    // A null exception ends the action with error code 0 and no message.
    protected void reportFailure(ActionException exception) {
        int errorCode = 0;
        String errorString = null;

        if(callback != null) {
            if(exception != null) {
                errorCode = exception.getErrorCode();
                errorString = exception.getMessage();
            }

            if(errorString != null) {
                if(LogUtil.isEnabled()) {
                    LogUtil.error(tag, "Action Failed : " + errorString);
                }
            }

            callback.onFailure(device, errorCode, errorString, userData);
        }

        // Runs even with no callback, so handling a failure message always ends the loop.
        quitLooper();
    }

    @Override
    public synchronized void cancel() {
        // The flag covers a cancel that comes before run stores its looper; quitting covers one
        // that comes after.
        cancelled = true;
        quitLooper();
    }

    protected void postFailure(ActionException exception) {
        // handler is created in run, so this works only from that point on; the message is handled
        // on this thread, not the caller's.
        Message msg = handler.obtainMessage(MSG_FAILURE, exception);
        handler.sendMessage(msg);
    }

    protected abstract void executeAction();
    protected abstract void onPrepared();

    protected synchronized void quitLooper() {
        // Clearing the field makes a second call a no-op, so the loop is quit at most once.
        if(looper != null) {
            looper.quit();
            looper = null;
        }
    }

    protected void postExecute() {
        // Queues MSG_EXECUTE so that onPrepared runs on this thread's loop.
        handler.sendEmptyMessage(MSG_EXECUTE);
    }

    /**
     * True only when all three inputs are set and the device exposes both the service and the
     * named action.
     */
    protected boolean isReady() {
        boolean value = false;

        if(context != null && controlPoint != null && device != null) {
            Service service = findService();
            Action action = findAction();
            if(service != null && action != null) {
                value = true;
            }
        }

        return value;
    }

    protected Service findService() {
        Service service = null;

        if(device != null) {
            // Wraps the subclass's plain type name, such as AVTransport, as a UPnP service type
            // before the lookup; the result is null if the device lacks it.
            final UDAServiceType serviceType = new UDAServiceType(getServiceType());
            service = device.getDevice().findService(serviceType);
        }

        return service;
    }

    protected abstract String getServiceType();

    protected Action findAction() {
        Action action = null;
        Service service = findService();
        if(service != null) {
            // Null when the service has no action with that name.
            action = service.getAction(getActionName());
        }

        return action;
    }

    protected abstract String getActionName();

    @Override
    public void run() {
        // Prepare comes first so that Looper.myLooper returns this thread's looper below.
        Looper.prepare();

        synchronized (this) {
            if(cancelled) {
                // Returns without looping, so a thread cancelled before this point ends here and
                // no callback fires.
                return;
            }
            looper = Looper.myLooper();
        }

        handler = new Handler(Looper.myLooper()) {

            @Override
            public void handleMessage(Message msg) {
                // Drops messages that arrive after cancel or reportFailure has cleared looper.
                if(looper != null) {
                    switch (msg.what) {
                        case MSG_EXECUTE:
                            onPrepared();
                            break;
                        case MSG_FAILURE:
                            reportFailure((ActionException)msg.obj);
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        if(!isReady()) {
            // Queued rather than called directly, so onFailure runs once Looper.loop below starts,
            // and reportFailure can then quit that loop.
            postFailure(null);
        } else {
            // Subclasses send the request here; the loop below keeps the thread alive until a
            // response posts its result.
            executeAction();
        }

        // Blocks until quitLooper quits the loop; run then returns and the thread ends.
        Looper.loop();
    }
}

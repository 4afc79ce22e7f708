/*
 * Base for one-shot UPnP requests. Subclasses build an ActionController in createAction. start
 * cancels any earlier controller, sets this request's tag as the new controller's user data, then
 * starts it. cancel stops whichever controller is current.
 */
package com.pribenix.akconnect.control.action;

import android.content.Context;

import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.model.request.CallbackRequest;
import com.pribenix.akconnect.model.request.Cancellable;
import com.pribenix.upnp.device.DeviceInfo;
import com.pribenix.upnp.action.ActionController;

import org.fourthline.cling.controlpoint.ControlPoint;

public abstract class AsyncAction<T> extends CallbackRequest<T> {

    protected final Context context;
    protected final ControlPoint controlPoint;
    protected final DeviceInfo device;
    /**
     * Null until start has created a controller, and stays null whenever createAction returns
     * null.
     */
    protected ActionController currentAction = null;


    public AsyncAction(Context context, ControlPoint controlPoint, DeviceInfo dev, Callback2<T> callback) {
        super(callback);
        this.context = context;
        this.controlPoint = controlPoint;
        this.device = dev;
    }

    protected Context getContext(){
        return context;
    }
    protected ControlPoint getControlPoint(){
        return controlPoint;
    }


    @Override
    public void cancel() {
        // Calling cancel before start, or after createAction returned null, does nothing.
        if (currentAction != null) {
            currentAction.cancel();
        }
    }

    protected DeviceInfo getDevice(){
        return device;
    }

    public Cancellable<T> start(){
        if(currentAction != null){
            currentAction.cancel();
        }
        currentAction = createAction();
        if(currentAction != null){
            currentAction.setUserData(getTag());
            currentAction.startAction();
        }
        // A null return tells the caller that nothing was started, e.g. when a subclass cannot map
        // its input to a command.
        return currentAction == null ? null : this;
    }

    protected abstract ActionController createAction();
}

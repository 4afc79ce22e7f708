/*
 * Asks a device's ContentDirectory for its search capabilities and tells the listener whether
 * search is supported. executeAction checks the context, control point and device, then the
 * service and action, and sends the query. A failed query is resent through postExecute and
 * onPrepared, up to maxRetries times. A missing service or action, an answer, or a last failure
 * each report once and end through postFailure. A missing context, control point or device ends
 * the command with no report.
 */
package com.pribenix.upnp.browse;

import android.content.Context;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.csv.CSV;

import com.pribenix.upnp.action.ActionThread;
import com.pribenix.upnp.device.DeviceInfo;

public class SearchCapabilitiesCommand extends ActionThread<SearchCapabilitiesListener> {

    private final String serviceType = "ContentDirectory";
    private final String actionName = "GetSearchCapabilities";
    private final int maxRetries = 5;

    private Service service = null;
    private int retryCount = 0;

    public SearchCapabilitiesCommand(Context context, ControlPoint controlPoint, DeviceInfo device)
    {
        super(context, controlPoint, device);
    }

    private void queryCapabilities() {
        SearchCapabilitiesCallback callback = new SearchCapabilitiesCallback(service) {
            @Override
            public void onCapabilities(CSV<String> caps) {
                if (looper == null)
                    return;

                boolean supported = false;
                if (caps != null) {
                    // && binds tighter than ||: "*" alone is enough, otherwise both upnp:class and
                    // dc:title are needed, so "dc:title" alone gives false.
                    if (caps.contains("*") || caps.contains("upnp:class") && caps.contains("dc:title"))
                        supported = true;
                }

                if (SearchCapabilitiesCommand.this.callback != null)
                    SearchCapabilitiesCommand.this.callback.onSearchCapabilities(device, supported, userData);

                // The command ends here after reporting, whether or not search is supported; null
                // means no error.
                postFailure(null);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                if (looper == null)
                    return;

                // retryCount is never reset, so values 0 to 4 each trigger a retry and the sixth
                // failure reports false.
                if (retryCount >= maxRetries) {
                    if (SearchCapabilitiesCommand.this.callback != null)
                        SearchCapabilitiesCommand.this.callback.onSearchCapabilities(device, false, userData);

                    postFailure(invocation.getFailure());
                }
                else {
                    // The retry goes through postExecute, and onPrepared then sends the query
                    // again.
                    postExecute();
                    ++retryCount;
                }
            }
        };

        controlPoint.execute(callback);
    }

    @Override
    protected String getServiceType() {
        return serviceType;
    }

    @Override
    protected String getActionName() {
        return actionName;
    }


    @Override
    protected void executeAction() {
        if (context == null || controlPoint == null || device == null) {
            postFailure(null);
            return;
        }

        service = findService();
        Action action = findAction();
        if (service == null || action == null) {
            // A device without the service or action is reported as unsupported rather than left
            // unanswered.
            if (callback != null)
                callback.onSearchCapabilities(device, false, userData);
            postFailure(null);
            return;
        }

        queryCapabilities();
    }

    @Override
    protected void onPrepared() {
        queryCapabilities();
    }

}

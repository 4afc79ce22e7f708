/*
 * Runs a device's GetSearchCapabilities action and hands its result to onCapabilities. The result
 * is the SearchCaps output parsed as a CSVString list, or null when that output has no value or
 * parsing throws. Failure handling is left to the ActionCallback failure method, which subclasses
 * override.
 */
package com.pribenix.upnp.browse;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.csv.CSV;
import org.fourthline.cling.model.types.csv.CSVString;

public abstract class SearchCapabilitiesCallback extends ActionCallback {

    public SearchCapabilitiesCallback(Service service) {
        super(new ActionInvocation(service.getAction("GetSearchCapabilities")));
    }

    abstract public void onCapabilities(CSV<String> caps);

    @Override
    public void success(ActionInvocation invocation) {
        if (invocation.getOutput("SearchCaps").getValue() != null) {
            try {
                String caps = invocation.getOutput("SearchCaps").getValue().toString();
                onCapabilities(new CSVString(caps));
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        onCapabilities(null);
    }
}

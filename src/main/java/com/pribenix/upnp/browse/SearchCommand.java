/*
 * Runs a ContentDirectory Search on a device for objects of one UPnP class whose title contains a
 * given text, fetching results page by page and handing each page to the listener. executeAction
 * checks its inputs, builds the criteria string and asks for the first page. The received callback
 * converts each page, records how many objects have arrived and where the next page starts, then
 * either continues through postExecute or ends with postFailure(null). onPrepared sends the next
 * request from those stored fields. A static lock keeps the start, each received page and each
 * continuation from running at the same time.
 */
package com.pribenix.upnp.browse;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.pribenix.upnp.action.ActionThread;
import com.pribenix.upnp.log.LogUtil;
import com.pribenix.upnp.device.DeviceInfo;
import com.pribenix.upnp.didl.DidlObjectFactory;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.support.contentdirectory.callback.Search;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;

/**
 * UPnP the search command class - ContentDirectory service, Search action
 */
public class SearchCommand extends ActionThread<SearchListener> {
    /**
     * Static, so it is shared by every SearchCommand: pages from separate searches are also
     * handled one at a time.
     */
    private static Object LOCK = new Object();

    private final String serviceName = "ContentDirectory";
    private final String actionName = "Search";
    /**
     * The UPnP ContentDirectory root container id, used when no containerId is given.
     */
    private final String rootId = "0"; // ContainerId
    /**
     * The first request asks for 100 objects; each later request asks for 200, starting after the
     * objects already received.
     */
    private final long firstPageCount = 100; // First count after search started
    private final long nextPageCount = 200; // Next count after received objects
    /**
     * A failed request is resent with the same arguments until retryCount reaches this value.
     */
    private final int maxRetries = 5;

    private Service service = null;
    private String searchText = null;
    private UpnpClass type = null;
    private String containerId = null;

    private String searchCriteria = null;
    /**
     * -1 means unknown; it is set from the TotalMatches output of each received page and checked
     * by onPrepared.
     */
    private long totalMatches = -1;
    /**
     * Running count of the objects converted so far; it also becomes the StartingIndex of the next
     * request.
     */
    private long receivedCount = 0;

    /**
     * Paging state written by the received callback and read by onPrepared when it sends the next
     * request.
     */
    private long startingIndex = 0;
    private Long requestedCount = (long)0;

    /**
     * Shared by all pages of this search, so retries for different pages add to one count.
     */
    private int retryCount = 0;

    public SearchCommand(Context context, ControlPoint controlPoint, DeviceInfo device, UpnpClass type, String searchText) {
        this(context, controlPoint, device, type, searchText, null);
    }

    /**
     * containerId may be null or empty, in which case executeAction searches from the root.
     */
    public SearchCommand(Context context, ControlPoint controlPoint, DeviceInfo device, UpnpClass type, String searchText, String containerId) {
        super(context, controlPoint, device);
        this.type = type;
        this.searchText = searchText;
        this.containerId = containerId;
    }

    /*
     * Implement methods of ActionThread.
     */

    @Override
    protected String getServiceType() {
        return serviceName;
    }

    @Override
    protected String getActionName() {
        return actionName;
    }

    /**
     * With no listener set the page is simply not delivered; it is still counted and paging goes
     * on.
     */
    private void deliverResults(List<DIDLObject> results) {
        if (callback != null)
            // Deliver results to callback
            callback.onResults(device, results, userData);
    }

    /**
     * Sends one Search request; the anonymous callback below decides whether to retry, continue or
     * finish.
     */
    private void executeSearch(Service service, String containerId, String searchCriteria,
                               long startingIndex, Long requestedCount) {
        if (service == null || controlPoint == null) {
            postFailure(null); // Post callback failure
            return;
        }

        // The "*" filter asks the server for every property of each object; startingIndex and
        // requestedCount select the page.
        Search search = new Search(service, containerId, searchCriteria, "*", startingIndex, requestedCount) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse response, String s) {
                if (looper == null)
                    return; // ActionThread is already terminated

                if (LogUtil.isEnabled())
                    LogUtil.debug(tag, "Search ActionCallback",
                            String.format(Locale.US, "Failed search action(%s) - %s", type.name(), s));

                // Each retry raises retryCount by one, so with maxRetries 5 at most five resends
                // happen before the invocation's failure is posted.
                if (retryCount >= maxRetries) {
                    if (LogUtil.isEnabled())
                        LogUtil.debug(tag, "Search ActionCallback",
                                String.format(Locale.US, "Exceeded retry count (%s). Terminate!", type.name()));

                    postFailure(invocation.getFailure()); // Post callback failure
                } else {
                    if (LogUtil.isEnabled())
                        LogUtil.debug(tag, "Search ActionCallback",
                                String.format(Locale.US, "Retry search action(%s, %d)", type.name(), (retryCount + 1)));

                    // The resend reuses this call's parameters, so the same page is requested
                    // again.
                    executeSearch(service, containerId, searchCriteria, startingIndex, requestedCount);
                    ++retryCount;
                }
            }

            @Override
            public void received(ActionInvocation invocation, DIDLContent didlContent) {
                if (looper == null)
                    return; // ActionThread is already terminated

                synchronized (LOCK) {
                    // Containers are added before items, so each delivered page lists containers
                    // first.
                    List<DIDLObject> result = new ArrayList<DIDLObject>();

                    List<Container> containers = didlContent.getContainers();
                    if (containers != null) {
                        for (Container container : containers) {
                            // Wrap containers to support extra types
                            DIDLObject object = DidlObjectFactory.wrap(container);
                            // When the factory returns null the plain library object is kept, so
                            // no received object is dropped.
                            if (object != null)
                                result.add(object); // Result is derived type of container
                            else
                                result.add(container);
                        }
                    }

                    List<Item> items = didlContent.getItems();
                    if (items != null) {
                        for (Item item : items) {
                            // Wrap items to support extra types
                            DIDLObject object = DidlObjectFactory.wrap(item);
                            if (object != null)
                                result.add(object); // Result is derived type of item
                            else
                                result.add(item);
                        }
                    }

                    // Both values come from the Search response outputs; either may be null, and
                    // the log then prints unknown.
                    UnsignedIntegerFourBytes numberReturned = (UnsignedIntegerFourBytes)invocation.getOutput("NumberReturned").getValue();
                    UnsignedIntegerFourBytes totalMatches = (UnsignedIntegerFourBytes)invocation.getOutput("TotalMatches").getValue();

                    if (LogUtil.isEnabled())
                        LogUtil.debug(tag, "Search ActionCallback",
                                String.format(Locale.US, "Received DIDL(%s) - NumberReturned(%s), TotalMatches(%s)",
                                        type.name(), (numberReturned != null ? numberReturned.toString() : "unknown"),
                                        (totalMatches != null ? totalMatches.toString() : "unknown")));

                    // Update received counts and totalMatches. A TotalMatches of 0 means the
                    // server could not compute the total, so it is treated as unknown (-1).
                    long tempTotalMatches = (totalMatches != null && totalMatches.getValue() != 0 ? totalMatches.getValue() : -1);
                    // Counts the objects actually converted, not NumberReturned, so paging follows
                    // what was delivered.
                    receivedCount += result.size();
                    SearchCommand.this.totalMatches = tempTotalMatches;

                    if (LogUtil.isEnabled())
                        LogUtil.debug(tag, "Search ActionCallback",
                                String.format(Locale.US, "Received search objects (%s, %d/%d)",
                                        type.name(), receivedCount, SearchCommand.this.totalMatches));

                    // An empty page ends the search, even if TotalMatches claims more remain.
                    // This stops endless requests for pages that come back
                    // empty.
                    if (SearchCommand.this.totalMatches != 0 && result.size() > 0) {
                        // Example: a first page of 100 with TotalMatches 250 gives receivedCount
                        // 100, so the next request starts at 100 and asks for 200; that page
                        // brings 150, receivedCount becomes 250 and the check below ends the
                        // search.
                        SearchCommand.this.startingIndex = receivedCount; // Next FirstResult!!!
                        SearchCommand.this.requestedCount = nextPageCount; // Request nextPageCount

                        // Deliver results to callback
                        deliverResults(result);

                        // Only a known total can end the search here; with an unknown total (-1)
                        // paging goes on until a page comes back empty.
                        if (SearchCommand.this.totalMatches != -1 && SearchCommand.this.startingIndex >= SearchCommand.this.totalMatches) {
                            // Terminate ActionThread
                            if (LogUtil.isEnabled())
                                LogUtil.debug(tag, "Search ActionCallback",
                                        String.format(Locale.US, "Received All %s. Terminate!", type.name()));

                            // postFailure with null is how the command ends normally; a real
                            // failure passes the invocation's failure instead.
                            postFailure(null); // Post process finished
                        } else {
                            // Hands control back to the base class to continue; the fields set
                            // above hold the next page's position.
                            postExecute(); // Continue Search command
                        }
                    } else {
                        // Terminate ActionThread
                        if (LogUtil.isEnabled())
                            LogUtil.debug(tag, "Search ActionCallback",
                                    String.format(Locale.US, "No Contents or Received All %s. Terminate!", type.name()));

                        postFailure(null); // Post process finished
                    }
                }
            }

            // Status changes are only logged; they do not affect paging or retries.
            @Override
            public void updateStatus(Status status) {
                if (LogUtil.isEnabled())
                    LogUtil.debug(tag, "Search ActionCallback",
                            String.format(Locale.US, "Updated status(%s, %s)", type.name(), status.getDefaultMessage()));
            }
        };

        // The request is handed to the control point; results arrive later in received or failure.
        controlPoint.execute(search);
    }

    @Override
    protected void executeAction() {
        // Held for the whole setup so it cannot interleave with a page being processed.
        synchronized (LOCK) {
            // Each missing input ends the command at once through postFailure(null) without
            // sending any request.
            if (context == null || device == null) {
                postFailure(null); // Post callback failure
                return;
            }

            if (searchText == null || searchText.isEmpty()) {
                postFailure(null); // Post callback failure
                return;
            }

            if (type == null) {
                postFailure(null); // Post callback failure
                return;
            }

            // Stored in the field so every later page reuses the same service.
            service = findService();
            Action action = findAction();
            if (service == null || action == null) {
                postFailure(null); // Post callback failure
                return;
            }

            // Default container is root ("0")
            if (containerId == null || containerId.isEmpty()) {
                containerId = rootId;
            }

            // Compose search criteria scheme like this
            // upnp:class = "object.item.audioItem.musicTrack" and dc:title contains "숨어있는 노래"
            searchText = searchText.replace("\\", "\\\\").replace("\"", "\\\"");
            // searchText was escaped just above: backslashes are doubled first, then quotes get a
            // backslash, so a"b becomes a\"b and a\b becomes a\\b, and the added backslash is not
            // doubled again; the result sits inside the quoted dc:title operand.
            searchCriteria = String.format(Locale.US, "upnp:class = \"%s\" and dc:title contains \"%s\"",
                    type.getClassName(), searchText);

            // Set default StartingIndex and RequestedCount values
            startingIndex = 0;
            requestedCount = firstPageCount;

            if (LogUtil.isEnabled())
                LogUtil.debug(tag, "startCommand",
                        String.format(Locale.US, "Start search - ContainerID(%s), SearchCriteria(%s), StartingIndex(%d), RequestedCount(%d)",
                                containerId, searchCriteria, startingIndex, requestedCount));

            // Only the first page is requested here; later pages follow from the received
            // callback.
            executeSearch(service, containerId, searchCriteria, startingIndex, requestedCount);
        }
    }

    @Override
    protected void onPrepared() {
        synchronized (LOCK) {
            // Sends another page while the total is unknown or not yet reached; with 100 of 250
            // received it asks again, with 250 of 250 it ends.
            if (totalMatches == -1 || receivedCount < totalMatches) {
                if (LogUtil.isEnabled())
                    LogUtil.debug(tag, "continueCommand",
                            String.format(Locale.US, "Continue search - ContainerID(%s), SearchCriteria(%s), StartingIndex(%d), RequestedCount(%d)",
                                    containerId, searchCriteria, startingIndex, requestedCount));

                executeSearch(service, containerId, searchCriteria, startingIndex, requestedCount);
                return;
            }

            if (LogUtil.isEnabled())
                LogUtil.debug(tag, "continueCommand",
                        String.format(Locale.US, "Received All %s. Terminate!", type.name()));

            postFailure(null); // Post process finished
        }
    }
}

/*
 * Pages through the direct children of one ContentDirectory object on a UPnP device and hands each
 * non-empty page to the listener. Pages already held by BrowseCacheHelper are read back first. The
 * rest come from Browse actions on the server and are added to the cache when they line up with
 * what it holds. executeAction checks the device, service and cache, then serves or requests the
 * first page. After each delivered page postExecute is called, and onPrepared carries on from the
 * saved startIndex. Both the end of the listing and every error finish through postFailure, with
 * null when nothing failed.
 */
package com.pribenix.upnp.browse;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.support.contentdirectory.callback.Browse;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;

import com.pribenix.upnp.action.ActionThread;
import com.pribenix.upnp.device.DeviceInfo;
import com.pribenix.upnp.didl.DidlObjectFactory;
import com.pribenix.upnp.log.LogUtil;
import com.pribenix.upnp.provider.BrowseCacheHelper;

public class ChildBrowseCommand extends ActionThread<ChildBrowseListener> {
    private final String serviceType = "ContentDirectory";
    private final String actionName = "Browse";
    private final String rootObjectId = "0";
    /**
     * The first page asks for 100 children; every later page, from cache or server, asks for 200.
     */
    private final long initialPageSize = 100;
    private final long pageSize = 200;
    /**
     * retryCount is never reset in this class, so the limit covers every page of one browse: five
     * failed requests are resent, and the sixth failure ends it.
     */
    private final int maxRetries = 5;

    /**
     * Static, so it serializes cache reads and writes across all ChildBrowseCommand instances, not
     * just the steps of one browse.
     */
    private static final Object lock = new Object();

    private String udn = null;
    private Service service = null;
    private String objectId = null;
    private boolean forceRefresh = false;

    /**
     * Total number of children the server reports for objectId, or -1 while unknown; every
     * completion check compares against it.
     */
    private long childCount = -1;
    /**
     * Number of children held contiguously from index 0: read from the cache at start, then
     * advanced by each received page.
     */
    private long cachedCount = 0;
    /**
     * Index of the next child to deliver; requestedCount is the size of that next request.
     */
    private long startIndex = 0;
    private Long requestedCount = 0L;
    private int retryCount = 0;

    private boolean dumpEnabled = false;
    private FileOutputStream dumpStream = null;


    public ChildBrowseCommand(Context context, ControlPoint controlPoint,
                              DeviceInfo device, String objectId, boolean forceRefresh)
    {
        super(context, controlPoint, device);
        this.objectId = objectId;
        this.forceRefresh = forceRefresh;
    }


    @Override
    protected String getServiceType() {
        return serviceType;
    }

    @Override
    protected String getActionName() {
        return actionName;
    }

    /**
     * Empty pages are never forwarded, so the listener only sees lists with at least one object.
     */
    private void notifyListener(List<DIDLObject> result)
    {
        if (callback != null && result.size() > 0) {
            callback.onChildrenBrowsed(device, result, userData);
        }
    }

    /**
     * Issues one asynchronous Browse of direct children with filter "*", and its results arrive in
     * received or failure below. Inside those callbacks startIndex, objectId and udn mean this
     * method's parameters, so fields with the same name are reached through
     * ChildBrowseCommand.this.
     */
    private void browseChildren(Service service, final String udn, final String objectId,
                                final long startIndex, final Long requestedCount)
    {
        if (service == null || controlPoint == null) {
            postFailure(null);
            return;
        }

        if (LogUtil.isEnabled())
            LogUtil.debug(tag, "BrowseDirectChildren",
                    String.format(Locale.US, "ObjectID(%s), StartingIndex(%d), RequestedCount(%d), UDN(%s)",
                            objectId, startIndex, requestedCount, udn));

        Browse action = new Browse(service, objectId, BrowseFlag.DIRECT_CHILDREN,
                "*", startIndex, requestedCount)
        {
            @Override
            public void received(ActionInvocation invocation, DIDLContent didl) {
                // A response that arrives after the looper is gone is dropped without touching
                // state or the listener.
                if (looper == null)
                    return;

                // Holds the same lock as executeAction and onPrepared, so a response cannot change
                // the counters while a step is reading them.
                synchronized (lock) {
                    List<DIDLObject> result = new ArrayList<DIDLObject>();
                    DIDLObject resultObj;
                    List<Container> containers = didl.getContainers();
                    List<Item> items = didl.getItems();

                    // Containers are added before items, so a page is delivered containers first
                    // whatever the server's order; an object DidlObjectFactory cannot wrap is kept
                    // as it came.
                    if (containers != null) {
                        for (Container cont : containers) {
                            resultObj = DidlObjectFactory.wrap(cont);
                            if (resultObj != null)
                                result.add(resultObj);
                            else
                                result.add(cont);
                        }
                    }

                    if (items != null) {
                        for (Item item : items) {
                            resultObj = DidlObjectFactory.wrap(item);
                            if (resultObj != null)
                                result.add(resultObj);
                            else
                                result.add(item);
                        }
                    }

                    UnsignedIntegerFourBytes numberReturned = ((UnsignedIntegerFourBytes) invocation.getOutput("NumberReturned").getValue());
                    UnsignedIntegerFourBytes totalMatches = ((UnsignedIntegerFourBytes) invocation.getOutput("TotalMatches").getValue());

                    if (LogUtil.isEnabled())
                        LogUtil.debug(tag, "Browse ActionCallback",
                                String.format(Locale.US, "Received DIDL - NumberReturned(%s), TotalMatches(%s)",
                                        (numberReturned != null) ? numberReturned.toString() : "unknown",
                                        (totalMatches != null) ? totalMatches.toString() : "unknown"));

                    // A missing TotalMatches, or 0 (the server could not compute the total), is
                    // treated as -1, an unknown total.
                    long totalCount = (totalMatches != null && totalMatches.getValue() != 0) ? totalMatches.getValue() : -1;
                    // cachedCount now points just past this page: with an empty cache, a first
                    // page of 100 takes it from 0 to 100.
                    cachedCount += result.size();

                    // The stored total follows whatever the server reports, including a change to
                    // -1 when it stops giving one.
                    if (childCount != totalCount) {
                        if (LogUtil.isEnabled())
                            LogUtil.debug(tag, "Browse ActionCallback",
                                    String.format(Locale.US, "Update child count (%s : %d->%d)",
                                            objectId, childCount, totalCount));

                        BrowseCacheHelper.updateChildCount(context, udn, objectId, totalCount);
                        childCount = totalCount;
                    }

                    // An empty page ends the browse. An unknown total with a
                    // non-empty page keeps paging.
                    if (totalCount != 0 && result.size() > 0) {
                        // Sets the field, not the parameter: the next request starts where this
                        // page ended (0 plus 100 returned gives 100) and asks for 200.
                        ChildBrowseCommand.this.startIndex = cachedCount;
                        ChildBrowseCommand.this.requestedCount = pageSize;

                        if (dumpStream != null) {
                            try {
                                String xml = invocation.getOutput("Result").getValue().toString();
                                StringBuilder builder = new StringBuilder();
                                // Here startIndex is this page's start, so each page after the
                                // first is set apart by blank lines and labelled with its range;
                                // 200 objects at 100 give [100 - 299].
                                if (startIndex > 0)
                                    builder.append("\n\n");
                                builder.append(String.format(Locale.US, "<!-- [%d - %d] -->\n", startIndex, startIndex + result.size() - 1));
                                builder.append(xml);
                                byte textArray[] = builder.toString().getBytes();
                                dumpStream.write(textArray);
                            } catch (Exception e) {
                                // ignore
                            }
                        }

                        // only cache the page when it directly follows what is already cached
                        long minStartIndex = BrowseCacheHelper.getMaxObjectIndex(context, udn, objectId);
                        // For example, when the cache reports 100 and the page starts at 100 the
                        // page is stored; a page starting at 300 is only delivered.
                        if (minStartIndex == startIndex) {
                            if (LogUtil.isEnabled())
                                LogUtil.debug(tag, "Browse ActionCallback",
                                        String.format(Locale.US, "Insert child objects to cache (%d/%d)",
                                                cachedCount, childCount));
                            BrowseCacheHelper.insertObjects(context, udn, objectId, startIndex, result);
                        }
                        else {
                            if (LogUtil.isEnabled())
                                LogUtil.debug(tag, "Browse ActionCallback",
                                        String.format(Locale.US,
                                                "Cannot insert child objects to cache (cached : %d, received : %d-%d)",
                                                minStartIndex, startIndex, startIndex + result.size() - 1));
                            // Moves up to the count the cache really holds when that is further
                            // ahead. The running count never moves back.
                            cachedCount = Math.max(cachedCount, minStartIndex);
                        }

                        // The listener receives the page whether or not it was cached.
                        notifyListener(result);

                        // Ends only when the total is known: with 250 children, pages 0-99 and
                        // 100-249 move startIndex to 250 and stop here. An unknown total keeps
                        // requesting until an empty page arrives.
                        if (childCount != -1 && ChildBrowseCommand.this.startIndex >= childCount) {
                            if (LogUtil.isEnabled())
                                LogUtil.debug(tag, "Browse ActionCallback", "Received All. Terminate!");
                            // postFailure(null) is the normal finish here, not an error.
                            postFailure(null);
                        }
                        else {
                            postExecute();
                        }
                    }
                    else {
                        if (LogUtil.isEnabled())
                            LogUtil.debug(tag, "Browse ActionCallback", "No Contents or Received All. Terminate!");

                        // With no total from the server, the number actually received becomes the
                        // stored child count, which executeAction and onPrepared compare the cache
                        // against.
                        if (childCount == -1) {
                            if (LogUtil.isEnabled())
                                LogUtil.debug(tag, "Browse ActionCallback",
                                        String.format(Locale.US, "Update child count (%s : %d->%d)",
                                                objectId, childCount, cachedCount));

                            BrowseCacheHelper.updateChildCount(context, udn, objectId, cachedCount);
                            childCount = cachedCount;
                        }

                        postFailure(null);
                    }
                }
            }

            @Override
            public void updateStatus(Status status) {
                if (LogUtil.isEnabled())
                    LogUtil.debug(tag, "Browse ActionCallback", "Updated status(" + status.getDefaultMessage() + ")");
            }

            // Runs outside the lock. A retry resends the failed page with its own start and count,
            // and calls browseChildren directly rather than going through postExecute and
            // onPrepared.
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                if (looper == null)
                    return;

                if (LogUtil.isEnabled())
                    LogUtil.debug(tag, "Browse ActionCallback", "Failed browse action - " + defaultMsg + ")");

                // retryCount values 0 to 4 each resend; the failure that finds it at 5 ends the
                // browse and passes on the invocation's failure.
                if (retryCount >= maxRetries) {
                    if (LogUtil.isEnabled())
                        LogUtil.debug(tag, "Browse ActionCallback", "Exceeded retry count. Terminate!");
                    postFailure(invocation.getFailure());
                }
                else {
                    if (LogUtil.isEnabled())
                        LogUtil.debug(tag, "Browse ActionCallback", "Retry browse action(" + (retryCount + 1) + ")");
                    browseChildren(service, udn, objectId, startIndex, requestedCount);
                    ++retryCount;
                }
            }
        };

        controlPoint.execute(action);
    }

    /**
     * Returns null unless dumpEnabled is set. When enabled it opens browse.xml at the root of
     * external storage, replacing any earlier dump. Any error while opening yields null, which
     * turns dumping off for this browse.
     */
    private FileOutputStream openDumpStream()
    {
        if (!dumpEnabled)
            return null;

        FileOutputStream stream = null;
        try {
            String dumpPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            dumpPath += "/browse.xml";

            File f = new File(dumpPath);
            stream = new FileOutputStream(f);
        } catch (Exception e) {}
        return stream;
    }

    @Override
    protected void executeAction() {
        synchronized (lock) {

            if (context == null || device == null) {
                postFailure(null);
                return;
            }

            udn = device.getUdn();
            // The UDN keys every cache lookup, so a device without one cannot be browsed.
            if (udn == null || udn.isEmpty()) {
                postFailure(null);
                return;
            }

            service = findService();
            Action action = findAction();
            if (service == null || action == null) {
                postFailure(null);
                return;
            }

            // A null or empty objectId browses the root, object "0".
            if (objectId == null || objectId.isEmpty())
                objectId = rootObjectId;

            startIndex = 0;
            requestedCount = initialPageSize;

            Long tChildCount = BrowseCacheHelper.getChildCount(context, udn, objectId);
            // With no cache record for this object, the root gets one inserted and the total
            // starts as unknown.
            if (tChildCount == null) {
                if (rootObjectId.equals(objectId))
                    BrowseCacheHelper.insertRoot(context, udn);

                tChildCount = -1L;
            }

            childCount = tChildCount;
            cachedCount = BrowseCacheHelper.getMaxObjectIndex(context, udn, objectId);
            // Cached children are dropped on forceRefresh or when the stored total is below what
            // the cache holds. Since -1 is below any positive count, an unknown total with, say,
            // 40 cached children also clears the cache.
            if (forceRefresh || (cachedCount > 0 && childCount < cachedCount)) {
                BrowseCacheHelper.deleteChildren(context, udn, objectId);
                cachedCount = 0;
            }

            if (LogUtil.isEnabled())
                LogUtil.debug(tag, "startCommand",
                        String.format(Locale.US,
                                "Start browse contents - ObjectID(%s), StartingIndex(%d), RequestedCount(%d), UDN(%s)",
                                objectId, startIndex, requestedCount, udn));

            // With a usable cache, the first 100 children come from it and this step sends no
            // server request.
            if (cachedCount > 0) {
                List<DIDLObject> objects = BrowseCacheHelper.getObjects(context, udn, objectId, requestedCount, startIndex);
                if (objects != null && objects.size() > 0) {
                    if (LogUtil.isEnabled())
                        LogUtil.debug(tag, "startCommand",
                                String.format(Locale.US,
                                        "Queried child objects from cache(%d/%d)",
                                        startIndex + objects.size(), cachedCount));

                    notifyListener(objects);
                    startIndex += objects.size();
                    requestedCount = pageSize;
                    postExecute();
                    return;
                }
            }

            if (LogUtil.isEnabled())
                LogUtil.debug(tag, "startCommand",
                        String.format(Locale.US,
                                "Request child objects to server(%d-%d)",
                                startIndex, startIndex + requestedCount - 1));

            // Reached when the cache is empty or returned nothing; from here cachedCount counts
            // what the server returns from index 0.
            cachedCount = 0;
            // The dump file is opened only on this path, so it starts with the first server page.
            dumpStream = openDumpStream();
            browseChildren(service, udn, objectId, startIndex, requestedCount);
        }
    }

    @Override
    protected void onPrepared() {
        synchronized (lock) {

            if (LogUtil.isEnabled())
                LogUtil.debug(tag, "continueCommand",
                        String.format(Locale.US,
                                "Continue browse contents - ObjectID(%s), StartingIndex(%d), RequestedCount(%d), UDN(%s)",
                                objectId, startIndex, requestedCount, udn));

            // While startIndex is inside the cached range, pages are served from the cache.
            if (startIndex < cachedCount) {
                String deviceUdn = device.getUdn();
                List<DIDLObject> objects = BrowseCacheHelper.getObjects(context, deviceUdn, objectId, requestedCount, startIndex);
                if (objects != null && objects.size() > 0) {
                    if (LogUtil.isEnabled())
                        LogUtil.debug(tag, "continueCommand",
                                String.format(Locale.US,
                                        "Queried child objects from cache(%d/%d)",
                                        startIndex + objects.size(), cachedCount));

                    notifyListener(objects);
                    startIndex += objects.size();
                    requestedCount = pageSize;
                    postExecute();
                    return;
                }
                else if (childCount != -1 && cachedCount >= childCount) {
                    if (LogUtil.isEnabled())
                        LogUtil.debug(tag, "continueCommand", "Queried all object from cache. Terminate!");
                    postFailure(null);
                    return;
                }
                else {
                    // Otherwise the rest is fetched from the server, starting at cachedCount.
                    startIndex = cachedCount;
                }
            }

            // Stops without a server request once a known total is reached: with 150 children and
            // 150 cached, the cache pages end at startIndex 150 and the browse finishes here.
            if (childCount != -1 && cachedCount >= childCount) {
                if (LogUtil.isEnabled())
                    LogUtil.debug(tag, "continueCommand", "Received All. Terminate!");
                postFailure(null);
                return;
            }

            if (LogUtil.isEnabled())
                LogUtil.debug(tag, "continueCommand",
                        String.format(Locale.US,
                                "Request child objects to server(%d-%d)",
                                startIndex, startIndex + requestedCount - 1));

            browseChildren(service, udn, objectId, startIndex, requestedCount);
        }
    }

    @Override
    protected synchronized void quitLooper() {
        super.quitLooper();
        if (dumpStream != null) {
            try {
                dumpStream.close();
            } catch (IOException e) {
                // ignore
            }
            finally {
                dumpStream = null;
            }
        }
    }

}

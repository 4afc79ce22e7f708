/*
 * Acts as a process-wide store and broadcaster of integer status codes, holding at most one Status
 * per type. Each publish variant ends in publishWithExtra, which stores the Status under the
 * instance lock and then dispatches it outside the lock. getStatuses returns a snapshot, so code
 * that registers late can still read statuses published earlier.
 */
package com.pribenix.akconnect.model;

import android.util.SparseArray;

import com.pribenix.akconnect.util.ListenerList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/*
    Keeps the latest status of each type and passes every published status to
    the listeners added with addListener. When a listener's matches method
    returns true, the status is removed with removeStatus and no further
    listeners are asked.
 */
public class StatusNotifier {

    public interface StatusListener {
        boolean matches(Status status);
    }

    /**
     * An inner, non-static class, so each Status refers to its notifier. It cannot change after
     * construction.
     */
    public class Status {

        private final int type;
        private final int value;
        private final String extra;

        Status(int type, int value, String extra) {
            this.type = type;
            this.value = value;
            this.extra = extra;
        }

        public int getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getExtra() {
            return extra;
        }
    }

    /**
     * Created lazily. The method is synchronized so concurrent first calls create only one
     * instance.
     */
    private static StatusNotifier instance = null;
    public static synchronized StatusNotifier getInstance() {
        if (instance == null) {
            instance = new StatusNotifier();
        }
        return instance;
    }

    /**
     * Keyed by status type, so publishing a type again replaces its previous Status. Access is
     * guarded by the instance lock.
     */
    private final SparseArray<Status> statusByType = new SparseArray<>();
    private final ListenerList<StatusListener> listeners = new ListenerList<>();

    /**
     * Runs outside the synchronized block, so listener code does not hold the notifier's lock
     * while it runs.
     */
    private void dispatchStatus(Status status) {
        Collection<StatusListener> statusListeners = listeners.getItems();
        for (StatusListener listener : statusListeners) {
            if (listener.matches(status)) {
                removeStatus(status.getType());
                break;
            }
        }
    }

    /**
     * Equivalent to publishWithExtra(status, 0, null).
     */
    public void publish(int status) {
        publishWithValue(status, 0);
    }

    public void publishWithValue(int status, int value) {
        publishWithExtra(status, value, null);
    }

    public void publishWithExtra(int status, int value, String extra) {
        Status statuz = new Status(status, value, extra);
        synchronized (this) {
            statusByType.put(status, statuz);

            // Publishing status 2 drops a pending status 3.
            if (status == 2) {
                removeStatus(3);
            }
        }
        dispatchStatus(statuz);
    }

    public void addListener(StatusListener listener) {
        listeners.addItem(listener);
    }

    /**
     * The copy is made under the lock and then returned, so later publishes do not change it.
     * Order follows SparseArray's ascending key order.
     */
    public List<Status> getStatuses() {
        ArrayList<Status> statuses = new ArrayList<>();
        synchronized (this) {
            for (int i = 0; i < statusByType.size(); i++) {
                Status status = statusByType.valueAt(i);
                statuses.add(status);
            }
        }
        return statuses;
    }

    /**
     * Removing a type that has no stored status does nothing.
     */
    public void removeStatus(int type) {
        synchronized (this) {
            statusByType.delete(type);
        }
    }

    public void removeListener(StatusListener listener) {
        listeners.removeItem(listener);
    }

}

/*
 * Defines the component that discovers renderers and servers, tracks the current renderer and the
 * selected server, and provides playback control, content loading and menu state. In its naming,
 * "item" means a renderer and "list" means a server. Clients register listeners to hear about
 * additions and menu changes, and observers to hear when a device is updated or removed.
 */
package com.pribenix.akconnect.model;

import android.support.annotation.NonNull;

import com.pribenix.akconnect.model.device.Device2;
import com.pribenix.akconnect.model.device.DeviceType;
import com.pribenix.akconnect.model.device.Renderer;
import com.pribenix.akconnect.model.device.Server2;
import com.pribenix.upnp.ControlPointAccess;

import java.util.List;

public interface ServiceController {

    /**
     * Listeners are told when a renderer or server is selected; observers are told when one is
     * found (updated) or lost (removed).
     */
    interface ItemListener {
        void onItemAdded(Renderer renderer);
    }

    interface ListListener {
        void onListAdded(Server2 server);
    }

    /**
     * Carries only menu changes, of the same MainMenu type used by getCurrentMenu and
     * setCurrentMenu.
     */
    interface DeviceListener {
        void onMenuChanged(MainMenu state);
    }

    interface ItemObserver {
        void onItemUpdated(Renderer item);
        void onItemRemoved(Renderer item);
    }

    interface ListObserver {
        void onListUpdated(Server2 list);
        void onListRemoved(Server2 list);
    }

    ControlPointAccess getControlPointAccess();
    NetworkMonitor getNetworkMonitor();

    void setCurrentRenderer(Renderer renderer);
    void startDiscovery();
    void stop();
    boolean isConnected();
    void reset();

    void selectList(Server2 server, boolean resume);

    Server2 getEntryById(String id);
    Device2 findDevice(DeviceType deviceType);

    List<Server2> getLists();
    List<Renderer> getItems();

    Server2 getLocalServer();
    Server2 getSelectedList();
    Renderer getCurrentItem();

    @NonNull
    PlaybackController getPlaybackController();
    @NonNull
    ContentLoader getContentLoader();
    MainMenu getCurrentMenu();
    void setCurrentMenu(MainMenu state);

    /**
     * Each callback kind has an add and a remove method, and an object should be removed with the
     * method matching the one that added it.
     */
    void addListListener(ListListener listener);
    void removeListListener(ListListener listener);

    void addItemListener(ItemListener listener);
    void removeItemListener(ItemListener listener);

    void addDeviceListener(DeviceListener listener);
    void removeDeviceListener(DeviceListener listener);

    void addListObserver(ListObserver observer);
    void removeListObserver(ListObserver observer);

    void addItemObserver(ItemObserver observer);
    void removeItemObserver(ItemObserver observer);

}

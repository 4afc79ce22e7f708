/*
 * Represents a device found over UPnP. It wraps a DeviceInfo and the UpnpHost that owns the
 * control connection, and derives display values from the device description. The UDN is parsed
 * once into a UpnpUuid, which later drives the icon choice and the vendor. getId falls back from
 * friendly name to model name to UDN, and getAddress takes the host of a remote device's
 * descriptor URL. Equality and hashing both go through the wrapped DeviceInfo. Subclasses reach
 * the control point through getControlPoint, which yields null while the host has no controller.
 */
package com.pribenix.akconnect.model.device;

import android.content.Context;

import com.pribenix.akconnect.R;
import com.pribenix.upnp.ControlPointAccess;
import com.pribenix.upnp.UpnpHost;
import com.pribenix.upnp.UpnpUuid;
import com.pribenix.upnp.device.DeviceInfo;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;

public abstract class AbstractDevice implements Device2 {
    private final Context context;
    private final UpnpHost upnpDevice;
    private final DeviceInfo device;
    /**
     * UpnpUuid parsed from the UDN at construction; getIconResId and getVendor both read it.
     */
    private final UpnpUuid model;

    public AbstractDevice(Context context, UpnpHost upnpDevice, DeviceInfo device) {
        // All three arguments are required; a null for any of them throws IllegalArgumentException
        // before any field is set.
        if (context == null || upnpDevice == null || device == null) {
            throw new IllegalArgumentException();
        }
        this.context = context;
        this.upnpDevice = upnpDevice;
        this.device = device;
        this.model = UpnpUuid.parse(device.getUdn());
    }

    @Override
    public boolean isActive() {
        // Fixed false for every UPnP-backed device unless a subclass overrides it.
        return false;
    }

    @Override
    public String getName() {
        // Returns the raw UDN, unlike getId, which prefers readable names.
        return device.getUdn();
    }

    @Override
    public String getId() {
        // Each fallback step treats an empty string as missing. For example, a blank friendly name
        // and model name with a UDN present return the UDN. Only when all three are missing does
        // the localized unknown label come back.
        String name = null;
        if (device != null) {
            // get friendlyName
            name = device.getFriendlyName();
            if (name == null || name.isEmpty()) {
                // get modelName
                name = device.getModelName();
                if (name == null || name.isEmpty()) {
                    name = device.getUdn();
                }
            }
        }
        return name == null || name.isEmpty() ?
                context.getString(R.string.label_unknown) : name;
    }

    @Override
    public String getAddress() {
        if (device != null) {
            Device hwDevice = device.getDevice();
            // Only a RemoteDevice carries an identity with a descriptor URL, so any other Device
            // kind gives null.
            if (hwDevice != null && hwDevice instanceof RemoteDevice) {
                return ((RemoteDevice) hwDevice).getIdentity().getDescriptorURL().getHost();
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object other) {
        // Another AbstractDevice matches when its DeviceInfo equals this one. Any other object
        // goes straight to DeviceInfo.equals, so a bare DeviceInfo can match too. A null argument
        // gives false.
        if (device != null) {
            if (other != null) {
                if (other instanceof AbstractDevice) {
                    return device.equals(((AbstractDevice) other).getDevice());
                } else {
                    return device.equals(other);
                }
            }
        } else {
            return super.equals(other);
        }
        return false;
    }

    @Override
    public int getIconResId() {
        // Zero means no icon. It is returned when the UDN carried no known model, or when the
        // model has no case below.
        int resId = 0;
        UpnpUuid.Model aModel = model.getModel();
        if (aModel != null) {
            switch (aModel) {
                case AK240:
                    resId = R.drawable.menu_device_ak240_icon;
                    break;
                case AK100_II:
                    resId = R.drawable.menu_device_ak100_ii_icon;
                    break;
                case AK120_II:
                    resId = R.drawable.menu_device_ak120_ii_icon;
                    break;
                case AK500N:
                    resId = R.drawable.menu_device_ak500n_icon;
                    break;
                case AK380:
                    resId = R.drawable.menu_device_ak380_icon;
                    break;
                case AKT1:
                    resId = R.drawable.menu_device_akt1_icon;
                    break;
                case AK100_II_X_HCC:
                    resId = R.drawable.menu_device_ak100_ii_hcc_icon;
                    break;
                case AK320:
                    resId = R.drawable.menu_device_ak320_icon;
                    break;
                // Both AK70 variants share one icon.
                case AK70MKII:
                case AK70:
                    resId = R.drawable.menu_device_ak70_icon;
                    break;
                case AK300:
                    resId = R.drawable.menu_device_ak300_icon;
                    break;
                case AK380S:
                    resId = R.drawable.menu_device_ak380s_icon;
                    break;
                case KANN:
                    resId = R.drawable.menu_device_kann_icon;
                    break;
                case SP1000:
                    resId = R.drawable.menu_device_sp1000_icon;
                    break;
                default:
                    break;
            }
        }
        return resId;
    }

    @Override
    public int hashCode() {
        // Matches equals, which also compares by the wrapped DeviceInfo.
        return (device != null ? device.hashCode() : super.hashCode());
    }

    DeviceInfo getDevice() {
        return device;
    }

    public UpnpUuid.Vendor getVendor() {
        return model != null ? model.getVendor() : null;
    }

    Context getContext() {
        return context;
    }

    protected ControlPoint getControlPoint() {
        // Null when the host has no controller yet, so callers must check before issuing actions.
        ControlPointAccess m = upnpDevice.getController();
        return m != null ? m.getControlPoint() : null;
    }
}

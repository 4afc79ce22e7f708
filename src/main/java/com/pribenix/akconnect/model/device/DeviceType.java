/*
 * Kinds of device, each carrying capability flags, and parcelable by name so a value can travel in
 * an Android Parcel. A constant is written as its name and read back with valueOf. parseType and
 * findType turn text into a type, returning null for null, empty or unknown text instead of
 * throwing.
 */
package com.pribenix.akconnect.model.device;

import android.os.Parcel;
import android.os.Parcelable;

public enum DeviceType implements android.os.Parcelable {
    LOCAL_SERVER(1),
    LOCAL_RENDERER(1),

    REMOTE_SERVER(0),
    REMOTE_RENDERER(0),

    TIDAL(2),
    ;

    public static final Parcelable.Creator<DeviceType> CREATOR = new Parcelable.Creator<DeviceType>() {

        @Override
        public DeviceType createFromParcel(Parcel source) {
            return readType(source);
        }

        @Override
        public DeviceType[] newArray(int size) {
            return newTypeArray(size);
        }

        public DeviceType readType(final Parcel src) {
            // valueOf throws IllegalArgumentException for a name that matches no constant, so the
            // parcel must hold a name written by writeToParcel.
            return DeviceType.valueOf(src.readString());
        }

        public DeviceType[] newTypeArray(int size) {
            return new DeviceType[size];
        }
    };

    /**
     * Exceptions from valueOf are caught and printed; names are case sensitive, so "Tidal" yields
     * null.
     */
    public static DeviceType parseType(final String text) {
        DeviceType result = null;
        if (text != null && !text.isEmpty()) {
            try {
                result = valueOf(text);
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Same matching as parseType, since getName returns name(), but done by scanning values() with
     * no exception.
     */
    public static DeviceType findType(final String name) {
        DeviceType result = null;
        if (name != null && !name.isEmpty()) {
            for (DeviceType type : values()) {
                if (name.equals(type.getName())) {
                    result = type;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Bit flags; the value 2 marks a transferable type and is set only for TIDAL.
     */
    private int flags;

    DeviceType(int flags) {
        this.flags = flags;
    }

    public String getName() {
        return name();
    }

    public boolean isTransferable() {
        return (flags & 2) != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel src, int flags) {
        src.writeString(name());
    }
}

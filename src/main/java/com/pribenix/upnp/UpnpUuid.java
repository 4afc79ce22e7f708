/*
 * Parses a UPnP UUID of five dash-separated hex fields into vendor, platform, model, device type
 * and serial. The first field picks the vendor, and only when it matches one are the rest decoded:
 * the second gives the platform, the third plus the high byte and next nibble of the fourth select
 * the model, the fourth's last nibble gives the device type, and the fifth is kept as the serial.
 * All decoding happens once, in the constructor reached through parse. The nested enums are
 * Parcelable by constant name.
 */
package com.pribenix.upnp;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class UpnpUuid {
    private final String defaultNode = "000000000000";

    /**
     * Keeps the input exactly as given, before lowercasing, so toString returns the original text.
     */
    private String uuidText = null;

    private Vendor vendor = null;
    private Platform platform = null;
    private Model model = null;
    private DeviceType deviceType = null;
    private String serial = null;

    // uuid:*-*-*-*-*
    private UpnpUuid(String uuid) {
        this.uuidText = uuid;
        parseFields(uuid);
    }

    public static UpnpUuid parse(String uuid) {
        return new UpnpUuid(uuid);
    }

    /**
     * Lowercasing comes first so that an upper-case "UUID:" prefix is removed and upper-case hex
     * still matches the lower-case ids. Anything other than exactly five fields, or a null input,
     * leaves the vendor unmatched, and every field then stays null.
     */
    private void parseFields(String uuid) {
        String v = null;
        String p = null;
        String m = null;
        String b = null;
        String s = null;

        String[] fields = null;

        if (uuid != null) {
            uuid = uuid.toLowerCase(Locale.US);
            uuid = uuid.replace("uuid:", "");
            fields = uuid.split("-");

            if (fields != null && fields.length == 5) {
                v = fields[0];
                p = fields[1];
                m = fields[2];
                b = fields[3];
                s = fields[4];
            }
        }

        // Example fourth field "0202": 0x202 >> 8 = 2 for the series, (0x202 >> 4) & 0xF = 0 for
        // the revision, 0x202 & 0xF = 2 for the type. With third field "0046" this selects
        // AK70MKII and RENDERER.
        Vendor vendorF = Vendor.fromId(v);

        if (vendorF != null) {
            final int brandH = parseHighByte(b);
            final int brandL = parseMiddleNibble(b);
            final int typeC = parseLowNibble(b);

            this.vendor = vendorF;
            this.platform = Platform.fromName(p);
            this.model = Model.find(m, brandH, brandL);
            this.deviceType = DeviceType.fromCode(typeC);
            this.serial = s;
        } else {
            this.vendor = null;
            this.platform = null;
            this.model = null;
            this.deviceType = null;
            this.serial = null;
        }
    }

    /**
     * Takes bits 8 to 15 of the field's hex value. Null or empty gives 0; non-hex text, or a value
     * too large for an int, throws inside the try and also gives 0.
     */
    private int parseHighByte(String uuidField) {
        int result = 0x00;
        if (uuidField != null && !uuidField.isEmpty()) {
            try {
                result = Integer.valueOf(uuidField, 16) >> 0x08;
                result = result & 0xFF;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Bits 4 to 7 of the hex value, with the same fallback to 0 as parseHighByte.
     */
    private int parseMiddleNibble(String uuidField) {
        int result = 0x00;
        if (uuidField != null && !uuidField.isEmpty()) {
            try {
                result = Integer.valueOf(uuidField, 16) >> 0x04;
                result = result & 0x0F;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Bits 0 to 3 of the hex value, so the result is always between 0 and 15, or 0 when parsing
     * fails.
     */
    private int parseLowNibble(String uuidField) {
        int result = 0x00;
        if (uuidField != null && !uuidField.isEmpty()) {
            try {
                result = Integer.valueOf(uuidField, 16);
                result = result & 0x0F;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public Vendor getVendor() {
        return vendor;
    }

    public Model getModel() {
        return model;
    }

    @Override
    public String toString() {
        if (uuidText != null) {
            return uuidText;
        }
        return super.toString();
    }

    /**
     * Vendor matched against the first UUID field.
     */
    public enum Vendor implements Parcelable {
        AK("4d696e69"),
        ACTIVO("ca0e6284");

        private String id = null;

        Vendor(String id) {
            this.id = id;
        }

        /**
         * Exact, case-sensitive match on the id; null, empty or unmatched input gives null, which
         * makes parseFields clear every field.
         */
        public static Vendor fromId(String id) {
            if (id != null && !id.isEmpty()) {
                for (Vendor item : Vendor.values()) {
                    if (id.equals(item.getId())) {
                        return item;
                    }
                }
            }
            return null;
        }

        String getId() {
            return id;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // Only the constant name is written; readFromParcel turns it back with valueOf, which
            // throws for a name no constant has.
            parcel.writeString(name());
        }

        public static final Creator<Vendor> CREATOR = new Creator<Vendor>() {
            @Override
            public Vendor createFromParcel(Parcel parcel) {
                return readFromParcel(parcel);
            }

            @Override
            public Vendor[] newArray(int i) {
                return arrayOf(i);
            }

            public Vendor readFromParcel(Parcel parcel) {
                return Vendor.valueOf(parcel.readString());
            }

            public Vendor[] arrayOf(int i) {
                return new Vendor[i];
            }
        };
    }

    public enum Platform implements Parcelable {
        WINDOWS("Windows", "838f"),
        MAC("Mac OS", "8eff"),
        ANDROID("Android", "8398"),
        ANDROID_A("Android", "1529"),
        UNKNOWN("Unknown", "ffff");

        private String name = null;
        private String id = null;

        Platform(String name, String id) {
            this.name = name;
            this.id = id;
        }

        /**
         * Compares the argument with each id, not with the display name; null or no match gives
         * UNKNOWN, never null.
         */
        public static Platform fromName(String name) {
            for (Platform platform : Platform.values()) {
                if (platform.getId().equals(name)) {
                    return platform;
                }
            }
            return UNKNOWN;
        }

        public String getId() {
            return id;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(name());
        }

        public static final Creator<Platform> CREATOR = new Creator<Platform>() {
            @Override
            public Platform createFromParcel(Parcel parcel) {
                return readFromParcel(parcel);
            }

            @Override
            public Platform[] newArray(int i) {
                return arrayOf(i);
            }

            public Platform readFromParcel(Parcel parcel) {
                return Platform.valueOf(parcel.readString());
            }

            public Platform[] arrayOf(int i) {
                return new Platform[i];
            }
        };
    }

    /**
     * The model is found by product id, series and revision together, so entries that share a
     * product id, such as AK70 and AK70MKII, are told apart by series.
     */
    public enum Model implements Parcelable {
        MSS("MQS Streaming Server", "ORG", "MQS Streaming Server", "2003", 0x10, 0),
        AK240("AK240", "ORG", "AK240", "00f0", 1, 0),
        AK100_II("AK100_II", "ORG", "AK100 II", "0064", 2, 0),
        AK120_II("AK120_II", "ORG", "AK120 II", "0078", 2, 0),
        AK500N("AK500N", "ORG", "AK500N", "01f4", 1, 0),
        AK380("AK380", "ORG", "AK380", "017c", 1, 0),
        AKT1("AKT1", "ORG", "AK T1", "e001", 1, 1),
        AK100_II_X_HCC("AK100_II", "HCC", "AK100 II x HCC", "0065", 2, 0),
        AK320("AK320", "ORG", "AK320", "0140", 1, 0),
        AK70("AK70", "ORG", "AK70", "0046", 1, 0),
        AK300("AK300", "ORG", "AK300", "012c", 1, 0),
        AK380S("AK380S", "ORG", "AK380S", "017d", 1, 0),
        KANN("KANN", "ORG", "KANN", "117c", 1, 0),
        SP1000("SP1000", "ORG", "SP1000", "a3e8", 1, 0),
        AK70MKII("AK70", "MKII", "AK70 MKII", "0046", 2, 0),
        CT10("CT10", "ORG", "CT10", "200a", 1, 0),
        UNKNOWN("", "", "", "ffff", 0xff, 0x0f);

        /**
         * All three values must match one entry; a null product id or any mismatch, for example
         * the right id with revision 1 where the entry has 0, gives UNKNOWN.
         */
        static public Model find(String product1, int product2, int product3) {
            if (product1 != null) {
                for (Model model : Model.values()) {
                    if (product1.equals(model.getProductId()) &&
                            product2 == model.getSeries() &&
                            product3 == model.getRevision()) {
                        return model;
                    }
                }
            }

            return Model.UNKNOWN;
        }

        private String name = null;
        private String manufacturer = null;
        private String displayName = null;
        private String productId = null;
        private int series = 0;
        private int revision = 0;

        Model(String name, String manufacturer, String displayName, String productId, int series, int revision) {
            this.name = name;
            this.manufacturer = manufacturer;
            this.displayName = displayName;
            this.productId = productId;
            this.series = series;
            this.revision = revision;
        }

        public String getProductId() {
            return productId;
        }

        public int getSeries() {
            return series;
        }

        public int getRevision() {
            return revision;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(name());
        }

        public static final Creator<Model> CREATOR = new Creator<Model>() {
            @Override
            public Model createFromParcel(Parcel parcel) {
                return readFromParcel(parcel);
            }

            @Override
            public Model[] newArray(int i) {
                return arrayOf(i);
            }

            public Model readFromParcel(Parcel parcel) {
                return Model.valueOf(parcel.readString());
            }

            public Model[] arrayOf(int i) {
                return new Model[i];
            }
        };
    }

    public enum DeviceType implements Parcelable {
        SETTINGS(0x00),
        SERVER(0x01),
        RENDERER(0x02),
        RECORDER(0x03),
        MSS_SERVER(0x06),
        UNKNOWN(0x0f);

        private int code = 0;

        DeviceType(int code) {
            this.code = code;
        }

        /**
         * The low nibble ranges from 0 to 15; codes with no entry, such as 4, 5 or 7 to 14, fall
         * back to UNKNOWN, as does 0x0f itself.
         */
        public static DeviceType fromCode(int code) {
            for (DeviceType type : DeviceType.values()) {
                if (type.getCode() == code) {
                    return type;
                }
            }
            return UNKNOWN;
        }

        public int getCode() {
            return code;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(name());
        }

        public static final Creator<DeviceType> CREATOR = new Creator<DeviceType>() {
            @Override
            public DeviceType createFromParcel(Parcel parcel) {
                return readFromParcel(parcel);
            }

            @Override
            public DeviceType[] newArray(int i) {
                return arrayOf(i);
            }

            public DeviceType readFromParcel(Parcel parcel) {
                return DeviceType.valueOf(parcel.readString());
            }

            public DeviceType[] arrayOf(int i) {
                return new DeviceType[i];
            }
        };
    }
}

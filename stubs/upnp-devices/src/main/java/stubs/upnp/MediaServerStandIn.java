/*
 * Stand-in for a UPnP media server on the network: ContentDirectory Browse (metadata and direct
 * children, paged), Search (upnp:class, dc:title and derivedfrom terms joined by "and"),
 * GetSearchCapabilities and SystemUpdateID events, over containers and tracks read from a small
 * data file (library.txt). Each track's resource is a short silent WAV this server makes and
 * serves itself over HTTP.
 */
package stubs.upnp;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fourthline.cling.binding.annotations.AnnotationLocalServiceBinder;
import org.fourthline.cling.model.DefaultServiceManager;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.support.contentdirectory.AbstractContentDirectoryService;
import org.fourthline.cling.support.contentdirectory.ContentDirectoryErrorCode;
import org.fourthline.cling.support.contentdirectory.ContentDirectoryException;
import org.fourthline.cling.support.contentdirectory.DIDLParser;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.BrowseResult;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.PersonWithRole;
import org.fourthline.cling.support.model.ProtocolInfo;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.SortCriterion;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.MusicTrack;

public class MediaServerStandIn {

    public static final String DEFAULT_LIBRARY = "stubs/upnp-devices/library.txt";

    private final Path libraryFile;
    private final String friendlyName;
    private final DeviceHost host = new DeviceHost();
    private HttpServer mediaServer;
    private String mediaBase;
    private ContentDirectory contentDirectory;
    private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();

    /** One line of the data file. */
    static class Entry {
        String[] fields;
        boolean container;
        String id;
        String parentId;
    }

    public MediaServerStandIn(Path libraryFile, String friendlyName) {
        this.libraryFile = libraryFile;
        this.friendlyName = friendlyName;
    }

    public static void main(String[] args) throws Exception {
        MediaServerStandIn server = new MediaServerStandIn(
                Paths.get(args.length > 0 ? args[0] : DEFAULT_LIBRARY), "Stand-in Media Server");
        server.start();
        System.out.println("Media server running; media at " + server.mediaBase + " (Ctrl-C stops)");
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }

    public synchronized void start() throws Exception {
        load();
        contentDirectory = new ContentDirectory();
        LocalService<ContentDirectory> service = new AnnotationLocalServiceBinder().read(ContentDirectory.class);
        service.setManager(new DefaultServiceManager<ContentDirectory>(service, ContentDirectory.class) {
            @Override
            protected ContentDirectory createServiceInstance() {
                return contentDirectory;
            }
        });
        LocalDevice device = new LocalDevice(
                new DeviceIdentity(new UDN(UUID.nameUUIDFromBytes(("server:" + friendlyName).getBytes(StandardCharsets.UTF_8)))),
                new UDADeviceType("MediaServer", 1),
                new DeviceDetails(friendlyName, new ManufacturerDetails("Stand-in"),
                        new ModelDetails("Stand-in Media Server", "Serves library.txt", "1")),
                service);
        host.start(device);

        mediaServer = HttpServer.create(new InetSocketAddress(host.getAddress(), 0), 0);
        mediaServer.createContext("/media/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/media/".length());
            Entry entry = entries.get(name.replace(".wav", ""));
            if (entry == null || entry.container) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] wav = silentWav(Integer.parseInt(entry.fields[8]));
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, wav.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(wav);
                } catch (IOException ignored) {
                    // The listener went away mid-transfer.
                }
            }
            exchange.close();
        });
        mediaServer.start();
        mediaBase = "http://" + host.getAddress().getHostAddress() + ":" + mediaServer.getAddress().getPort() + "/media/";
    }

    public synchronized void stop() {
        host.stop();
        if (mediaServer != null) {
            mediaServer.stop(0);
            mediaServer = null;
        }
    }

    /** Reads the data file again and sends a new SystemUpdateID to subscribers. */
    public synchronized void reload() throws IOException {
        load();
        if (contentDirectory != null) {
            contentDirectory.changed();
        }
    }

    /** Where the resource of a track is served. */
    public String getMediaUrl(String trackId) {
        return mediaBase + trackId + ".wav";
    }

    private void load() throws IOException {
        entries.clear();
        for (String line : Files.readAllLines(libraryFile, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            Entry entry = new Entry();
            entry.fields = line.split("\\|", -1);
            entry.container = "C".equals(entry.fields[0]);
            entry.id = entry.fields[1];
            entry.parentId = entry.fields[2];
            entries.put(entry.id, entry);
        }
    }

    /** A mono 8 kHz 8-bit WAV of the given length in silence. */
    static byte[] silentWav(int seconds) {
        int dataLength = seconds * 8000;
        byte[] wav = new byte[44 + dataLength];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        Arrays.fill(wav, 44, wav.length, (byte) 0x80);
        return wav;
    }

    private DIDLObject toDidl(Entry entry) {
        String[] f = entry.fields;
        if (entry.container) {
            Container container = new Container(entry.id, entry.parentId, f[4], f[5].isEmpty() ? null : f[5],
                    new DIDLObject.Class(f[3]), (int) children(entry.id).size());
            if (!f[5].isEmpty()) {
                container.addProperty(new DIDLObject.Property.UPNP.ARTIST(new PersonWithRole(f[5])));
            }
            container.setSearchable(true);
            return container;
        }
        Res res = new Res(new ProtocolInfo("http-get:*:audio/wav:*"), (long) (44 + Integer.parseInt(f[8]) * 8000),
                getMediaUrl(entry.id));
        int seconds = Integer.parseInt(f[8]);
        res.setDuration(String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60));
        res.setSampleFrequency(8000L);
        res.setBitsPerSample(8L);
        MusicTrack track = new MusicTrack(entry.id, entry.parentId, f[3], f[4], f[5], new PersonWithRole(f[4]), res);
        track.setGenres(new String[]{f[6]});
        track.setOriginalTrackNumber(Integer.parseInt(f[7]));
        return track;
    }

    private List<Entry> children(String parentId) {
        List<Entry> result = new ArrayList<Entry>();
        for (Entry entry : entries.values()) {
            if (entry.parentId.equals(parentId)) {
                result.add(entry);
            }
        }
        return result;
    }

    private boolean isUnder(Entry entry, String containerId) {
        Entry current = entry;
        while (current != null) {
            if (current.parentId.equals(containerId)) {
                return true;
            }
            current = entries.get(current.parentId);
        }
        return "0".equals(containerId);
    }

    private BrowseResult page(List<Entry> matches, long firstResult, long maxResults) throws Exception {
        DIDLContent didl = new DIDLContent();
        int from = (int) Math.min(firstResult, matches.size());
        int to = maxResults == 0 ? matches.size() : (int) Math.min(matches.size(), firstResult + maxResults);
        for (Entry entry : matches.subList(from, to)) {
            DIDLObject object = toDidl(entry);
            if (object instanceof Container) {
                didl.addContainer((Container) object);
            } else {
                didl.addItem((MusicTrack) object);
            }
        }
        return new BrowseResult(new DIDLParser().generate(didl), to - from, matches.size(),
                contentDirectory.getSystemUpdateID().getValue());
    }

    private static final Pattern TERM = Pattern.compile(
            "([\\w:@]+)\\s+(=|!=|contains|doesNotContain|derivedfrom)\\s+\"((?:[^\"\\\\]|\\\\.)*)\"");

    /** True when the entry meets every term of the criteria; "*" meets all. */
    private boolean matches(Entry entry, String criteria) throws ContentDirectoryException {
        if (criteria == null || criteria.trim().equals("*")) {
            return true;
        }
        Matcher m = TERM.matcher(criteria);
        int terms = 0;
        while (m.find()) {
            terms++;
            // Only the operators in TERM are recognized: exists and the relational operators of
            // the UPnP search grammar find no match, and "and", "or" and parentheses between terms
            // are skipped, so every term found must hold. In UPnP, "or" accepts an object when
            // either side holds, and "exists" tests whether a property is present.
            String value = m.group(3).replace("\\\"", "\"").replace("\\\\", "\\");
            String actual;
            if ("upnp:class".equals(m.group(1))) {
                actual = entry.container ? entry.fields[3] : MusicTrack.CLASS.getValue();
            } else if ("dc:title".equals(m.group(1))) {
                actual = entry.container ? entry.fields[4] : entry.fields[3];
            } else {
                throw new ContentDirectoryException(708, "Unsupported search criteria: " + m.group(1));
            }
            boolean ok;
            switch (m.group(2)) {
                case "=": ok = actual.equals(value); break;
                case "!=": ok = !actual.equals(value); break;
                case "contains": ok = actual.toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT)); break;
                case "doesNotContain": ok = !actual.toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT)); break;
                default: ok = actual.startsWith(value); break;
            }
            if (!ok) {
                return false;
            }
        }
        if (terms == 0) {
            throw new ContentDirectoryException(708, "Unsupported search criteria: " + criteria);
        }
        return true;
    }

    public class ContentDirectory extends AbstractContentDirectoryService {

        public ContentDirectory() {
            // Sort capabilities are left empty, and browse and search never read orderby or
            // filter, so results keep the data file's order and carry every property. A UPnP
            // ContentDirectory sorts by the given criteria and returns only the properties the
            // filter names.
            super(Arrays.asList("upnp:class", "dc:title"), new ArrayList<String>());
        }

        void changed() {
            changeSystemUpdateID();
        }

        @Override
        public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult,
                                   long maxResults, SortCriterion[] orderby) throws ContentDirectoryException {
            synchronized (MediaServerStandIn.this) {
                try {
                    if (browseFlag == BrowseFlag.METADATA) {
                        Entry entry = entries.get(objectID);
                        if (entry == null && !"0".equals(objectID)) {
                            throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT, objectID);
                        }
                        if (entry == null) {
                            DIDLContent didl = new DIDLContent();
                            didl.addContainer(new Container("0", "-1", friendlyName, null,
                                    new DIDLObject.Class("object.container"), children("0").size()));
                            return new BrowseResult(new DIDLParser().generate(didl), 1, 1);
                        }
                        return page(Arrays.asList(entry), 0, 1);
                    }
                    if (!"0".equals(objectID) && !entries.containsKey(objectID)) {
                        throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT, objectID);
                    }
                    return page(children(objectID), firstResult, maxResults);
                } catch (ContentDirectoryException e) {
                    throw e;
                } catch (Exception e) {
                    throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.toString());
                }
            }
        }

        @Override
        public BrowseResult search(String containerId, String searchCriteria, String filter, long firstResult,
                                   long maxResults, SortCriterion[] orderBy) throws ContentDirectoryException {
            synchronized (MediaServerStandIn.this) {
                List<Entry> found = new ArrayList<Entry>();
                // A containerId that no entry has gives an empty result with zero matches here; a
                // UPnP ContentDirectory answers such a search with error 710 (No such container).
                for (Entry entry : entries.values()) {
                    if (isUnder(entry, containerId) && matches(entry, searchCriteria)) {
                        found.add(entry);
                    }
                }
                try {
                    return page(found, firstResult, maxResults);
                } catch (Exception e) {
                    throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.toString());
                }
            }
        }
    }
}

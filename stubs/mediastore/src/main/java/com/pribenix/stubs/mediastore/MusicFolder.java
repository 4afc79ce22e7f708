/*
 * Part of the stand-in for Android's media provider (MediaStore), which Robolectric lacks.
 * Reads the small music folder description (music.txt: title, artist, album, genre, track,
 * duration, year, folder, art) and makes the folder on disk: one short silent WAV file per track
 * (8 kHz, 8 bit, mono, as long as the described duration) and a small JPEG cover where the album
 * has art. Plain Java, so it also runs as a program of its own (MediaStoreProvider.main).
 */
package com.pribenix.stubs.mediastore;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Parses the pipe-separated description line by line, writing each track's silent WAV and its
 * folder's cover.jpg as it goes, and keeps tracks and playlists in file order for
 * MediaStoreProvider.fill. Unlike files a media scanner reads, the WAVs hold no tags, so titles,
 * artists and durations exist only in the description.
 */
public class MusicFolder {
    static final int SAMPLE_RATE = 8000;

    public static class Track {
        public String title, artist, album, genre, folder;
        public int track, year;
        public long duration;
        public boolean art;
        public File file;
    }

    public static class Playlist {
        public String name;
        public List<String> titles = new ArrayList<>();
    }

    public final List<Track> tracks = new ArrayList<>();
    public final List<Playlist> playlists = new ArrayList<>();
    public final File root;

    /** Reads the description and writes the folder under root. */
    public MusicFolder(File description, File root) throws IOException {
        this.root = root;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(description), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\|", -1);
                if ("playlist".equals(f[0])) {
                    Playlist p = new Playlist();
                    p.name = f[1];
                    for (String t : f[2].split(",")) {
                        p.titles.add(t.trim());
                    }
                    playlists.add(p);
                    continue;
                }
                Track t = new Track();
                t.title = f[0];
                t.artist = f[1];
                t.album = f[2];
                t.genre = f[3];
                t.track = Integer.parseInt(f[4]);
                t.duration = Long.parseLong(f[5]);
                t.year = Integer.parseInt(f[6]);
                t.folder = f[7];
                t.art = "art".equals(f[8]);
                File dir = new File(root, t.folder);
                dir.mkdirs();
                t.file = new File(dir, String.format("%02d %s.wav", t.track, t.title));
                writeWav(t.file, t.duration);
                if (t.art) {
                    File cover = coverOf(t);
                    if (!cover.exists()) {
                        writeCover(cover);
                    }
                }
                tracks.add(t);
            }
        }
    }

    public File coverOf(Track t) {
        return new File(t.file.getParentFile(), "cover.jpg");
    }

    static void writeWav(File file, long durationMs) throws IOException {
        int dataSize = (int) (durationMs * SAMPLE_RATE / 1000);
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(0x46464952).putInt(36 + dataSize).putInt(0x45564157);
        header.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort((short) 1).putShort((short) 8);
        header.putInt(0x61746164).putInt(dataSize);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            byte[] silence = new byte[dataSize];
            java.util.Arrays.fill(silence, (byte) 0x80);
            out.write(silence);
        }
    }

    static void writeCover(File file) throws IOException {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                image.setRGB(x, y, (x * 32) << 16 | (y * 32) << 8 | 0x80);
            }
        }
        ImageIO.write(image, "jpg", file);
    }
}

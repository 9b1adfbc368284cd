package com.calbevex.wear;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** PlayStation disc images: sorting an upload into raw images, checking them, and reading the
 * boot executable named in the disc's `SYSTEM.CNF`. */
final class Ps1Disc {

    private static final String TAG = "Ps1Disc";

    /**
     * Raw sector size. Each sector carries 2048 bytes of user data starting 24 bytes in, which is
     * where readData and checkRaw read.
     */
    static final int SECTOR = 2352;

    private Ps1Disc() {}

    /** Whether the name has one of the accepted disc image extensions. */
    static boolean isDiscFile(String name) {
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".bin")
                || lower.endsWith(".cue")
                || lower.endsWith(".chd")
                || lower.endsWith(".iso")
                || lower.endsWith(".img");
    }

    /** Refusal key for a file that is not taken; archives and `.pbp`/`.ecm` get the same
     * answer as anything else. */
    static String refuseKey(String name) {
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".zip") || lower.endsWith(".7z") || lower.endsWith(".rar")
                || lower.endsWith(".pbp") || lower.endsWith(".ecm")) {
            return "notRom";
        }
        return "notRom";
    }

    /** The raw images a batch installs: the first track of each `.cue`, every loose image no
     * sheet in the batch lists, and a `.bin` converted from each `.chd` (the `.chd` is deleted).
     * Every image is checked with {@link #checkRaw}. */
    static List<File> rawImages(List<File> all, RomInbox.Progress progress)
            throws RomInbox.Refused {
        List<File> loose = new ArrayList<>();
        List<File> cues = new ArrayList<>();
        List<File> chds = new ArrayList<>();
        for (File file : all) {
            String lower = file.getName().toLowerCase(Locale.ROOT);
            if (lower.endsWith(".cue")) {
                cues.add(file);
            } else if (lower.endsWith(".chd")) {
                chds.add(file);
            } else {
                loose.add(file);
            }
        }
        List<File> keep = new ArrayList<>();
        for (File cue : cues) {
            File track = firstTrack(cue, loose);
            // A track that several sheets list is kept only once.
            if (track != null && !keep.contains(track)) {
                keep.add(track);
            }
        }
        // A loose image that no sheet lists is kept as an image of its own.
        for (File image : loose) {
            if (!keep.contains(image) && !belongsToSomeCue(image, cues)) {
                keep.add(image);
            }
        }
        // Each .chd gets an equal share of the progress range.
        int chdSlice = 100 / Math.max(1, chds.size());
        int chdIndex = 0;
        for (File chd : chds) {
            // With 3 files, the bases are 0, 33 and 66 with a slice of 33 each, so progress ends
            // at 99.
            int base = chdIndex * 100 / Math.max(1, chds.size());
            File bin = new File(chd.getParentFile(),
                    chd.getName().replaceAll("(?i)\\.chd$", "") + ".bin");
            int slice = chdSlice;
            Chd.toBin(chd, bin, percent -> {
                if (progress != null) {
                    progress.update(base + percent * slice / 100);
                }
            });
            chd.delete();
            keep.add(bin);
            chdIndex++;
        }
        // Nothing to install: a cue sheet without its track gets its own message.
        if (keep.isEmpty()) {
            throw new RomInbox.Refused(cues.isEmpty() ? "notRom" : "cueAlone");
        }
        // Images are checked only after every conversion, so a refused batch has already lost its
        // .chd files.
        for (File image : keep) {
            String damage = checkRaw(image);
            if (damage != null) {
                throw new RomInbox.Refused(damage);
            }
        }
        return keep;
    }

    /** `null` for a raw 2352-byte-sector image with the `CD001` volume descriptor at sector 16;
     * `isoNotRaw` for a 2048-byte-sector ISO; `notRom` for anything else. */
    static String checkRaw(File image) {
        final long size = image.length();
        // The farthest read below ends at 16 * 2352 + 24 + 6 = 37662 bytes, so shorter files are
        // refused before any read.
        if (size < 37696L) return "notRom";
        boolean raw = false;
        try (RandomAccessFile disc = new RandomAccessFile(image, "r")) {
            byte[] sync = new byte[12];
            disc.readFully(sync);
            // A raw sector opens with the sync pattern: one 00 byte, ten FF bytes, then one 00
            // byte.
            raw = sync[0] == 0 && sync[11] == 0;
            for (int k = 1; k <= 10 && raw; k++) {
                raw = (sync[k] & 0xff) == 0xff;
            }
            byte[] pvd = new byte[6];
            // A file with the sync pattern whose size is not a whole number of 2352-byte sectors
            // falls through to the 2048-byte ISO check.
            if (raw && size % SECTOR == 0) {
                // Sector 16 at 16 * 2352 + 24 = 37656: type byte 1 followed by "CD001".
                disc.seek(16L * SECTOR + 24);
                disc.readFully(pvd);
                if (pvd[0] == 1 && new String(pvd, 1, 5, StandardCharsets.US_ASCII).equals("CD001")) {
                    return null;
                }
                return "notRom";
            }
            // The same descriptor in a 2048-byte-sector ISO sits at 16 * 2048 = 32768.
            disc.seek(16L * 2048L);
            disc.readFully(pvd);
            if (pvd[0] != 1 || !new String(pvd, 1, 5, StandardCharsets.US_ASCII).equals("CD001")) {
                return "notRom";
            }
            return "isoNotRaw";
        } catch (IOException e) {
            return "notRom";
        }
    }

    /** The executable named by `BOOT = cdrom:\...` in the root directory's `SYSTEM.CNF`, read
     * by walking the ISO9660 root directory by hand; `null` when there is none. */
    static String bootExe(File raw) {
        try (RandomAccessFile dump = new RandomAccessFile(raw, "r")) {
            byte[] volume = readData(dump, 16);
            // The root directory record sits at byte 156 of the primary volume descriptor. Its
            // extent sector is at +2 and its byte length at +10, both little-endian.
            int rootSector = le32(volume, 156 + 2);
            int rootLength = le32(volume, 156 + 10);
            // Scans at least 1 and at most 16 root sectors. For example, a length of 4096 scans 2.
            for (int sector = rootSector; sector < rootSector + Math.max(1,
                    Math.min(16, (rootLength + 2047) / 2048)); sector++) {
                byte[] block = readData(dump, sector);
                int offset = 0;
                // A zero length byte ends the records in this sector. Any malformed record that
                // indexes past the block ends up in the catch and yields null.
                while (offset < 2048 && (block[offset] & 0xff) != 0) {
                    int length = block[offset] & 0xff;
                    int nameLength = block[offset + 32] & 0xff;
                    String name = new String(block, offset + 33,
                            Math.min(nameLength, 2048 - 33 - offset), StandardCharsets.US_ASCII);
                    // A prefix match also accepts names carrying a version suffix such as ";1".
                    if (name.toUpperCase(Locale.ROOT).startsWith("SYSTEM.CNF")) {
                        // Only the first 2048 bytes of SYSTEM.CNF are read, from the extent sector
                        // at record offset 2.
                        byte[] cnf = readData(dump, le32(block, offset + 2));
                        java.util.regex.Matcher boot = java.util.regex.Pattern
                                .compile("BOOT\\s*=\\s*cdrom:\\\\?([A-Za-z0-9_.]+)",
                                        java.util.regex.Pattern.CASE_INSENSITIVE)
                                .matcher(new String(cnf, StandardCharsets.US_ASCII));
                        return boot.find() ? boot.group(1).toUpperCase(Locale.ROOT) : null;
                    }
                    offset += length;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "bootExe", e);
        }
        return null;
    }

    private static byte[] readData(RandomAccessFile dump, int sector) throws IOException {
        byte[] data = new byte[2048];
        // The long cast keeps large sector numbers from overflowing int.
        dump.seek((long) sector * SECTOR + 24);
        dump.readFully(data);
        return data;
    }

    /**
     * Little-endian 32-bit value. Values of 2^31 or more come out negative.
     */
    private static int le32(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16
                | (b[at + 3] & 0xff) << 24;
    }

    /**
     * Names from the sheet's FILE lines with any directory dropped. Backslashes count as
     * separators, so `FILE "C:\x\Track 01.bin" BINARY` gives "Track 01.bin". An unreadable sheet
     * lists nothing.
     */
    private static List<String> cueFiles(File cue) {
        List<String> names = new ArrayList<>();
        try (BufferedReader sheet = new BufferedReader(new InputStreamReader(
                new FileInputStream(cue), StandardCharsets.UTF_8))) {
            String line;
            java.util.regex.Matcher file = java.util.regex.Pattern
                    .compile("^\\s*FILE\\s+\"?(.+?)\"?\\s+(BINARY|MOTOROLA|WAVE|MP3)\\s*$",
                            java.util.regex.Pattern.CASE_INSENSITIVE)
                    .matcher("");
            while ((line = sheet.readLine()) != null) {
                file.reset(line);
                if (file.find()) {
                    names.add(new File(file.group(1).replace('\\', '/')).getName());
                }
            }
        } catch (IOException e) {
            // an unreadable sheet lists no tracks
        }
        return names;
    }

    private static File byName(String name, List<File> in) {
        // The sheet's name is passed through RomInbox.safe and then matched against file names
        // ignoring case.
        String key = RomInbox.safe(name).toLowerCase(Locale.ROOT);
        for (File file : in) {
            if (file.getName().toLowerCase(Locale.ROOT).equals(key)) return file;
        }
        return null;
    }

    /**
     * Only the sheet's first FILE entry counts. Later tracks are never installed.
     */
    private static File firstTrack(File cue, List<File> loose) {
        List<String> tracks = cueFiles(cue);
        return tracks.isEmpty() ? null : byName(tracks.get(0), loose);
    }

    private static boolean belongsToSomeCue(File loose, List<File> cues) {
        for (File cue : cues) {
            for (String track : cueFiles(cue)) {
                if (RomInbox.safe(track).equalsIgnoreCase(loose.getName())) return true;
            }
        }
        return false;
    }

    /** Replaces whatever is at the destination by renaming the source onto it. */
    static boolean move(File from, File to) {
        // The destination is deleted first because File.renameTo onto an existing file is not
        // guaranteed to succeed on every platform.
        to.getParentFile().mkdirs();
        to.delete();
        return from.renameTo(to);
    }
}

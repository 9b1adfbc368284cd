package com.calbevex.wear;

import java.io.File;
import java.util.Locale;

/** The disc game's settings and install step for the shared inbox engine. */
final class RomInboxConfig {

    static final String GAME = "Metal Gear Solid";
    /** Boot executables of the two discs, as named in their `SYSTEM.CNF`. */
    static final String DISC1_EXE = "SLUS_005.94";
    static final String DISC2_EXE = "SLUS_007.76";
    static final String DISC1_FILE = "mgs1.bin";
    static final String DISC2_FILE = "mgs2.bin";

    static final boolean MULTI = true;
    /** Largest single file accepted. */
    static final long MAX_UPLOAD = 900L * 1024 * 1024;
    /** What the upload page offers to send. */
    static final String ACCEPT =
            ".bin,.cue,.chd,.iso,.img,application/octet-stream";
    static final int ACCENT = 0xFF7FD36B;

    /** Upload instructions in the given language. */
    static String hint(String lang) {
        return "pt".equals(lang)
                ? "Envie o Disco 1 (e o Disco 2, se quiser) do seu Metal Gear Solid "
                        + "(USA) como .bin + .cue ou .chd. Arquivos .zip não funcionam: "
                        + "descompacte antes."
                : "Send Disc 1 (and Disc 2 if you want) of your Metal Gear Solid (USA) "
                        + "as .bin + .cue or .chd. .zip files do not work: extract them "
                        + "first.";
    }

    /** Whether a file of this name and size is taken: a disc image, not empty, not over
     * {@link #MAX_UPLOAD}. */
    static boolean wants(String name, long fileLength) {
        return Ps1Disc.isDiscFile(name) && fileLength > 0 && fileLength <= MAX_UPLOAD;
    }

    /**
     * Every refused file gets the same key, whatever its length.
     */
    static String refuseKey(String name, long fileLength) {
        return Ps1Disc.refuseKey(name);
    }

    /** Extra room a `.chd` needs while it is converted into its `.bin`. */
    static long extraSpace(String name, long fileLength) {
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        // A .chd needs 2.5 times its size in extra room. For example, 400 MB needs 1000 MB extra.
        return lower.endsWith(".chd") ? fileLength * 5 / 2 : 0;
    }

    /** Moves each raw image to `mgs1.bin` or `mgs2.bin` by its boot executable, refusing any
     * other game, and requires disc 1 to be present afterwards. */
    static File install(java.util.List<File> files, File inbox, RomInbox.Progress progress)
            throws RomInbox.Refused {
        java.util.List<File> raw = Ps1Disc.rawImages(files, progress);
        java.util.List<File> sources = new java.util.ArrayList<>();
        java.util.List<File> targets = new java.util.ArrayList<>();
        for (File candidate : raw) {
            String exe = Ps1Disc.bootExe(candidate);
            File target;
            if (DISC1_EXE.equals(exe)) {
                target = new File(inbox, DISC1_FILE);
            } else if (DISC2_EXE.equals(exe)) {
                target = new File(inbox, DISC2_FILE);
            } else {
                // One unrecognised image refuses the whole batch before anything is moved.
                throw new RomInbox.Refused("wrongGame");
            }
            // When two images share a boot executable, the first wins. The other is neither moved
            // nor deleted.
            if (!targets.contains(target)) {
                sources.add(candidate);
                targets.add(target);
            }
        }
        // Moves start only after every image is identified. A failed move leaves the earlier ones
        // already in place.
        for (int i = 0; i < sources.size(); i++) {
            if (!Ps1Disc.move(sources.get(i), targets.get(i))) {
                throw new RomInbox.Refused("cut");
            }
        }
        // Disc 2 alone is not enough: disc 1 must be installed.
        File mgs1 = new File(inbox, DISC1_FILE);
        if (!mgs1.isFile()) throw new RomInbox.Refused("needDisc1");
        return mgs1;
    }
}

package com.calbevex.wear;

import java.io.File;

/**
 * On-device CHD to BIN conversion through the native "chdconv" library.
 * Progress is handed to the native call.
 */
final class Chd {
    private static final boolean LOADED;

    static {
        // Catching Throwable keeps a load failure from failing class initialisation. Callers see
        // it through available() instead.
        boolean ok;
        try {
            System.loadLibrary("chdconv");
            ok = true;
        } catch (Throwable t) { // native library not available
            ok = false;
        }
        LOADED = ok;
    }

    private Chd() {}

    static boolean available() { return LOADED; }

    /**
     * Convert chd to binOut. Throws {@link RomInbox.Refused} "chdUnsupported" if the
     * native library is not loaded, "chdFail" if the conversion fails (binOut removed);
     * returns normally on success.
     */
    static void toBin(File chd, File binOut, RomInbox.Progress progress) throws RomInbox.Refused {
        // Without the native library, the conversion is refused before any file is touched.
        if (!LOADED) throw new RomInbox.Refused("chdUnsupported");
        int rc = convert(chd.getAbsolutePath(), binOut.getAbsolutePath(), progress);
        // Any nonzero native result counts as failure. The partial output is deleted before
        // refusing.
        if (rc != 0) {
            binOut.delete();
            throw new RomInbox.Refused("chdFail");
        }
    }

    private static native int convert(String chdPath, String binPath, Object progress);
}

/*
 * Copies game files into a "game" directory under app-specific external storage, or under internal
 * storage when that is unavailable. The files come from one of three sources: assets bundled in
 * the APK under ASSET_ROOT, a ZIP read through the content resolver, or a document tree granted
 * through the Storage Access Framework. Each install path ends with areGameAssetsReady, which
 * checks that a fixed set of files exists and that four of them meet minimum sizes. Progress goes
 * to an optional ProgressListener as a message and a percent, and failures report percent 0 and
 * return false. Bundled extraction writes a marker file after copying, so a later call can skip
 * the copy.
 */
package com.torsaria.recomp;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * AssetSetupManager
 *
 * Installs the game files into the app's game directory, either by extracting the
 * assets bundled in the APK or by importing them from a ZIP or a SAF folder tree.
 */
public final class AssetSetupManager {

    /**
     * Written into the game directory only after a bundled extraction finishes without an
     * exception. extractBundledAssets takes its presence, together with the ready check and a
     * sample key file, as the signal to skip copying.
     */
    private static final String MARKER_NAME = ".dnmp_m13_assets_v2_ok";
    /**
     * The APK asset folder whose contents mirror the game directory layout. Asset paths are built
     * as ASSET_ROOT + "/" + relative path.
     */
    public static final String ASSET_ROOT = "dnmp_game";

    /**
     * Receives a status message and a percent from 0 to 100. The install methods report failures
     * with 0 and final success with 100.
     */
    public interface ProgressListener {
        void onProgress(String message, int percent);
    }

    /**
     * Uses getExternalFilesDir and falls back to internal storage when it returns null. The
     * directory is not created here.
     */
    public static File getGameDir(Context ctx) {
        File base = ctx.getExternalFilesDir(null);
        if (base == null) base = ctx.getFilesDir();
        return new File(base, "game");
    }

    /** Directory for HD texture files. */
    public static File getGraphicsHdTextureDir(Context ctx) {
        // Uses the same base-directory fallback as getGameDir, so "graphics" sits beside "game"
        // rather than inside it.
        File base = ctx.getExternalFilesDir(null);
        if (base == null) base = ctx.getFilesDir();
        return new File(base, "graphics/hd_textures");
    }

    /**
     * A heuristic check: five files must exist, and four of them must exceed a minimum byte size,
     * so truncated copies of those four fail. duke_base.dll only needs to exist.
     */
    public static boolean areGameAssetsReady(Context ctx) {
        File gameDir = getGameDir(ctx);
        if (!gameDir.isDirectory()) return false;
        File p3shared = new File(gameDir, "p3shared.dll");
        File prism    = new File(gameDir, "prism3d.exe");
        File cor      = new File(gameDir, "duke/base/db_cor.zipfs");
        File e01      = new File(gameDir, "duke/base/db_e01.zipfs");
        File duke     = new File(gameDir, "duke/sys/duke_base.dll");
        return prism.isFile() && prism.length() > 100000
                && p3shared.isFile() && p3shared.length() > 50000
                && cor.isFile()  && cor.length()  > 50000
                && e01.isFile()  && e01.length()  > 1000000
                && duke.isFile();
    }

    /**
     * Any entry under ASSET_ROOT counts. An IOException while listing is treated as having no
     * bundled assets.
     */
    public static boolean hasBundledAssets(Context ctx) {
        try {
            String[] top = ctx.getAssets().list(ASSET_ROOT);
            return top != null && top.length > 0;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean extractBundledAssets(Context ctx, ProgressListener listener) {
        File gameDir = getGameDir(ctx);
        File marker = new File(gameDir, MARKER_NAME);
        File sampleKey = new File(gameDir, "duke/base/keys/e000.key");
        // All three conditions must hold for the fast path. A directory filled by a ZIP or folder
        // import has no marker, so it is extracted again from the APK.
        if (areGameAssetsReady(ctx) && sampleKey.isFile() && marker.isFile()) {
            if (listener != null) listener.onProgress("Game files verified.", 100);
            return true;
        }

        try {
            List<String> assets = new ArrayList<>();
            // Flattens the asset tree into relative file paths first, so the total is known for
            // progress percentages.
            collectAssets(ctx.getAssets(), ASSET_ROOT, "", assets);
            if (assets.isEmpty()) return false;
            // If the directory is missing and mkdirs fails, the method returns false before
            // copying anything.
            if (!gameDir.exists() && !gameDir.mkdirs()) return false;

            byte[] buf = new byte[64 * 1024];
            final int total = assets.size();
            for (int i = 0; i < total; i++) {
                String rel = assets.get(i);
                File dst = new File(gameDir, rel);
                // Keep an existing config file instead of overwriting it.
                if (rel.toLowerCase().endsWith("/config.cfg") && dst.isFile()) {
                    continue;
                }
                File parent = dst.getParentFile();
                if (parent != null && !parent.exists()) parent.mkdirs();
                // Streams each asset through the shared 64 KiB buffer, with an output buffer of
                // the same size, and overwrites any existing file except the kept config.
                try (InputStream in = ctx.getAssets().open(ASSET_ROOT + "/" + rel);
                     BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dst), buf.length)) {
                    int r;
                    while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
                }
                // Reports every other file plus the last one. Percent is capped at 99 so that 100
                // is reserved for the final message. For example, with 250 files, i = 124 gives
                // 125*100/250 = 50. The long arithmetic keeps (i+1)*100 from overflowing.
                if (listener != null && ((i % 2) == 0 || i == total - 1)) {
                    int pct = Math.min(99, (int)((long)(i + 1) * 100L / total));
                    listener.onProgress(
                            "Installing game files (" + (i + 1) + "/" + total + "): " + dst.getName(),
                            pct
                    );
                }
            }
            // Reached only if every asset copied without an exception. Any failure jumps to the
            // catch block and leaves no marker.
            try (FileOutputStream fos = new FileOutputStream(marker)) {
                fos.write("ok\n".getBytes());
            }
            if (listener != null) listener.onProgress("Ready to launch!", 100);
            // The result comes from the readiness check, not from the copy. A bundle lacking a
            // required file still returns false after the "Ready to launch!" message.
            return areGameAssetsReady(ctx);
        } catch (Exception e) {
            if (listener != null) listener.onProgress("Install failed: " + e.getMessage(), 0);
            return false;
        }
    }

    /**
     * AssetManager.list has no file or directory flag, so an entry with no children is taken as a
     * file, and a nonempty listing means recurse.
     */
    private static void collectAssets(AssetManager am, String assetDir, String relPrefix, List<String> out) throws IOException {
        String[] children = am.list(assetDir);
        if (children == null || children.length == 0) {
            if (!relPrefix.isEmpty()) out.add(relPrefix);
            return;
        }
        for (String child : children) {
            String nextAsset = assetDir + "/" + child;
            String nextRel = relPrefix.isEmpty() ? child : relPrefix + "/" + child;
            String[] nested = am.list(nextAsset);
            if (nested != null && nested.length > 0) {
                collectAssets(am, nextAsset, nextRel, out);
            } else {
                out.add(nextRel);
            }
        }
    }

    /**
     * Import game files from a ZIP picked via SAF.
     *
     * Zip may be flat or nested under a top-level folder — strips up to "prism3d.exe".
     */
    public static boolean importFromZipUri(Context ctx, Uri zipUri, ProgressListener listener) {
        // The mkdirs result is ignored here. A failure surfaces later when output files are
        // opened.
        File gameDir = getGameDir(ctx);
        if (!gameDir.exists()) gameDir.mkdirs();

        // In the first pass, entries are only scanned to locate prism3d.exe, and everything before
        // that name becomes the prefix to strip. For example, "Game/prism3d.exe" gives "Game/", so
        // "Game/duke/base/db_cor.zipfs" lands at "duke/base/db_cor.zipfs". If the name is not
        // found, the prefix stays empty.
        String stripPrefix = "";
        try (InputStream is = ctx.getContentResolver().openInputStream(zipUri);
             ZipInputStream zin = new ZipInputStream(new BufferedInputStream(is, 64 * 1024))) {
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                String n = ze.getName().replace('\\', '/');
                if (n.toLowerCase().endsWith("/prism3d.exe") || n.equalsIgnoreCase("prism3d.exe")) {
                    int idx = n.toLowerCase().lastIndexOf("prism3d.exe");
                    stripPrefix = n.substring(0, idx);
                    break;
                }
            }
        } catch (Exception e) {
            if (listener != null) listener.onProgress("Failed reading archive: " + e.getMessage(), 0);
            return false;
        }

        byte[] buf = new byte[64 * 1024];
        int count = 0;

        // The second pass reopens the URI because ZipInputStream only reads forward and the first
        // stream is already consumed.
        try (InputStream is2 = ctx.getContentResolver().openInputStream(zipUri);
             ZipInputStream zin2 = new ZipInputStream(new BufferedInputStream(is2, 64 * 1024))) {
            ZipEntry ze2;
            while ((ze2 = zin2.getNextEntry()) != null) {
                if (ze2.isDirectory()) continue;
                String entryName = ze2.getName().replace('\\', '/');
                String rel = entryName;
                // Entries outside the prefix keep their full path.
                if (!stripPrefix.isEmpty() && entryName.startsWith(stripPrefix)) {
                    rel = entryName.substring(stripPrefix.length());
                }
                while (rel.startsWith("/")) rel = rel.substring(1);
                // Skips entries that reduce to nothing and any path containing "..", even inside a
                // file name, so no relative path climbs above gameDir.
                if (rel.isEmpty() || rel.contains("..")) continue;
                File dst = new File(gameDir, rel);
                File parent = dst.getParentFile();
                if (parent != null && !parent.exists()) parent.mkdirs();

                // zin2.read returns only the current entry's data and ends at that entry's end, so
                // each loop copies exactly one entry.
                try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dst), 64 * 1024)) {
                    int r;
                    while ((r = zin2.read(buf)) > 0) out.write(buf, 0, r);
                }
                count++;
                if (listener != null) {
                    // A streaming ZIP gives no total, so the percent is 10 plus 2 per file, capped
                    // at 95. It reaches the cap at the 43rd file (10 + 86 = 96).
                    int pseudoPct = Math.min(95, 10 + count * 2);
                    listener.onProgress("Importing " + dst.getName() + " (" + count + " files)...", pseudoPct);
                }
            }
        } catch (Exception e) {
            if (listener != null) listener.onProgress("Import error: " + e.getMessage(), 0);
            return false;
        }

        // Success depends only on the readiness check. Files already copied stay in place when it
        // fails.
        boolean ok = areGameAssetsReady(ctx);
        if (listener != null) {
            listener.onProgress(
                ok ? "Import complete!" : "Missing required PC files (prism3d.exe / duke/base/*.zipfs)",
                ok ? 100 : 0
            );
        }
        return ok;
    }

    /**
     * Copy a SAF-granted folder tree (no ZIP) into getGameDir().
     */
    public static boolean importFromTreeUri(Context ctx, Uri treeUri, ProgressListener listener) {
        File gameDir = getGameDir(ctx);
        if (!gameDir.exists()) gameDir.mkdirs();

        ContentResolver cr = ctx.getContentResolver();
        String rootDocId = DocumentsContract.getTreeDocumentId(treeUri);
        // A single-element array lets the recursive copy increment one shared file count.
        int[] count = new int[] { 0 };
        byte[] buf = new byte[64 * 1024];

        try {
            copyDocTree(cr, treeUri, rootDocId, gameDir, count, buf, listener);
        } catch (Exception e) {
            if (listener != null) listener.onProgress("Folder copy error: " + e.getMessage(), 0);
            return false;
        }

        boolean ok = areGameAssetsReady(ctx);
        if (listener != null) {
            listener.onProgress(
                ok ? "Folder imported successfully!" : "Incomplete folder: expected prism3d.exe, p3shared.dll, sys/, duke/",
                ok ? 100 : 0
            );
        }
        return ok;
    }

    /**
     * Copies depth-first. It queries the children of docId, creates a matching subdirectory for
     * each directory MIME type and recurses into it, and streams every other document into dstDir
     * under its display name.
     */
    private static void copyDocTree(ContentResolver cr, Uri treeUri, String docId, File dstDir,
                                    int[] count, byte[] buf, ProgressListener listener) throws IOException {
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId);
        String[] cols = new String[] {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE
        };
        try (Cursor c = cr.query(childrenUri, cols, null, null, null)) {
            // A null cursor is treated as an empty folder.
            if (c == null) return;
            while (c.moveToNext()) {
                String childId = c.getString(0);
                String name = c.getString(1);
                String mime = c.getString(2);
                // Skips unnamed, "." and ".." entries, so a display name cannot point at the
                // current or parent directory.
                if (name == null || name.isEmpty() || ".".equals(name) || "..".equals(name)) continue;

                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    File sub = new File(dstDir, name);
                    if (!sub.exists()) sub.mkdirs();
                    copyDocTree(cr, treeUri, childId, sub, count, buf, listener);
                } else {
                    Uri fileUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, childId);
                    File dst = new File(dstDir, name);
                    try (InputStream in = cr.openInputStream(fileUri);
                         BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dst), 64 * 1024)) {
                        int r;
                        // If the provider returns no stream, an empty file is still created and
                        // counted.
                        if (in != null) {
                            while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
                        }
                    }
                    count[0]++;
                    if (listener != null) {
                        // Uses the same capped pseudo-percent as the ZIP import: 10 plus 2 per
                        // copied file, at most 95.
                        int pct = Math.min(95, 10 + count[0] * 2);
                        listener.onProgress("Copying " + name + " (" + count[0] + " files)...", pct);
                    }
                }
            }
        }
    }
}

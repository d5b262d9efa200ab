/*
 * Drives the two importers on the splash. The folder picker is answered with a tree URI served by
 * FolderProvider, and the .zip picker with a file URI from App.gameZip. Each test launches with no
 * game files, clicks an importer button and answers the picker through App.pick, which waits for
 * the import worker. It then checks the splash texts, the copied files and
 * ShadowDnmpActivity.gameDir. pickedFolder must run before App.launch, because it fills the
 * provider's root and registers the provider under AUTHORITY.
 */
package com.torsaria.recomp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import dnmp.host.ShadowDnmpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /**
     * The authority FolderProvider is registered under and that the tree URI names.
     */
    private static final String AUTHORITY = "test.documents";

    /** The system's documents provider for a picked folder: document ids are paths below its root. */
    public static class FolderProvider extends ContentProvider {
        /**
         * Static, so the path set in pickedFolder reaches the provider instance that Robolectric
         * creates.
         */
        static File root;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            File[] children = new File(root, DocumentsContract.getDocumentId(uri)).listFiles();
            for (File child : children) {
                // An id is the child's path relative to root with no trailing slash. For example,
                // root/Game/duke/ relativizes to "Game/duke/" and becomes "Game/duke".
                String id = root.toURI().relativize(child.toURI()).getPath().replaceAll("/$", "");
                cursor.addRow(new Object[] { id, child.getName(), child.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream" });
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file named by the document id read-only, which is the only mode the import
            // needs here.
            return ParcelFileDescriptor.open(new File(root, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * The remaining provider operations return empty answers.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static Uri pickedFolder(boolean complete) throws Exception {
        FolderProvider.root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pc");
        // The tree sits under "Game", the document id that the tree URI is built on.
        if (complete) App.makeGameFiles(new File(FolderProvider.root, "Game"));
        else App.sized(new File(FolderProvider.root, "Game/prism3d.exe"), 100001);
        Robolectric.setupContentProvider(FolderProvider.class, AUTHORITY);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "Game");
    }

    @Test
    public void importingAFolderCopiesItsTreeAndStartsTheEngine() throws Exception {
        Uri tree = pickedFolder(true);
        App app = App.launch();
        app.click("Import PC Folder");
        // The folder button starts ACTION_OPEN_DOCUMENT_TREE. peek leaves the request queued for
        // App.pick to answer.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(app.activity).peekNextStartedActivityForResult().intent.getAction());
        app.pick(tree);
        assertTrue(app.splashTexts().contains("Folder imported successfully!"));
        assertEquals(App.gameDir().getAbsolutePath(), ShadowDnmpActivity.gameDir);
        // The largest file arrives at its full length through the provider.
        assertEquals(1000001, new File(App.gameDir(), "duke/base/db_e01.zipfs").length());
    }

    @Test
    public void anIncompleteFolderEndsInTheFailureStatus() throws Exception {
        Uri tree = pickedFolder(false);
        App app = App.launch();
        app.click("Import PC Folder");
        app.pick(tree);
        assertTrue(app.splashTexts().contains("Import failed or incomplete. Please check PC files:"));
        assertNotNull(app.find("Recheck"));
        assertNull(ShadowDnmpActivity.gameDir);
    }

    @Test
    public void importingAZipStripsItsTopFolderAndDropsParentEntries() throws Exception {
        App app = App.launch();
        app.click("Import .ZIP Archive");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(app.activity).peekNextStartedActivityForResult().intent.getAction());
        // The archive's top folder "Game/" is stripped, and a root-level readme.txt is also kept.
        // The two entries that climb with ".." end up neither in the game folder nor beside it.
        app.pick(App.gameZip("Game/", "Game/../escaped.txt", "../escaped.txt", "readme.txt"));
        assertEquals(App.gameDir().getAbsolutePath(), ShadowDnmpActivity.gameDir);
        assertEquals(100001, new File(App.gameDir(), "prism3d.exe").length());
        assertTrue(new File(App.gameDir(), "readme.txt").isFile());
        assertFalse(new File(App.gameDir(), "escaped.txt").exists());
        assertFalse(new File(App.gameDir().getParentFile(), "escaped.txt").exists());
        app.idle(1500);
        assertFalse(app.splashShown());
    }

    @Test
    public void aZipThatLacksFilesEndsInTheFailureStatus() throws Exception {
        App app = App.launch();
        app.click("Import .ZIP Archive");
        // With top null, the archive holds only two one-byte game entries, so the import is
        // incomplete.
        app.pick(App.gameZip(null, "Game/prism3d.exe", "Game/p3shared.dll"));
        assertTrue(app.splashTexts().contains("Import failed or incomplete. Please check PC files:"));
        assertNull(ShadowDnmpActivity.gameDir);

        app.click("Import .ZIP Archive");
        // A cancelled picker with no data leaves the failure status on the splash.
        shadowOf(app.activity).receiveResult(shadowOf(app.activity).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(app.splashTexts().contains("Import failed or incomplete. Please check PC files:"));
    }
}

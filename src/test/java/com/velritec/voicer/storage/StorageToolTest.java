/*
 * Serves a temporary folder through a content provider under the external-storage documents
 * authority, then drives StorageTool as JS would. It covers folder and root tree grants answered
 * through the React context's activity results, listing a granted folder, copying a document to a
 * path, a failing copy and a cancelled picker. A second test plays the activity results
 * FilePickerModule receives through its static hook, checking that only its own request code
 * settles the promise.
 */
package com.velritec.voicer.storage;

import static android.os.ParcelFileDescriptor.MODE_READ_ONLY;
import static android.provider.DocumentsContract.Document.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.priratra.globallibs.base.BaseActivity;
import com.velritec.filepicker.FilePickerModule;
import com.velritec.testing.JsHost;
import com.velritec.testing.JsPromise;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StorageToolTest {
    /**
     * Shared by the provider registration, the tree URIs and the expected initial URIs, so all
     * three must agree.
     */
    public static final String AUTH = "com.android.externalstorage.documents";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    JsHost js = new JsHost();
    Activity act = Robolectric.setupActivity(BaseActivity.class);
    /**
     * Field initialisers run in order, so js exists before st is taken from it, and act exists
     * before the constructor resumes the host with it.
     */
    StorageTool st = js.module("StorageTool");

    public StorageToolTest() throws Exception {
        js.context.onHostResume(act);
    }

    /** The host's external storage documents (Robolectric calls query(5 args): final in DocumentsProvider). */
    public static class Docs extends ContentProvider {
        /**
         * Static and set by register before the provider is built, so every later query resolves
         * against it.
         */
        public static File root;

        public static void register(File root) {
            Docs.root = root;
            Robolectric.buildContentProvider(Docs.class).create(AUTH);
        }

        static File file(String id) {
            // Drops the 8 characters of "primary:", so "primary:Music/a.txt" maps to
            // root/Music/a.txt.
            return new File(root, id.substring(8));
        }

        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            String id = DocumentsContract.getDocumentId(u);
            MatrixCursor c = new MatrixCursor(p != null ? p : new String[]{COLUMN_DOCUMENT_ID, COLUMN_DISPLAY_NAME});
            // A children URI lists the folder's names; any other query yields one row for the
            // document itself, marked by the empty name.
            for (String n : u.getPath().endsWith("/children") ? file(id).list() : new String[]{""}) {
                // Joins without a slash after the root id: "primary:" + "Music" gives
                // "primary:Music", while "primary:Music" + "a.txt" gives "primary:Music/a.txt".
                String d = n.isEmpty() ? id : id + (id.endsWith(":") ? "" : "/") + n;
                c.newRow().add(COLUMN_DOCUMENT_ID, d).add(COLUMN_DISPLAY_NAME, file(d).getName())
                        .add(COLUMN_MIME_TYPE, file(d).isDirectory() ? MIME_TYPE_DIR : "*/*");
            }
            return c;
        }

        public ParcelFileDescriptor openFile(Uri u, String m) throws FileNotFoundException {
            // Opens the file read-only whatever mode is asked; a missing file throws
            // FileNotFoundException, which the failing copy below relies on.
            return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(u)), MODE_READ_ONLY);
        }

        public boolean onCreate() { return true; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    Intent tree(String folder) {
        // Builds the shape of a picker's answer: the tree URI with read and write grants.
        return new Intent().setData(DocumentsContract.buildTreeDocumentUri(AUTH, "primary:" + folder))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /** folder "" is the root; React hands on the picker's answer. */
    Object grant(String folder) {
        JsPromise p = new JsPromise();
        if (folder.isEmpty()) st.requestRootStoragePermission(p);
        else st.requestStoragePermission(folder, p);
        ShadowActivity.IntentForResult req = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, req.intent.getAction());
        // The picker starts at the document URI of the same id, not the tree URI.
        assertEquals(DocumentsContract.buildDocumentUri(AUTH, "primary:" + folder),
                req.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        js.context.onActivityResult(act, req.requestCode, Activity.RESULT_OK, tree(folder));
        // The request resolves with the granted tree URI; the returned value is then whether root
        // access is held.
        assertEquals(tree(folder).getDataString(), p.value);
        st.hasRootStoragePermission(p = new JsPromise());
        return p.value;
    }

    @Test
    public void grantsListsAndCopies() throws Exception {
        Docs.register(tmp.getRoot());
        Files.write(new File(tmp.newFolder("Music"), "a.txt").toPath(), "hi".getBytes());
        // A folder grant does not count as root access.
        assertEquals(false, grant("Music"));
        JsPromise p = new JsPromise();
        st.getFiles("Music", p);
        ReadableMap f = ((ReadableArray) p.value).getMap(0);
        assertEquals("a.txt", f.getString("name"));
        String dst = tmp.getRoot() + "/copy";
        st.syncFile(f.getString("uri"), dst, p = new JsPromise());
        assertEquals(dst, p.value);
        assertEquals("hi", new String(Files.readAllBytes(new File(dst).toPath())));
        // A missing document rejects with code "err".
        st.syncFile(f.getString("uri").replace("a.txt", "gone"), dst, p = new JsPromise());
        assertEquals("err", p.code);
        assertEquals(true, grant(""));
        // Cancelled with no data: the promise still settles, with null.
        st.requestStoragePermission("Music", p = new JsPromise()); // cancelled picker
        js.context.onActivityResult(act, shadowOf(act).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
        assertTrue(p.settled);
        assertNull(p.value);
    }

    /** FilePickerModule; MainActivity's forward is played (React's SoLoader can't start here). */
    @Test
    public void specialPermissionFollowsForwardedResult() {
        FilePickerModule m = js.module("FilePickerModule");
        JsPromise p = new JsPromise();
        m.requestSpecialPermission(p);
        // The request code is kept for both rounds.
        int code = shadowOf(act).getNextStartedActivityForResult().requestCode;
        FilePickerModule.onActivityResult(code, Activity.RESULT_CANCELED, null);
        assertEquals(false, p.value);

        m.requestSpecialPermission(p = new JsPromise());
        // A result for another request code is ignored and leaves p pending.
        FilePickerModule.onActivityResult(code + 1, Activity.RESULT_OK, tree(""));
        assertFalse(p.settled);
        FilePickerModule.onActivityResult(code, Activity.RESULT_OK, tree(""));
        assertEquals(true, p.value);
        m.checkSpecialPermission(p = new JsPromise());
        assertEquals(true, p.value);
    }
}

package com.velritec.voicer.storage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import com.facebook.react.bridge.ReadableArray;
import com.priratra.globallibs.base.BaseActivity;
import com.velritec.testing.JsHost;
import com.velritec.testing.JsPromise;

import org.junit.Before;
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
    public static final String AUTH = "com.android.externalstorage.documents";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    JsHost js;
    Activity act;
    StorageTool st;

    /** The host's external storage documents provider, over a folder. */
    public static class Docs extends DocumentsProvider {
        public static File root;

        public static void register(File root) {
            Docs.root = root;
            ProviderInfo info = new ProviderInfo();
            info.authority = AUTH;
            info.exported = info.grantUriPermissions = true;
            info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
            Robolectric.buildContentProvider(Docs.class).create(info);
        }

        File file(String id) {
            return new File(root, id.substring(8));
        }

        Cursor rows(String[] p, String... ids) {
            MatrixCursor c = new MatrixCursor(p != null ? p : new String[]{Document.COLUMN_DOCUMENT_ID});
            for (String id : ids) {
                c.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file(id).getName())
                        .add(Document.COLUMN_MIME_TYPE, file(id).isDirectory() ? Document.MIME_TYPE_DIR : "text/plain");
            }
            return c;
        }

        public boolean onCreate() { return true; }
        public Cursor queryRoots(String[] p) { return rows(p); }
        public Cursor queryDocument(String id, String[] p) { return rows(p, id); }
        public boolean isChildDocument(String parent, String id) { return id.startsWith(parent); }

        public Cursor queryChildDocuments(String parent, String[] p, String sort) {
            String[] ids = file(parent).list();
            for (int i = 0; i < ids.length; i++) ids[i] = parent + (parent.endsWith(":") ? "" : "/") + ids[i];
            return rows(p, ids);
        }

        public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal s) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; Docs.register(tmp.getRoot());
        js = new JsHost();
        act = Robolectric.setupActivity(BaseActivity.class);
        js.context.onHostResume(act);
        st = js.module("StorageTool");
    }

    /** Asks for the folder ("" the root); the picker answers with its tree, as React hands results on. */
    Object grant(String folder) {
        JsPromise p = new JsPromise();
        if (folder.isEmpty()) st.requestRootStoragePermission(p);
        else st.requestStoragePermission(folder, p);
        ShadowActivity.IntentForResult req = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, req.intent.getAction());
        assertEquals(DocumentsContract.buildDocumentUri(AUTH, "primary:" + folder),
                req.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTH, "primary:" + folder);
        js.context.onActivityResult(act, req.requestCode, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertEquals(tree.toString(), p.await().value);
        return hasRoot();
    }

    Object hasRoot() {
        JsPromise p = new JsPromise();
        st.hasRootStoragePermission(p);
        return p.value;
    }

    @Test
    public void folderAndRootGrants() {
        assertEquals(false, hasRoot());
        assertEquals(false, grant("Music"));
        assertEquals(true, grant(""));
    }

    @Test
    public void listsAndCopiesGrantedFolder() throws Exception {
        Files.write(new File(tmp.newFolder("Music"), "a.txt").toPath(), "hello".getBytes());
        grant("Music");
        JsPromise p = new JsPromise();
        st.getFiles("Music", p);
        ReadableArray files = (ReadableArray) p.value;
        assertEquals(1, files.size());
        assertEquals("a.txt", files.getMap(0).getString("name"));
        String uri = files.getMap(0).getString("uri"), dst = tmp.getRoot() + "/copy";
        st.syncFile(uri, dst, p = new JsPromise());
        assertEquals(dst, p.value);
        assertEquals("hello", new String(Files.readAllBytes(new File(dst).toPath())));
        st.syncFile(uri.replace("a.txt", "gone.txt"), dst, p = new JsPromise());
        assertEquals("err", p.code);
    }
}

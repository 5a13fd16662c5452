/*
 * Robolectric tests of FilePickerDialog over a small file tree written under the emulated external
 * storage root. Each show call first opens a chooser alert. Item 0 opens the in-app list fragment,
 * found by its tag, and item 1 starts the system document picker. Lists handed to the listener are
 * collected in got. Scans finish asynchronously, so waitFor alternates short sleeps with running
 * the main looper until a condition holds. tearDown hides the picker and restores both static
 * useManageStorage flags, which one test clears.
 */
package com.priratra.globallibs.ui.dialog;

import static android.Manifest.permission.MANAGE_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priratra.globallibs.R;
import com.priratra.globallibs.base.BaseActivity;
import com.priratra.globallibs.file.FileInfo;
import com.priratra.globallibs.file.FileSearcher;
import com.priratra.globallibs.listener.IFilePickerListener;
import com.priratra.globallibs.permission.PermissionTool;
import com.velritec.voicer.storage.StorageToolTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FilePickerDialogTest {
    /**
     * The controller is kept so a test can recreate the activity.
     */
    ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
    BaseActivity activity = controller.get();
    File root = Environment.getExternalStorageDirectory();
    List<List<FileInfo>> got = new ArrayList<>();
    IFilePickerListener listener = list -> got.add(list);

    @Before
    public void setUp() throws Exception {
        // The docs list later expects only report, plan and sheet, so the file in .cache and
        // notes.txt are not among its entries.
        for (String p : new String[]{"Download/report.docx", "Download/plan.docx", "Download/sheet.xlsx",
                "Music/song.mp3", "DCIM/a.png", "Download/.cache/old.pdf", "notes.txt"}) {
            put(p);
        }
        ShadowEnvironment.addExternalDir("sd"); // isExternalStorageManager reads the first external dir
        shadowOf(activity.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, MANAGE_EXTERNAL_STORAGE);
        boolean[] scanned = {false}; // drops what an earlier test's storage left in the cache
        FileSearcher.scanRoot(list -> scanned[0] = true);
        waitFor(() -> scanned[0]);
    }

    @After
    public void tearDown() {
        FilePickerDialog.hide(activity);
        FilePickerDialog.useManageStorage = FileSearcher.useManageStorage = true;
    }

    void put(String path) throws Exception {
        // Parent folders are made first, and each file holds 10 zero bytes.
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[10]);
    }

    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Up to 500 rounds, each a 5 ms sleep plus 10 ms of main-looper time, which is about 2.5 s
        // of wall time before the final assert fails the test.
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(cond.getAsBoolean());
    }

    FilePickerDialog picker() {
        // This is null until the in-app list is chosen, and again once it has closed; tests wait
        // on both.
        return (FilePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("filepicker_dialog");
    }

    <T extends View> T find(int id) {
        return picker().getView().findViewById(id);
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** Picks "in-app list" in the chooser and waits for the first dir to be read. */
    void openInApp(Runnable show) throws InterruptedException {
        show.run();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The first folder tab ends in ")" once its count is shown, as in "本机(3)", which marks the
        // first read as done.
        waitFor(() -> picker() != null && text(((ViewGroup) find(R.id.dir_container)).getChildAt(0)).endsWith(")"));
    }

    List<View> rows() {
        RecyclerView rv = (RecyclerView) find(R.id.recyclerView1);
        // A measure and layout pass makes the RecyclerView bind its rows as child views; without
        // it there are no children to read.
        rv.measure(1000, 2000);
        rv.layout(0, 0, 1000, 2000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) rows.add(rv.getChildAt(i));
        return rows;
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        for (View row : rows()) names.add(text(row.findViewById(R.id.tv_name)));
        // The names are sorted so the check does not depend on the list's own order.
        Collections.sort(names);
        return names;
    }

    @Test
    public void docsListTabsFiltersMultiSelectRefreshAndClose() throws Exception {
        openInApp(() -> FilePickerDialog.showDocs(activity, 2, listener));
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup dirs = find(R.id.dir_container), types = find(R.id.type_container);
        // The first tab counts the three documents found on the device.
        assertEquals(Arrays.asList("本机(3)", "微信", "QQ"), Arrays.asList(text(dirs.getChildAt(0)), text(dirs.getChildAt(1)), text(dirs.getChildAt(2))));
        assertEquals(Arrays.asList("plan.docx", "report.docx", "sheet.xlsx"), names());

        // The third type tab keeps only the spreadsheet.
        types.getChildAt(2).performClick(); // Excel
        assertEquals(Arrays.asList("sheet.xlsx"), names());
        types.getChildAt(0).performClick(); // all
        ((SearchView) find(R.id.searchview)).setQuery("PLAN", false);
        assertEquals(Arrays.asList("plan.docx"), names());
        ((SearchView) find(R.id.searchview)).setQuery("", false);

        FilePickerDialog.showDocs(activity, 2, listener); // ignored while open
        assertSame(chooser, ShadowAlertDialog.getLatestAlertDialog());

        // maxSelected is 2, so the third click adds nothing. In multi-select mode nothing is
        // handed over until submit.
        for (View row : rows()) row.performClick(); // the third is over maxSelected
        assertTrue(got.isEmpty());
        find(R.id.btn_submit).performClick();
        assertEquals(2, got.get(0).size());

        put("Download/new.pdf");
        find(R.id.ll_refresh).performClick();
        // Refresh scans again, and the count goes from 3 to 4 with new.pdf.
        waitFor(() -> text(dirs.getChildAt(0)).equals("本机(4)"));
        assertEquals(4, names().size());

        find(R.id.btn_close).performClick();
        waitFor(() -> picker() == null);
    }

    @Test
    public void audiosSingleSelectHandsOverAtOnceAndPhotosShowAsGrid() throws Exception {
        openInApp(() -> FilePickerDialog.showAudios(activity, 1, listener));
        // Single select hides the bottom bar with its submit button, and a row click hands the
        // file over at once.
        assertEquals(View.GONE, find(R.id.ll_bottom).getVisibility());
        assertEquals(Arrays.asList("song.mp3"), names());
        rows().get(0).performClick();
        assertEquals("song.mp3", got.get(0).get(0).name);
        FilePickerDialog.hide(activity);
        waitFor(() -> picker() == null);

        openInApp(() -> FilePickerDialog.showPhotos(activity, 1, listener));
        assertEquals(Arrays.asList("a.png"), names());
        assertTrue(((RecyclerView) find(R.id.recyclerView1)).getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void pickerOpenWhenItsActivityIsMadeAgainClosesAndOpensAfresh() throws Exception {
        openInApp(() -> FilePickerDialog.showDocs(activity, 1, listener));
        // Recreating the activity closes the open picker, and a new show on the new activity opens
        // a fresh list.
        activity = controller.recreate().get();
        waitFor(() -> picker() == null);
        openInApp(() -> FilePickerDialog.showDocs(activity, 1, listener));
        assertEquals(Arrays.asList("plan.docx", "report.docx", "sheet.xlsx"), names());
    }

    @Test
    public void systemPickerHandsOverPickedFile() {
        FilePickerDialog.showDocs(activity, 1, listener);
        // Item 1 of the chooser goes to the system document picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        // The MIME types sent include PDF.
        assertTrue(Arrays.asList(request.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)).contains("application/pdf"));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(root, "Download/report.docx"))));
        assertEquals("report.docx", got.get(0).get(0).name);
    }

    @Test
    public void refusedPermissionHandsOverNull() {
        // With manage-storage off, showing the picker asks for the plain storage permission
        // instead.
        FilePickerDialog.useManageStorage = false;
        shadowOf(activity.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        FilePickerDialog.showPhotos(activity, 1, listener);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The denial is passed straight into the activity's result callback with PermissionTool's
        // request code.
        activity.onRequestPermissionsResult(PermissionTool.StorageRequestCode, PermissionTool.StoragePermission,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, got.size());
        // A refusal hands null to the listener once and leaves no picker open.
        assertNull(got.get(0));
        assertNull(picker());
    }

    @Test
    public void wechatTabAsksForRootGrantThenReadsItsFolder() throws Exception {
        // Both files go in that folder; only the PDF should appear on the docs tab.
        put(FileSearcher.WX_DIR + "/wx.pdf");
        put(FileSearcher.WX_DIR + "/wx.mp3");
        StorageToolTest.Docs.register(root); // the storage tests' documents provider
        openInApp(() -> FilePickerDialog.showDocs(activity, 1, listener));
        ViewGroup dirs = find(R.id.dir_container);
        // Clicking the second tab asks for a folder grant through the system's open-document-tree
        // picker before anything is read.
        dirs.getChildAt(1).performClick();
        ShadowActivity.IntentForResult req = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, req.intent.getAction());
        assertEquals("本机(3)", text(dirs.getChildAt(0))); // nothing read before the grant
        // The grant comes back as a tree Uri for the root of the registered provider, with read
        // permission.
        shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, new Intent()
                .setData(DocumentsContract.buildTreeDocumentUri(StorageToolTest.AUTH, "primary:"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        // Once the folder has been read through the grant, the tab shows a count of 1.
        waitFor(() -> text(dirs.getChildAt(1)).equals("微信(1)"));
        assertEquals(Arrays.asList("wx.pdf"), names());
    }
}

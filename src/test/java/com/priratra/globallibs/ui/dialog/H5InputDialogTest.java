/*
 * Tests two singleton dialogs against a local StubServer that is shared by the class. H5Dialog
 * loads the agreement and privacy links from AppInfo in a WebView under a title. InputDialog
 * returns text through ISelectListener. assertPage checks the URL the dialog loaded, then fetches
 * that URL from the server to check its content type and title, then closes the dialog with its
 * close image. The listener records each outcome in got as "ok:" plus the text, or as "cancel".
 */
package com.priratra.globallibs.ui.dialog;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.priratra.globallibs.AppInfo;
import com.priratra.globallibs.R;
import com.priratra.globallibs.base.BaseActivity;
import com.priratra.globallibs.listener.ISelectListener;
import com.priratra.stubserver.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class H5InputDialogTest {
    static StubServer server;
    BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
    List<String> got = new ArrayList<>();
    ISelectListener<String> listener = new ISelectListener<String>() {
        public void onOK(String value) { got.add("ok:" + value); }
        public void onCancel() { got.add("cancel"); }
    };

    @BeforeClass
    public static void startServer() throws Exception { server = new StubServer(StubServer.DEFAULT_PORT).start(); }

    @AfterClass
    public static void stopServer() { server.stop(); }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    void assertPage(String url, String title) throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(url, shadowOf((WebView) d.findViewById(R.id.webView)).getLastLoadedUrl());
        // The page is fetched separately to check that the link serves UTF-8 HTML whose title
        // matches the dialog header.
        URLConnection page = new URL(url).openConnection();
        assertEquals("text/html; charset=utf-8", page.getContentType());
        assertTrue(new String(page.getInputStream().readAllBytes(), UTF_8).contains("<title>" + title + "</title>"));
        assertEquals(title, text(d, R.id.tv_head));
        // The close image dismisses the dialog.
        d.findViewById(R.id.img_log_dialog).performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void h5DialogOpensConfiguredLinksUnderTitleAndNothingWithoutLink() throws Exception {
        H5Dialog.getInstance().showAgreement(activity);
        assertPage(AppInfo.getAgreementLink(), "用户协议");
        H5Dialog.getInstance().showPrivacy(activity);
        assertPage(AppInfo.getPrivacyLink(), "隐私政策");
        // The agreement is shown on a second activity so the singleton holds that activity; the
        // checks below expect the reference to be cleared once it is destroyed.
        ActivityController<BaseActivity> other = Robolectric.buildActivity(BaseActivity.class).setup();
        H5Dialog.getInstance().showAgreement(other.get());
        other.destroy(); // the singleton lets the destroyed activity go
        // The field is private, so it is read by reflection.
        Field held = H5Dialog.class.getDeclaredField("activity");
        held.setAccessible(true);
        assertNull(held.get(H5Dialog.getInstance()));

        // The privacy URL is removed from the app's meta-data.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(AppInfo.pkgName)
                .applicationInfo.metaData.remove("PRIVACY_URL");
        int shown = ShadowDialog.getShownDialogs().size();
        H5Dialog.getInstance().showPrivacy(activity);
        // With no link, showPrivacy shows nothing, and the count of shown dialogs stays the same.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void inputDialogOkHandsOverTextAsTypedEvenEmpty() {
        // Title id 0 shows the default title "请输入". The old value fills the field, and the field
        // takes focus.
        InputDialog.getInstance().showDialog(activity, 0, "旧名", listener);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("请输入", text(d, R.id.txt_title));
        EditText input = d.findViewById(R.id.txt_input);
        assertEquals("旧名", input.getText().toString());
        assertTrue(input.hasFocus());
        // Emptying the field still reports OK, with an empty string, which gives "ok:".
        input.setText("");
        d.findViewById(R.id.tv_ok).performClick();
        assertFalse(d.isShowing());
        assertEquals(List.of("ok:"), got);
    }

    @Test
    public void inputDialogShowsGivenTitleAndCancels() {
        // A real string resource id is shown as the title.
        InputDialog.getInstance().showDialog(activity, R.string.privacy_policy, "x", listener);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("隐私政策", text(d, R.id.txt_title));
        // Cancel dismisses the dialog and reports onCancel once.
        d.findViewById(R.id.tv_cancel).performClick();
        assertFalse(d.isShowing());
        assertEquals(List.of("cancel"), got);
    }
}

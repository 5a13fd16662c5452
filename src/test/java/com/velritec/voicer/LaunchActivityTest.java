/*
 * Drives LaunchActivity under Robolectric along its start paths. These are the first-launch
 * consent dialog with its texts, links, agree and disagree buttons; a consent row already in the
 * async-storage database, which skips the dialog; and a launch that is not the task root, which
 * finishes at once. A last test checks that the modules JsHost builds have unique names and
 * include a fixed list of eight.
 */
package com.velritec.voicer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.react.bridge.NativeModule;
import com.priratra.globallibs.AppInfo;
import com.priratra.globallibs.R;
import com.priratra.globallibs.ui.dialog.fulldialog.PermissionItem;
import com.reactnativecommunity.asyncstorage.ReactDatabaseSupplier;
import com.velritec.testing.JsHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    /**
     * This is a field, so JUnit's fresh instance per test gives each test its own controller;
     * setup() takes the activity through creation to resumed and visible.
     */
    ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class);

    @Before
    public void freshStorage() {
        // the supplier is a singleton: let it open this test's database
        ReactDatabaseSupplier.deleteInstance();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Gives the class name of the next activity the launch started; it throws when nothing was
     * started, so tests that expect no start check for null instead.
     */
    String started() {
        return shadowOf(launch.get()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstLaunchShowsConsentAndAgreeOpensMain() {
        launch.setup();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(AppInfo.appName, text(d.getWindow().getDecorView(), R.id.tv_privacy_app_name));
        ViewGroup items = d.findViewById(R.id.ll_privacy_items);
        // The items come in a fixed order: storage access first, microphone second.
        View sd = items.getChildAt(0), mic = items.getChildAt(1);
        assertEquals("读取和写入SD卡", text(sd, R.id.tv_privacy_item_title));
        assertEquals("读取本地文件及导出文件，保存编辑好的文件。", text(sd, R.id.tv_privacy_item_tip));
        assertEquals(PermissionItem.microphone.title, text(mic, R.id.tv_privacy_item_title));
        assertEquals(PermissionItem.microphone.tip, text(mic, R.id.tv_privacy_item_tip));

        d.findViewById(R.id.tv_privacy_agreement).performClick();
        // Each link opens its own dialog holding a WebView, which getLatestDialog now returns; d
        // still points at the consent dialog, so the next click lands there.
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.webView);
        assertEquals(AppInfo.getAgreementLink(), shadowOf(web).getLastLoadedUrl());
        d.findViewById(R.id.tv_privacy_policy).performClick();
        web = ShadowDialog.getLatestDialog().findViewById(R.id.webView);
        assertEquals(AppInfo.getPrivacyLink(), shadowOf(web).getLastLoadedUrl());

        d.findViewById(R.id.btn_privacy_agree).performClick();
        assertFalse(d.isShowing());
        assertEquals(MainActivity.class.getName(), started());
        assertTrue(launch.get().isFinishing());
    }

    @Test
    public void disagreeClosesWithoutMain() {
        launch.setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_privacy_disagree).performClick();
        assertTrue(launch.get().isFinishing());
        assertNull(shadowOf(launch.get()).getNextStartedActivity());
    }

    @Test
    public void storedConsentGoesStraightToMain() {
        // Stores consent before setup() so the activity finds it on create; the @Before reset
        // makes sure this row goes into this test's database.
        ReactDatabaseSupplier.getInstance(AppInfo.appContext).get()
                .execSQL("INSERT INTO catalystLocalStorage VALUES ('USERPROTOCOLACCEPTKEY', 'true')");
        launch.setup();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), started());
        assertTrue(launch.get().isFinishing());
    }

    @Test
    public void nonRootInstanceFinishesAtOnce() {
        // Set before setup() so the activity already sees that it is not the task root when it is
        // created.
        shadowOf(launch.get()).setIsTaskRoot(false);
        launch.setup();
        assertTrue(launch.get().isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(launch.get()).getNextStartedActivity());
    }

    @Test
    public void hostCreatesEveryModuleOnce() throws Exception {
        List<String> names = new ArrayList<>();
        for (NativeModule m : new JsHost().modules) names.add(m.getName());
        // A list and its set differ in size only when a name repeats: ["A", "A"] gives 2 against
        // 1.
        assertEquals(names.size(), new HashSet<>(names).size());
        assertTrue(names.containsAll(Arrays.asList("AudioLibrary", "StorageTool", "FilePickerModule",
                "DDSTARModule", "RNAlipay", "RNAudioRecorderModule", "PermissionTool", "UMAnalyticsModule")));
    }
}

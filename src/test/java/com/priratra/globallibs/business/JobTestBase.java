package com.priratra.globallibs.business;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.priratra.globallibs.entity.JobItemEntity;
import com.priratra.globallibs.file.FileUtil;
import com.priratra.globallibs.listener.IExecListener;
import com.priratra.globallibs.listener.IGetDataListener;
import com.priratra.globallibs.listener.IMultipleUploadListener;
import com.priratra.globallibs.listener.IUploadListener;
import com.priratra.globallibs.misc.HelperFunc;
import com.priratra.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Runs the stub server, logs a new visitor in before each test, and waits for the library's
 * listeners while idling the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(StubServer.DEFAULT_PORT).start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void login() throws Exception {
        // FileProvider keeps the roots of the first test, whose dirs differ from this one's
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        MainService.getInstance().logout();
        assertTrue(ok(a -> MainMgr.getInstance().checkLogin(a)));
    }

    @SuppressWarnings("rawtypes")
    static class Answer implements IGetDataListener, IExecListener, IUploadListener, IMultipleUploadListener {
        volatile boolean done;
        volatile Object value;
        volatile String failure;

        public void onSuccess(Object v) {
            value = v;
            done = true;
        }

        public void onSuccess(String url) {
            onSuccess((Object) url);
        }

        public void onSuccess(List urls) {
            onSuccess((Object) urls);
        }

        public void onFailure(Object reason) {
            failure = String.valueOf(reason);
            done = true;
        }
    }

    static Answer answer(Consumer<Answer> call) throws Exception {
        Answer a = new Answer();
        call.accept(a);
        for (int i = 0; i < 500 && !a.done; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue("no answer", a.done);
        return a;
    }

    /** The value the call answers; a failure fails the test. */
    @SuppressWarnings("unchecked")
    static <T> T ok(Consumer<Answer> call) throws Exception {
        Answer a = answer(call);
        if (a.failure != null) throw new AssertionError("failed: " + a.failure);
        return (T) a.value;
    }

    /** The failure the call answers. */
    static String fails(Consumer<Answer> call) throws Exception {
        Answer a = answer(call);
        assertNotNull("no failure: " + a.value, a.failure);
        return a.failure;
    }

    /** A content uri (the library's FileProvider) of a new file holding text. */
    static Uri file(String name, String text) throws Exception {
        File f = FileUtil.createExternalFile(name, "txt");
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return FileUtil.file2uri(f);
    }

    static HashMap<String, Object> map(Object... kv) {
        HashMap<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static int submit(String title) throws Exception {
        return ((JSONObject) ok(a -> JobMgr.getInstance().submitJob(title, 1, new JSONArray().put(new JSONObject()), a))).getInt("data");
    }

    static JobItemEntity job(int id) throws Exception {
        return ok(a -> JobMgr.getInstance().getJobItem(id, a));
    }

    static String text(String url) throws Exception {
        return HelperFunc.getURLText(url);
    }

    static JSONObject json(String url) throws Exception {
        return new JSONObject(text(url));
    }

    static String titles(List<JobItemEntity> list) {
        List<String> titles = new ArrayList<>();
        for (JobItemEntity e : list) titles.add(e.title);
        return String.join(" ", titles);
    }
}

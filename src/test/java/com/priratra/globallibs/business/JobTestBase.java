/*
 * Base for the job tests: one StubServer per class, a fresh visitor before each test, and helpers
 * that call a manager with one Answer listener and spin the main looper until it answers. ok and
 * fails turn the answer into a value or a failure reason. The other helpers build files, maps,
 * jobs and title strings for assertions.
 */
package com.priratra.globallibs.business;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.priratra.globallibs.entity.JobItemEntity;
import com.priratra.globallibs.file.FileUtil;
import com.priratra.globallibs.listener.*;
import com.priratra.globallibs.misc.HelperFunc;
import com.priratra.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.function.Consumer;

// The stub server, a new visitor per test, and waiting for listeners while idling the main looper
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception { server = new StubServer(StubServer.DEFAULT_PORT).start(); }

    @AfterClass
    public static void stopServer() { server.stop(); }

    @Before
    public void login() throws Exception {
        // FileProvider caches the first test's dirs; each test has its own
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so reflection must open it before it can be cleared.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        MainService.getInstance().logout();
        // Logging out first makes checkLogin create a new visitor for each test.
        assertTrue(ok(a -> MainMgr.getInstance().checkLogin(a)));
    }

    /**
     * One class covers all four listener types, so any manager call can take the same object.
     */
    static class Answer implements IGetDataListener, IExecListener, IUploadListener, IMultipleUploadListener {
        /**
         * The fields are volatile so that values set on another thread are seen by the polling
         * test thread.
         */
        volatile boolean done;
        volatile Object value;
        volatile String failure;

        public void onSuccess(Object v) { value = v; done = true; }

        public void onSuccess(String url) { onSuccess((Object) url); }

        public void onSuccess(List urls) { onSuccess((Object) urls); }

        /**
         * The reason becomes text through String.valueOf, so a null reason reads "null".
         */
        public void onFailure(Object reason) { failure = String.valueOf(reason); done = true; }
    }

    static Answer answer(Consumer<Answer> call) throws Exception {
        Answer a = new Answer();
        call.accept(a);
        // At most 500 rounds, each advancing the looper clock 50 ms and sleeping 10 ms: 25 s of
        // looper time and about 5 s of real waiting.
        for (int i = 0; i < 500 && !a.done; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(a.done);
        return a;
    }

    static <T> T ok(Consumer<Answer> call) throws Exception {
        Answer a = answer(call);
        // A failure ends the test with its reason; the cast of the value to T is unchecked.
        if (a.failure != null) throw new AssertionError(a.failure);
        return (T) a.value;
    }

    static String fails(Consumer<Answer> call) throws Exception {
        Answer a = answer(call);
        assertNotNull(a.failure);
        return a.failure;
    }

    // A FileProvider uri of a new file holding text
    static Uri file(String name, String text) throws Exception {
        File f = FileUtil.createExternalFile(name, "txt");
        Files.write(f.toPath(), text.getBytes());
        return FileUtil.file2uri(f);
    }

    static HashMap<String, Object> map(Object... kv) {
        HashMap<String, Object> m = new HashMap<>();
        // Keys and values alternate, so map("file", uri, "lang", "zh") gives two entries; an odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static int submit(String title) throws Exception {
        // Submits job type 1 with no tasks; the "data" field of the answer is the new job id.
        return ((JSONObject) ok(a -> JobMgr.getInstance().submitJob(title, 1, new JSONArray(), a))).getInt("data");
    }

    static JobItemEntity job(int id) throws Exception {
        return ok(a -> JobMgr.getInstance().getJobItem(id, a));
    }

    static String text(String url) throws Exception {
        return HelperFunc.getURLText(url);
    }

    static String titles(List<JobItemEntity> list) {
        StringBuilder sb = new StringBuilder();
        for (JobItemEntity e : list) sb.append(e.title).append(' ');
        // trim drops the trailing space, so an empty list gives "".
        return sb.toString().trim();
    }
}

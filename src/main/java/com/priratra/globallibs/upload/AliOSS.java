/*
 * Uploads data by HTTP PUT to the OSS_URL setting plus a key made of the caller's path and a new
 * random name; the result is the URL written to. Each upload runs on a thread from
 * AppUtil.newThread and reports back through AppUtil.run. Every upload registers a token in
 * running. put checks the token on each buffer, and the final callback removes it. cancelCurrent
 * therefore makes in-flight uploads end with cancelled, even one that finished sending but has not
 * yet reported.
 */
package com.priratra.globallibs.upload;

import android.net.Uri;

import com.priratra.globallibs.AppInfo;
import com.priratra.globallibs.AppUtil;
import com.priratra.globallibs.file.FileInfo;
import com.priratra.globallibs.listener.IMultipleUploadListener;
import com.priratra.globallibs.listener.IUploadListener;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Uploads to the file storage that the OSS_URL setting names: each object is PUT under a path
 * with a new name, and its URL is answered on the main thread.
 */
public class AliOSS {
    // 进行中的上传，cancelCurrent清空后它们以失败结束
    private final Set<Object> running = Collections.synchronizedSet(new HashSet<>());

    public void uploadContent(String content, String path, int uid, IUploadListener listener) {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        // Encoded before the thread starts. The key is path, uid, '_' and a UUID, e.g.
        // notes/42_<uuid>.txt.
        upload(path + uid + "_" + UUID.randomUUID() + ".txt", () -> new ByteArrayInputStream(data), listener);
    }

    public void uploadFile(Uri uri, String path, FileInfo finfo, IUploadListener listener) {
        // The stream is opened inside put on the worker thread, not here.
        upload(path + newName(finfo), () -> AppInfo.appContext.getContentResolver().openInputStream(uri), listener);
    }

    public void uploadFile(String filePath, String path, FileInfo finfo, IUploadListener listener) {
        upload(path + newName(finfo), () -> new FileInputStream(filePath), listener);
    }

    /**
     * One after another; the URLs in the order of the uris, or the first failure.
     */
    public void uploadFiles(List<Uri> uris, String path, List<FileInfo> infos, IMultipleUploadListener listener) {
        Object me = new Object();
        running.add(me);
        AppUtil.newThread(() -> {
            List<String> urls = new ArrayList<>();
            try {
                for (int i = 0; i < uris.size(); i++) {
                    Uri uri = uris.get(i);
                    // infos must be at least as long as uris, and each file gets its own new name.
                    // A failure stops the loop, and no URLs are reported.
                    urls.add(put(path + newName(infos.get(i)), () -> AppInfo.appContext.getContentResolver().openInputStream(uri), me));
                }
            } catch (Exception e) {
                // remove both unregisters the token and tells whether cancelCurrent ran first. A
                // cancelled upload reports cancelled rather than the exception.
                AppUtil.run(() -> listener.onFailure(running.remove(me) ? e.toString() : "cancelled"));
                return;
            }
            AppUtil.run(() -> {
                if (running.remove(me)) listener.onSuccess(urls);
                else listener.onFailure("cancelled");
            });
        });
    }

    /**
     * Clears every token, not just one, so all running uploads, single or multiple, end with
     * cancelled.
     */
    public void cancelCurrent() {
        running.clear();
    }

    private void upload(String key, Callable<InputStream> source, IUploadListener listener) {
        Object me = new Object();
        running.add(me);
        AppUtil.newThread(() -> {
            try {
                String url = put(key, source, me);
                AppUtil.run(() -> {
                    if (running.remove(me)) listener.onSuccess(url);
                    else listener.onFailure("cancelled");
                });
            } catch (Exception e) {
                AppUtil.run(() -> listener.onFailure(running.remove(me) ? e.toString() : "cancelled"));
            }
        });
    }

    /**
     * A new name that keeps the file's extension.
     */
    private static String newName(FileInfo finfo) {
        String name = finfo == null || finfo.name == null ? "" : finfo.name;
        int dot = name.lastIndexOf('.');
        // Only the last dot counts: a.tar.gz keeps .gz, and a name without a dot gets no
        // extension.
        return UUID.randomUUID() + (dot < 0 ? "" : name.substring(dot));
    }

    private String put(String key, Callable<InputStream> source, Object me) throws Exception {
        String url = AppInfo.getSetting("OSS_URL") + key;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("PUT");
        conn.setDoOutput(true);
        // Chunked mode streams the body without needing its length first; 0 lets the connection
        // choose the chunk size.
        conn.setChunkedStreamingMode(0);
        try (InputStream in = source.call(); OutputStream out = conn.getOutputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                // Checked before each write, so a cancelled upload stops within one 8 KB buffer.
                if (!running.contains(me)) throw new IOException("cancelled");
                out.write(buf, 0, n);
            }
        }
        // getResponseCode waits for the reply. Only 200 counts as success, so a 201 or 204 throws.
        int code = conn.getResponseCode();
        conn.disconnect();
        if (code != HttpURLConnection.HTTP_OK) throw new IOException("upload failed: " + code);
        return url;
    }
}

/*
 * The full scan collects every picker type at once and caches it in allFiles, so later getFiles
 * calls with any types only filter that list by extension. scanRoot forces a fresh scan on a
 * worker thread, while getFiles scans on its own only when nothing is cached yet. getDocumentFiles
 * does not use the cache: it walks a document tree segment by segment and lists one folder.
 */
package com.priratra.globallibs.file;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;

import com.priratra.globallibs.AppInfo;
import com.priratra.globallibs.AppUtil;
import com.priratra.globallibs.constant.FileMIME;
import com.priratra.globallibs.listener.IFilePickerListener;
import com.velritec.voicer.storage.fileUriUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the device's files of the picker types. With all-files access it walks external storage,
 * otherwise it asks MediaStore; the result is kept until the next scanRoot. The WeChat and QQ
 * folders are read through the root folder grant.
 */
public class FileSearcher {
    public static final String WX_DIR = "Android/data/com.tencent.mm/MicroMsg/Download";
    public static final String QQ_DIR = "Android/data/com.tencent.mobileqq/Tencent/QQfile_recv";

    /**
     * 是否使用高级权限来访问文件
     */
    public static boolean useManageStorage = true;

    /**
     * Set only by scan, which replaces the whole list each time rather than merging.
     */
    private static List<FileInfo> allFiles;

    /**
     * 在后台重新扫描，完成后在主线程回调
     */
    public static void scanRoot(IFilePickerListener callback) {
        AppUtil.newThread(() -> {
            List<FileInfo> flist = scan();
            AppUtil.run(() -> callback.onSelected(flist));
        });
    }

    /**
     * 指定类型的文件，首次调用时扫描（在后台线程中调用）
     */
    public static List<FileInfo> getFiles(int[] types) {
        // When nothing is cached this scans on the calling thread, so it blocks until external
        // storage has been walked or queried.
        List<FileInfo> files = allFiles != null ? allFiles : scan();
        String[] exts = FileMIME.getExts(types);
        List<FileInfo> list = new ArrayList<>();
        for (FileInfo f : files) {
            if (matchExt(f.name, exts)) list.add(f);
        }
        return list;
    }

    /**
     * dir 是外部存储下的相对路径，通过根目录授权读取其中的文件
     */
    public static List<FileInfo> getDocumentFiles(String[] exts, String dir) {
        List<FileInfo> list = new ArrayList<>();
        DocumentFile doc = fileUriUtils.getDoucmentTree(AppInfo.appContext, "");
        // Each path segment is looked up under the previous folder; any missing segment leaves doc
        // null and yields an empty list.
        for (String name : dir.split("/")) {
            if (doc == null) return list;
            doc = doc.findFile(name);
        }
        if (doc == null) return list;
        for (DocumentFile f : doc.listFiles()) {
            // Subfolders are skipped, so only files directly in dir are listed.
            if (!f.isFile() || !matchExt(f.getName(), exts)) continue;
            FileInfo info = new FileInfo();
            info.name = f.getName();
            info.size = f.length();
            info.time = f.lastModified();
            info.uri = f.getUri();
            list.add(info);
        }
        return list;
    }

    public static boolean matchExt(String name, String[] exts) {
        // Matches the text after the last dot, lower-cased: Report.PDF gives pdf, while README has
        // no dot and never matches.
        int dot = name.lastIndexOf('.');
        return dot >= 0 && Arrays.asList(exts).contains(name.substring(dot + 1).toLowerCase());
    }

    /**
     * Concurrent callers run one after another, each replacing allFiles with its own list.
     */
    static synchronized List<FileInfo> scan() {
        String[] exts = FileMIME.getExts(new int[]{1, 2, 3, 4, 5, 6});
        List<FileInfo> list = new ArrayList<>();
        // useManageStorage picks the source: a full walk of external storage, or MediaStore, which
        // lists only what it has indexed.
        if (useManageStorage) {
            walk(Environment.getExternalStorageDirectory(), exts, list);
        } else {
            queryMediaStore(exts, list);
        }
        allFiles = list;
        return list;
    }

    static void walk(File dir, String[] exts, List<FileInfo> list) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            // Names starting with a dot are skipped, files and folders alike, so hidden folders
            // are never entered.
            if (f.getName().startsWith(".")) continue;
            if (f.isDirectory()) walk(f, exts, list);
            else if (matchExt(f.getName(), exts)) list.add(FileUtil.getFileInfo(f.getPath()));
        }
    }

    static void queryMediaStore(String[] exts, List<FileInfo> list) {
        Uri base = MediaStore.Files.getContentUri("external");
        String[] cols = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED};
        try (Cursor c = AppInfo.appContext.getContentResolver().query(base, cols, null, null, null)) {
            while (c != null && c.moveToNext()) {
                String name = c.getString(1);
                if (name == null || !matchExt(name, exts)) continue;
                FileInfo info = new FileInfo();
                info.name = name;
                info.size = c.getLong(2);
                info.time = c.getLong(3) * 1000; // 秒
                // The uri is built from the row's _ID under the same files collection that was
                // queried.
                info.uri = ContentUris.withAppendedId(base, c.getLong(0));
                list.add(info);
            }
        }
    }
}

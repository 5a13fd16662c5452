/*
 * Builds a FileInfo from either a uri or a path, names files in the app's external cache directory
 * as name.ext, and turns a File into a content uri through the FileProvider authority that AppUtil
 * gives.
 */
package com.priratra.globallibs.file;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import com.priratra.globallibs.AppInfo;
import com.priratra.globallibs.AppUtil;

import java.io.File;
import java.io.IOException;

/**
 * File helpers: FileInfo of a uri or a path, the library's files in the external cache dir, and
 * their content uris through the library's FileProvider.
 */
public class FileUtil {

    public static FileInfo getFileInfo(Uri uri) {
        // A file uri is read as a path, and then the original uri is kept in place of the one that
        // fromFile builds.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            FileInfo info = getFileInfo(uri.getPath());
            info.uri = uri;
            return info;
        }
        FileInfo info = new FileInfo();
        info.uri = uri;
        // 通过ContentResolver获取文件名和大小
        try (Cursor cursor = AppInfo.appContext.getContentResolver().query(uri, null, null, null, null)) {
            // Only name and size come from the provider; time stays 0 and path stays null for
            // content uris.
            if (cursor != null && cursor.moveToFirst()) {
                int nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameIdx >= 0) info.name = cursor.getString(nameIdx);
                if (sizeIdx >= 0) info.size = cursor.getLong(sizeIdx);
            }
        } catch (Exception e) {
            AppUtil.e(e);
        }
        // When the query fails or has no display name, the last uri segment is used as the name.
        if (info.name == null) info.name = uri.getLastPathSegment();
        return info;
    }

    public static FileInfo getFileInfo(String path) {
        File file = new File(path);
        FileInfo info = new FileInfo();
        info.name = file.getName();
        // length and lastModified give 0 for a file that does not exist.
        info.size = file.length();
        info.time = file.lastModified();
        info.path = path;
        info.uri = Uri.fromFile(file);
        return info;
    }

    /**
     * 外部缓存目录下的文件 name.ext
     */
    public static String getExternalCacheFilePath(String name, String ext) {
        return AppInfo.appContext.getExternalCacheDir() + "/" + name + "." + ext;
    }

    public static File getExternalFile(String name, String ext) {
        return new File(getExternalCacheFilePath(name, ext));
    }

    /**
     * Creates the file if missing; check exists() for the outcome.
     */
    public static File createExternalFile(String name, String ext) {
        File file = getExternalFile(name, ext);
        try {
            // An existing file is kept as it is, not truncated.
            file.createNewFile();
        } catch (IOException e) {
            AppUtil.e(e);
        }
        return file;
    }

    public static void clearExternalFile(String name, String ext) {
        getExternalFile(name, ext).delete();
    }

    public static Uri file2uri(File file) {
        // FileProvider throws IllegalArgumentException when the file lies outside the paths
        // configured for that authority.
        return FileProvider.getUriForFile(AppInfo.appContext, AppUtil.getFileProviderAuthority(), file);
    }
}

/*
 * Gives JavaScript, as the native module "StorageTool", access to folders chosen in the system
 * document picker, and copies content Uris into local files. The two request methods start the
 * picker through fileUriUtils and park their promise. The listener registered in the constructor
 * passes each activity result to savePermission, which takes a persistable read/write grant on the
 * chosen tree and resolves that promise. getFiles and syncFile reach the granted tree through
 * DocumentFile, and copyFile and Uri2Local stream bytes in 8192-byte chunks.
 */
package com.velritec.storage;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.priratra.globallibs.file.FileUtil;
import com.velritec.voicer.storage.fileUriUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.FileNameMap;
import java.net.URLConnection;

public class StorageTool extends ReactContextBaseJavaModule {

    private ReactApplicationContext reactContext;

    static final int REQUEST_CODE_FOR_DIR = 0x70;

    /**
     * Holds the promise of the latest picker request until savePermission answers and clears it. A
     * second request made before the result arrives replaces it, so only the latest caller is
     * answered.
     */
    private Promise requestPermissionPromise;

    public StorageTool(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // mActivityEventListener is already set at this point, because field initializers run
        // before the constructor body. Without this registration, picker results never reach
        // savePermission.
        reactContext.addActivityEventListener(mActivityEventListener);
    }

    @Override
    public String getName() {
        return "StorageTool";
    }


    @ReactMethod
    public void requestStoragePermission(String folder, Promise promise) {
        fileUriUtils.startFor(folder, reactContext.getCurrentActivity(), REQUEST_CODE_FOR_DIR);
        // The promise is not resolved here; the answer comes later from savePermission, when the
        // picker returns.
        requestPermissionPromise = promise;
    }

    @ReactMethod
    public void requestRootStoragePermission(Promise promise) {
        fileUriUtils.startForRoot(reactContext.getCurrentActivity(), REQUEST_CODE_FOR_DIR);
        requestPermissionPromise = promise;
    }

    @ReactMethod
    public void hasRootStoragePermission(Promise promise) {
        boolean res = fileUriUtils.isGrantForRoot(reactContext);
        promise.resolve(res);
    }


    @ReactMethod
    public void getFiles(String folder, Promise promise) {
        DocumentFile doc = fileUriUtils.getDoucmentTree(reactContext, folder);
        DocumentFile files[] = doc.listFiles();
        WritableArray arr = Arguments.createArray();

        for (int i = 0; i < files.length; ++i) {
            DocumentFile file = files[i];
            WritableMap map = Arguments.createMap();
            map.putString("name", file.getName());
            // getPath drops the scheme and authority, so JavaScript gets only the path part of
            // each document Uri, not a Uri string.
            map.putString("uri", file.getUri().getPath());
            arr.pushMap(map);
        }
        promise.resolve(arr);
    }

    @ReactMethod
    public void syncFile(String uripath, String dstpath, Promise promise) {
        DocumentFile df = fileUriUtils.getDoucmentFile(reactContext, uripath);
        Uri uri = df.getUri();
        File dstfile = new File(dstpath);

        try {
            copyFile(reactContext, uri, dstfile);
            promise.resolve(dstpath);
        } catch (Exception e) {
            // Any failure from copyFile, including a missing stream, rejects with code "err" and
            // the exception message. Success resolves with dstpath as it was passed in, not the
            // absolute path that copyFile returns.
            promise.reject("err", e.getMessage());
        }
    }

    /**
     * Streams the content of the Uri into destFile, which FileOutputStream creates or truncates,
     * and returns its absolute path. A resolver that gives no stream is reported as a
     * NullPointerException.
     */
    public static String copyFile(Context context, Uri uri, File destFile) throws IOException {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                throw new NullPointerException("Invalid input stream");
            }
            outputStream = new FileOutputStream(destFile);
            byte[] buffer = new byte[8192];
            int length;
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.close();
            inputStream.close();
            return destFile.getAbsolutePath();
        } catch (Exception e) {
            // Release the streams before passing the failure on
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ignored) {
            }
            // Rethrows the same exception. The try block can throw only IOException or unchecked
            // exceptions, so the throws IOException clause is enough.
            throw e;
        }
    }

    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override public void onActivityResult(
                Activity activity,
                int requestCode,
                int resultCode,
                Intent data) {
            savePermission(requestCode, data);
        }
    };

    /**
     * Only results for REQUEST_CODE_FOR_DIR that carry a tree Uri are handled. If the picker
     * returns no data, the pending promise resolves null.
     */
    public void savePermission(int requestCode, Intent data) {

        if (requestCode != StorageTool.REQUEST_CODE_FOR_DIR){
            return;
        }
        if (data == null){
            // The picker was cancelled: the request answers null.
            if (this.requestPermissionPromise != null){
                this.requestPermissionPromise.resolve(null);
                this.requestPermissionPromise = null;
            }
            return;
        }
        Uri treeUri = data.getData();

        if (treeUri == null) {
            // Without a Uri, nothing is granted and the pending promise stays stored.
            return;
        }

        int takeFlags = 0;
        if (requestCode == REQUEST_CODE_FOR_DIR) {
            takeFlags = data.getFlags();
        }

        ContentResolver resolver = reactContext.getContentResolver();
        // Only the read and write grant bits are kept, since those are what
        // takePersistableUriPermission accepts. The persisted grant keeps access to the tree after
        // the app restarts.
        takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        resolver.takePersistableUriPermission(treeUri, takeFlags);

        if (this.requestPermissionPromise != null){
            this.requestPermissionPromise.resolve(data.getDataString());
            this.requestPermissionPromise = null;
        }

    }


    /**
     * Copies the content into the app cache directory under the name reported for the Uri. Returns
     * that path, or null on an IOException, when the resolver gives no stream, or when the name
     * would resolve outside the cache.
     */
    public static String Uri2Local(Activity act, Uri fileuri) {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            String nm = FileUtil.getFileInfo(fileuri).name;
            File cacheDir = act.getApplicationContext().getCacheDir();
            String dstpath = cacheDir.getAbsolutePath() + "/" + nm;
            File outputFile = new File(dstpath);
            // The name comes from the info reported for the Uri and may hold path segments.
            // Comparing canonical paths rejects a name such as "../x" that would land outside the
            // cache directory.
            if (!isInsideDir(cacheDir, outputFile)) {
                return null;
            }
            inputStream = act.getContentResolver().openInputStream(fileuri);
            if (inputStream == null) {
                return null;
            }
            outputStream = new FileOutputStream(outputFile);
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            inputStream.close();
            outputStream.close();
            return dstpath;
        } catch (IOException e) {
            // Only an IOException, including one from isInsideDir, becomes a null result; other
            // exceptions still propagate after finally closes the streams.
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            } catch (IOException ignored) {
            }
        }
        return null;
    }


    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            // The trailing separator stops sibling prefixes from matching: with base
            // "/data/cache/", a file at "/data/cache2/f" fails, and so does the directory itself.
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    public static String getMimeType(File f) {
        FileNameMap fnMap = URLConnection.getFileNameMap();
        // The type is looked up by file extension only; an unknown extension gives null.
        return fnMap.getContentTypeFor(f.getName());
    }
}

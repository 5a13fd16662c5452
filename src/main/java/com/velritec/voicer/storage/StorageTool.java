/*
 * Gives React Native access to folders chosen by the user. JavaScript asks for a folder or for the
 * storage root, the activity result comes back through the listener registered in the constructor,
 * and savePermission persists the granted URI and resolves the stored promise with it. Later calls
 * list a folder's children or copy one document to a local file path through the content resolver.
 * Only one folder request can be pending at a time, because each new request replaces the stored
 * promise.
 */
package com.velritec.voicer.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StorageTool extends ReactContextBaseJavaModule {

    //选择文件夹的选择码
    static final int REQUEST_CODE_FOR_DIR = 112;
    private ReactApplicationContext reactContext;
    /**
     * Held between a folder request and its activity result, and cleared once it is resolved.
     */
    private Promise requestPermissionPromise;

    public StorageTool(@Nullable ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // mActivityEventListener is a field initializer, which runs before this line, so it is
        // already non-null when registered.
        reactContext.addActivityEventListener(mActivityEventListener);
    }

    @ReactMethod
    public void requestStoragePermission(String path, final Promise promise) {
        fileUriUtils.startFor(path, reactContext.getCurrentActivity(), REQUEST_CODE_FOR_DIR);
        // Stored after the launch; the result only arrives later through onActivityResult, so the
        // promise is in place by then.
        requestPermissionPromise = promise;
    }

    /**
     * 请求外部存储根目录
     */
    @ReactMethod
    public void requestRootStoragePermission(final Promise promise) {
        fileUriUtils.startForRoot(reactContext.getCurrentActivity(), REQUEST_CODE_FOR_DIR);
        requestPermissionPromise = promise;
    }

    @ReactMethod
    public void hasRootStoragePermission(final Promise promise) {
        promise.resolve(fileUriUtils.isGrantForRoot(reactContext));
    }

    @ReactMethod
    public void getFiles(String uripath, final Promise promise) {
        DocumentFile df = fileUriUtils.getDoucmentTree(reactContext, uripath);
        DocumentFile[] files = df.listFiles();
        WritableArray result = Arguments.createArray();
        for (int i = 0; i < files.length; i++) {
            DocumentFile file = files[i];
            WritableMap f = Arguments.createMap();
            f.putString("name", file.getName());
            // Only the path part of the URI is returned, without scheme or authority, unlike the
            // full string that savePermission resolves with.
            f.putString("uri", file.getUri().getPath());
            result.pushMap(f);
        }
        promise.resolve(result);
    }

    @ReactMethod
    public void syncFile(String suri, String dpath, final Promise promise) {
        DocumentFile df = fileUriUtils.getDoucmentFile(reactContext, suri);
        Uri fileUri = df.getUri();
        File dest = new File(dpath);
        try {
            // Any copy failure, including an unreadable source, rejects with code "err" and the
            // exception message; success resolves with the destination path that was passed in.
            copyFile(reactContext, fileUri, dest);
        } catch (Exception e) {
            promise.reject("err", e.getMessage());
            return;
        }
        promise.resolve(dpath);
    }



    public static String copyFile(Context context, Uri sourceUri, File destFile) throws IOException {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(sourceUri);
            // openInputStream can return null; turning that into an exception sends it through the
            // cleanup and rethrow below.
            if (inputStream == null) {
                throw new NullPointerException("Invalid input stream");
            }
            outputStream = new FileOutputStream(destFile);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the stream, which ends the loop; a 2500-byte file
            // takes three passes that write 1024, 1024 and 452 bytes.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.close();
            inputStream.close();
            return destFile.getAbsolutePath();
        } catch (Exception e) {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException closeError) {
                // Ignore
            }
            // Both streams are closed before the rethrow, and close errors are ignored so that the
            // original exception reaches the caller.
            throw e;
        }
    }


    /**
     * Handles only folder-picker results that carry a URI, or none when the picker was cancelled.
     * The result code is not checked.
     */
    public void savePermission(int requestCode, Intent data) {
        // Results for any other request code are ignored here.
        if(requestCode != REQUEST_CODE_FOR_DIR) return;

        if(data == null) {
            // The picker was cancelled: the request answers null.
            if(requestPermissionPromise != null) {
                requestPermissionPromise.resolve(null);
                requestPermissionPromise = null;
            }
            return;
        }

        //申请文件夹权限
        Uri uri = data.getData();
        if(uri == null) {
            return;
        }


        if(requestCode == REQUEST_CODE_FOR_DIR) {
            // Only the read and write grant bits of the result are kept, the flags
            // takePersistableUriPermission accepts; persisting the grant keeps access across app
            // restarts.
            int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            reactContext.getContentResolver().takePersistableUriPermission(uri, takeFlags);
            if(requestPermissionPromise != null) {
                // Resolves with the full URI string of the chosen folder.
                requestPermissionPromise.resolve(data.getDataString());
                requestPermissionPromise = null;
            }
        }

    }


    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
            // resultCode is dropped; savePermission decides from the request code and the intent
            // alone.
            savePermission(requestCode, intent);
        }
    };


    @NonNull
    @Override
    public String getName() {
        // JavaScript reaches this module under this exact name.
        return "StorageTool";
    }
}

/*
 * Bridges a storage-permission check and request to JavaScript through promises.
 * checkSpecialPermission answers at once. requestSpecialPermission keeps its promise in a static
 * field and starts the request. The static onActivityResult later resolves that stored promise
 * with the outcome reported by FilePickerPermission.
 */
package com.velritec.filepicker;

import android.content.Intent;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import com.priratra.globallibs.permission.FilePickerPermission;

public class FilePickerModule extends ReactContextBaseJavaModule {
    /**
     * Static so the static onActivityResult can reach the current activity; each new module
     * instance overwrites it.
     */
    private static ReactApplicationContext reactContext;
    private static Promise permissionPromise;

    public FilePickerModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public String getName() {
        return "FilePickerModule";
    }

    @ReactMethod
    public void checkSpecialPermission(Promise promise) {
        promise.resolve(FilePickerPermission.hasRootStoragePermission(reactContext.getCurrentActivity()));
    }

    @ReactMethod
    public void requestSpecialPermission(Promise promise) {
        // Stored before the request starts so that a later activity result finds it; a newer
        // request replaces any older promise still waiting.
        permissionPromise = promise;
        FilePickerPermission.requestRootStoragePermission(
                reactContext.getCurrentActivity()
        );
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (permissionPromise == null) {
            return;
        }

        // Only results for the root storage request resolve the promise.
        if (requestCode != FilePickerPermission.REQUEST_CODE) {
            return;
        }

        boolean has = FilePickerPermission.onActivityResult(reactContext.getCurrentActivity(),
                requestCode,
                resultCode,
                data);
        permissionPromise.resolve(has);
    }

}

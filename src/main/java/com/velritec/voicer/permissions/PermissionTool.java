/*
 * Gives React Native JavaScript access to runtime permission requests through XXPermissions.
 * requestPermission asks for the given permissions on the current activity and resolves its
 * promise with a map holding ret. On a permanent denial the map also carries the denied
 * permissions and code 202, and on an ordinary denial it carries code 201. The permanently denied
 * list is kept so that a later startPermissionActivity call can open the settings page for those
 * permissions.
 */
package com.velritec.voicer.permissions;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.List;

public class PermissionTool extends ReactContextBaseJavaModule {

    /**
     * Sent to JavaScript as the code entry, as strings and not as numbers.
     */
    static final String REQUEST_FAILED_CODE = "201"; //申请失败
    static final String REQUEST_NEVER_CODE = "202"; //永久拒绝
    private ReactApplicationContext reactContext;

    public PermissionTool(@Nullable ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }
    /**
     * Set only on a permanent denial and null until then; startPermissionActivity passes it on
     * unchanged.
     */
    private List<String> lastDenyPermissions;

    @ReactMethod
    public void requestPermission(ReadableArray permissions, final Promise promise) {

        // Copies the ReadableArray into a plain String array, the form passed to XXPermissions.
        String[] permissionArr = new String[permissions.size()];
        for(int i = 0 ; i < permissionArr.length ; i++) {
            permissionArr[i] = permissions.getString(i);
        }

        XXPermissions.with(reactContext.getCurrentActivity())
                .permission(permissionArr)
                .request(new OnPermissionCallback() {

                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        // The all flag is not read, so ret is true even when only some permissions
                        // were granted; permissions lists the granted ones.
                        WritableMap result = Arguments.createMap();
                        WritableArray array = Arguments.createArray();
                        for (String permission : permissions) {
                            array.pushString(permission);
                        }
                        result.putArray("permissions", array);
                        result.putBoolean("ret", true);
                        promise.resolve(result);
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        WritableMap result = Arguments.createMap();
                        if (never) {
                            WritableArray array = Arguments.createArray();
                            for (String permission : permissions) {
                                array.pushString(permission);
                            }

                            result.putArray("permissions", array);
                            lastDenyPermissions = permissions;
                            result.putBoolean("ret", false);
                            result.putString("code", REQUEST_NEVER_CODE);
                        } else {
                            // An ordinary denial sends no permission list and leaves
                            // lastDenyPermissions unchanged.
                            result.putBoolean("ret", false);
                            result.putString("code", REQUEST_FAILED_CODE);
                        }

                        promise.resolve(result);

                    }
                });
    }

    @ReactMethod
    public void startPermissionActivity(final Promise promise) {
        // The promise resolves right after the launch and does not wait for the user to come back
        // from settings.
        XXPermissions.startPermissionActivity(reactContext.getCurrentActivity(), lastDenyPermissions);
        promise.resolve(null);
    }

    @NonNull
    @Override
    public String getName() {
        // JavaScript reaches this module under this exact name.
        return "PermissionTool";
    }
}

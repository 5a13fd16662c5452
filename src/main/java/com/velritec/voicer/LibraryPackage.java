/*
 * Registers eight native modules with React Native, among them the storage, audio, permission and
 * analytics bridges, and supplies no native views. JavaScript reaches each module under the name
 * that its getName returns.
 */
package com.velritec.voicer;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.velritec.filepicker.FilePickerModule;
import com.velritec.libs.DDSTARModule;
import com.velritec.libs.RNAudioRecorderModule;
import com.velritec.libs.um.AnalyticsModule;
import com.velritec.voicer.ffmpeg.AudioLibraryModule;
import com.velritec.voicer.permissions.PermissionTool;
import com.velritec.voicer.storage.StorageTool;
import com.uiwjs.alipay.RNAlipayModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LibraryPackage implements ReactPackage{
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // This StorageTool comes from com.velritec.voicer.storage, not com.velritec.storage. A new
        // instance of every module is made for each context passed in.
        return Arrays.<NativeModule>asList(
                new AudioLibraryModule(reactContext),
                new StorageTool(reactContext),
                new FilePickerModule(reactContext),
                new DDSTARModule(reactContext),
                new RNAlipayModule(reactContext),
                new RNAudioRecorderModule(reactContext),
                new PermissionTool(reactContext),
                new AnalyticsModule(reactContext)
        );
    }

    //上面是创建Module（模块）
    //下面是创建UIManager（用于管理原生UI的操作）
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // An empty list means this package adds no native UI components, only the modules above.
        return Collections.emptyList();
    }
}

/*
 * Starts the app. On creation it sets up AppInfo, puts analytics and SDK objects into AppUtil's
 * static fields, then runs AppUtil's pre-init and init steps. The React host it exposes loads the
 * "index" bundle with three packages.
 */
package com.velritec.voicer;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.priratra.globallibs.AppInfo;
import com.priratra.globallibs.AppUtil;
import com.priratra.sdk.AnalyticsStub;
import com.priratra.sdk.CNSDKStub;
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage;

import java.util.Arrays;
import java.util.List;

/**
 * The app: sets AppInfo and the SDKs up and lists the React packages. React Native's native
 * libraries are loaded by the React instance, not here.
 */
public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support, such as the dev menu and bundle reloading, is on only in debug
            // builds.
            return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new AsyncStoragePackage(),
                    new LibraryPackage()
            );
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppInfo.init(this);
        // Both objects are assigned before preInitUM and initSDK run; the tests expect
        // AnalyticsStub to log "preInit" and then "init", in that order.
        AppUtil.appAnalytics = new AnalyticsStub();
        AppUtil.CNSDK = new CNSDKStub();
        AppUtil.preInitUM(this);
        AppUtil.initSDK();
    }
}

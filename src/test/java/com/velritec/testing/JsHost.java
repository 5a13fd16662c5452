/*
 * Builds a ReactApplicationContext for tests without running a JS engine. A proxy CatalystInstance
 * hands out a proxy device event emitter, and each emit call on it is appended to events. The
 * constructor then reads the app's React package list by reflection and creates each package's
 * modules on that context. module finds one by its getName, and events filters the recorded emits
 * by event name.
 */
package com.velritec.testing;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.shell.MainReactPackage;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays JS's part: creates the native modules through MainApplication's React host (React Native's
 * own core package aside) on a context whose CatalystInstance records the events they emit.
 */
public class JsHost {
    public final ReactApplicationContext context;
    public final List<NativeModule> modules = new ArrayList<>();
    /** Emitted events as {name, params}. */
    public final List<Object[]> events = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public JsHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        context = new ReactApplicationContext(app);
        Object emitter = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter.class},
                (p, m, a) -> {
                    // Only emit is recorded, as its event name and params.
                    if (m.getName().equals("emit")) events.add(new Object[]{a[0], a[1]});
                    return null;
                });
        Object catalyst = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{CatalystInstance.class},
                (p, m, a) -> m.getName().equals("getJSModule") ? emitter
                        : m.getReturnType() == boolean.class ? false : null);
        // The private field is set directly so that getJSModule on this context reaches the proxy.
        Field f = ReactContext.class.getDeclaredField("mCatalystInstance");
        f.setAccessible(true);
        f.set(context, catalyst);

        ReactNativeHost host = ((ReactApplication) app).getReactNativeHost();
        // getPackages is protected on ReactNativeHost, so it is called by reflection.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        for (ReactPackage p : (List<ReactPackage>) getPackages.invoke(host)) {
            // React Native's core package is skipped.
            if (p instanceof MainReactPackage) continue;
            if (p instanceof TurboReactPackage) {
                TurboReactPackage tp = (TurboReactPackage) p;
                // A TurboReactPackage makes its modules by name, so each listed name is fetched.
                for (String name : tp.getReactModuleInfoProvider().getReactModuleInfos().keySet()) {
                    modules.add(tp.getModule(name, context));
                }
            } else {
                modules.addAll(p.createNativeModules(context));
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        for (NativeModule m : modules) {
            if (m.getName().equals(name)) return (T) m;
        }
        // An unknown name fails the test.
        throw new AssertionError("no module " + name);
    }

    /** The params of each event emitted under name, in order. */
    public List<ReadableMap> events(String name) {
        List<ReadableMap> list = new ArrayList<>();
        for (Object[] e : events) {
            if (name.equals(e[0])) list.add((ReadableMap) e[1]);
        }
        return list;
    }
}

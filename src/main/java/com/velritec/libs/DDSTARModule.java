package com.velritec.libs;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * The app's own module, exposed to JavaScript as "DDSTARModule"; it offers no methods.
 */
public class DDSTARModule extends ReactContextBaseJavaModule {

    public DDSTARModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "DDSTARModule";
    }
}

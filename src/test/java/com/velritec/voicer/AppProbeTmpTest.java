package com.velritec.voicer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppProbeTmpTest {
    @Test
    public void probe() {
        java.io.PrintStream err = System.err;
        System.setErr(new java.io.PrintStream(err) {
            @Override public void println(String s) { if (s != null && s.contains("Invalid ID")) new Throwable("HERE").printStackTrace(err); super.println(s); }
            @Override public void write(byte[] b, int o, int l) { String s = new String(b, o, l); if (s.contains("Invalid ID")) new Throwable("HERE").printStackTrace(err); super.write(b, o, l); }
        });
        Robolectric.buildActivity(LaunchActivity.class).setup();
    }
}

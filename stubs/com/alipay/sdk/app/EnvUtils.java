// Stand-in for the Alipay SDK's EnvUtils (com.alipay.sdk.app): keeps the chosen environment.
package com.alipay.sdk.app;

public class EnvUtils {
    public enum EnvEnum { ONLINE, SANDBOX }

    static EnvEnum env = EnvEnum.ONLINE;

    public static void setEnv(EnvEnum e) {
        env = e;
    }
}

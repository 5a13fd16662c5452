/*
 * Holds login-related helpers built on MainMgr's login state and user info: a version string for
 * display, a registered check, and wx and phone login flows. Each login method records the calling
 * activity in currentLoginActivity, rejects the attempt when the user is already registered, and
 * then chooses between binding the account and logging in fresh, depending on whether a session
 * exists. Results and failures go to the given listener, with failures passed as string resource
 * ids or the underlying reason.
 */
package com.priratra.globallibs.business;

import androidx.appcompat.app.AppCompatActivity;

import com.priratra.globallibs.AppInfo;
import com.priratra.globallibs.AppUtil;
import com.priratra.globallibs.R;
import com.priratra.globallibs.listener.IGetDataListener;
import com.priratra.globallibs.listener.IPayLoginListener;

/**
 * 账户tmp管理类
 */
public class AccountMgr {

    private static AccountMgr _instance;
    /**
     * Set at the start of every login call, before any checks, so it keeps the last activity that
     * attempted a login even if that attempt failed.
     */
    public AppCompatActivity currentLoginActivity;


    public static AccountMgr getInstance() {
        if (_instance == null) {
            _instance = new AccountMgr();
        }
        return _instance;
    }

    /**
     * 获取底部版本号
     */
    public String getBottomVersion() {
        // Built as name.version.channel. with a user suffix. For example, a logged-out user gives
        // "app.1.ch..", and visitor uid 42 gives "app.1.ch.42.visitor".
        String bottomVersion = AppInfo.appName + "." + AppInfo.appVersion + "." + AppInfo.appChannel + ".";
        if (!MainMgr.getInstance().isLogin()) {
            bottomVersion += ".";
        } else {
            if (MainMgr.getInstance().getUserinfo().isVisitor()) {
                bottomVersion += MainMgr.getInstance().getUserinfo().uid + ".visitor";
            } else {
                bottomVersion += MainMgr.getInstance().getUserinfo().uid;
            }
        }
        return bottomVersion;
    }


    /**
     * 当前用户是否注册了
     */
    public boolean isRegistered() {
        // Being logged out counts as unregistered; a logged-in user counts only if they are not a
        // visitor.
        if (!MainMgr.getInstance().isLogin()) {
            return false;
        }
        return !MainMgr.getInstance().getUserinfo().isVisitor();
    }

    /**
     * 微信登录 v2
     */
    public void WXLoginV2(AppCompatActivity act, IGetDataListener<Boolean> listener) {
        currentLoginActivity = act;

        // This check uses MainMgr's own isRegistered, not the method above.
        if (MainMgr.getInstance().isRegistered()) {
            // 用户已经注册，不允许使用其他账号登录
            listener.onFailure(R.string.user_already_registered);
            return;
        }

        if (!AppUtil.CNSDK.hasWx()) {
            // 没有安装微信
            listener.onFailure(R.string.wechat_not_installed);
            return;
        }

        // 调用微信登录
        AppUtil.CNSDK.wxlogin(new IPayLoginListener() {
            @Override
            public void onSuccess(Object dataObj) {
                // The success payload is cast to the wx authorization code, which MainMgr then
                // exchanges to bind or log in.
                String code = (String) dataObj;
                if (MainMgr.getInstance().isLogin()) {
                    // 如果当前是游客登陆，则执行账号绑定
                    MainMgr.getInstance().wxBindLogin(code, listener);
                } else {
                    // 如果当前未登陆，此时执行微信登陆
                    MainMgr.getInstance().wxLogin(code, listener);
                }
            }

            @Override
            public void onCancel(Object dataObj) {
                //微信登录取消
                listener.onFailure(R.string.wechat_login_user_cancel);
            }

            @Override
            public void onFailure(Object reasonObj) {
                listener.onFailure(reasonObj);
            }
        });
    }


    /**
     * 手机登录 v2
     */
    public void PhoneLoginV2(AppCompatActivity act, String phone, String vCode, IGetDataListener<Boolean> listener) {
        currentLoginActivity = act;
        if (MainMgr.getInstance().isRegistered()) {
            // 用户已经注册，不允许使用其他账号登录
            listener.onFailure(R.string.user_already_registered);
            return;
        }

        // After the registered check, any existing session is treated as a visitor session to
        // bind. Without a session, a normal phone login runs.
        if (MainMgr.getInstance().isLogin()) {
            // 如果当前是游客登陆，则执行账号绑定
            MainMgr.getInstance().phoneBindLogin(phone, vCode, listener);
        } else {
            // 如果当前是未登陆用户，则执行账号登录
            MainMgr.getInstance().phoneLogin(phone, vCode, listener);
        }
    }
}

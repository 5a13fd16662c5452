/*
 * Every login path hands MainService a wrapper from login, which saves the returned uid and token
 * and then calls requestUserInfo; the caller is told true only once that answer arrives and
 * userinfo is set. isLogin needs both the cached userinfo and a stored credential, so a saved
 * token alone counts as logged out until the user info is fetched again. checkLogin never reports
 * failure, because any error becomes false.
 */
package com.priratra.globallibs.business;

import com.priratra.globallibs.entity.UserInfoEntity;
import com.priratra.globallibs.listener.IExecListener;
import com.priratra.globallibs.listener.IGetDataListener;

import org.json.JSONObject;

/**
 * Public face of MainService for sign-in: logs in, keeps the credential and the user info.
 */
public class MainMgr {
    private static MainMgr _instance;

    // 当前用户信息，requestUserInfo 成功后才有
    UserInfoEntity userinfo;

    public static MainMgr getInstance() {
        if (_instance == null) {
            _instance = new MainMgr();
        }
        return _instance;
    }

    public boolean isLogin() {
        // After a restart the credential may be stored while userinfo is still null, which reads
        // as logged out here.
        return userinfo != null && MainService.getInstance().hasCredential();
    }

    public UserInfoEntity getUserinfo() {
        return userinfo;
    }

    public boolean isRegistered() {
        return AccountMgr.getInstance().isRegistered();
    }

    public void wxLogin(String code, IGetDataListener<Boolean> listener) {
        MainService.getInstance().wechatLogin(code, login(listener));
    }

    public void wxBindLogin(String code, IGetDataListener<Boolean> listener) {
        MainService.getInstance().wechatBindLogin(code, login(listener));
    }

    public void phoneLogin(String phone, String vCode, IGetDataListener<Boolean> listener) {
        MainService.getInstance().phoneLogin(phone, vCode, login(listener));
    }

    public void phoneBindLogin(String phone, String vCode, IGetDataListener<Boolean> listener) {
        MainService.getInstance().phoneBindLogin(phone, vCode, login(listener));
    }

    public void requestUserInfo(IGetDataListener<Boolean> listener) {
        MainService.getInstance().getUInfo(new IGetDataListener<UserInfoEntity>() {
            @Override
            public void onSuccess(UserInfoEntity dataObj) {
                // Only a successful fetch replaces userinfo; a failure keeps the previous value.
                userinfo = dataObj;
                listener.onSuccess(true);
            }

            @Override
            public void onFailure(Object reasonObj) {
                listener.onFailure(reasonObj);
            }
        });
    }

    /**
     * true once someone is logged in: a stored credential is checked, and with none a visitor
     * logs in by the device's uuid.
     */
    public void checkLogin(IExecListener<Boolean> listener) {
        if (isLogin()) {
            listener.onSuccess(true);
            return;
        }
        IGetDataListener<Boolean> done = new IGetDataListener<Boolean>() {
            @Override
            public void onSuccess(Boolean dataObj) {
                listener.onSuccess(true);
            }

            @Override
            public void onFailure(Object reasonObj) {
                // A failed login or fetch is answered as onSuccess(false), so callers of
                // checkLogin only branch on the boolean.
                listener.onSuccess(false);
            }
        };
        // A saved credential is tried by fetching the user info with it; without one, a visitor
        // session is created from the device uuid.
        if (MainService.getInstance().hasCredential()) {
            requestUserInfo(done);
        } else {
            MainService.getInstance().uuidLogin(login(done));
        }
    }

    public void getSmsCode(String phone, IGetDataListener<String> listener) {
        MainService.getInstance().getSmsCode(phone, listener);
    }

    public void bindPhone(String phone, String vCode, IGetDataListener listener) {
        MainService.getInstance().bindPhone(phone, vCode, listener);
    }

    // 保存登录返回的凭证，再拉取用户信息
    private IGetDataListener<JSONObject> login(IGetDataListener<Boolean> listener) {
        return new IGetDataListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject dataObj) {
                JSONObject data = dataObj.optJSONObject("data");
                // optInt and optString give 0 and an empty string when the keys are missing, and
                // those values are then saved as the credential.
                MainService.getInstance().updateCredential(data.optInt("uid"), data.optString("token"));
                requestUserInfo(listener);
            }

            @Override
            public void onFailure(Object reasonObj) {
                listener.onFailure(reasonObj);
            }
        };
    }
}

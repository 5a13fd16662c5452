/*
 * Wraps MainService payment, SKU, consumption and order calls and chains them with the
 * AppUtil.CNSDK payment SDK and the account checks in AccountMgr and MainMgr. A WeChat or Alipay
 * purchase runs in order: make sure the user is logged in, ask MainService to create the order,
 * hand the returned order data to the SDK, then refresh user info through MainMgr and pass that
 * refresh result to the caller. Order errors, SDK cancels and SDK failures all go to the caller's
 * onFailure. initSku fills the shared skuList cache that getSkuList and getSkuInfo read, so it
 * must have succeeded before either is called.
 */
package com.priratra.globallibs.business;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import com.priratra.globallibs.AppUtil;
import com.priratra.globallibs.entity.GoogleOrderInfoEntity;
import com.priratra.globallibs.entity.SkuInfoEntity;
import com.priratra.globallibs.event.AppEvent;
import com.priratra.globallibs.listener.IDialogListener;
import com.priratra.globallibs.listener.IGetDataListener;
import com.priratra.globallibs.listener.IPayLoginListener;
import com.priratra.globallibs.ui.dialog.PhoneBindDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayMgr {
    /**
     * Created on the first getInstance call and reused afterwards, so the skuList cache lives as
     * long as this one instance.
     */
    private static PayMgr _instance;

    public static PayMgr getInstance() {
        if (_instance == null) {
            _instance = new PayMgr();
        }
        return _instance;
    }

    /**
     * 购买次数单位功能 微信支付
     *
     * @param price  订单金额
     * @param skuid  使用的SKU的编号
     * @param listen 支付结果
     */
    public void wxPay(String price, String skuid, IGetDataListener listen) {
        MainService.getInstance().wxPay(price, skuid, listen);
    }

    /**
     * 购买次数单位功能 支付宝支付
     *
     * @param price  订单金额
     * @param skuid  使用的SKU的编号
     * @param listen 支付结果
     */
    public void aliPay(String price, String skuid, IGetDataListener listen) {
        MainService.getInstance().aliPay(price, skuid, listen);
    }

    /**
     * 购买次数单位功能 支付宝支付
     *
     * @param price  订单金额
     * @param skuid  使用的SKU的编号
     * @param listen 支付结果
     */
    public void aliPayZB(String price, String skuid, IGetDataListener listen) {
        MainService.getInstance().aliPayZB(price, skuid, listen);
    }

    /**
     * Picks the Alipay order route by paytype: 2 goes to aliPay, and any other value, such as 1 or
     * 0, goes to aliPayZB.
     */
    public void aliPay(int paytype, String price, String skuid, IGetDataListener listen) {
        if (paytype == 2) {
            MainService.getInstance().aliPay(price, skuid, listen);
        } else {
            MainService.getInstance().aliPayZB(price, skuid, listen);
        }
    }

    /**
     * Logs in through WeChat first when the account is not registered, so the order is only
     * created for a logged-in user.
     */
    public void wxBind2Pay(AppCompatActivity activity, String price, String skuid, IGetDataListener listener) {
        if (AccountMgr.getInstance().isRegistered()) {
            __wxBind2Pay(price, skuid, listener);
        } else {
            // A failed or refused login ends the flow here; no order is created and the login
            // failure reaches the caller.
            AccountMgr.getInstance().WXLoginV2(activity, new IGetDataListener<Boolean>() {
                @Override
                public void onSuccess(Boolean dataObj) {
                    __wxBind2Pay(price, skuid, listener);
                }

                @Override
                public void onFailure(Object reasonObj) {
                    listener.onFailure(reasonObj);
                }
            });
        }
    }

    /**
     * Creates the WeChat order on the server, then passes the server's whole JSON answer to the
     * SDK to open the payment.
     */
    private void __wxBind2Pay(String price, String skuid, IGetDataListener listener) {
        wxPay(price, skuid, new IGetDataListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject dataObj) {
                AppUtil.CNSDK.wxpay(dataObj, new IPayLoginListener() {
                    @Override
                    public void onSuccess(Object dataObj) {
                        // After payment the caller receives the result of the user info refresh,
                        // not the SDK result, so balances are current when it is called back.
                        MainMgr.getInstance().requestUserInfo(listener);
                    }

                    @Override
                    public void onCancel(Object dataObj) {
                        // A user cancel is reported as a failure, so callers cannot tell cancel
                        // from error except by the object passed.
                        listener.onFailure(dataObj);
                    }

                    @Override
                    public void onFailure(Object reasonObj) {
                        listener.onFailure(reasonObj);
                    }
                });
            }

            @Override
            public void onFailure(Object reasonObj) {
                listener.onFailure(reasonObj);
            }
        });
    }

    /**
     * Unlike the WeChat flow, an unregistered user is sent through MainMgr.checkLogin, and a false
     * result fails at once with a fixed message.
     */
    public void aliPay2Bind(Activity activity, int paytype, String price, String skuid, IGetDataListener listener) {
        if (AccountMgr.getInstance().isRegistered()) {
            __aliPay2Bind(activity, paytype, price, skuid, listener);
        } else {
            MainMgr.getInstance().checkLogin((b) -> {
                if (!b) {
                    listener.onFailure("请先登录");
                } else {
                    __aliPay2Bind(activity, paytype, price, skuid, listener);
                }
            });
        }
    }

    /**
     * Creates the Alipay order through the paytype router, then pays with the SDK and refreshes
     * user info before calling back.
     */
    private void __aliPay2Bind(Activity activity, int paytype, String price, String skuid, IGetDataListener listener) {
        aliPay(paytype, price, skuid, new IGetDataListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject params) {
                // Only the string under "data" of the order answer goes to the SDK; a missing key
                // gives an empty string.
                String s = params.optString("data");
                AppUtil.CNSDK.alipay(activity, s, new IPayLoginListener() {
                    @Override
                    public void onSuccess(Object payRet) {
                        // Registration is checked again after payment because the user may still
                        // be unbound; an unbound user is offered the phone bind dialog, and both
                        // skipping and binding lead to the same refresh.
                        if (AccountMgr.getInstance().isRegistered()) {
                            //已经绑定了就直接更新数据后回调
                            MainMgr.getInstance().requestUserInfo(listener);
                        } else {
                            //绑定一下来
                            PhoneBindDialog.getInstance().showDialog(activity, new IDialogListener() {
                                @Override
                                public void onCancel() {
                                    //不绑定可以直接更新数据后回调
                                    MainMgr.getInstance().requestUserInfo(listener);
                                }

                                @Override
                                public void onOK() {
                                    //绑定了更新数据后回调
                                    MainMgr.getInstance().requestUserInfo(listener);
                                }

                                @Override
                                public void onFailed(Object err) {
                                    //操作失败就回调
                                    listener.onFailure(err);
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancel(Object dataObj) {
                        listener.onFailure(dataObj);
                    }

                    @Override
                    public void onFailure(Object reasonObj) {
                        listener.onFailure(reasonObj);
                    }
                });
            }

            @Override
            public void onFailure(Object reasonObj) {
                listener.onFailure(reasonObj);
            }
        });
    }


    /**
     * Cached SKU list, null until initSku gets a server answer; package-private and replaced
     * wholesale on each fetch.
     */
    List<SkuInfoEntity> skuList;

    /**
     * Calls back true straight from the cache when it holds at least one SKU; otherwise fetches
     * the SKUs for skuidList and rebuilds the cache before calling back.
     */
    public void initSku(int[] skuidList, IGetDataListener<Boolean> listener) {
        // An empty cached list counts as not loaded, so a server answer with no SKUs makes every
        // later call fetch again.
        if (skuList != null && skuList.size() > 0) {
            listener.onSuccess(true);
        } else {
            MainService.getInstance().getSkuList(skuidList, new IGetDataListener<JSONObject>() {
                @Override
                public void onSuccess(JSONObject dataObj) {
                    JSONArray array = dataObj.optJSONArray("data");
                    // A fresh list is built rather than appended to, so a refetch never duplicates
                    // entries.
                    skuList = new ArrayList<>();

                    for (int i = 0; i < array.length(); i++) {
                        // Each element of the "data" array becomes one SkuInfoEntity, kept in
                        // server order.
                        SkuInfoEntity entity = new SkuInfoEntity(array.optJSONObject(i));
                        skuList.add(entity);
                    }
                    listener.onSuccess(true);
                }

                @Override
                public void onFailure(Object reasonObj) {
                    listener.onFailure(reasonObj);
                }
            });
        }
    }

    /**
     * 获取SKU列表缓存
     * @return SKU列表
     */
    public List<SkuInfoEntity> getSkuList(int type){
        // Returns a new list holding the cached entities whose type equals the argument, in cache
        // order; no match gives an empty list, and changing the returned list leaves the cache
        // alone.
        List<SkuInfoEntity> list = new ArrayList<>();
        for (int i = 0; i < skuList.size(); i++) {
            SkuInfoEntity entity = skuList.get(i);
            if (entity.type==type){
                list.add(entity);
            }
        }
        return list;
    }
    /**
     * 根据skuid获取SKU信息
     * @return SKU信息
     */
    public SkuInfoEntity getSkuInfo(int skuid) {
        // Linear scan returning the first cached entity whose id matches, or null when none does.
        for (int i = 0; i < skuList.size(); i++) {
            SkuInfoEntity entity = skuList.get(i);

            if (entity.id==skuid){
                return entity;
            }
        }
        return null;
    }

    /**
     * 获取消费统计
     * @param listener 结果监听
     */
    public void GetConsumeStat(IGetDataListener<JSONObject> listener) {
        // Passes the server's consumption statistics through unchanged.
        MainService.getInstance().getConsumeStat(new IGetDataListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject dataObj) {
                listener.onSuccess(dataObj);
            }

            @Override
            public void onFailure(Object reasonObj) {
                listener.onFailure(reasonObj);
            }
        });
    }

    /**
     * 消费SKU
     * @param consume_num 消费整数个单位功能
     * @param listener 结果监听
     */
    public void consumeSku(String consume_num, IGetDataListener<JSONObject> listener) {
        // The unit count is sent as a string, as given, and the server answer is passed through
        // unchanged.
        MainService.getInstance().ConsumeSku(consume_num, new IGetDataListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject dataObj) {
                listener.onSuccess(dataObj);
            }

            @Override
            public void onFailure(Object reasonObj) {
                listener.onFailure(reasonObj);
            }
        });
    }

    /**
     * SKU退款
     * @param refund_num 退款整数个单位功能
     * @param skuid 退款的SKUID
     * @param listener 结果监听
     */
    public void consumeRefund(String refund_num,String skuid,IGetDataListener<JSONObject> listener) {
        // Returns the given number of units for the given SKU id; both go to the server as
        // strings.
        MainService.getInstance().ConsumeRefund(refund_num, skuid, new IGetDataListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject dataObj) {
                listener.onSuccess(dataObj);
            }

            @Override
            public void onFailure(Object reasonObj) {
                listener.onFailure(reasonObj);
            }
        });
    }

    /**
     * 获取交易记录
     * @param listener 结果监听
     */
    public void getCListOrder(IGetDataListener listener) {
        // Untyped pass-through of the server's order list answer.
        MainService.getInstance().getListOrder(new IGetDataListener() {
            @Override
            public void onSuccess(Object dataObj) {
                listener.onSuccess(dataObj);
            }

            @Override
            public void onFailure(Object reasonObj) {
                listener.onFailure(reasonObj);
            }
        });
    }
    /**
     * A null order succeeds at once with a null Boolean and no server call; otherwise the order is
     * wrapped in a one-element list and synced by the list version.
     */
    public void syncGoogleOrder(GoogleOrderInfoEntity order, IGetDataListener<Boolean> listener) {
        if (order==null){
            listener.onSuccess(null);
        }
        else {
            List<GoogleOrderInfoEntity> list = new ArrayList<>();
            list.add(order);
            syncGoogleOrder(list,listener);
        }
    }
    /**
     * google订单同步
     * @param orderlist google订单列表
     */
    public void syncGoogleOrder(List<GoogleOrderInfoEntity> orderlist, IGetDataListener<Boolean> listener) {
        // An empty list also succeeds with null rather than true, so callers must treat null as
        // nothing to sync.
        if (orderlist.size() <= 0) {
            listener.onSuccess(null);
        } else {
            // The sync result itself is not passed on; success waits for a user info refresh that
            // follows it.
            MainService.getInstance().googleOrderSync(orderlist, new IGetDataListener() {
                @Override
                public void onSuccess(Object dataObj) {
                    //强制刷新一次余额信息
                    MainMgr.getInstance().requestUserInfo(new IGetDataListener<Boolean>() {
                        @Override
                        public void onSuccess(Boolean dataObj) {
                            // The app event 20001 is sent only after the refresh succeeds; if the
                            // refresh fails the caller gets a failure even though the server sync
                            // already went through.
                            AppEvent.getInstance().send(20001);
                            listener.onSuccess(true);
                        }

                        @Override
                        public void onFailure(Object reasonObj) {
                            listener.onFailure(reasonObj);
                        }
                    });
                }

                @Override
                public void onFailure(Object reasonObj) {
                    listener.onFailure(reasonObj);
                }
            });
        }
    }
}

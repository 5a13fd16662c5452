/*
 * Shows a web page, such as the agreement or privacy link from AppInfo, in a full-screen dialog
 * with a title and a close image. One shared H5Dialog keeps one Dialog per activity. A call from
 * the same activity reuses it, and a call from a different activity builds a new one. A lifecycle
 * observer drops both references when that activity is destroyed. Each call inflates a fresh
 * layout, sizes it to the display and loads the URL.
 */
package com.priratra.globallibs.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.priratra.globallibs.AppInfo;
import com.priratra.globallibs.R;
import com.priratra.globallibs.misc.HelperFunc;
import com.priratra.globallibs.ui.UIUtil;

public class H5Dialog {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static H5Dialog instance;
    private Dialog h5Dialog;
    /**
     * Activity the current h5Dialog belongs to, compared by identity to decide whether to reuse
     * it.
     */
    private Activity activity;

    public static H5Dialog getInstance() {
        if (instance == null) {
            instance = new H5Dialog();
        }
        return instance;
    }

    /**
     * 展示WebView 弹窗
     */
    public void showDialog(Activity context, String url, int title) {
        // When the activity is the same, the existing dialog is shown at once, but its content
        // below is still replaced, and show runs again at the end.
        if (activity != null && activity == context) {
            //活动没有变化，继续使用
            h5Dialog.show();
        } else {
            activity = context;
            //活动变化了，需要重新创建对话框
            h5Dialog = new Dialog(context, R.style.full_screen_dialog);
            // Both are let go when that activity is destroyed, so it can be freed.
            if (context instanceof LifecycleOwner) {
                Lifecycle lifecycle = ((LifecycleOwner) context).getLifecycle();
                lifecycle.addObserver((LifecycleEventObserver) (owner, event) -> {
                    // The identity check keeps an older activity's destruction from clearing a
                    // dialog that belongs to a newer activity.
                    if (event == Lifecycle.Event.ON_DESTROY && activity == context) {
                        activity = null;
                        h5Dialog = null;
                    }
                });
            }
        }

        // 获取布局文件
        ViewGroup dialogView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.h5_dialog, null, false);

        // 设置对话框的内容
        h5Dialog.setContentView(dialogView);

        // 设置宽度和高的等尺寸
        ViewGroup.LayoutParams params = dialogView.getLayoutParams();
        // Sizes the view to the full display in pixels; for example, a 1080 x 2340 display gives a
        // 1080 x 2340 view.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        params.width = dm.widthPixels;
        params.height = dm.heightPixels;
        dialogView.setLayoutParams(params);

        // 设置对话框的底部弹出效果
        h5Dialog.getWindow().setGravity(Gravity.BOTTOM);

        // 设置点击对话框之外不关闭对话框
        h5Dialog.setCanceledOnTouchOutside(false);

        // 获取布局中的控件
        WebView webView = dialogView.findViewById(R.id.webView);
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        ImageView img = dialogView.findViewById(R.id.img_log_dialog);
        TextView tv_head = dialogView.findViewById(R.id.tv_head);
        // title is a string resource id, so it is set through setText(int).
        tv_head.setText(title);


        // 加载链接
        webView.loadUrl(url);
        h5Dialog.show();
        img.setOnClickListener(v -> {
            UIUtil.closeDialog(h5Dialog);
        });

        HelperFunc.secureWebview(webView);
    }

    /**
     * 展示用户协议
     */
    public void showAgreement(Activity activity) {
        String url = AppInfo.getAgreementLink();
        // Nothing is shown when no agreement link is available.
        if (url == null) return;
        showDialog(activity, url, R.string.user_agreement);
    }

    /**
     * 展示隐私政策
     */
    public void showPrivacy(Activity activity) {
        String url = AppInfo.getPrivacyLink();
        // Nothing is shown when no privacy link is available.
        if (url == null) return;
        showDialog(activity, url, R.string.privacy_policy);
    }
}

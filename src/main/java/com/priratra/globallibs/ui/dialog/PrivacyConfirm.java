/*
 * Builds the consent screen from the privacy_confirm layout. It shows the app icon and name, and
 * links that open the agreement and privacy pages through H5Dialog. It adds one inflated row per
 * PermissionItem with its title and tip. Back and outside touch cannot cancel the dialog, so only
 * Agree or Disagree end it.
 */
package com.priratra.globallibs.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priratra.globallibs.AppInfo;
import com.priratra.globallibs.R;
import com.priratra.globallibs.listener.IExecListener;
import com.priratra.globallibs.ui.dialog.fulldialog.PermissionItem;

/**
 * The privacy consent screen, a full-screen dialog over the given activity. Agree calls back with
 * true; Disagree finishes the activity without calling back.
 */
public class PrivacyConfirm {

    public static void showActivity(Activity activity, PermissionItem[] items, int iconRes, IExecListener<Boolean> listener) {
        Dialog dialog = new Dialog(activity, R.style.full_screen_dialog);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // With a null parent the root's own layout params are dropped. The dialog window is
        // stretched to full size afterwards.
        View view = inflater.inflate(R.layout.privacy_confirm, null, false);

        ((ImageView) view.findViewById(R.id.img_privacy_icon)).setImageResource(iconRes);
        ((TextView) view.findViewById(R.id.tv_privacy_app_name)).setText(AppInfo.appName);
        view.findViewById(R.id.tv_privacy_agreement).setOnClickListener(v -> H5Dialog.getInstance().showAgreement(activity));
        view.findViewById(R.id.tv_privacy_policy).setOnClickListener(v -> H5Dialog.getInstance().showPrivacy(activity));

        // 每个权限一行：标题和用途
        LinearLayout list = view.findViewById(R.id.ll_privacy_items);
        for (PermissionItem item : items) {
            // The row is inflated against the list so it keeps its layout params, but it is not
            // attached; addView attaches it.
            View row = inflater.inflate(R.layout.privacy_confirm_item, list, false);
            ((TextView) row.findViewById(R.id.tv_privacy_item_title)).setText(item.title);
            ((TextView) row.findViewById(R.id.tv_privacy_item_tip)).setText(item.tip);
            list.addView(row);
        }

        view.findViewById(R.id.btn_privacy_agree).setOnClickListener(v -> {
            dialog.dismiss();
            listener.onSuccess(true);
        });
        view.findViewById(R.id.btn_privacy_disagree).setOnClickListener(v -> {
            dialog.dismiss();
            // The listener is never called on this path; refusing only finishes the activity.
            activity.finish();
        });

        dialog.setContentView(view);
        // 只能通过按钮关闭
        dialog.setCancelable(false);
        dialog.show();
        // Makes the window fill the screen in both directions, so even an empty items array gives
        // a full-size screen.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}

/*
 * Inflates one tab per entry of dirs, labelled from NAMES by dir type, so each type must be 0, 1
 * or 2. Child i of the container is taken to be tab i, so the container must be empty when the
 * controller is built. select marks the matching tab and reports it, and setFileCount appends a
 * count to a label.
 */
package com.priratra.globallibs.ui.dialog.filepicker;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priratra.globallibs.AppUtil;
import com.priratra.globallibs.R;
import com.priratra.globallibs.listener.ISelectListener;

/**
 * A tab per directory (0 this device, 1 WeChat, 2 QQ) with its file count. The first tab is
 * selected once the dialog is up; each selection is reported to the listener.
 */
public class FilePickerDirController {
    /**
     * Indexed by dir type, not by tab position.
     */
    static final int[] NAMES = {R.string.filepicker_dir_all, R.string.filepicker_dir_wx, R.string.filepicker_dir_qq};

    public int selectedType;
    private final LinearLayout container;
    private final int[] dirs;
    private final ISelectListener<Integer> listener;

    public FilePickerDirController(LinearLayout container, int[] dirs, ISelectListener<Integer> listener) {
        this.container = container;
        this.dirs = dirs;
        this.listener = listener;
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        for (int i = 0; i < dirs.length; i++) {
            int dirtype = dirs[i];
            TextView tab = (TextView) inflater.inflate(R.layout.item_filepicker_tab, container, false);
            tab.setText(NAMES[dirtype]);
            tab.setOnClickListener(v -> select(dirtype));
            container.addView(tab);
        }
        // Runs through AppUtil.run rather than directly. dirs[0] throws if dirs is empty.
        AppUtil.run(() -> select(dirs[0]));
    }

    void select(int dirtype) {
        selectedType = dirtype;
        for (int i = 0; i < dirs.length; i++) {
            container.getChildAt(i).setSelected(dirs[i] == dirtype);
        }
        listener.onOK(dirtype);
    }

    public void setFileCount(int dirtype, int count) {
        for (int i = 0; i < dirs.length; i++) {
            if (dirs[i] != dirtype) continue;
            TextView tab = (TextView) container.getChildAt(i);
            // The label is rebuilt from the string resource each time, so repeated calls give
            // label(12) rather than a growing label.
            tab.setText(container.getContext().getString(NAMES[dirtype]) + "(" + count + ")");
        }
    }
}

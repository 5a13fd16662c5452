/*
 * Puts type 0 in front of the given types and inflates one button per type, labelled by NAMES at
 * that index, so each type must be 0 to 6. A click marks only that button as selected and reports
 * its type. The first button starts selected without a report.
 */
package com.priratra.globallibs.ui.dialog.filepicker;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priratra.globallibs.R;
import com.priratra.globallibs.listener.ISelectListener;

/**
 * The type filter: a button for all types (0), then one per type; the chosen one is reported.
 */
public class FilePickerTypeController {
    static final int[] NAMES = {R.string.filepicker_type_all, R.string.filepicker_type_word, R.string.filepicker_type_excel,
            R.string.filepicker_type_ppt, R.string.filepicker_type_pdf, R.string.filepicker_type_audio, R.string.filepicker_type_image};

    private final LinearLayout container;

    public FilePickerTypeController(LinearLayout container, int[] fileTypeList, ISelectListener<Integer> listener) {
        this.container = container;
        // types[0] stays 0 by default, so for {1, 4} the buttons are filepicker_type_all, _word
        // and _pdf, in that order.
        int[] types = new int[fileTypeList.length + 1];
        System.arraycopy(fileTypeList, 0, types, 1, fileTypeList.length);
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        for (int type : types) {
            TextView btn = (TextView) inflater.inflate(R.layout.item_filepicker_tab, container, false);
            btn.setText(NAMES[type]);
            btn.setOnClickListener(v -> {
                select(v);
                listener.onOK(type);
            });
            container.addView(btn);
        }
        // The initial selection only marks the view; the listener is not called.
        select(container.getChildAt(0));
    }

    void select(View btn) {
        for (int i = 0; i < container.getChildCount(); i++) {
            container.getChildAt(i).setSelected(container.getChildAt(i) == btn);
        }
    }
}

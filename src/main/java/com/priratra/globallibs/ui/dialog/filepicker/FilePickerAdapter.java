package com.priratra.globallibs.ui.dialog.filepicker;

import android.widget.ImageView;

import com.priratra.globallibs.R;
import com.priratra.globallibs.file.FileInfo;

/**
 * Document list: name, size and time under a document icon.
 */
public class FilePickerAdapter extends FilePickerAdapterBase {

    @Override
    int getLayout() {
        return R.layout.item_filepicker;
    }

    @Override
    void bindIcon(ImageView icon, FileInfo file) {
        icon.setImageResource(R.drawable.ic_file_doc);
    }
}

package com.priratra.globallibs.ui.dialog.filepicker;

import android.widget.ImageView;

import com.priratra.globallibs.R;
import com.priratra.globallibs.file.FileInfo;

/**
 * Audio list: name, size and time under an audio icon.
 */
public class FilePickerAudioAdapter extends FilePickerAdapterBase {

    @Override
    int getLayout() {
        return R.layout.item_filepicker;
    }

    @Override
    void bindIcon(ImageView icon, FileInfo file) {
        icon.setImageResource(R.drawable.ic_file_audio);
    }
}

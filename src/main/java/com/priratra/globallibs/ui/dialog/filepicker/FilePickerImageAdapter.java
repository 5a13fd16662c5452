/*
 * Shows each picture as a thumbnail decoded at reduced size. It reads from the file path when set
 * and otherwise from the content URI.
 */
package com.priratra.globallibs.ui.dialog.filepicker;

import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.priratra.globallibs.R;
import com.priratra.globallibs.file.FileInfo;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Image grid: a reduced copy of each picture with its name.
 */
public class FilePickerImageAdapter extends FilePickerAdapterBase {

    @Override
    int getLayout() {
        return R.layout.item_filepicker_image;
    }

    @Override
    void bindIcon(ImageView icon, FileInfo file) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Keeps one pixel in 8 each way, so a 4000x3000 photo decodes to 500x375.
        opts.inSampleSize = 8;
        try (InputStream in = file.path != null ? new FileInputStream(file.path)
                : icon.getContext().getContentResolver().openInputStream(file.uri)) {
            icon.setImageBitmap(BitmapFactory.decodeStream(in, null, opts));
        } catch (Exception e) {
            icon.setImageBitmap(null);
        }
    }
}

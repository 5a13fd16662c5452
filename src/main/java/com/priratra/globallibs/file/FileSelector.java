package com.priratra.globallibs.file;

import android.app.Activity;
import android.content.Intent;

import com.priratra.globallibs.listener.IFilePickerListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a file through the system document picker. The host activity forwards its results to
 * onResult, which hands the picked file (none when cancelled) to the listener of openFile.
 */
public class FileSelector {
    static final int REQUEST_CODE = 11290;
    private IFilePickerListener listener;

    public void openFile(Activity activity, String[] mimes, IFilePickerListener listener) {
        this.listener = listener;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void onResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || listener == null) return;
        IFilePickerListener l = listener;
        listener = null;
        List<FileInfo> list = new ArrayList<>();
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            list.add(FileUtil.getFileInfo(data.getData()));
        }
        l.onSelected(list);
    }
}

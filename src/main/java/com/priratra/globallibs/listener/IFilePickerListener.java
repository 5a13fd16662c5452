package com.priratra.globallibs.listener;

import com.priratra.globallibs.file.FileInfo;

import java.util.List;

/**
 * Files picked by the user; null when the picker could not be opened.
 */
public interface IFilePickerListener {
    void onSelected(List<FileInfo> list);
}

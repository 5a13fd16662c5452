package com.priratra.globallibs.file;

import android.net.Uri;

/**
 * A file as the pickers list it and the uploads read it: a content uri or a local path.
 */
public class FileInfo {
    public String name;
    public long size;
    /**
     * Last modified, in milliseconds.
     */
    public long time;
    public Uri uri;
    public String path;
}

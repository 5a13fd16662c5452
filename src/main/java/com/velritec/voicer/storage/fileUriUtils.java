/*
 * Asks the system folder picker for access to a folder on primary external storage, then reads
 * documents through that grant. The picker request and the lookups both build ids of the form
 * "primary:" plus the relative folder. isGrantForRoot checks the app's persisted grants for the
 * root tree.
 */
package com.velritec.voicer.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

/**
 * 外部存储文件夹的授权（系统文件夹选择器 ACTION_OPEN_DOCUMENT_TREE）和授权后的文档访问。
 * folder 是外部存储下的相对路径，"" 为根目录。
 */
public class fileUriUtils {
    static final String AUTHORITY = "com.android.externalstorage.documents";

    static Uri treeUri(String folder) {
        // For folder "Music" the tree id is "primary:Music"; for "" it is "primary:", the storage
        // root.
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:" + folder);
    }

    public static void startFor(String folder, Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // 选择器从该文件夹打开
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri(AUTHORITY, "primary:" + folder));
        // The persistable flag lets the returned grant be kept across restarts, and that kept
        // grant is what isGrantForRoot looks for.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startForRoot(Activity activity, int requestCode) {
        startFor("", activity, requestCode);
    }

    /**
     * 根目录的授权是否已持久保存
     */
    public static boolean isGrantForRoot(Context context) {
        Uri root = treeUri("");
        for (UriPermission p : context.getContentResolver().getPersistedUriPermissions()) {
            // Only an exact match on the root tree with read access counts; a grant on a subfolder
            // does not.
            if (p.getUri().equals(root) && p.isReadPermission()) {
                return true;
            }
        }
        return false;
    }

    public static DocumentFile getDoucmentTree(Context context, String folder) {
        return DocumentFile.fromTreeUri(context, treeUri(folder));
    }

    /**
     * uriPath 是 getFiles 给出的 Uri 路径：/tree/<树id>/document/<文档id>，文档id 里可含 "/"
     */
    public static DocumentFile getDoucmentFile(Context context, String uriPath) {
        int i = uriPath.indexOf("/document/");
        // For "/tree/primary:Music/document/primary:Music/a.mp3" the tree id is "primary:Music"
        // and the document id is "primary:Music/a.mp3". Without "/document/", i is -1 and
        // substring throws.
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, uriPath.substring("/tree/".length(), i));
        return DocumentFile.fromSingleUri(context, DocumentsContract.buildDocumentUriUsingTree(tree, uriPath.substring(i + "/document/".length())));
    }
}

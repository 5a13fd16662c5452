/*
 * Runs a file-picking flow. A chooser lets the user pick the in-app browser (picktype 0) or the
 * system picker through FileSelector (picktype 1). The in-app path first gets storage access
 * through PermissionTool and then shows this dialog fragment. The fragment lists files in a
 * RecyclerView whose adapter and layout depend on viewType, filters them by type, directory tab
 * and search text, and reports the chosen files to an IFilePickerListener. The static field
 * instance keeps at most one picker open, and the host activity must pass its activity results to
 * onActivityResult. Tabs 1 and 2 need an extra FilePickerPermission and are held in holdDirType
 * until it returns.
 */
package com.priratra.globallibs.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priratra.globallibs.AppUtil;
import com.priratra.globallibs.R;
import com.priratra.globallibs.base.BaseActivity;
import com.priratra.globallibs.base.BaseFragmentDialog;
import com.priratra.globallibs.constant.FileMIME;
import com.priratra.globallibs.file.FileInfo;
import com.priratra.globallibs.file.FileSearcher;
import com.priratra.globallibs.file.FileSelector;
import com.priratra.globallibs.listener.IFilePickerListener;
import com.priratra.globallibs.listener.ISelectListener;
import com.priratra.globallibs.permission.FilePickerPermission;
import com.priratra.globallibs.permission.PermissionTool;
import com.priratra.globallibs.ui.dialog.filepicker.FileChooser;
import com.priratra.globallibs.ui.dialog.filepicker.FilePickerAdapter;
import com.priratra.globallibs.ui.dialog.filepicker.FilePickerAdapterBase;
import com.priratra.globallibs.ui.dialog.filepicker.FilePickerAudioAdapter;
import com.priratra.globallibs.ui.dialog.filepicker.FilePickerDirController;
import com.priratra.globallibs.ui.dialog.filepicker.FilePickerImageAdapter;
import com.priratra.globallibs.ui.dialog.filepicker.FilePickerTypeController;

import java.util.List;

public class FilePickerDialog extends BaseFragmentDialog {
    private static final String TAG = "filepicker_dialog";
    /**
     * The doc, audio and image families choose the list, audio and image adapters. ZH variants
     * show the tabs in DIRS_ZH, and GOOGLE variants show only tab 0.
     */
    final public static int TYPE_ZH_DOC = 1;
    final public static int TYPE_GOOGLE_DOC = 2;
    final public static int TYPE_ZH_AUDIO = 11;
    final public static int TYPE_GOOGLE_AUDIO = 12;
    final public static int TYPE_ZH_IMAGE = 21;
    final public static int TYPE_GOOGLE_IMAGE = 22;

    /**
     * 表示微信和QQ两个没有调用权限的路径
     */
    final public static int[] DIRS_ZH = {0, 1, 2};
    /**
     * Only tab 0, which lists files for fileTypeList through FileSearcher.getFiles.
     */
    final public static int[] DIRS_GOOGLE = {0};

    /**
     * The open picker, or null. It is set in __showAdvancePicker and cleared in onDismiss and
     * hide, and show and showChooser return early while it is set.
     */
    static FilePickerDialog instance;
    /**
     * System-picker helper shared by all calls. Its results are delivered through
     * onActivityResult.
     */
    static FileSelector filetool = new FileSelector();

    /**
     * 是否使用高级权限来访问文件
     */
    public static boolean useManageStorage = true;

    private View view;
    private int viewType;
    private int[] fileTypeList;
    /**
     * Above 1, the bottom bar is shown and the choice is sent only on submit. At 1 or less, each
     * selection change is reported at once.
     */
    private int maxSelected = 1; // 最多选择个数
    private SearchView searchView;
    private LinearLayout bottomContainer;
    private LinearLayout btnRefresh;
    private LinearLayout typeContainer, dirContainer;
    private RecyclerView recyclerView;
    private FilePickerDirController dirController;
    private FilePickerTypeController typeController;
    private FilePickerAdapterBase adapter;
    private IFilePickerListener listener;

    /**
     * Directory tab waiting for FilePickerPermission, or -1 when none is waiting. onDirSeleceted
     * sets it and resumeHoldDirSeach consumes it.
     */
    private int holdDirType = -1;

    private AppCompatActivity activity;

    /**
     * Extensions for the whole fileTypeList, computed in initUI. They back the all-types filter
     * (filetype 0) and the directory scans of tabs 1 and 2.
     */
    private String all_exts[];
    private String all_mimes[];

    /**
     * For the framework, which makes the dialog anew when it restores its activity.
     */
    public FilePickerDialog() {
    }

    /**
     * Only __showAdvancePicker uses this constructor. The listener is put on the field right after
     * construction, so onCreateView finds it set.
     */
    public FilePickerDialog(AppCompatActivity activity, int viewType, int[] fileTypeList, int maxSelected) {
        this.viewType = viewType;
        this.fileTypeList = fileTypeList;
        this.activity = activity;
        this.maxSelected = maxSelected;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.FilePickerDialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets go of the caller's callback together with the fragment.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A restored dialog has no caller left to answer, so it closes.
        if (listener == null) {
            close();
            return null;
        }
        view = inflater.inflate(R.layout.dialog_filepicker, null);
        initUI();
        return view;
    }

    void initUI() {
        dirContainer = view.findViewById(R.id.dir_container);
        typeContainer = view.findViewById(R.id.type_container);
        recyclerView = view.findViewById(R.id.recyclerView1);
        bottomContainer = view.findViewById(R.id.ll_bottom);
        searchView = view.findViewById(R.id.searchview);
        btnRefresh = view.findViewById(R.id.ll_refresh);
        // These must be computed before the controllers exist, because onFileTypeSeleceted and
        // onDirSeleceted read them later.
        all_exts = FileMIME.getExts(fileTypeList);
        all_mimes = FileMIME.getMimeTypes(fileTypeList);

        Context context = requireContext();

        // The bottom bar holds the submit button, which is needed only when several files may be
        // chosen.
        bottomContainer.setVisibility((maxSelected > 1) ? View.VISIBLE : View.GONE);

        RecyclerView.LayoutManager layoutManager;
        // Images show three per row; other types use a vertical list with dividers.
        if (viewType == TYPE_ZH_IMAGE || viewType == TYPE_GOOGLE_IMAGE) {
            layoutManager = new GridLayoutManager(context, 3);
            recyclerView.setLayoutManager(layoutManager);
        } else {
            layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        }
        // viewType must be one of the six TYPE constants, because adapter is created only in the
        // branches below.
        int[] dirs = {0};

        if (viewType == TYPE_ZH_DOC) {
            dirs = DIRS_ZH;
            adapter = new FilePickerAdapter();
        } else if (viewType == TYPE_GOOGLE_DOC) {
            dirs = DIRS_GOOGLE;
            adapter = new FilePickerAdapter();
        } else if (viewType == TYPE_ZH_AUDIO) {
            dirs = DIRS_ZH;
            adapter = new FilePickerAudioAdapter();
        } else if (viewType == TYPE_GOOGLE_AUDIO) {
            dirs = DIRS_GOOGLE;
            adapter = new FilePickerAudioAdapter();
        } else if (viewType == TYPE_ZH_IMAGE) {
            dirs = DIRS_ZH;
            adapter = new FilePickerImageAdapter();
        } else if (viewType == TYPE_GOOGLE_IMAGE) {
            dirs = DIRS_GOOGLE;
            adapter = new FilePickerImageAdapter();
        }

        adapter.maxSelected = this.maxSelected;
        recyclerView.setAdapter(adapter);
        // With single selection each selection change goes straight to the caller. With
        // multi-selection the caller gets the list only from btn_submit.
        adapter.setListener(list -> {
            if (maxSelected <= 1) {
                listener.onSelected(list);
            }
        });

        // Type 0 means every type in fileTypeList; any other value filters to that one type.
        typeController = new FilePickerTypeController(typeContainer, fileTypeList, new ISelectListener<Integer>() {
            @Override
            public void onOK(Integer filetype) {
                onFileTypeSeleceted(filetype);
            }

            @Override
            public void onCancel() {

            }
        });

        // A tab tap loads that directory through onDirSeleceted. refreshFiles later reads
        // selectedType to reload the current tab.
        dirController = new FilePickerDirController(dirContainer, dirs, new ISelectListener<Integer>() {
            @Override
            public void onOK(Integer dirtype) {
                onDirSeleceted(dirtype);
            }

            @Override
            public void onCancel() {

            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The adapter filters on every keystroke. Returning false leaves the SearchView's
                // default handling in place.
                adapter.setKeyword(newText);
                return false;
            }
        });

        view.findViewById(R.id.btn_close).setOnClickListener(view -> hide(activity));

        // Sends whatever the adapter holds as selected, for the multi-selection case.
        view.findViewById(R.id.btn_submit).setOnClickListener(view -> listener.onSelected(adapter.getSelected()));

        btnRefresh.setOnClickListener(view -> {
            refreshFiles();
        });

        initSearchView();
    }

    /**
     * 刷新一次所有文件
     */
    void refreshFiles() {
        // Rescans storage from the root, then reloads the current tab. updateAdapter is the step
        // that hides the loading indicator.
        Loading.show(activity);
        FileSearcher.scanRoot((flist) -> {
            onDirSeleceted(dirController.selectedType);
        });
    }

    void initSearchView() {
        // 设置为false，表示搜索框总是可见的
        searchView.setIconifiedByDefault(false);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Clearing instance on any kind of dismissal lets show and showChooser open a new picker
        // afterwards.
        instance = null;
        super.onDismiss(dialog);
    }

    /**
     * 更新文件列表
     */
    void onDirSeleceted(int dirtype) {
        // 关于微信和QQ文件的特殊处理，没有权限时先申请权限
        if (dirtype == 1 || dirtype == 2) {
            // Without the extra permission the tab is saved in holdDirType and loading stops here.
            // FilePickerDialog.onActivityResult resumes it through resumeHoldDirSeach once
            // FilePickerPermission reports back.
            if (!FilePickerPermission.hasRootStoragePermission(activity)) {
                FilePickerPermission.requestRootStoragePermission(activity);
                holdDirType = dirtype;
                return;
            }
        }
        Loading.show(activity);
        // Each branch passes its list to updateAdapter, which moves the UI work back through
        // AppUtil.run with the activity.
        AppUtil.newThread(() -> {
            // 在后台线程中读取文件
            if (dirtype == 0) {
                List<FileInfo> flist = FileSearcher.getFiles(fileTypeList);
                updateAdapter(dirtype, flist);
            } else if (dirtype == 1) {
                List<FileInfo> flist = FileSearcher.getDocumentFiles(all_exts, FileSearcher.WX_DIR);
                updateAdapter(dirtype, flist);
            } else if (dirtype == 2) {
                List<FileInfo> flist = FileSearcher.getDocumentFiles(all_exts, FileSearcher.QQ_DIR);
                updateAdapter(dirtype, flist);
            }
        });
    }

    /**
     * 更新文件列表
     */
    void updateAdapter(int dirtype, List<FileInfo> finalFlist) {
        // 必须在活动中
        AppUtil.run(activity, () -> {
            // The tab count and the list change together, and then the loading indicator set
            // before the scan is hidden.
            dirController.setFileCount(dirtype, finalFlist.size());
            adapter.setData(finalFlist);
            Loading.hide();
        });
    }

    /**
     * 如果之前有需要执行的读取目录操作，此时执行
     */
    public void resumeHoldDirSeach() {
        if (holdDirType < 0) return;
        // The field is copied to a local and reset before the delayed call, so a second resume in
        // the meantime finds -1 and does nothing.
        int holdDirType = this.holdDirType;
        this.holdDirType = -1; // 清除
        // 延迟100毫秒再启动
        AppUtil.runDelay(100, () -> {
            onDirSeleceted(holdDirType);
        });
    }

    /**
     * 更新左上角文件后缀过滤
     */
    void onFileTypeSeleceted(int filetype) {
        // 0 uses all extensions given to the dialog. Any other value takes the extensions of that
        // single type; for example 5 becomes FileMIME.getExts(new int[]{5}).
        if (filetype == 0) {
            adapter.setExts(all_exts);
        } else {
            String exts[] = FileMIME.getExts(new int[]{filetype});
            adapter.setExts(exts);
        }
    }

    /**
     * 展示选择对话框
     */
    public static void showChooser(AppCompatActivity activity, int viewType, int[] fileTypeList,
                                   int maxSelected, IFilePickerListener listener) {
        // Does nothing while a picker is open. The chooser's answer becomes picktype for show.
        if (instance != null) return;
        FileChooser.show(activity, new ISelectListener<Integer>() {
            @Override
            public void onOK(Integer picktype) {
                FileChooser.hide();
                FilePickerDialog.show(activity, picktype, viewType, fileTypeList, maxSelected, listener);
            }

            @Override
            public void onCancel() {
                FileChooser.hide();
            }
        });
    }

    /**
     * 展示选择文件对话框
     */
    public static void show(AppCompatActivity activity, int picktype, int viewType, int[] fileTypeList, int maxSelected,
                            IFilePickerListener listener) {
        if (instance != null) return;

        // Copies the flag so that FileSearcher scans in the same access mode that
        // showAdvancePicker requests.
        FileSearcher.useManageStorage = useManageStorage;

        // 0 is the in-app picker behind a permission step, 1 is the system picker filtered by MIME
        // types, and -1 is the chooser. Any other value does nothing.
        if (picktype == 0) {
            showAdvancePicker(activity, viewType, fileTypeList, maxSelected, listener);
            return;
        }
        if (picktype == 1) {
            String mimes[] = FileMIME.getMimeTypes(fileTypeList);
            filetool.openFile(activity, mimes, list -> listener.onSelected(list));
            return;
        }
        if (picktype == -1) {
            showChooser(activity, viewType, fileTypeList, maxSelected, listener);
            return;
        }
    }

    /**
     * 展示选择文件对话框
     */
    public static void show(BaseActivity activity, int maxSelected, final int[] fileTypeList, IFilePickerListener listener) {
        // The tabbed ZH variant is used only when needAdditionalTab returns true.
        int viewType = TYPE_GOOGLE_DOC; // 默认用简单模式
        if (needAdditionalTab()) {
            viewType = TYPE_ZH_DOC;
        }
        showChooser(activity, viewType, fileTypeList, maxSelected, listener);
    }

    public static void showDocs(AppCompatActivity activity, int maxSelected, IFilePickerListener listener) {
        int viewType = TYPE_GOOGLE_DOC; // 默认用简单模式
        if (needAdditionalTab()) {
            viewType = TYPE_ZH_DOC;
        }
        // Opens the chooser with the fixed type list {1, 2, 3, 4} and the document view types.
        showChooser(activity, viewType, new int[]{1, 2, 3, 4}, maxSelected, listener);
    }

    /**
     * Same as the AppCompatActivity overload, but for a BaseActivity argument.
     */
    public static void showDocs(BaseActivity activity, int maxSelected, IFilePickerListener listener) {
        int viewType = TYPE_GOOGLE_DOC; // 默认用简单模式
        if (needAdditionalTab()) {
            viewType = TYPE_ZH_DOC;
        }
        showChooser(activity, viewType, new int[]{1, 2, 3, 4}, maxSelected, listener);
    }

    public static void showPhotos(BaseActivity activity, int maxSelected, IFilePickerListener listener) {
        int viewType = TYPE_GOOGLE_IMAGE; // 默认用简单模式
        if (FilePickerDialog.needAdditionalTab()) {
            viewType = TYPE_ZH_IMAGE;
        }
        // Image view types with the type list {6}.
        showChooser(activity, viewType, new int[]{6}, maxSelected, listener);
    }

    public static void showAudios(BaseActivity activity, int maxSelected, IFilePickerListener listener) {
        int viewType = TYPE_GOOGLE_AUDIO;
        if (FilePickerDialog.needAdditionalTab()) {
            viewType = TYPE_ZH_AUDIO;
        }
        // Audio view types with the type list {5}.
        showChooser(activity, viewType, new int[]{5}, maxSelected, listener);
    }

    public static void hide(AppCompatActivity activity) {
        if (instance == null) return;
        instance.close();
        instance = null;
    }


    /**
     * Must be called from the host activity's onActivityResult. Each of the three handlers checks
     * the request code itself, and this method returns true whether or not any of them used the
     * result.
     */
    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Answers a pending all-files-access request, whose success may open this dialog through
        // showAdvancePicker.
        PermissionTool.onActivityResult_ManageStorage(activity, requestCode, resultCode, data);

        // 从权限设置返回后，继续之前挂起的目录读取
        if (FilePickerPermission.onActivityResult(activity, requestCode, resultCode, data)) {
            if (instance != null) {
                instance.resumeHoldDirSeach();
            }
        }
        if (filetool != null) {
            filetool.onResult(requestCode, resultCode, data);
        }
        return true;
    }

    /**
     * 展示高权限选择界面
     */
    static void showAdvancePicker(AppCompatActivity activity, int viewType, int[] fileTypeList,
                                  int maxSelected, IFilePickerListener listener) {
        // When false, only the runtime write permission is requested. When true, all-files access
        // is requested on API 30 and up, or read and write on API 23 to 29. A refusal reports null
        // to the listener.
        if (!useManageStorage) {
            PermissionTool.requestStorage(activity, result -> {
                if (!result) {
                    listener.onSelected(null);
                    return;
                }
                __showAdvancePicker(activity, viewType, fileTypeList, maxSelected, listener);
            });
        } else {
            PermissionTool.requestManageStorage(activity, result -> {
                if (!result) {
                    listener.onSelected(null);
                    return;
                }
                __showAdvancePicker(activity, viewType, fileTypeList, maxSelected, listener);
            });
        }
    }

    static void __showAdvancePicker(AppCompatActivity activity, int viewType, int[] fileTypeList,
                                    int maxSelected, IFilePickerListener listener) {
        // instance and listener are set before show, so onCreateView finds the listener and
        // further show calls return early until the dialog goes away.
        AppUtil.run(() -> {
            FilePickerDialog dialog = new FilePickerDialog(activity, viewType, fileTypeList, maxSelected);
            instance = dialog;
            instance.listener = listener;
            dialog.show(activity.getSupportFragmentManager(), TAG);
        });
    }

    /**
     * True only when AppUtil.isGoogle() is false and FilePickerPermission says the root storage
     * permission is needed. Otherwise callers fall back to the single-tab GOOGLE view types.
     */
    public static boolean needAdditionalTab() {
        if (AppUtil.isGoogle()) {
            return false;
        }
        if (!FilePickerPermission.needRootStoragePermission()) {
            return false;
        }
        return true;
    }
}

/*
 * Holds the full file list, a filtered view of it and the current selection for a RecyclerView.
 * Setting data, extensions or keyword rebuilds the shown list from data and redraws. The selection
 * survives filtering, so a file hidden by a filter can stay selected. Subclasses supply the row
 * layout and icon drawing. A click updates the selection within maxSelected, redraws, and passes a
 * copy of the selection to the listener, which must be set before the first click.
 */
package com.priratra.globallibs.ui.dialog.filepicker;

import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.priratra.globallibs.R;
import com.priratra.globallibs.file.FileInfo;
import com.priratra.globallibs.file.FileSearcher;
import com.priratra.globallibs.listener.IFilePickerListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The picker's file list: filters by extension and keyword, keeps the selection (one file, or up
 * to maxSelected) and reports it to the listener on every change.
 */
public abstract class FilePickerAdapterBase extends RecyclerView.Adapter<FilePickerAdapterBase.Holder> {
    /**
     * At 1 or less this is single choice: each click replaces the selection.
     */
    public int maxSelected = 1;
    /**
     * Kept by reference, not copied, so changes to the caller's list show up on the next filter.
     */
    private List<FileInfo> data = new ArrayList<>();
    private List<FileInfo> shown = new ArrayList<>();
    private final List<FileInfo> selected = new ArrayList<>();
    private String keyword = "";
    private String[] exts; // null: every file of data
    private IFilePickerListener listener;

    public static class Holder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name, info;
        CheckBox check;

        Holder(View v) {
            super(v);
            icon = v.findViewById(R.id.img_icon);
            name = v.findViewById(R.id.tv_name);
            info = v.findViewById(R.id.tv_info);
            check = v.findViewById(R.id.cb_select);
        }
    }

    abstract int getLayout();

    /**
     * Shows the file's picture or type icon.
     */
    abstract void bindIcon(ImageView icon, FileInfo file);

    public void setListener(IFilePickerListener listener) {
        this.listener = listener;
    }

    public void setKeyword(String keyword) {
        // Lowercased once so it matches the lowercased names in filter. An empty keyword matches
        // every name; null throws.
        this.keyword = keyword.toLowerCase();
        filter();
    }

    public void setExts(String[] exts) {
        this.exts = exts;
        filter();
    }

    public void setData(List<FileInfo> data) {
        this.data = data;
        filter();
    }

    public List<FileInfo> getSelected() {
        return new ArrayList<>(selected);
    }

    void filter() {
        shown = new ArrayList<>();
        for (FileInfo f : data) {
            // A file is shown only if it passes both the extension test and the keyword test.
            if (exts != null && !FileSearcher.matchExt(f.name, exts)) continue;
            if (!f.name.toLowerCase().contains(keyword)) continue;
            shown.add(f);
        }
        notifyDataSetChanged();
    }

    void onItemClick(FileInfo file) {
        if (maxSelected <= 1) {
            selected.clear();
            selected.add(file);
        } else if (selected.contains(file)) {
            selected.remove(file);
        } else if (selected.size() < maxSelected) {
            selected.add(file);
        } else {
            return; // 已达到最多选择个数
        }
        notifyDataSetChanged();
        listener.onSelected(getSelected());
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(getLayout(), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        FileInfo file = shown.get(position);
        holder.name.setText(file.name);
        // A layout without tv_info leaves info null, so size and time are skipped.
        if (holder.info != null) {
            holder.info.setText(Formatter.formatShortFileSize(holder.itemView.getContext(), file.size)
                    + "  " + DateFormat.format("yyyy-MM-dd HH:mm", file.time));
        }
        bindIcon(holder.icon, file);
        // Set on every bind because holders are reused for other files.
        holder.check.setChecked(selected.contains(file));
        // Rebound on every bind so a reused row reports the file now shown in it.
        holder.itemView.setOnClickListener(v -> onItemClick(file));
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }
}

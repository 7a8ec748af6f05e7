/*
 * Lists log files in a RecyclerView, each row with a name and a checkbox, and keeps a selection
 * map keyed by name that outlives row recycling. initLogFiles sorts a copy of the incoming list
 * and animates the change with DiffUtil. selectFiles and toggleSelectAll rebuild the map and
 * rebind. Rows read their state from the map when bound, and any checkbox change, from a tap or
 * from binding, writes back to the map and then reaches the OnSelectionChangeListener. Row taps
 * report the file through OnLogClickListener.
 */
package com.prirovan.connector.sdk.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovan.connector.sdk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shows log files with a checkbox each, newest name first. The selection state is held per file
 * name, so a row shows its own file's state when it is bound.
 */
public class LogOverviewAdapter extends RecyclerView.Adapter<LogOverviewAdapter.LogViewHolder> {
    private OnLogClickListener logClickListener;
    private OnSelectionChangeListener selectionChangeListener;

    /**
     * After the first initLogFiles call this holds the sorted copy, not the caller's list, so
     * later changes to the caller's list do not shift positions here.
     */
    private List<File> files = new ArrayList<>();
    /**
     * Keyed by File.getName(), so two files with the same name in different folders share one
     * state.
     */
    private Map<String, Boolean> selectionStates = new HashMap<>();

    @Override
    public int getItemCount() {
        return files.size();
    }

    public void initLogFiles(final List<File> files) {
        // Sorting a copy leaves the caller's list untouched. Reverse File order compares paths, so
        // for files in one folder a name like log_2 comes before log_1.
        final List<File> sorted = new ArrayList<>(files);
        Collections.sort(sorted, Collections.reverseOrder());
        // Items are matched by name only, and a name present in both lists also counts as
        // unchanged content, so this diff does not rebind a kept file's row. detectMoves is false,
        // so a reordered name shows as a removal plus an insertion.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return LogOverviewAdapter.this.files.size();
            }

            @Override
            public int getNewListSize() {
                return sorted.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                return LogOverviewAdapter.this.files.get(oldItemPosition).getName()
                        .equals(sorted.get(newItemPosition).getName());
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                return LogOverviewAdapter.this.files.get(oldItemPosition).getName()
                        .equals(sorted.get(newItemPosition).getName());
            }
        }, false);

        // The new list must be in place before dispatching, because the dispatched notifications
        // make the adapter count and bind against it.
        LogOverviewAdapter.this.files = sorted;
        result.dispatchUpdatesTo(this);
    }

    public void selectFiles(final Set<File> files) {
        applySelection(files, true);
    }

    public void setOnLogClickListener(OnLogClickListener listener) {
        this.logClickListener = listener;
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener listener) {
        this.selectionChangeListener = listener;
    }

    /**
     * With false, the map ends up with explicit false entries, which bind the same as no entry.
     */
    public void toggleSelectAll(boolean isSelected) {
        applySelection(files, isSelected);
    }

    /**
     * Replaces the state map instead of merging into it, so files that are not named here show as
     * unselected.
     */
    private void applySelection(Collection<File> files, boolean isSelected) {
        selectionStates = new HashMap<>();
        for (File file : files) {
            selectionStates.put(file.getName(), isSelected);
        }

        // A full rebind lets every visible row take up its state. Rows bound later take theirs
        // when they scroll in.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull LogViewHolder holder, int position) {
        File file = files.get(position);
        holder.nameView.setText(file.getName());

        // Apply the file's selection state; files without an entry show as unselected
        String fileName = file.getName();
        // setChecked notifies the checkbox listener when the state changes, so programmatic
        // selection also reaches OnSelectionChangeListener.
        holder.checkBox.setChecked(Boolean.TRUE.equals(selectionStates.get(fileName)));
    }

    @NonNull @Override
    public LogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_log_file, parent, false);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return new LogViewHolder(view);
    }

    class LogViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        CheckBox checkBox;

        public LogViewHolder(View view) {
            super(view);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (logClickListener != null) {
                        // The position is read at click time, so the reported file matches the
                        // row's current position rather than the one it had when the holder was
                        // created.
                        logClickListener.onLogClicked(files.get(getAdapterPosition()));
                    }
                }
            });

            nameView = view.findViewById(R.id.log_file_name);
            checkBox = view.findViewById(R.id.log_file_checked);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The file is looked up on every change because the holder is reused for
                    // different files. The map is updated before the listener runs.
                    File file = files.get(getAdapterPosition());
                    selectionStates.put(file.getName(), isChecked);
                    if (selectionChangeListener != null) {
                        selectionChangeListener.onSelectionChanged(file, isChecked);
                    }
                }
            });
        }
    }

    public interface OnLogClickListener {
        void onLogClicked(File file);
    }

    /**
     * Also fires when binding flips a reused checkbox, for example when a selected file is bound
     * into a row that was showing an unchecked file.
     */
    public interface OnSelectionChangeListener {
        void onSelectionChanged(File file, boolean selected);
    }
}

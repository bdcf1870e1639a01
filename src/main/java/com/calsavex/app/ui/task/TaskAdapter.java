/*
 * Binds tasks to rows with a title, a platform/type/time meta line, a failure note, a tinted
 * status pill and a coloured side bar. setItems swaps the whole list, while addItems appends and
 * reports just the new range. The pill colour comes from the resource mapping in pillBg, while the
 * bar takes the item's own status colour directly, so both follow the status by different routes.
 */
package com.calsavex.app.ui.task;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.app.R;
import com.calsavex.app.model.TaskItem;
import com.calsavex.app.util.Fmt;

import java.util.ArrayList;
import java.util.List;

public class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.VH> {

    public interface OnItemClick { void onItemClick(TaskItem item); }

    private final List<TaskItem> data = new ArrayList<>();
    private final OnItemClick click;

    public TaskAdapter(OnItemClick click) { this.click = click; }

    public void setItems(List<TaskItem> items) {
        data.clear();
        if (items != null) data.addAll(items);
        notifyDataSetChanged();
    }

    public void addItems(List<TaskItem> items) {
        if (items == null || items.isEmpty()) return;
        // Read before appending: 15 rows plus 5 new ones gives an insert of 5 at position 15.
        int start = data.size();
        data.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    @Override public int getItemCount() { return data.size(); }

    @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_task, parent, false);
        return new VH(v);
    }

    @Override public void onBindViewHolder(@NonNull VH h, int pos) {
        TaskItem it = data.get(pos);
        Context ctx = h.itemView.getContext();

        h.title.setText(Fmt.safe(it.title, "未命名任务"));
        h.meta.setText(meta(it));

        // Only failReason is shown here, not rejectReason; the view collapses when it is empty.
        String fail = Fmt.safe(it.failReason, "");
        h.fail.setText(fail);
        h.fail.setVisibility(fail.isEmpty() ? View.GONE : View.VISIBLE);

        h.status.setText(it.statusLabel());
        h.status.setTextColor(it.statusColor());
        // Reset on every bind, so recycled rows never show a stale pill colour.
        h.status.setBackgroundResource(R.drawable.task_pill_bg);
        h.status.setBackgroundTintList(ColorStateList.valueOf(
                ContextCompat.getColor(ctx, pillBg(it.status))));

        // The bar is tinted with the colour int from statusColor itself, not with a resource, so
        // it matches the status text colour.
        h.bar.setBackgroundResource(R.drawable.task_bar);
        h.bar.setBackgroundTintList(ColorStateList.valueOf(it.statusColor()));

        h.itemView.setOnClickListener(v -> { if (click != null) click.onItemClick(it); });
    }

    /** Background tint of the status pill. */
    private static int pillBg(String status) {
        // Unlike the publish list, "reviewing" is not listed here, so it falls to stroke along
        // with null and unknown statuses.
        if (status == null) return R.color.stroke;
        switch (status) {
            case "success": return R.color.success_bg;
            case "failed":
            case "rejected": return R.color.danger_bg;
            case "queued":
            case "pending":
            case "scheduled":
            case "pending_review": return R.color.warning_bg;
            case "running":
            case "dispatched": return R.color.info_bg;
            default: return R.color.stroke;
        }
    }

    /** Meta line: platform · type · time, or "-" when all are empty. */
    private static String meta(TaskItem it) {
        // Each part is added only when non-empty. With platformName null, platform "x", type
        // "Article" and no time, the result is "x · Article"; with nothing at all it is "-".
        StringBuilder sb = new StringBuilder();
        String platform = Fmt.safe(it.platformName, Fmt.safe(it.platform, ""));
        if (!platform.isEmpty()) sb.append(platform);
        String type = it.typeLabel();
        // typeLabel may return null; both null and empty are skipped.
        if (type != null && !type.isEmpty()) append(sb, type);
        String time = Fmt.safe(it.timeText(), "");
        if (!time.isEmpty()) append(sb, time);
        return sb.length() == 0 ? "-" : sb.toString();
    }

    private static void append(StringBuilder sb, String part) {
        // The separator is added only after existing text, so the first part present never starts
        // with " · ".
        if (sb.length() > 0) sb.append(" · ");
        sb.append(part);
    }

    /**
     * bar is a plain View because it only shows a tinted background.
     */
    static class VH extends RecyclerView.ViewHolder {
        final TextView title, status, meta, fail;
        final View bar;
        VH(View v) { super(v);
            bar = v.findViewById(R.id.taskBar);
            title = v.findViewById(R.id.tvTaskTitle);
            status = v.findViewById(R.id.tvTaskStatus);
            meta = v.findViewById(R.id.tvTaskMeta);
            fail = v.findViewById(R.id.tvTaskFail);
        }
    }
}

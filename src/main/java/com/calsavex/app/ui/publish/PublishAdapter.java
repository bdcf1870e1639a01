/*
 * Binds publish tasks to rows that show a title, a tinted status pill, a platform/account/time
 * line and a failure note. setItems replaces the list with a full refresh, while addItems appends
 * a page and reports only the inserted range. getItem lets callers read a row by its position.
 * Each tap passes the bound TaskItem to the click listener.
 */
package com.calsavex.app.ui.publish;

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

public class PublishAdapter extends RecyclerView.Adapter<PublishAdapter.VH> {

    public interface OnItemClick { void onItemClick(TaskItem item); }

    private final List<TaskItem> data = new ArrayList<>();
    private final OnItemClick click;

    public PublishAdapter(OnItemClick click) { this.click = click; }

    public void setItems(List<TaskItem> items) {
        data.clear();
        if (items != null) data.addAll(items);
        notifyDataSetChanged();
    }

    public void addItems(List<TaskItem> items) {
        if (items == null || items.isEmpty()) return;
        // Start is read before appending: with 20 rows and 10 new ones, rows 20 to 29 are reported
        // as inserted.
        int start = data.size();
        data.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    /**
     * There is no bounds check, so an out-of-range position throws from the list.
     */
    public TaskItem getItem(int location) { return data.get(location); }

    @Override public int getItemCount() { return data.size(); }

    @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_publish_task, parent, false);
        return new VH(v);
    }

    @Override public void onBindViewHolder(@NonNull VH h, int pos) {
        TaskItem it = data.get(pos);
        Context ctx = h.itemView.getContext();

        h.title.setText(Fmt.safe(it.title, "未命名任务"));
        h.status.setText(it.statusLabel());
        h.status.setTextColor(it.statusColor());
        // The drawable and tint are set on every bind, so a recycled pill never keeps the previous
        // task's colour.
        h.status.setBackgroundResource(R.drawable.task_pill_bg);
        h.status.setBackgroundTintList(ColorStateList.valueOf(
                ContextCompat.getColor(ctx, pillBg(it.status))));

        // platformName comes first, then platform, then a fixed label, each passed through
        // Fmt.safe.
        String platformName = Fmt.safe(it.platformName, Fmt.safe(it.platform, "未知平台"));
        String acct = Fmt.safe(it.accountName, "-");
        String time = Fmt.safe(it.timeText(), "");
        StringBuilder meta = new StringBuilder(platformName).append(" · ").append(acct);
        // Time is appended only when it is non-empty, giving "P · acct · T" or just "P · acct".
        if (!time.isEmpty()) meta.append(" · ").append(time);
        h.meta.setText(meta.toString());

        String fail = Fmt.safe(it.failReason, "");
        // failReason takes priority. rejectReason is used only when the first gives an empty
        // string, and the view is hidden when both do.
        if (fail.isEmpty()) fail = Fmt.safe(it.rejectReason, "");
        h.fail.setText(fail);
        h.fail.setVisibility(fail.isEmpty() ? View.GONE : View.VISIBLE);

        // The listener is checked at tap time, so with a null listener the rows do nothing.
        h.itemView.setOnClickListener(v -> { if (click != null) click.onItemClick(it); });
    }

    /** Background tint of the status pill. */
    private static int pillBg(String status) {
        // Null and unknown statuses fall to the neutral stroke colour. "reviewing" counts as
        // waiting here, alongside the queued and scheduled states.
        if (status == null) return R.color.stroke;
        switch (status) {
            case "success": return R.color.success_bg;
            case "failed":
            case "rejected": return R.color.danger_bg;
            case "queued":
            case "pending":
            case "scheduled":
            case "pending_review":
            case "reviewing": return R.color.warning_bg;
            case "dispatched":
            case "running": return R.color.info_bg;
            default: return R.color.stroke;
        }
    }

    /**
     * Looks up the four text views once per inflated row, so binding does no view searches.
     */
    static class VH extends RecyclerView.ViewHolder {
        final TextView title, status, meta, fail;
        VH(View v) { super(v);
            title = v.findViewById(R.id.publishItemTitle);
            status = v.findViewById(R.id.publishItemStatus);
            meta = v.findViewById(R.id.publishItemMeta);
            fail = v.findViewById(R.id.publishItemFail);
        }
    }
}

/*
 * Binds site entries to rows with a title, a meta line, a status pill tinted by status and a
 * build-mode tag. setItems replaces the data wholesale, and addItems extends it page by page,
 * reporting only the appended range. Tapping a row hands its SiteItem to the optional click
 * listener.
 */
package com.calsavex.app.ui.site;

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
import com.calsavex.app.model.SiteItem;
import com.calsavex.app.util.Fmt;

import java.util.ArrayList;
import java.util.List;

public class SiteAdapter extends RecyclerView.Adapter<SiteAdapter.VH> {

    public interface OnItemClick { void onItemClick(SiteItem item); }

    private final List<SiteItem> data = new ArrayList<>();
    private final OnItemClick click;

    public SiteAdapter(OnItemClick click) { this.click = click; }

    public void setItems(List<SiteItem> items) {
        data.clear();
        if (items != null) data.addAll(items);
        notifyDataSetChanged();
    }

    public void addItems(List<SiteItem> items) {
        if (items == null || items.isEmpty()) return;
        // Read before addAll, so the reported range begins at the first new row.
        int start = data.size();
        data.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    @Override public int getItemCount() { return data.size(); }

    @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_site, parent, false);
        return new VH(v);
    }

    @Override public void onBindViewHolder(@NonNull VH h, int pos) {
        SiteItem it = data.get(pos);
        Context ctx = h.itemView.getContext();

        // The title and meta text are built entirely by SiteItem.
        h.title.setText(it.titleText());
        h.meta.setText(it.metaText());

        h.status.setText(it.statusLabel());
        h.status.setTextColor(it.statusColor());
        // The background and tint are reapplied on each bind, so a recycled pill loses the
        // previous site's colour.
        h.status.setBackgroundResource(R.drawable.task_pill_bg);
        h.status.setBackgroundTintList(ColorStateList.valueOf(
                ContextCompat.getColor(ctx, pillBg(it.status))));

        // The mode tag always uses the primary text colour and the info tint, whatever the status.
        // Only its tint is set here, so its shape comes from the layout.
        h.mode.setText(Fmt.safe(it.buildModeLabel, "AI建站"));
        h.mode.setTextColor(ContextCompat.getColor(ctx, R.color.primary));
        h.mode.setBackgroundTintList(ColorStateList.valueOf(
                ContextCompat.getColor(ctx, R.color.info_bg)));

        // The listener is null-checked on each tap, so with a null listener the rows do nothing.
        h.itemView.setOnClickListener(v -> { if (click != null) click.onItemClick(it); });
    }

    /** Background tint of the status pill. */
    private static int pillBg(String status) {
        // Only online and draft get their own colours; offline, null and any other status all
        // share stroke.
        if (status == null) return R.color.stroke;
        switch (status) {
            case "online": return R.color.success_bg;
            case "draft": return R.color.warning_bg;
            case "offline": return R.color.stroke;
            default: return R.color.stroke;
        }
    }

    /**
     * Finds the row's views once, when the holder is created.
     */
    static class VH extends RecyclerView.ViewHolder {
        final TextView title, status, mode, meta;
        VH(View v) { super(v);
            title = v.findViewById(R.id.siteItemTitle);
            status = v.findViewById(R.id.siteItemStatus);
            mode = v.findViewById(R.id.siteItemMode);
            meta = v.findViewById(R.id.siteItemMeta);
        }
    }
}

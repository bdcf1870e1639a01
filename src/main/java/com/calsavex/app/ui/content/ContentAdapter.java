/*
 * Shows content items in a RecyclerView using item_content rows, with the same replace-or-append
 * list handling as the account list: setItems swaps the whole list, and addItems appends and
 * reports only the inserted range. Binding sets the title, meta and a status pill colored by
 * pillBg, then an AI or manual tag and a failure line that is hidden when there is no reason. Row
 * taps go to the optional OnItemClick.
 */
package com.calsavex.app.ui.content;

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
import com.calsavex.app.model.ContentItem;
import com.calsavex.app.util.Fmt;

import java.util.ArrayList;
import java.util.List;

public class ContentAdapter extends RecyclerView.Adapter<ContentAdapter.VH> {

    public interface OnItemClick { void onItemClick(ContentItem item); }

    private final List<ContentItem> data = new ArrayList<>();
    private final OnItemClick click;

    public ContentAdapter(OnItemClick click) {
        this.click = click;
    }

    public void setItems(List<ContentItem> items) {
        data.clear();
        if (items != null) data.addAll(items);
        notifyDataSetChanged();
    }

    public void addItems(List<ContentItem> items) {
        if (items == null || items.isEmpty()) return;
        // Captured before appending so the inserted range starts at the first new row.
        int start = data.size();
        data.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    @Override public int getItemCount() { return data.size(); }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_content, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        ContentItem c = data.get(position);
        Context ctx = h.itemView.getContext();

        h.title.setText(Fmt.safe(c.title, "未命名内容"));
        h.meta.setText(c.metaText());

        h.status.setText(c.statusLabel());
        h.status.setTextColor(c.statusColor());
        h.status.setBackgroundResource(R.drawable.task_pill_bg);
        h.status.setBackgroundTintList(ColorStateList.valueOf(
                androidx.core.content.ContextCompat.getColor(ctx, pillBg(c.status))));

        // Boolean.TRUE.equals treats a null aiGenerated as false; either that flag or a sourceType
        // of ai marks the item as AI.
        boolean ai = Boolean.TRUE.equals(c.aiGenerated) || "ai".equals(c.sourceType);
        // Visibility is set on every bind so a recycled row never keeps a hidden state.
        h.ai.setVisibility(View.VISIBLE);
        h.ai.setText(ai ? "AI" : "手动");
        h.ai.setTextColor(androidx.core.content.ContextCompat.getColor(ctx,
                ai ? R.color.primary : R.color.text_secondary));
        h.ai.setBackgroundTintList(ColorStateList.valueOf(
                androidx.core.content.ContextCompat.getColor(ctx, ai ? R.color.info_bg : R.color.stroke)));

        String fail = Fmt.safe(c.failReason, "");
        h.fail.setText(fail);
        // GONE rather than INVISIBLE removes the line's space when there is no failure reason; it
        // is set both ways because rows are recycled.
        h.fail.setVisibility(fail.isEmpty() ? View.GONE : View.VISIBLE);

        h.itemView.setOnClickListener(v -> {
            if (click != null) click.onItemClick(c);
        });
    }

    /** 状态胶囊底色 */
    private static int pillBg(String status) {
        // Null is handled before the switch because switching on a null String throws
        // NullPointerException.
        if (status == null) return R.color.stroke;
        switch (status) {
            case "pending":
                return R.color.warning_bg;
            case "confirmed":
                return R.color.info_bg;
            case "published":
                return R.color.success_bg;
            case "rejected":
                return R.color.danger_bg;
            // Any status outside the four listed gets the neutral stroke color, the same as null.
            default:
                return R.color.stroke;
        }
    }

    static class VH extends RecyclerView.ViewHolder {
        final TextView title, status, meta, ai, fail;

        VH(@NonNull View v) {
            super(v);
            title = v.findViewById(R.id.contentItemTitle);
            status = v.findViewById(R.id.contentItemStatus);
            meta = v.findViewById(R.id.contentItemMeta);
            ai = v.findViewById(R.id.contentItemAi);
            fail = v.findViewById(R.id.contentItemFail);
        }
    }
}

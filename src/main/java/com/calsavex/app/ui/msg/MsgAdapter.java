/*
 * Backs the message list by keeping its own list of NoticeItem rows, which setItems replaces in
 * full and addItems extends at the end. Each bound row shows an unread dot, a title that is bold
 * only when unread, the content and a relative time. Row taps go to the click callback with the
 * row's current position and the item that was bound.
 */
package com.calsavex.app.ui.msg;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.app.R;
import com.calsavex.app.model.NoticeItem;
import com.calsavex.app.util.Fmt;

import java.util.ArrayList;
import java.util.List;

public class MsgAdapter extends RecyclerView.Adapter<MsgAdapter.VH> {

    public interface OnItemClick {
        void onItemClick(int position, NoticeItem item);
    }

    /**
     * Owned by the adapter: incoming lists are added into it rather than kept, so a caller's later
     * changes to its own list do not show here.
     */
    private final List<NoticeItem> data = new ArrayList<>();
    private final OnItemClick click;

    public MsgAdapter(OnItemClick click) {
        this.click = click;
    }

    /**
     * A null list empties the adapter, and the whole list is redrawn.
     */
    public void setItems(List<NoticeItem> items) {
        data.clear();
        if (items != null) data.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Only the new range is announced, starting at the old size: 20 rows plus 20 more inserts 20
     * rows at position 20. Null or empty input sends no notification.
     */
    public void addItems(List<NoticeItem> items) {
        if (items == null || items.isEmpty()) return;
        int start = data.size();
        data.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_msg, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        NoticeItem item = data.get(position);
        boolean unread = item.unread();

        // 未读点：未读显示圆点，已读仅占位（invisible）
        h.dot.setVisibility(unread ? View.VISIBLE : View.INVISIBLE);
        // 标题：未读加粗
        h.title.setText(Fmt.safe(item.title, "消息通知"));
        h.title.setTypeface(Typeface.DEFAULT, unread
            ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        h.content.setText(Fmt.safe(item.content, ""));
        h.time.setText(Fmt.timeAgo(item.createdAt));

        // Set again on each bind because holders are reused; the position is read at tap time
        // since the bound one may be stale, and NO_POSITION means the row is gone.
        h.itemView.setOnClickListener(v -> {
            int pos = h.getBindingAdapterPosition();
            if (click != null && pos != RecyclerView.NO_POSITION) {
                click.onItemClick(pos, item);
            }
        });
    }

    /**
     * Looks up the row's views once per inflated layout so that binding does not search the tree
     * again.
     */
    static class VH extends RecyclerView.ViewHolder {
        final View dot;
        final TextView title, content, time;

        VH(@NonNull View v) {
            super(v);
            dot = v.findViewById(R.id.msgDot);
            title = v.findViewById(R.id.msgTitle);
            content = v.findViewById(R.id.msgContent);
            time = v.findViewById(R.id.msgTime);
        }
    }
}

/*
 * Binds videos to item_video rows with a title, the item's meta line, a tinted status pill, a
 * spinner while the video is being made and a failure line that collapses when there is no
 * reason. setItems swaps the whole list (null empties it), and addItems appends and reports only
 * the new range. Row taps go to the optional OnItemClick.
 */
package com.calsavex.app.ui.video;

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
import com.calsavex.app.model.VideoItem;
import com.calsavex.app.util.Fmt;

import java.util.ArrayList;
import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VH> {

    public interface OnItemClick { void onItemClick(VideoItem item); }

    private final List<VideoItem> data = new ArrayList<>();
    private final OnItemClick click;

    public VideoAdapter(OnItemClick click) { this.click = click; }

    public void setItems(List<VideoItem> items) {
        data.clear();
        if (items != null) data.addAll(items);
        notifyDataSetChanged();
    }

    public void addItems(List<VideoItem> items) {
        if (items == null || items.isEmpty()) return;
        // Read before appending, so the inserted range starts at the first new row.
        int start = data.size();
        data.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    @Override public int getItemCount() { return data.size(); }

    @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false);
        return new VH(v);
    }

    @Override public void onBindViewHolder(@NonNull VH h, int pos) {
        VideoItem it = data.get(pos);
        Context ctx = h.itemView.getContext();

        h.title.setText(Fmt.safe(it.title, "未命名视频"));
        h.meta.setText(it.metaText());

        h.status.setText(it.statusLabel());
        h.status.setTextColor(it.statusColor());
        // Reapplied on every bind, so a recycled pill never keeps the previous colour.
        h.status.setBackgroundResource(R.drawable.task_pill_bg);
        h.status.setBackgroundTintList(ColorStateList.valueOf(
                ContextCompat.getColor(ctx, pillBg(it.status))));

        // 制作中（脚本/合成/质检）显示转圈
        h.progress.setVisibility(it.isMaking() ? View.VISIBLE : View.GONE);

        String fail = Fmt.safe(it.failReason, "");
        h.fail.setText(fail);
        h.fail.setVisibility(fail.isEmpty() ? View.GONE : View.VISIBLE);

        h.itemView.setOnClickListener(v -> { if (click != null) click.onItemClick(it); });
    }

    /** 状态胶囊底色 */
    private static int pillBg(String status) {
        if (status == null) return R.color.stroke;
        switch (status) {
            case "published": return R.color.success_bg;
            case "failed": return R.color.danger_bg;
            case "pending_preview": return R.color.info_bg;
            case "scripting":
            case "rendering":
            case "checking":
            case "pending_manual": return R.color.warning_bg;
            default: return R.color.stroke;
        }
    }

    static class VH extends RecyclerView.ViewHolder {
        final TextView title, meta, status, fail;
        final View progress;
        VH(View v) { super(v);
            title = v.findViewById(R.id.videoItemTitle);
            meta = v.findViewById(R.id.videoItemMeta);
            status = v.findViewById(R.id.videoItemStatus);
            progress = v.findViewById(R.id.videoItemProgress);
            fail = v.findViewById(R.id.videoItemFail);
        }
    }
}

/*
 * Shows accounts in a RecyclerView, one item_account row per AccountItem. Callers replace the
 * whole list with setItems or append a page with addItems, and each call sends the matching change
 * notice so RecyclerView rebinds. onBindViewHolder fills the platform, name, status, health and
 * meta views, and picks pill colors through pillBg, healthTextColor and healthBg. It forwards row
 * taps to the OnItemClick given at construction, which may be null.
 */
package com.calsavex.app.ui.account;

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
import com.calsavex.app.model.AccountItem;
import com.calsavex.app.util.Fmt;

import java.util.ArrayList;
import java.util.List;

public class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.VH> {

    public interface OnItemClick { void onItemClick(AccountItem item); }

    /**
     * The adapter's own list of rows; the caller's elements are copied in, so later edits to the
     * caller's list do not reach the adapter without another call.
     */
    private final List<AccountItem> data = new ArrayList<>();
    private final OnItemClick click;

    public AccountAdapter(OnItemClick click) {
        this.click = click;
    }

    public void setItems(List<AccountItem> items) {
        data.clear();
        if (items != null) data.addAll(items);
        notifyDataSetChanged();
    }

    public void addItems(List<AccountItem> items) {
        if (items == null || items.isEmpty()) return;
        // Start is read before addAll so the notice covers only the new rows: with 10 rows and 5
        // added, positions 10 to 14 are reported.
        int start = data.size();
        data.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    @Override public int getItemCount() { return data.size(); }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_account, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        AccountItem a = data.get(position);
        Context ctx = h.itemView.getContext();

        h.platform.setText(Fmt.safe(a.platformName, Fmt.safe(a.platform, "未知平台")));
        h.name.setText(Fmt.safe(a.accountName, "未命名账号"));

        h.status.setText(a.statusLabel());
        h.status.setTextColor(a.statusColor());
        h.status.setBackgroundResource(R.drawable.task_pill_bg);
        // Background and tint are set again on every bind because views are recycled and would
        // otherwise keep the previous row's color.
        h.status.setBackgroundTintList(ColorStateList.valueOf(
                androidx.core.content.ContextCompat.getColor(ctx, pillBg(a))));

        h.health.setText(a.healthScore == null ? "健康分 —" : "健康分 " + a.healthScore);
        h.health.setTextColor(androidx.core.content.ContextCompat.getColor(ctx,
                healthTextColor(a.healthScore)));
        h.health.setBackgroundResource(R.drawable.task_pill_bg);
        h.health.setBackgroundTintList(ColorStateList.valueOf(
                androidx.core.content.ContextCompat.getColor(ctx, healthBg(a.healthScore))));

        h.meta.setText(a.metaText());

        // The listener is replaced on each bind so a recycled row reports the item it now shows,
        // not the one it showed before.
        h.itemView.setOnClickListener(v -> {
            if (click != null) click.onItemClick(a);
        });
    }

    /** 状态胶囊底色：掉线用危险底，待学习/未验证用警告底，就绪/已绑定用成功底 */
    private static int pillBg(AccountItem a) {
        // Offline is checked first, so an offline account whose status is ready still gets the
        // danger color.
        if (a.offline()) return R.color.danger_bg;
        if ("pending_learn".equals(a.status) || "learning".equals(a.status)
                || "unverified".equals(a.status)
                || (a.loginStatus != null && a.loginStatus == 0)) {
            return R.color.warning_bg;
        }
        if ("ready".equals(a.status) || "bound".equals(a.status)) return R.color.success_bg;
        return R.color.stroke;
    }

    /** 健康分文字色：≥90 成功色 / ≥70 警告色 / <70 危险色 / 无值三级文字色 */
    private static int healthTextColor(Integer score) {
        if (score == null) return R.color.text_tertiary;
        // Thresholds are inclusive: a score of 90 gives success, 85 falls to warning and 69 to
        // danger.
        if (score >= 90) return R.color.success;
        if (score >= 70) return R.color.warning;
        return R.color.danger;
    }

    /** 健康分胶囊底色 */
    private static int healthBg(Integer score) {
        if (score == null) return R.color.stroke;
        if (score >= 90) return R.color.success_bg;
        if (score >= 70) return R.color.warning_bg;
        return R.color.danger_bg;
    }

    static class VH extends RecyclerView.ViewHolder {
        final TextView platform, name, status, health, meta;

        VH(@NonNull View v) {
            super(v);
            platform = v.findViewById(R.id.accountItemPlatform);
            name = v.findViewById(R.id.accountItemName);
            status = v.findViewById(R.id.accountItemStatus);
            health = v.findViewById(R.id.accountItemHealth);
            meta = v.findViewById(R.id.accountItemMeta);
        }
    }
}

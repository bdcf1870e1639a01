/*
 * Shows bindable accounts as a checkbox list and keeps the picked account ids in a set that
 * survives view recycling. setItems replaces the list and drops every pick. onBindViewHolder draws
 * each row from its item and from the set, and both the checkbox and a row tap lead into toggle.
 * toggle edits the set so that each platform key from platformKey has at most one pick, then
 * redraws every row and gives the listener the picks in list order from selectedItems.
 */
package com.calsavex.app.ui.publish;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.app.R;
import com.calsavex.app.model.BindAccountItem;
import com.calsavex.app.util.Fmt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Multi-select list of accounts. At most one account per platform can be selected:
 *  ticking an account of a platform already selected swaps out that platform's earlier pick. */
public class AccountPickAdapter extends RecyclerView.Adapter<AccountPickAdapter.VH> {

    public interface OnSelectionChanged { void onSelectionChanged(List<BindAccountItem> selected); }

    private final List<BindAccountItem> data = new ArrayList<>();
    /**
     * Holds ids rather than positions, so picks stay with their accounts across rebinds; an item
     * without an id can never be in it.
     */
    private final Set<Long> selected = new HashSet<>();
    private final OnSelectionChanged listener;

    public AccountPickAdapter(OnSelectionChanged listener) { this.listener = listener; }

    public void setItems(List<BindAccountItem> items) {
        data.clear();
        // The old picks are dropped with the old list, since their ids may not appear in the new
        // one.
        selected.clear();
        if (items != null) data.addAll(items);
        notifyDataSetChanged();
    }

    /** The selected accounts, in list order. */
    public List<BindAccountItem> selectedItems() {
        // Walks data rather than the set, so the result follows list order, not the order in which
        // accounts were ticked.
        List<BindAccountItem> out = new ArrayList<>();
        for (BindAccountItem it : data) {
            if (it.id != null && selected.contains(it.id)) out.add(it);
        }
        return out;
    }

    @Override public int getItemCount() { return data.size(); }

    @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pick_account, parent, false);
        return new VH(v);
    }

    @Override public void onBindViewHolder(@NonNull VH h, int pos) {
        BindAccountItem it = data.get(pos);
        boolean selectable = it.selectable();

        // Unselectable rows are dimmed but still drawn.
        h.itemView.setAlpha(selectable ? 1f : 0.45f);
        h.platform.setText(it.displayPlatform());
        h.account.setText(Fmt.safe(it.accountName, "未命名账号"));
        h.status.setText(it.summary());
        h.status.setTextColor(it.statusColor());

        // Detaches the listener before setChecked, so that a recycled row's listener, still bound
        // to its previous item, is not fired by this programmatic change.
        h.check.setOnCheckedChangeListener(null);
        // An unselectable row always shows unchecked, even if its id is in the set.
        h.check.setChecked(selectable && it.id != null && selected.contains(it.id));
        h.check.setEnabled(selectable);
        h.check.setOnCheckedChangeListener((b, isChecked) -> {
            if (!selectable) return;
            toggle(it, isChecked);
        });

        if (selectable) {
            // A tap flips the current state. For a null id contains is false, so toggle gets true
            // and then returns at its null check.
            h.itemView.setOnClickListener(v -> toggle(it, !selected.contains(it.id)));
        } else {
            h.itemView.setOnClickListener(null);
        }
    }

    /** Selecting an account deselects any other account of the same platform. */
    private void toggle(BindAccountItem it, boolean isChecked) {
        // Null ids are ignored, so such rows can never be picked.
        if (it.id == null) return;
        if (!isChecked) {
            selected.remove(it.id);
        } else {
            // Example: with account 1 on platform "x" picked, ticking account 2 on "x" removes 1
            // and adds 2. A null key swaps nothing, so several accounts without a key can be
            // picked together.
            String plat = platformKey(it);
            for (BindAccountItem other : data) {
                if (other.id == null || other.id.equals(it.id)) continue;
                String otherPlat = platformKey(other);
                if (plat != null && plat.equals(otherPlat)) selected.remove(other.id);
            }
            selected.add(it.id);
        }
        // Uses a full refresh because the swapped-out row may be anywhere in the list, and its
        // checkbox must clear.
        notifyDataSetChanged();
        if (listener != null) listener.onSelectionChanged(selectedItems());
    }

    /**
     * Prefers platform and falls back to platformName; returns null when both are null or empty.
     */
    private static String platformKey(BindAccountItem it) {
        if (it.platform != null && !it.platform.isEmpty()) return it.platform;
        if (it.platformName != null && !it.platformName.isEmpty()) return it.platformName;
        return null;
    }

    static class VH extends RecyclerView.ViewHolder {
        final CheckBox check; final TextView platform, account, status;
        VH(View v) { super(v);
            check = v.findViewById(R.id.publishAccountCheck);
            platform = v.findViewById(R.id.publishAccountPlatform);
            account = v.findViewById(R.id.publishAccountName);
            status = v.findViewById(R.id.publishAccountStatus);
        }
    }
}

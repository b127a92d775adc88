/*
 * Replacement for the RecyclerViewMergeAdapter library (not served by the registry): one adapter
 * whose items are its sub-adapters' items in order, each sub-adapter's changes forwarded at its
 * offset.
 */
package me.mvdw.recyclerviewmergeadapter.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins the sub-adapters into one list. A global position goes to the first adapter whose count is
 * greater than the position, after each earlier adapter's count has been subtracted from it. The
 * first time each pair of sub-adapter and local view type is seen, it gets the next global view
 * type, so onCreateViewHolder depends on getItemViewType having run first. Changes from a
 * sub-adapter are passed on, shifted by that adapter's first global position.
 */
public class RecyclerViewMergeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<RecyclerView.Adapter> adapters = new ArrayList<>();
    /** Global view type i stands for the sub-adapter and view type at index i. */
    private final List<Object[]> viewTypes = new ArrayList<>();

    public void addAdapter(final RecyclerView.Adapter adapter) {
        adapters.add(adapter);
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int start, int count) {
                notifyItemRangeChanged(getSubAdapterFirstGlobalPosition(adapter) + start, count);
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                notifyItemRangeInserted(getSubAdapterFirstGlobalPosition(adapter) + start, count);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                notifyItemRangeRemoved(getSubAdapterFirstGlobalPosition(adapter) + start, count);
            }

            @Override
            public void onItemRangeMoved(int from, int to, int count) {
                int offset = getSubAdapterFirstGlobalPosition(adapter);
                for (int i = 0; i < count; i++) {
                    notifyItemMoved(offset + from + i, offset + to + i);
                }
            }
        });
        notifyDataSetChanged();
    }

    public int getSubAdapterFirstGlobalPosition(RecyclerView.Adapter adapter) {
        int position = 0;
        for (RecyclerView.Adapter a : adapters) {
            if (a == adapter) {
                return position;
            }
            position += a.getItemCount();
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (RecyclerView.Adapter a : adapters) {
            count += a.getItemCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        RecyclerView.Adapter adapter = owner(position);
        int local = adapter.getItemViewType(position - getSubAdapterFirstGlobalPosition(adapter));
        for (int i = 0; i < viewTypes.size(); i++) {
            if (viewTypes.get(i)[0] == adapter && (Integer) viewTypes.get(i)[1] == local) {
                return i;
            }
        }
        viewTypes.add(new Object[]{adapter, local});
        return viewTypes.size() - 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Object[] type = viewTypes.get(viewType);
        return ((RecyclerView.Adapter) type[0]).onCreateViewHolder(parent, (Integer) type[1]);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RecyclerView.Adapter adapter = owner(position);
        adapter.onBindViewHolder(holder, position - getSubAdapterFirstGlobalPosition(adapter));
    }

    private RecyclerView.Adapter owner(int position) {
        for (RecyclerView.Adapter a : adapters) {
            if (position < a.getItemCount()) {
                return a;
            }
            position -= a.getItemCount();
        }
        throw new IndexOutOfBoundsException("No item at " + position);
    }
}

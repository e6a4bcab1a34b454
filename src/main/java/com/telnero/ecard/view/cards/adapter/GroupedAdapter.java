/*
 * Flattens a list of groups into RecyclerView positions, giving each group one header position,
 * one position per child and an optional footer position. refresh asks the subclass for group,
 * child and footer counts and fills four parallel arrays indexed by adapter position.
 * getItemViewType and onBindViewHolder read those arrays to send each position to the header,
 * footer or child hooks. The arrays are rebuilt on attach to a RecyclerView, on every notify call
 * through the registered DataObserver, and on first read if still null. By default headers use
 * view type -1 and footers -2, and onCreateViewHolder depends on those values to choose a factory.
 */
package com.telnero.ecard.view.cards.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public abstract class GroupedAdapter<H extends RecyclerView.ViewHolder, VH extends RecyclerView.ViewHolder, F extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Parallel arrays, each itemCount long and indexed by adapter position, null until the first
     * refresh. Example: a group with 2 children and a footer, then a group with 1 child and no
     * footer, gives groups 0,0,0,0,1,1 and children 0,0,1,0,0,0, with header flags at positions 0
     * and 4 and a footer flag at 3.
     */
    private int[] groupIndices = null;
    private int[] childIndices = null;
    private boolean[] headerFlags = null;
    private boolean[] footerFlags = null;
    /**
     * Total positions counted by the last refresh; stays 0 until the first refresh runs.
     */
    private int itemCount = 0;

    public GroupedAdapter() {
        super();
        // Registers the adapter's own observer so every notify call on it also rebuilds the index
        // arrays.
        registerAdapterDataObserver(new DataObserver());
    }

    /**
     * Headers and footers store child 0, so childIndices means something only when both flags are
     * false.
     */
    private void addItemInfo(int itemIndex, boolean isHeader, boolean isFooter, int groupIndex, int childIndex) {
        headerFlags[itemIndex] = isHeader;
        footerFlags[itemIndex] = isFooter;
        groupIndices[itemIndex] = groupIndex;
        childIndices[itemIndex] = childIndex;
    }

    /**
     * Count, then allocate, then fill. fillIndexes writes exactly as many slots as countItems
     * counted, so group and child counts must not change between the two calls. Each call replaces
     * the arrays with new ones.
     */
    private void refresh() {
        itemCount = countItems();
        allocateArrays(itemCount);
        fillIndexes();
    }

    private int countItems() {
        int counter = 0;
        int groupCount = getGroupCount();
        for (int group = 0; group < groupCount; group++) {
            // Every group has a header, plus its children, plus a footer if requested; for
            // example, 3 children with a footer take 5 positions.
            int numberOfItem = 1 + getChildCount(group) + (hasFooter(group) ? 1 : 0);
            counter = counter + numberOfItem;
        }
        return counter;
    }

    private void allocateArrays(int itemCount) {
        groupIndices = new int[itemCount];
        childIndices = new int[itemCount];
        headerFlags = new boolean[itemCount];
        footerFlags = new boolean[itemCount];
    }

    private void fillIndexes() {
        int itemIndex = 0;
        int groupCount = getGroupCount();
        for (int group = 0; group < groupCount; group++) {

            // header
            addItemInfo(itemIndex, true, false, group, 0);
            itemIndex++;

            // children
            for (int child = 0; child < getChildCount(group); child++) {
                addItemInfo(itemIndex, false, false, group, child);
                itemIndex++;
            }

            // footer
            if (hasFooter(group)) {
                addItemInfo(itemIndex, false, true, group, 0);
                itemIndex++;
            }
        }
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Builds the arrays on demand if neither attach nor a notify call has built them yet.
        if (groupIndices == null) {
            refresh();
        }

        int group = groupIndices[position];
        int child = childIndices[position];

        // The header check comes first, then the footer check. Any other position uses the child
        // type with its group and child index.
        return isHeader(position) ? getHeaderViewType(group)
                : isFooter(position) ? getFooterViewType(group)
                : getChildViewType(group, child);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Only the view type is known here, so isHeaderType and isFooterType must match the values
        // from getHeaderViewType and getFooterViewType. A subclass that overrides one of each pair
        // must override the other.
        return isHeaderType(viewType) ? onCreateHeaderViewHolder(parent, viewType)
                : isFooterType(viewType) ? onCreateFooterViewHolder(parent, viewType)
                : onCreateChildViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Reads the arrays with no on-demand build, so they must already exist from attach, a
        // notify call or getItemViewType.
        int group = groupIndices[position];
        int child = childIndices[position];

        if (isHeader(position)) {
            // The casts are unchecked, so each holder must come from the onCreate hook that
            // matches its position's view type.
            onBindHeaderViewHolder(((H) holder), group);
        } else if (isFooter(position)) {
            onBindFooterViewHolder(((F) holder), group);
        } else {
            onBindChildViewHolder((VH) holder, group, child);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Rebuilds on attach so the counts match the data at the moment the list is shown.
        refresh();
    }

    /*****************************************************************
     * Methods that need to be implemented by the adapter extensions *
     *****************************************************************/

    /**
     * @return Number of groups
     */
    protected abstract int getGroupCount();

    /**
     * @param groupPosition Group position
     * @return Number of children
     */
    protected abstract int getChildCount(int groupPosition);

    /**
     * @param group Group position.
     * @param child Child position.
     * @return View type of the child item.
     */
    protected int getChildViewType(int group, int child) {
        // The default child type -3 keeps children apart from the default header type -1 and
        // footer type -2.
        return -3;
    }

    protected abstract VH onCreateChildViewHolder(ViewGroup parent, int viewType);

    protected abstract void onBindChildViewHolder(VH holder, int groupPosition, int childPosition);

    protected abstract void onBindHeaderViewHolder(H holder, int groupPosition);

    protected abstract void onBindFooterViewHolder(F holder, int groupPosition);

    protected abstract H onCreateHeaderViewHolder(ViewGroup parent, int viewType);

    protected abstract F onCreateFooterViewHolder(ViewGroup parent, int viewType);

    /*************************************************
     * Items flags and navigation helper methods *
     *************************************************/

    protected int getHeaderViewType(int groupPosition) {
        return -1;
    }

    protected int getFooterViewType(int groupPosition) {
        return -2;
    }

    /**
     * Builds the arrays on demand; itemPosition must lie in 0 to itemCount - 1.
     */
    public boolean isHeader(int itemPosition) {
        if (headerFlags == null) {
            refresh();
        }
        return headerFlags[itemPosition];
    }

    public boolean isFooter(int itemPosition) {
        if (footerFlags == null) {
            refresh();
        }
        return footerFlags[itemPosition];
    }

    protected boolean isHeaderType(int viewType) {
        return viewType == -1;
    }

    protected boolean isFooterType(int viewType) {
        return viewType == -2;
    }

    /**
     * @param groupPosition Group position.
     * @return True if the group has a footer.
     */
    protected abstract boolean hasFooter(int groupPosition);

    /**
     * Every change callback ignores its range and rebuilds the whole index from scratch.
     */
    class DataObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            refresh();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            refresh();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            refresh();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            refresh();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            refresh();
        }
    }
}

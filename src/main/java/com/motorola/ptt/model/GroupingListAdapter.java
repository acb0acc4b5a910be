/*
 * Turns a cursor into a flat list of rows for an AdapterView. changeCursor hooks the adapter's
 * observers onto the cursor and calls buildItems, which asks the subclass for groups and headers
 * and flattens them into mItems. getCount, getItem and getView all read that list afterwards. The
 * cursor's position is shared state that getItem and getView move, so a caller should read a row
 * right after asking for it. A cursor change or requery rebuilds mItems before the list is told to
 * redraw.
 */
package com.motorola.ptt.model;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A list over a cursor whose runs of alike rows show as one group row, with date header rows
 * between them. On each new cursor the subclass marks them in addGroups: addGroup for a run of
 * cursor rows, addHeader for a header at a list position (counting a collapsed group as one row).
 * Every other row stands alone. An expanded group row is followed by its other rows as children.
 * <p>
 * A group row is made with the cursor on the group's first row and bound with the cursor on its
 * last row, the one it is drawn from. getItem moves the cursor to the row's first cursor row and
 * gives null for a header. Rows may differ in layout from one event to the next, so views are
 * made anew for every row and none is recycled.
 */
public abstract class GroupingListAdapter extends BaseAdapter {

    /**
     * Kinds of Item; the kind decides which new/bind pair getView calls.
     */
    private static final int ITEM_HEADER = 0;
    private static final int ITEM_STANDALONE = 1;
    private static final int ITEM_GROUP = 2;
    private static final int ITEM_CHILD = 3;

    private final Context mContext;

    private Cursor mCursor;

    /**
     * List positions handed to addHeader, cleared on every rebuild.
     */
    private final Set<Integer> mHeaderPositions = new HashSet<Integer>();

    /**
     * Groups keyed by their first cursor row, which is how buildItems finds them while walking the
     * rows.
     */
    private final SparseArray<Item> mGroups = new SparseArray<Item>();

    /**
     * The flattened rows; the index is the list position.
     */
    private final List<Item> mItems = new ArrayList<Item>();

    /**
     * Runs on the main looper, so onContentChanged is always called on the main thread;
     * deliverSelfNotifications lets changes made by this process reach it too.
     */
    private final ContentObserver mChangeObserver = new ContentObserver(
            new Handler(Looper.getMainLooper())) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    };

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Rebuilt before notifying, so the list never reads positions from the old layout.
            buildItems();
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            buildItems();
            notifyDataSetInvalidated();
        }
    };

    private static final class Item {
        final int kind;
        /**
         * Cursor row: for a group its first row, for a header the row of the next entry below it.
         */
        final int row;
        final int size;
        final boolean expanded;

        Item(int kind, int row, int size, boolean expanded) {
            this.kind = kind;
            this.row = row;
            this.size = size;
            this.expanded = expanded;
        }
    }

    public GroupingListAdapter(Context context) {
        mContext = context;
    }

    /**
     * Marks the groups and headers of a new cursor with addGroup and addHeader.
     */
    protected abstract void addGroups(Cursor cursor);

    protected abstract View newDateHeaderView(Context context, ViewGroup parent);

    /**
     * position is the cursor row of the first row under the header.
     */
    protected abstract void bindDateHeaderView(View view, Context context, Cursor cursor,
            int position);

    protected abstract View newStandAloneView(Context context, ViewGroup parent, Cursor c,
            int position);

    protected abstract void bindStandAloneView(View view, Context context, Cursor cursor);

    protected abstract View newGroupView(Context context, ViewGroup parent, Cursor c,
            int groupSize, int position);

    protected abstract void bindGroupView(View view, Context context, Cursor c, int groupSize,
            boolean expanded);

    protected abstract View newChildView(Context context, ViewGroup parent, Cursor c,
            int position);

    protected abstract void bindChildView(View view, Context context, Cursor cursor);

    /**
     * The cursor's content changed; subclasses query again.
     */
    protected void onContentChanged() {
    }

    /**
     * The rows cursorPosition .. cursorPosition + size - 1 form one group.
     */
    protected void addGroup(int cursorPosition, int size, boolean expanded) {
        // size must be at least 1, since a size of 0 leaves buildItems stuck on the same row.
        // Groups must not overlap: the rows a group covers are skipped, so a group starting inside
        // another is never shown.
        mGroups.put(cursorPosition, new Item(ITEM_GROUP, cursorPosition, size, expanded));
    }

    /**
     * A date header row stands at this list position.
     */
    protected void addHeader(int position) {
        mHeaderPositions.add(position);
    }

    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * Takes the new cursor and closes the old one.
     */
    public void changeCursor(Cursor cursor) {
        // Passing the same cursor again does nothing: there is no rebuild and the cursor is not
        // closed.
        if (cursor == mCursor) {
            return;
        }
        if (mCursor != null) {
            mCursor.unregisterContentObserver(mChangeObserver);
            mCursor.unregisterDataSetObserver(mDataSetObserver);
            // The old cursor is closed here, so the caller must not use it after handing in a new
            // one.
            mCursor.close();
        }
        mCursor = cursor;
        if (cursor != null) {
            cursor.registerContentObserver(mChangeObserver);
            cursor.registerDataSetObserver(mDataSetObserver);
        }
        buildItems();
        if (cursor != null) {
            notifyDataSetChanged();
        } else {
            // A null cursor leaves zero rows, and the list is told its data is gone.
            notifyDataSetInvalidated();
        }
    }

    private void buildItems() {
        // Cleared before addGroups so marks made for a former cursor never carry over.
        mHeaderPositions.clear();
        mGroups.clear();
        mItems.clear();
        if (mCursor == null || mCursor.isClosed()) {
            return;
        }
        addGroups(mCursor);

        int rows = mCursor.getCount();
        int row = 0;
        while (row < rows) {
            // Headers are checked first, against the count of rows built so far; continue leaves
            // row unchanged, so the next pass checks the new count. Example with 4 rows, a
            // collapsed group at 0 of size 3 and headers at 0 and 2: header(row 0), group(rows 0
            // to 2), header(row 3), standalone(row 3). A header at a position past the last row is
            // never added.
            if (mHeaderPositions.contains(mItems.size())) {
                mItems.add(new Item(ITEM_HEADER, row, 0, false));
                continue;
            }
            Item group = mGroups.get(row);
            if (group == null) {
                mItems.add(new Item(ITEM_STANDALONE, row, 1, false));
                row++;
            } else {
                mItems.add(group);
                if (group.expanded) {
                    // Children start at row + 1 because the group row itself stands for the first
                    // row.
                    for (int child = row + 1; child < row + group.size; child++) {
                        mItems.add(new Item(ITEM_CHILD, child, 1, false));
                    }
                }
                row += group.size;
            }
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        Item item = mItems.get(position);
        if (item.kind == ITEM_HEADER || mCursor == null) {
            return null;
        }
        mCursor.moveToPosition(item.row);
        return mCursor;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever rows are added above them.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Tells the list not to recycle these views; getView makes each one anew and never uses
        // convertView.
        return AdapterView.ITEM_VIEW_TYPE_IGNORE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled, which turns headers off for clicks and
        // selection.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return mItems.get(position).kind != ITEM_HEADER;
    }

    /**
     * Whether the row at this list position stands for a group of cursor rows.
     */
    public boolean isGroupHeader(int position) {
        return mItems.get(position).kind == ITEM_GROUP;
    }

    /**
     * How many cursor rows the row at this list position stands for.
     */
    public int getGroupSize(int position) {
        Item item = mItems.get(position);
        return item.kind == ITEM_GROUP ? item.size : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = mItems.get(position);
        View view;
        switch (item.kind) {
            case ITEM_HEADER:
                view = newDateHeaderView(mContext, parent);
                // The header's cursor row is passed as the position; the cursor itself is not
                // moved.
                bindDateHeaderView(view, mContext, mCursor, item.row);
                break;
            case ITEM_GROUP:
                mCursor.moveToPosition(item.row);
                view = newGroupView(mContext, parent, mCursor, item.size, item.row);
                // Example: a group at row 5 of size 3 is made with the cursor at row 5 and bound
                // with it at row 7.
                mCursor.moveToPosition(item.row + item.size - 1);
                bindGroupView(view, mContext, mCursor, item.size, item.expanded);
                break;
            case ITEM_CHILD:
                mCursor.moveToPosition(item.row);
                view = newChildView(mContext, parent, mCursor, item.row);
                // Moved again because newChildView may have moved the shared cursor.
                mCursor.moveToPosition(item.row);
                bindChildView(view, mContext, mCursor);
                break;
            default:
                mCursor.moveToPosition(item.row);
                view = newStandAloneView(mContext, parent, mCursor, item.row);
                mCursor.moveToPosition(item.row);
                bindStandAloneView(view, mContext, mCursor);
                break;
        }
        return view;
    }
}

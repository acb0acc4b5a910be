/*
 * Shows the device call log as a list inside a TargetSelector and returns the chosen call's
 * number, or its cached name when there is no number, as the PTX_TARGET result. startQuery clears
 * the list and starts an async call-log query sorted by the default call-log order. QueryHandler
 * puts the finished cursor into myAdapter, or closes it when the token does not match or the
 * activity is finishing. Rows are built by hand from ContactUtils column indices; a click sets the
 * result and finishes the TargetSelector.
 */
package com.motorola.ptt.ptx.app;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.motorola.ptt.R;

public class PTXRctCallPicker extends PTTPicker implements AdapterView.OnItemClickListener {
    private static final String TAG = "PTXRctCallPicker";
    private static final boolean LOCAL_LOGD = false;

    private TargetSelector mParent;
    private int mLayout;

    private ListAdapter mAdapter;
    private ListView mListView;
    private QueryHandler mQueryHandler;

    public PTXRctCallPicker(TargetSelector context) {
        super(context);

        mParent = context;
        mLayout = R.layout.ptx_target;
        mListView = new ListView(context);

        String[] from = new String[] {
                Calls.CACHED_NAME, Calls.NUMBER
        };
        // The adapter starts with no cursor; rows appear once the call-log query completes.
        mAdapter = new myAdapter(context, mLayout, null, from, new int[] {
                R.id.contact_name, R.id.contact_number
        });
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public ListView getListView() {
        return mListView;
    }

    @Override
    public void startQuery() {
        if (mQueryHandler == null)
            mQueryHandler = new QueryHandler(mParent);

        // The old rows are cleared before the new query, so stale entries are not shown while
        // loading.
        if (mAdapter != null) {
            ((myAdapter) mAdapter).changeCursor(null);
        }

        loading();
        // The projection order has to match the ContactUtils CALLS column indices used by getView
        // and onItemClick.
        mQueryHandler.startQuery(ContactUtils.QUERY_CALLS_TOKEN, null, Calls.CONTENT_URI, new String[] {
                Calls._ID, Calls.NUMBER, Calls.DATE, Calls.DURATION, Calls.TYPE, Calls.CACHED_NAME
        }, null, null, Calls.DEFAULT_SORT_ORDER);
    }

    @Override
    public void stopQuery() {
        dismissWait(false);
        // Cancelling by token drops a pending call-log result, and clearing the cursor empties the
        // list.
        if (mQueryHandler != null)
            mQueryHandler.cancelOperation(ContactUtils.QUERY_CALLS_TOKEN);

        ((myAdapter) mAdapter).changeCursor(null);
    }

    private class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // A cursor passed to changeCursor is owned and later closed by the adapter; in every
            // other case it is closed here so it is not leaked.
            if (token == ContactUtils.QUERY_CALLS_TOKEN && mParent != null && !mParent.isFinishing()) {
                    ((myAdapter) mAdapter).changeCursor(cursor);
                                                   dismissWait(true);
            } else {
                cursor.close();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor c = (Cursor) parent.getAdapter().getItem(position);
        String target = c.getString(ContactUtils.CALLS_NUMBER_COLUMN_INDEX);

        Intent intent = new Intent();
        // Entries with a null or empty number fall back to the cached name as the target.
        if (target == null || target.length() == 0)
            target = c.getString(ContactUtils.CALLS_NAME_COLUMN_INDEX);

        intent.putExtra("motorola.intent.extra.PTX_TARGET", target);
        mParent.setResult(Activity.RESULT_OK, intent);
        mParent.finish();
    }

    class myAdapter extends SimpleCursorAdapter {
        public myAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
        }

        /**
         * convertView is ignored and every row is freshly inflated; the label view is always set
         * to empty text.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = mParent.getLayoutInflater();
            View row = inflater.inflate(mLayout, null);
            View tv_label = (TextView) row.findViewById(R.id.contact_label);
            TextView name = (TextView) row.findViewById(R.id.contact_name);

            TextView number = (TextView) row.findViewById(R.id.contact_number);
            Cursor c = (Cursor) mAdapter.getItem(position);
            String entry_name = c.getString(ContactUtils.CALLS_NAME_COLUMN_INDEX);
            String entry_number = c.getString(ContactUtils.CALLS_NUMBER_COLUMN_INDEX);

            if (entry_name != null && entry_name.length() != 0) {
                name.setText(entry_name);
            } else {
                name.setText(R.string.ptxcontact_unknow_name);
            }
            if (entry_number != null && entry_number.length() != 0) {
                number.setText(entry_number);
            } else {
                number.setText("");
            }

            String label = "";
            ((TextView) tv_label).setText(label);
            return row;
        }

        /**
         * Left empty so call-log changes do not requery the cursor; only startQuery refreshes the
         * list.
         */
        @Override
        protected void onContentChanged() {
            //do nothing, ignore it.
        }

        /**
         * The base class closes the previous cursor; the list then returns to the first row.
         */
        public void changeCursor(Cursor c) {
            super.changeCursor(c);
            PTXRctCallPicker.this.getListView().setSelection(0);
        }

    }
}

/*
 * Shows a searchable list of contacts with phone numbers inside a TargetSelector, and returns the
 * chosen entry as the push-to-x target. startQuery runs an async contacts query through
 * ContactUtils with the current search text, and QueryHandler puts the resulting cursor into
 * myAdapter. When the device has no search key, a search header is added; each edit cancels the
 * running query, clears the list and starts a new one. A row click writes the entry's data column
 * into the PTX_TARGET result extra and finishes the hosting TargetSelector.
 */
package com.motorola.ptt.ptx.app;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.motorola.ptt.R;

public class PTXContactPicker extends PTTPicker implements AdapterView.OnItemClickListener, View.OnKeyListener {

    private static final String TAG = "PTXContactPicker";
    private static final boolean DebugOn = false;

    private TargetSelector mParent;
    private int mLayout;

    private ListAdapter mAdapter;
    private ListView mListView;
    private QueryHandler mQueryHandler;

    private View mSearchView_Header;
    private EditText mSearchEdit;

	/**
	 * Each edit restarts the query, so the list always reflects the whole current search text
	 * rather than being filtered step by step.
	 */
	private TextWatcher mSearchTextWatcher = new TextWatcher() {

		@Override public void onTextChanged(CharSequence s, int start, int bofore, int count) {
		}

		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override public void afterTextChanged(Editable s) {
			// Cancelling first and emptying the adapter means a late result for the old text
			// cannot replace the new one.
			stopQuery();
			// Reset the list's text filter so the new search is applied
            if (mListView != null) {
            	// Turning the filter off and on around clearTextFilter drops any filter text the
            	// list had kept, so only the new query decides the rows.
            	mListView.setTextFilterEnabled(false);
            	mListView.clearTextFilter();
            	mListView.setTextFilterEnabled(true);
            }
			startQuery();
		}

	};

    /**
     * The list is built entirely in code, and a search header is added only when Utils reports no
     * hardware search key.
     */
    public PTXContactPicker(TargetSelector context) {
        super(context);

        mParent = context;
        mLayout = R.layout.ptx_target;
        mListView = new ListView(context);

        //Add search key feature.
        if(!Utils.isSearchKeyPresence(context)) {
            LayoutInflater inflater = context.getLayoutInflater();
            mSearchView_Header = inflater.inflate(R.layout.ptx_contacts_picker_search_header,
                mListView, false);
            // The header is added before setAdapter is called below, which older ListView versions
            // require.
            mListView.addHeaderView(mSearchView_Header);
            mSearchEdit = (EditText)mSearchView_Header.findViewById(R.id.editSearch);
            mSearchEdit.addTextChangedListener(mSearchTextWatcher);
            // The key listener is registered only together with the search field, since its sole
            // job is clearing that field.
            mListView.setOnKeyListener(this);
        }


        String[] from = new String[] {
                Contacts.DISPLAY_NAME, Phone.NUMBER
        };
        // The adapter starts with no cursor; rows appear once startQuery's result arrives through
        // QueryHandler.
        mAdapter = new myAdapter(context, mLayout, null, from, new int[] {
                R.id.contact_name, R.id.contact_label
        });
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setTextFilterEnabled(true);
        mListView.setFastScrollEnabled(true);
    }

    @Override
    public ListView getListView() {
        return mListView;
    }

    @Override
    public void startQuery() {
        // The handler is created lazily, so one instance serves all later queries and stopQuery
        // can cancel by token.
        if (mQueryHandler == null)
            mQueryHandler = new QueryHandler(mParent);

        loading();
        // With no search header, the search text is passed as null, so the query gets no search
        // constraint.
        ContactUtils.queryContacts(mQueryHandler,
                mSearchEdit == null ? null : mSearchEdit.getText().toString());
    }

    @Override
    public void stopQuery() {
        // Besides cancelling the pending query, the adapter's cursor is released, leaving an empty
        // list until the next startQuery.
        dismissWait(false);

        if (mQueryHandler != null)
            mQueryHandler.cancelOperation(ContactUtils.QUERY_CONTACTS_TOKEN);

        ((myAdapter) mAdapter).changeCursor(null);
    }

    /**
     * Used from layouts through the two-argument constructor; pressing Back while the keyboard is
     * up drops focus from the field before normal Back handling.
     */
    public static class SearchEditText extends EditText {
        public SearchEditText(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                this.clearFocus();
            }
            return super.onKeyPreIme(keyCode, event);
        }
    }

    private class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor c) {
            // Only contacts results are shown, and only while the activity is still alive; after
            // changeCursor the adapter owns the cursor.
            if (token == ContactUtils.QUERY_CONTACTS_TOKEN) {
                if (mParent != null && !mParent.isFinishing()) {
                    ((myAdapter) mAdapter).changeCursor(c);
                    dismissWait(true);
                }
            } else {
                // A result for any other token is closed here, since nothing else will use it.
                c.close();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is taken from the list's own adapter, which accounts for the search header, so
        // the position needs no adjusting.
        Cursor c = (Cursor) parent.getAdapter().getItem(position);
        String target = c.getString(ContactUtils.CONTACTS_DATA_COLUMN_INDEX);

        Intent intent = new Intent();
        intent.putExtra("motorola.intent.extra.PTX_TARGET", target);
        mParent.setResult(Activity.RESULT_OK, intent);
        mParent.finish();
    }

    /**
     * Builds rows by hand from ContactUtils column indices, and supplies fast-scroll sections
     * through an AlphabetIndexer on column index 1.
     */
    class myAdapter extends SimpleCursorAdapter implements SectionIndexer {

        private SectionIndexer mIndexer;

        public myAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
            getColumnIndices(c);
        }

        /**
         * convertView is ignored, so every call inflates a fresh row; the label view is always set
         * to a single space.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = mParent.getLayoutInflater();
            View row = inflater.inflate(mLayout, null);

            TextView tv_label = (TextView) row.findViewById(R.id.contact_label);
            Cursor c = (Cursor) mAdapter.getItem(position);

            String label = " ";
            tv_label.setText(label);

            TextView tv = (TextView) row.findViewById(R.id.contact_name);
            String entry_name = c.getString(ContactUtils.CONTACTS_NAME_COLUMN_INDEX);
            if (entry_name != null && entry_name.length() != 0) {
                tv.setText(entry_name);
            } else {
                tv.setText(R.string.ptxcontact_unknow_name);
            }

            tv = (TextView) row.findViewById(R.id.contact_number);
            String entry_number = c.getString(ContactUtils.CONTACTS_DATA_COLUMN_INDEX);
            if (entry_number != null && entry_number.length() != 0) {
                tv.setText(entry_number);
            } else {
                tv.setText("");
            }

            return row;
        }

        /**
         * Left empty so content changes do not requery the cursor; the list only changes through a
         * new query.
         */
        @Override
        protected void onContentChanged() {
            //do nothing, ignore it.
        }

        /**
         * The base class closes the previous cursor; the list then jumps back to the first row and
         * the indexer moves to the new cursor.
         */
        public void changeCursor(Cursor c) {
            super.changeCursor(c);
            PTXContactPicker.this.getListView().setSelection(0);
            getColumnIndices(c);
        }

        /**
         * Called by the adapter's filter when the list's text filter is used, running the contacts
         * lookup with the typed constraint.
         */
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            ContentResolver resolver = mParent.getContentResolver();
            return ContactUtils.getContactsCursor(resolver, constraint);
        }

        /**
         * A null cursor is accepted here: the constructor runs this with null, and later cursors
         * are handed to the same indexer.
         */
        private void getColumnIndices(Cursor cursor) {
            if (mIndexer != null) {
                ((AlphabetIndexer)mIndexer).setCursor(cursor);
            } else {
                mIndexer = new AlphabetIndexer(cursor, 1,
                        " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
            }
        }

        public int getPositionForSection(int sectionIndex) {
            return mIndexer.getPositionForSection(sectionIndex);
        }

        public int getSectionForPosition(int position) {
            return -1;
        }

        public Object[] getSections() {
            // With no indexer yet, a single blank section keeps fast scroll working.
            return mIndexer == null ? new String[] {
                " "
            } : mIndexer.getSections();
        }
    }

    /**
     * A long press on Menu clears the search text; the text watcher then restarts the query with
     * empty text.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
    	if(event.isLongPress()){
            switch(keyCode){
                    case KeyEvent.KEYCODE_MENU:
                    	if (mSearchEdit != null && !TextUtils.isEmpty(mSearchEdit.getText())) {
                    		mSearchEdit.setText("");
                    	}
                    	// Returning false in every case lets the list and activity handle the key
                    	// as usual.
                    	return false;
                    default:
                            break;
            }
    	}
        return false;
    }
}

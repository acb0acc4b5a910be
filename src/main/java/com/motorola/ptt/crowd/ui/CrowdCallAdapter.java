/*
 * Lists crowd member contacts for a CrowdManagementActivity, keeping the full list apart from the
 * subset its filter last published. Each row shows a name with its PTT number, or the number
 * alone, and a photo that may arrive later from ContactUtils or the photo cache. In selection mode
 * a delete icon carries its row position in its tag; tapping it has the activity remove the
 * contact, then drops the contact from the shown list.
 */
package com.motorola.ptt.crowd.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.ptt.CrowdManagementActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.PttPhotoCache;
import com.motorola.ptt.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CrowdCallAdapter extends ArrayAdapter<CrowdMemberContact> {

    /**
     * Full, unfiltered contact list, held by reference; the filter reads it and contains checks
     * it, while the adapter's own item list holds only the last published matches.
     */
    private List<CrowdMemberContact> mAllResultContacts;

    private Filter mCustomFilter;
    
    /**
     * Shared by every delete icon; it reads the row position from the icon's tag, which getView
     * sets.
     */
    private View.OnClickListener mDeleteContactListener;

    private final CrowdManagementActivity mCrowdCallActivity;

    private final LayoutInflater mInflater;

    /**
     * Either ACTION_SELECTION, which shows the delete icon on each row, or ACTION_SUGGESTION,
     * which hides it.
     */
    private int mAction;
    
    public static final int ACTION_SELECTION = 1;
    
    public static final int ACTION_SUGGESTION = 0;


    public CrowdCallAdapter(final CrowdManagementActivity crowdCallActivity,
            final List<CrowdMemberContact> pResultContacts, final int pAction) {
        // The adapter starts with an empty item list, and rows appear only once the filter
        // publishes results, so filtering with an empty prefix is what shows the full list.
        super(crowdCallActivity, R.layout.crowd_suggestion_contact, new ArrayList<CrowdMemberContact>());
        mCrowdCallActivity = crowdCallActivity;
        mAllResultContacts = pResultContacts;
        mAction = pAction;
        mInflater = (LayoutInflater) mCrowdCallActivity
                .getApplicationContext().getSystemService(
                        Activity.LAYOUT_INFLATER_SERVICE);
        
        mDeleteContactListener = new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // The tag is the Integer position stored in getView; getItem resolves it against
                // the currently shown, filtered list.
                CrowdMemberContact removeContact = getItem(Integer.parseInt(v.getTag().toString()));
                // The activity is told first, then the contact leaves this adapter's list and the
                // list view is refreshed.
                mCrowdCallActivity.removeContact(removeContact);
                remove(removeContact);
                notifyDataSetChanged();
            }
        };
    }


    /**
     * Holds a row's four child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    static class ViewCache {
        public TextView title;

        public TextView subtitle;

        public ImageView suggestionPhoto;

        public ImageView contactDelete;


        public ViewCache(final TextView title, final TextView subtitle,
                final ImageView suggestionPhoto,
                final ImageView contactDelete) {
            this.title = title;
            this.subtitle = subtitle;
            this.suggestionPhoto = suggestionPhoto;
            this.contactDelete = contactDelete;
        }
    }


    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        TextView title;
        TextView subtitle;
        ImageView suggestionPhoto;
        ImageView contactDelete;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.crowd_suggestion_contact, parent, false);

            title = (TextView) convertView.findViewById(R.id.title);
            subtitle = (TextView) convertView.findViewById(R.id.subtitle);
            suggestionPhoto = (ImageView) convertView.findViewById(R.id.suggestion_photo);
            contactDelete = (ImageView) convertView.findViewById(R.id.contact_delete);
            
            // The listener is attached once, when the row is inflated; recycled rows keep it.
            if (mAction == ACTION_SELECTION) {
                contactDelete.setOnClickListener(mDeleteContactListener);
            }

            convertView.setTag(new ViewCache(title, subtitle, suggestionPhoto, contactDelete));
        }
        else {
            ViewCache viewCache = (ViewCache) convertView.getTag();
            title = viewCache.title;
            subtitle = viewCache.subtitle;
            suggestionPhoto =  viewCache.suggestionPhoto;
            contactDelete =  viewCache.contactDelete;
        }

        CrowdMemberContact item = getItem(position);

        final String contactName = item.getName();
        final String contactNumber = item.getPttNumber();
        // The number moves into the title and the subtitle is hidden when the name is null, empty
        // or the same as the number; e.g. name "5551234" with number "5551234" shows a single
        // line.
        if (contactName != null && !contactName.isEmpty() && !contactName.equals(contactNumber)) {
            title.setText(contactName);
            subtitle.setText(contactNumber);
            subtitle.setVisibility(View.VISIBLE);
        } else {
            title.setText(contactNumber);
            subtitle.setVisibility(View.GONE);
        }

        // The dispatch user's own row takes its thumbnail from ContactUtils, and every other row
        // takes it from the photo cache by photo id. The tag records which contact the photo view
        // shows, so a late photo for a contact whose row was recycled is dropped.
        suggestionPhoto.setTag(contactNumber);
        if (MainApp.getInstance().ipDispatch.getDispatchId().equals(contactNumber)) {
            final ImageView view = suggestionPhoto;

            // The bitmap returned right away is shown now; when the listener fires later, the new
            // photo is posted to the view's thread and applied only if the tag still holds this
            // row's number.
            suggestionPhoto.setImageBitmap(ContactUtils.getUserThumbnail(
                    this.getContext(),
                    new PttPhotoCache.PhotoLoadedListener() {
                        @Override
                        public void photoLoaded(final long photoId, final Bitmap photo) {
                            synchronized (view) {
                                final Bitmap bmp = photo;
                                view.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (contactNumber.equals(view.getTag())) {
                                            view.setImageBitmap(bmp);
                                        }
                                    }
                                });
                            }
                        }
                    }));
        } else {
            final ImageView view = suggestionPhoto;
            suggestionPhoto
                    .setImageBitmap(PttPhotoCache.getInstance(mCrowdCallActivity).getPhoto(
                            item.getPhotoId(), new PttPhotoCache.PhotoLoadedListener() {
                                @Override
                                public void photoLoaded(final long photoId,
                                        final Bitmap photo) {
                                    synchronized (view) {
                                        final Bitmap bmp = photo;
                                        view.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (contactNumber.equals(view.getTag())) {
                                                    view.setImageBitmap(bmp);
                                                }
                                            }
                                        });
                                    }
                                }

                            }));
        }
    
        // The position is rewritten on every bind because a recycled row can now stand for a
        // different item, and the delete listener looks the item up by it.
        if (mAction == ACTION_SELECTION) {
            contactDelete.setVisibility(View.VISIBLE);           
            contactDelete.setTag(position);  
        } else {
            contactDelete.setVisibility(View.GONE);
        }
        
        return convertView;
    }

    @Override
    public Filter getFilter() {
        if (mCustomFilter == null) {
            mCustomFilter = new ArrayFilter();
        }
        return mCustomFilter;
    }
    
    /**
     * Checks the full list, not the shown subset, and matches by name and PTT number through
     * CrowdMemberContact.equals.
     */
    public boolean contains(CrowdMemberContact contact) {
        return mAllResultContacts.contains(contact);
    }

    /**
     * <p>An array filter constrains the content of the array adapter with
     * a prefix. Items are kept when their name, or a word of their name,
     * starts with the prefix, or when their PTT number starts with it.</p>
     */
    private class ArrayFilter extends Filter {
        @Override
        protected FilterResults performFiltering(final CharSequence prefix) {
            FilterResults results = new FilterResults();

            // A null or empty prefix publishes the full list itself, not a copy, so every contact
            // is shown.
            if (prefix == null || prefix.length() == 0) {
                synchronized (this) {
                    results.values = mAllResultContacts;
                    results.count = mAllResultContacts.size();
                }
            } else {
                // The prefix and each name both go through normalization and lowercasing so the
                // name tests compare like with like; the number test uses the normalized prefix
                // without lowercasing.
                String prefixString = StringUtils.getNormalizedString(prefix.toString());

                final List<CrowdMemberContact> values = mAllResultContacts;
                final int count = values.size();

                final List<CrowdMemberContact> newValues = new ArrayList<CrowdMemberContact>(count);

                for (int i = 0; i < count; i++) {
                    // For example, with prefix "jo" the lowercased name "mary jones" fails
                    // startsWith but passes the second test through " jo", so a word inside the
                    // name matches as well as its start. A null name skips both name tests,
                    // leaving only the number test.
                    final CrowdMemberContact value = values.get(i);

                    // Match the name start, the start of any word in the name, or the number start
                    if ((value.getName() != null &&  StringUtils.getNormalizedString(value.getName().toLowerCase()).startsWith(prefixString.toLowerCase()))
                            || (value.getName() != null && StringUtils.getNormalizedString(value.getName().toLowerCase()).contains(" " + prefixString.toLowerCase()))
                            || value.getPttNumber().startsWith(prefixString)) {
                        newValues.add(value);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(final CharSequence constraint, final FilterResults results) {
            // Update the search suggestions
            clear();
            // Matches are added after clear, so the shown list becomes exactly the last filter
            // result.
            if (results.values != null) {
                addAll((ArrayList<CrowdMemberContact>) results.values);
            }

            // A non-empty result refreshes the list; an empty one invalidates the data set
            // instead.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}

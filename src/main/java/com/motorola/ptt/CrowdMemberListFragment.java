/*
 * Keeps a list of member addresses for one crowd in step with the crowd store. onActivityCreated
 * takes the crowd address from PrivateCallActivity, reads the crowd through CrowdDAO into mCrowd
 * and the adapter, then registers with CrowdManager. Each crowd event for that address is moved to
 * the UI thread and triggers a fresh read, after which the host is told through
 * CrowdMembersListListener. mCrowd is the single source for the state queries (active, owner,
 * member count) behind the edit, delete and remove me buttons, and those actions go to
 * CrowdManager or to CrowdManagementActivity.
 */
package com.motorola.ptt;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.crowd.CrowdMember;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.iden.AbstractCrowdManagerListener;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.ImageUtils;
import com.motorola.ptt.util.PttUtils;

/**
 * The members of the crowd shown in PrivateCallActivity (its address is the activity's number),
 * read from the crowd tables and read again whenever CrowdManager reports a change of that crowd.
 * It also carries the crowd actions of the control bar: edit, delete (owner) and remove me
 * (other members).
 */
public class CrowdMemberListFragment extends ListFragment {

    private static final String TAG = "CrowdMemberListFragment";

    public interface CrowdMembersListListener {
        /** The crowd was read again after a change. */
        void onMembersUpdated();

        /** The crowd was read for the first time. */
        void onCrowdLoaded();
    }

    private CrowdMembersListListener mListener;

    /**
     * Set once in onActivityCreated; events for any other address are ignored.
     */
    private String mCrowdAddress;

    /**
     * Null when the store has no crowd at the address; every query below treats that as an empty,
     * inactive crowd without an owner.
     */
    private Crowd mCrowd;

    /**
     * Lets the host tell whether the first read has happened, since mCrowd may be null either way.
     */
    private boolean mLoaded = false;

    private ArrayAdapter<String> mAdapter;

    private final CrowdManager.CrowdManagerListener mCrowdManagerListener =
            new AbstractCrowdManagerListener() {
        @Override
        public void onCrowdUpdated(String crowdAddress, CrowdManager.CrowdManagerException ex) {
            reload(crowdAddress);
        }

        @Override
        public void onCrowdCreated(String crowdAddress, CrowdManager.CrowdManagerException ex) {
            reload(crowdAddress);
        }

        @Override
        public void onCrowdDeleted(String crowdAddress, CrowdManager.CrowdManagerException ex) {
            reload(crowdAddress);
        }

        @Override
        public void onDeleteCrowdResultReceived(String crowdAddress,
                CrowdManager.CrowdManagerException ex) {
            reload(crowdAddress);
        }

        @Override
        public void onCrowdsQueryAllCompleted(CrowdManager.CrowdManagerException ex) {
            // This event carries no address, so the fragment's own address is used to pass the
            // check in reload.
            reload(mCrowdAddress);
        }
    };

    public void setMembersUpdateListener(CrowdMembersListListener listener) {
        mListener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new MemberAdapter(getActivity());
        setListAdapter(mAdapter);

        // The host must be PrivateCallActivity; with any other host the cast fails here.
        mCrowdAddress = ((PrivateCallActivity) getActivity()).getPrivateCallNumber();
        loadCrowd();
        // mLoaded is set and the listener registered only after the first read, and onCrowdLoaded
        // follows, so a listener set before this call sees a filled list.
        mLoaded = true;
        CrowdManager.getInstance().addCrowdManagerListener(mCrowdManagerListener);
        if (mListener != null) {
            mListener.onCrowdLoaded();
        }
    }

    @Override
    public void onDestroy() {
        CrowdManager.getInstance().removeCrowdManagerListener(mCrowdManagerListener);
        super.onDestroy();
    }

    private void loadCrowd() {
        mCrowd = new CrowdDAO().getCrowd(getActivity(), mCrowdAddress, true);
        // The adapter is cleared first so that a re-read replaces the members rather than
        // appending them; members keep the store's order.
        mAdapter.clear();
        if (mCrowd != null) {
            for (CrowdMember member : mCrowd.getCrowdMembers()) {
                mAdapter.add(member.getAddress());
            }
        }
        OLog.v(TAG, "crowd " + mCrowdAddress + " has " + getMembersCount() + " members");
    }

    // CrowdManager calls its listeners on its own thread.
    private void reload(String crowdAddress) {
        // The activity is fetched once up front: after the fragment detaches it is null, and the
        // event is dropped.
        final android.app.Activity activity = getActivity();
        if (activity != null && crowdAddress != null && crowdAddress.equals(mCrowdAddress)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the UI thread because the fragment may have been removed
                    // between the event and the posted run.
                    if (isAdded()) {
                        loadCrowd();
                        if (mListener != null) {
                            mListener.onMembersUpdated();
                        }
                    }
                }
            });
        }
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    /**
     * False when the crowd is not stored or was deleted / left: no calls can be made to it.
     */
    public boolean isCrowdActive() {
        return mCrowd != null && mCrowd.isActive();
    }

    public int getMembersCount() {
        return mCrowd == null ? 0 : mCrowd.getCrowdMembers().size();
    }

    /**
     * Compares the crowd owner with the user's dispatch id; false when the dispatch, the crowd or
     * its owner is missing.
     */
    public boolean isUserCrowdOwner() {
        Dispatch ipDispatch = MainApp.getInstance().getIpDispatch();
        if (ipDispatch == null) {
            return false;
        }
        String myAddress = ipDispatch.getDispatchId();
        return mCrowd != null && mCrowd.getOwnerAddress() != null
                && mCrowd.getOwnerAddress().equals(myAddress);
    }

    /**
     * The crowd can be changed only while it is active and no call is going on.
     */
    public void updateCrowdCallMenuItems(ImageButton editGroup, ImageButton deleteGroup,
            ImageButton removeMe) {
        // One flag drives all three buttons, so with the crowd inactive or a dispatch call running
        // they all get the same status.
        boolean enabled = isCrowdActive() && !PttUtils.isDispatchCallActive();
        ImageUtils.setImageStatus(getActivity(), enabled, editGroup, deleteGroup, removeMe);
    }

    public void editGroupAction() {
        if (mCrowd != null) {
            Intent intent = new Intent(getActivity(), CrowdManagementActivity.class);
            // The keys match CrowdManagementActivity's EXTRA_CROWD_ID and EXTRA_EDIT; the crowd is
            // found by its stored id, not by its address.
            intent.putExtra("crowdId", mCrowd.getId());
            intent.putExtra("edit", true);
            startActivity(intent);
        }
    }

    /**
     * Deletes the crowd on the server, after asking when askConfirmation is set.
     */
    public void deleteCrowdAction(boolean askConfirmation) {
        if (!askConfirmation) {
            deleteCrowd();
            return;
        }
        // Cancel only closes the dialog; OK goes through the same service check as the path
        // without confirmation.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.crowd_delete)
                .setMessage(R.string.crowd_delete_confirm)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteCrowd();
                    }
                }).create().show();
    }

    private void deleteCrowd() {
        // As in the contacts list: only while the OMICRON service is up.
        Dispatch ipDispatch = MainApp.getInstance().getIpDispatch();
        if (ipDispatch == null
                || ipDispatch.getDispatchServiceState(Dispatch.Technology.OMICRON).getState() != DispatchServiceState.STATE_IN_SERVICE) {
            PttErrorMsg.showErrorMsgFromApp(MainApp.getInstance().getApplicationContext(), 5);
        } else {
            // Only the request is sent here; the list changes when CrowdManager reports the
            // deletion through the listener.
            CrowdManager.getInstance().deleteCrowd(mCrowdAddress);
        }
    }

    public void removeMeAction() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.warn_remove_self_title)
                .setMessage(R.string.warn_remove_self_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The removal is requested from CrowdManager, and the list refreshes only
                        // when a later crowd event for this address arrives.
                        CrowdManager.getInstance().removeMe(mCrowdAddress);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .setCancelable(false)
                .show();
    }

    /**
     * A member row: the contact name holding the address when there is one, and the address.
     */
    private static class MemberAdapter extends ArrayAdapter<String> {

        MemberAdapter(Context context) {
            // The row layout is shared with the crowd suggestions; R.id.title is the text the base
            // adapter fills, and getView overwrites it.
            super(context, R.layout.crowd_suggestion_contact, R.id.title);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            String address = getItem(position);
            // A contacts query runs for each row every time it is bound, on the UI thread.
            String name = getContactName(getContext(), address);
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
            title.setText(TextUtils.isEmpty(name) ? address : name);
            subtitle.setText(address);
            // With a contact name, the title shows the name and the subtitle the address; without
            // one, the address becomes the title and the subtitle is hidden.
            subtitle.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
            // The delete control of the shared layout is hidden, since this list offers no way to
            // remove a member.
            view.findViewById(R.id.contact_delete).setVisibility(View.GONE);
            return view;
        }

        private static String getContactName(Context context, String address) {
            String name = null;
            // Without contacts permission no lookup is made, and the address alone is shown.
            if (!PermissionManager.hasContactsPermissions(context)) {
                return null;
            }
            Cursor c = com.motorola.ptt.ptx.app.ContactUtils.getPTTByNumber(
                    context.getContentResolver(), address);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        name = c.getString(com.motorola.ptt.ptx.app.ContactUtils.PTT_NAME_COLUMN);
                    }
                } finally {
                    c.close();
                }
            }
            return name;
        }
    }
}

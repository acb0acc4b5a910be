/*
 * Shows the user's own contact record as a read-only form and lets the user switch it into an edit
 * mode, then save or discard the changes. onCreate loads one MyInfo record through MyInfoDAO and
 * fills the name, PTT, phone, email and optional talkgroup fields from it. It also sets up the
 * type spinners and the add-new and clear links. Choosing the edit menu item enables the fields
 * and puts custom cancel and save buttons in the action bar. Save copies the field text and the
 * spinner-chosen types back into the same MyInfo object and writes it through the DAO, while
 * cancel refills the form from that object. mEditInProgress is rewritten by every enable or
 * disable pass over the fields and kept in the saved instance state, so a recreated activity
 * reopens in edit mode.
 */
package com.motorola.ptt;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.myInfo.MyInfo;
import com.motorola.ptt.myInfo.MyInfoDAO;
import com.motorola.ptt.util.PttUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MyInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * A expandable spinner adapter for My Info phone numbers.
     */
    private ArrayAdapter<String> mSpinnerPhoneAdapter;

    /**
     * A expandable spinner adapter for My Info emails.
     */
    private ArrayAdapter<String> mSpinnerEmailAdapter;

    /**
     * Lists that back the phone and email adapters, copied from the string-array resources in
     * loadSpinners; a spinner position is an index into these lists.
     */
    private List<String> mPhoneValues;
    private List<String> mEmailValues;

    private EditText mEditName;

    private EditText mEditPtt;

    private EditText mEditPtt2;

    private EditText mEditPhone1;

    private EditText mEditPhone2;

    private EditText mEditMail1;

    private EditText mEditMail2;

    private Spinner mSpinnerPhone1;

    private Spinner mSpinnerPhone2;

    private Spinner mSpinnerMail1;

    private Spinner mSpinnerMail2;

    /**
     * Maps a MyInfo.InfoType ordinal to a position in the phone spinner; filled once in the static
     * block and read by setSpinners.
     */
    private static final SparseIntArray sPhoneTypeToSpinnerIndex;

    private static final SparseIntArray sMailTypeToSpinnerIndex;

    /**
     * My Info data
     */
    private MyInfo mMyInfo;

    /**
     * DAO to do operations in MyInfo DB.
     */
    private MyInfoDAO mMyInfoDao;

    /**
     * My Info spinners types values.
     */
    private String mPhone1TypeValue;
    /**
     * Each stays null until that spinner's selection listener first runs; saveMyInfo leaves the
     * stored type unchanged while it is null.
     */
    private String mPhone2TypeValue;
    private String mMail1TypeValue;
    private String mMail2TypeValue;

    static {
        /**
         * Spinner default selection of phone types.
         */
        sPhoneTypeToSpinnerIndex = new SparseIntArray();
        // Other and Mobile both map to position 0, so a stored Other phone type is shown as the
        // first spinner entry.
        sPhoneTypeToSpinnerIndex.append(MyInfo.InfoType.Other.ordinal(), 0);
        sPhoneTypeToSpinnerIndex.append(MyInfo.InfoType.Mobile.ordinal(), 0);
        sPhoneTypeToSpinnerIndex.append(MyInfo.InfoType.Home.ordinal(), 1);
        sPhoneTypeToSpinnerIndex.append(MyInfo.InfoType.Work.ordinal(), 2);

        /**
         * Spinner default selection of email types.
         */
        sMailTypeToSpinnerIndex = new SparseIntArray();
        // Other and Home share position 0 here, and Work maps to 1, so the email spinner has no
        // separate slot for Other.
        sMailTypeToSpinnerIndex.append(MyInfo.InfoType.Other.ordinal(), 0);
        sMailTypeToSpinnerIndex.append(MyInfo.InfoType.Home.ordinal(), 0);
        sMailTypeToSpinnerIndex.append(MyInfo.InfoType.Work.ordinal(), 1);
    }

    private Toolbar toolbar;
    /**
     * Last selection seen by each spinner's listener; when the user picks the type already shown
     * on the paired spinner, the paired spinner is set back to this old value.
     */
    private String mSpinnerPhone1OldValue;
    private String mSpinnerPhone2OldValue;
    private String mMail1OldValue;
    private String mMail2OldValue;

    /**
     * Item id of the edit action; onOptionsItemSelected switches on it.
     */
    private final int MENU_EDIT = Menu.FIRST;

    MenuItem mEditMenuItem;
    private final String EDIT_IN_PROGRESS_BUNDLE_KEY = "edit_in_progress";
    /**
     * Written by setEditTextChildrenEnabled on every enable or disable pass, so it tracks whether
     * the fields are editable; onSaveInstanceState stores it under the key above.
     */
    private boolean mEditInProgress = false; 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_info);

        // A restored flag means the activity was recreated during an edit, for example after a
        // rotation, and edit mode is entered again below.
        if (savedInstanceState != null) {
            mEditInProgress = savedInstanceState.getBoolean(EDIT_IN_PROGRESS_BUNDLE_KEY);
        }

        toolbar = (Toolbar)findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        mMyInfoDao = new MyInfoDAO();

        // The rest of onCreate reads and changes this single record, and saveMyInfo writes this
        // same object back.
        mMyInfo = mMyInfoDao.getMyOwnInfo(this);

        // Order matters: the spinners must be looked up here before setSpinners selects from them,
        // and setEditTextViews must run before onEditAction because it assigns mEditName.
        loadSpinners();
        createAddNewListeners();
        createFieldClearListeners();
        setEditTextViews(mMyInfo);
        setSpinners(mMyInfo);

        // onEditAction enables the fields, which also sets mEditInProgress to true again. The
        // other branch disables them, which sets the flag to false.
        if (mEditInProgress) {
            onEditAction();
        }
        else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toggleFieldsEnablement(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The account check runs only when askMandatoryPermissions returns true. With no current
        // account, MainActivity is started in a new task and this activity closes.
        if(MainApp.askMandatoryPermissions(this)){
            Account account = AccountHelper.getCurrentAccount(this);
            if (account==null) {
                Intent mainAppIntent = new Intent(this,MainActivity.class);
                mainAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mainAppIntent);
                finish();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean(EDIT_IN_PROGRESS_BUNDLE_KEY, mEditInProgress);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        /**
         * Avoid the display of the default menu button.
         */
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item is added only once and kept in mEditMenuItem, so onSaveAction and
        // onCancelAction can show it again later.
        if (mEditMenuItem == null) {
            mEditMenuItem = menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.edit_label).setShowAsActionFlags(
                    MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        // Keeps the edit item hidden when the menu is built while edit mode is already on, as
        // after a recreate during an edit.
        if (mEditInProgress) {
            mEditMenuItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent homeIntent = new Intent(this, MainActivity.class);
                /**
                 * Set this flag to prevent from starting a new MainActivity, when another instance of MainActivity
                 * already exists. 
                 */
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homeIntent);
                break;
            case MENU_EDIT:
                // The flag is also set by toggleFieldsEnablement(true) inside onEditAction;
                // setting it here first has the same effect.
                mEditInProgress = true;
                onEditAction();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        // MainApp.handleKey gets the key first; when it returns true the event is consumed and the
        // default handling is skipped.
        return MainApp.handleKey(this, key, event) || super.onKeyDown(key, event);
    }

    @Override
    public void onClick(View v) {
        // Only the cancel and save buttons inflated by onEditAction register this activity as
        // their listener.
        switch (v.getId()) {
            case R.id.action_cancel:
                onCancelAction();
                break;
            case R.id.action_save:
                onSaveAction();
                break;
            default:
                break;
        }
    }

    /**
     * Handle edit action menu click.
     */
    protected void onEditAction() {
        // Enabling the fields also sets mEditInProgress to true.
        toggleFieldsEnablement(true);
        toggleAddNewFields(true);
        toggleClearButtons(true);

        LayoutInflater inflater = this.getLayoutInflater();
        // Inflating against a throwaway LinearLayout without attaching gives the root view layout
        // params, which are read and widened to MATCH_PARENT further down.
        View actionBarButtons = inflater.inflate(R.layout.edit_custom_actionbar, new LinearLayout(this), false);

        View cancelActionView = actionBarButtons.findViewById(R.id.action_cancel);
        cancelActionView.setOnClickListener(this);

        View doneActionView = actionBarButtons.findViewById(R.id.action_save);
        doneActionView.setOnClickListener(this);

        getSupportActionBar().setCustomView(actionBarButtons);
        getSupportActionBar().setDisplayShowCustomEnabled(true);  
        // These calls hide the home and up affordances so the custom cancel and save bar is the
        // only thing shown in the action bar.
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        View v = getSupportActionBar().getCustomView();
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        v.setLayoutParams(lp);

        // The menu may not be built yet when this runs from onCreate; onCreateOptionsMenu then
        // hides the item itself because mEditInProgress is true.
        if (mEditMenuItem != null) {
            mEditMenuItem.setVisible(false);
        }

        // mEditName is null when setEditTextViews got a null record, and then no name listeners
        // are added.
        if (mEditName != null) {
            mEditName.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    View clearName = findViewById(R.id.myinfo_name_clear);
                    // The clear button shows only for a name with visible text: "Ann" shows it, "
                    // " trims to "" and hides it.
                    if (mEditName.getText().toString().trim().equals("")) {
                        clearName.setVisibility(View.INVISIBLE);
                    }
                    else {
                        clearName.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void afterTextChanged(Editable s) {}
            });

            // Runs the same visibility check on focus change, so the clear button also matches the
            // current name when focus enters or leaves the field.
            mEditName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    View clearName = findViewById(R.id.myinfo_name_clear);
                    if (mEditName.getText().toString().trim().equals("")) {
                        clearName.setVisibility(View.INVISIBLE);
                    }
                    else {
                        clearName.setVisibility(View.VISIBLE);
                    }
                }
            });
            mEditName.requestFocus();
        }
    }

    /**
     * Handle save action menu click.
     */
    protected void onSaveAction() {
        // Disabling first also hides the soft keyboard and sets mEditInProgress to false, before
        // the field values are read and saved.
        toggleFieldsEnablement(false);
        toggleAddNewFields(false);
        toggleClearButtons(false);
        // Collapses a visible second PTT, phone or email row whose text is empty.
        checkEmptyFields();
        saveMyInfo();

        getSupportActionBar().setDisplayShowCustomEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // Assumes the menu has been created, since mEditMenuItem is only set in
        // onCreateOptionsMenu.
        mEditMenuItem.setVisible(true);
    }

    /**
     * Handle cancel action menu click.
     */
    protected void onCancelAction() {
        // Cancel reloads the fields and spinner types from mMyInfo, which still holds the last
        // saved values, so edits are discarded.
        setEditTextViews(mMyInfo);
        setSpinners(mMyInfo);
        // Same mode change as onSaveAction, but nothing is written to the DAO.
        toggleFieldsEnablement(false);
        toggleAddNewFields(false);
        toggleClearButtons(false);
        checkEmptyFields();

        getSupportActionBar().setDisplayShowCustomEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        mEditMenuItem.setVisible(true);
    }

    protected void saveMyInfo() {
        // Set the new values and types in mMyInfo object.
        mMyInfo.setName(mEditName.getText().toString());
        mMyInfo.setPtt1(mEditPtt.getText().toString());
        mMyInfo.setPtt2(mEditPtt2.getText().toString());
        mMyInfo.setPhone1(mEditPhone1.getText().toString());
        // Types are only changed when a spinner listener has recorded a label;
        // MyInfoDAO.getInfoType turns that label into an InfoType.
        if (mPhone1TypeValue != null) {
            mMyInfo.setPhone1Type(MyInfoDAO.getInfoType(mPhone1TypeValue));
        }
        mMyInfo.setPhone2(mEditPhone2.getText().toString());
        if (mPhone2TypeValue != null) {
            mMyInfo.setPhone2Type(MyInfoDAO.getInfoType(mPhone2TypeValue));
        }
        mMyInfo.setMail1(mEditMail1.getText().toString());
        if (mMail1TypeValue != null) {
            mMyInfo.setMail1Type(MyInfoDAO.getInfoType(mMail1TypeValue));
        }
        mMyInfo.setMail2(mEditMail2.getText().toString());
        if (mMail2TypeValue != null) {
            mMyInfo.setMail2Type(MyInfoDAO.getInfoType(mMail2TypeValue));
        }

        // An empty or null talkgroup id is stored as 0. Otherwise the digits are parsed, so "42"
        // is stored as 42.
        String talkGroupNumber = PttUtils.getNdmAccountTgId();
        if (!TextUtils.isEmpty(talkGroupNumber)) {
            mMyInfo.setTalkgroup(Integer.valueOf(talkGroupNumber));
        }
        else {
            mMyInfo.setTalkgroup(0);
        }
        // Update the MyInfo DB with the new values.
        mMyInfoDao.updateMyInfo(getApplicationContext(), mMyInfo);
    }

    protected String getMyInfoPttNumberString() {
        // Reads the dispatch id from the application's ipDispatch object; setEditTextViews uses
        // the same source as the default PTT number.
        return MainApp.getInstance().ipDispatch.getDispatchId();
    }

    protected void setEditTextViews(MyInfo info) {
        // A null record leaves every view untouched and all EditText fields unassigned.
        if (info != null) {
            mEditName = (EditText)findViewById(R.id.myinfo_name);
            mEditPtt = (EditText)findViewById(R.id.myinfo_ptt);
            mEditPtt2 = (EditText)findViewById(R.id.myinfo_ptt2);
            mEditName.setText(info.getName());
            // An empty PTT1 is filled with the dispatch id on the record itself, so a later
            // saveMyInfo also stores that value.
            if (TextUtils.isEmpty(info.getPtt1())) {
                info.setPtt1(MainApp.getInstance().ipDispatch.getDispatchId());
            }
            mEditPtt.setText(info.getPtt1());
            mEditPtt2.setText(info.getPtt2());
            // A second row is only ever revealed here, never hidden, so a row already shown stays
            // visible after cancel even if the record's second value is empty.
            if (!TextUtils.isEmpty(info.getPtt2())) {
                FrameLayout pttExpandable = (FrameLayout)findViewById(R.id.ptt_expandable);
                pttExpandable.setVisibility(View.VISIBLE);
                View pttFields2 = findViewById(R.id.ptt_fields2);
                pttFields2.setVisibility(View.VISIBLE);
            }
            mEditPhone1 = (EditText)findViewById(R.id.myinfo_phone_mobile);
            mEditPhone2 = (EditText)findViewById(R.id.myinfo_phone2_mobile);
            mEditPhone1.setText(info.getPhone1());
            mEditPhone2.setText(info.getPhone2());
            if (!TextUtils.isEmpty(info.getPhone2())) {
                FrameLayout phoneExpandable = (FrameLayout)findViewById(R.id.phone_expandable);
                phoneExpandable.setVisibility(View.VISIBLE);
                View phoneFields2 = findViewById(R.id.phone_fields2);
                phoneFields2.setVisibility(View.VISIBLE);
            }
            mEditMail1 = (EditText)findViewById(R.id.myinfo_email_home);
            mEditMail2 = (EditText)findViewById(R.id.myinfo_email2_home);
            mEditMail1.setText(info.getMail1());
            mEditMail2.setText(info.getMail2());
            if (!TextUtils.isEmpty(info.getMail2())) {
                FrameLayout emailExpandable = (FrameLayout)findViewById(R.id.email_expandable);
                emailExpandable.setVisibility(View.VISIBLE);
                View emailFields2 = findViewById(R.id.email_fields2);
                emailFields2.setVisibility(View.VISIBLE);
            }

            // The talkgroup section is shown only when the feature is on. A set id shows as "#"
            // plus the id, and an empty id or "0" shows the no-talkgroup string.
            if (MainApp.isTalkGroupFeatureOn()) {
                View sectionTalkgroup = findViewById(R.id.section_talkgroup);
                sectionTalkgroup.setVisibility(View.VISIBLE);
                EditText mEditTalkGroup = (EditText)findViewById(R.id.myinfo_talkgroup);
                String talkGroupNumber = PttUtils.getNdmAccountTgId();
                if (!TextUtils.isEmpty(talkGroupNumber)&& !talkGroupNumber.equals("0")) {
                    mEditTalkGroup.setText("#" + talkGroupNumber);
                }
                else {
                    mEditTalkGroup.setText(R.string.no_tg_affiliated);
                }
            }
        }
    }

    /**
     * Enable and disable all EditText/Spinners, except ptt1 and ptt2, iterating over the direct children
     * of a given ViewGroup.
     */
    private void setEditTextChildrenEnabled(ViewGroup vGroup, boolean enabled) {
        // Every call overwrites the edit flag, and toggleFieldsEnablement makes six calls with the
        // same value, so the last call decides it.
        mEditInProgress = enabled;

        // The keyboard is hidden before the fields are disabled, while the focused view can still
        // give its window token.
        if (!enabled) {
            hideInputMethod();
        }
        // Only direct children are visited, so an EditText or Spinner nested deeper in the section
        // is not changed.
        for (int i = 0; i < vGroup.getChildCount(); i++) {
            View v = vGroup.getChildAt(i);

            Class<? extends View> c = v.getClass();
            // The class must match exactly; a subclass of AppCompatEditText or AppCompatSpinner is
            // skipped.
            if (c == AppCompatEditText.class || c == AppCompatSpinner.class) {
                if (v.getId() != R.id.myinfo_ptt && v.getId() != R.id.myinfo_ptt2_detail) {
                    v.setEnabled(enabled);
                    // Spinners and the talkgroup field are enabled or disabled, but their
                    // focusability is left unchanged; the other matched fields also gain or lose
                    // focus along with enablement.
                    if (v.getId() != R.id.myinfo_phone1 && v.getId() != R.id.myinfo_phone2
                            && v.getId() != R.id.myinfo_email1 && v.getId() != R.id.myinfo_email2 && v.getId() != R.id.myinfo_talkgroup) {
                        v.setFocusable(enabled);
                        v.setFocusableInTouchMode(enabled);
                    }
                }
            }
        }
    }

    private void hideInputMethod() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without a focused view there is no window token to pass, so nothing is hidden.
        if (imm != null && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void toggleFieldsEnablement(boolean enable) {
        // Six sections are changed; the first PTT row is not among them, so PTT1 stays read-only.
        View vName = findViewById(R.id.section_name);
        View vPtt2 = findViewById(R.id.ptt_fields2);
        View vPhone1 = findViewById(R.id.phone_fields);
        View vPhone2 = findViewById(R.id.phone_fields2);
        View vEmail1 = findViewById(R.id.email_fields);
        View vEmail2 = findViewById(R.id.email_fields2);

        setEditTextChildrenEnabled((ViewGroup)vName, enable);
        setEditTextChildrenEnabled((ViewGroup)vPtt2, enable);
        setEditTextChildrenEnabled((ViewGroup)vPhone1, enable);
        setEditTextChildrenEnabled((ViewGroup)vPhone2, enable);
        setEditTextChildrenEnabled((ViewGroup)vEmail1, enable);
        setEditTextChildrenEnabled((ViewGroup)vEmail2, enable);
    }

    private void createFieldClearListeners() {
        // The name clear button only empties the text. The clear buttons of the second rows also
        // hide their row and bring back its add-new link.
        View clearName = findViewById(R.id.myinfo_name_clear);
        clearName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = (EditText)findViewById(R.id.myinfo_name);
                editText.setText("");
            }
        });

        View clearPtt2 = findViewById(R.id.myinfo_ptt2_clear);
        clearPtt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = (EditText)findViewById(R.id.myinfo_ptt2);
                editText.setText("");
                findViewById(R.id.ptt_fields2).setVisibility(View.GONE);
                findViewById(R.id.ptt_add_new).setVisibility(View.VISIBLE);
            }
        });

        View clearPhone2 = findViewById(R.id.myinfo_phone2_clear);
        clearPhone2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = (EditText)findViewById(R.id.myinfo_phone2_mobile);
                editText.setText("");
                findViewById(R.id.phone_fields2).setVisibility(View.GONE);
                findViewById(R.id.phone_add_new).setVisibility(View.VISIBLE);
            }
        });

        View clearEmail2 = findViewById(R.id.myinfo_email2_clear);
        clearEmail2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = (EditText)findViewById(R.id.myinfo_email2_home);
                editText.setText("");
                findViewById(R.id.email_fields2).setVisibility(View.GONE);
                findViewById(R.id.email_add_new).setVisibility(View.VISIBLE);
            }
        });
    }

    private void createAddNewListeners() {
        // Each add-new link shows its second row and hides itself; createFieldClearListeners
        // reverses this for the PTT, phone and email rows.
        TextView addNewPtt = (TextView)findViewById(R.id.ptt_add_new);
        addNewPtt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.ptt_fields2).setVisibility(View.VISIBLE);
                findViewById(R.id.ptt_add_new).setVisibility(View.GONE);
            }
        });

        TextView addNewPhone = (TextView)findViewById(R.id.phone_add_new);
        addNewPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.phone_fields2).setVisibility(View.VISIBLE);
                findViewById(R.id.phone_add_new).setVisibility(View.GONE);
            }
        });

        TextView addNewEmail = (TextView)findViewById(R.id.email_add_new);
        addNewEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.email_fields2).setVisibility(View.VISIBLE);
                findViewById(R.id.email_add_new).setVisibility(View.GONE);
            }
        });
    }

    protected void toggleAddNewFields(boolean enable) {
        View addNewPtt = findViewById(R.id.ptt_add_new);
        View addNewPhone = findViewById(R.id.phone_add_new);
        View addNewEmail = findViewById(R.id.email_add_new);

        // Leaving edit mode hides all links. Entering it shows a link only where its second row is
        // not yet visible, so an existing second value never gets a second add-new link.
        if (!enable) {
            addNewPtt.setVisibility(View.GONE);
            addNewPhone.setVisibility(View.GONE);
            addNewEmail.setVisibility(View.GONE);
        }
        else {
            if (findViewById(R.id.ptt_fields2).getVisibility() != View.VISIBLE) {
                addNewPtt.setVisibility(View.VISIBLE);
            }
            if (findViewById(R.id.phone_fields2).getVisibility() != View.VISIBLE) {
                addNewPhone.setVisibility(View.VISIBLE);
            }
            if (findViewById(R.id.email_fields2).getVisibility() != View.VISIBLE) {
                addNewEmail.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void toggleClearButtons(boolean enable) {
        View clearName = findViewById(R.id.myinfo_name_clear);
        View clearPtt = findViewById(R.id.myinfo_ptt2_clear);
        View clearPhone = findViewById(R.id.myinfo_phone2_clear);
        View clearEmail = findViewById(R.id.myinfo_email2_clear);
        // INVISIBLE rather than GONE keeps the buttons' space, so rows keep the same layout in and
        // out of edit mode.
        if (!enable) {
            clearName.setVisibility(View.INVISIBLE);
            clearPtt.setVisibility(View.INVISIBLE);
            clearPhone.setVisibility(View.INVISIBLE);
            clearEmail.setVisibility(View.INVISIBLE);
        }
        else {
            clearName.setVisibility(View.VISIBLE);
            clearPtt.setVisibility(View.VISIBLE);
            clearPhone.setVisibility(View.VISIBLE);
            clearEmail.setVisibility(View.VISIBLE);
        }
    }

    protected void checkEmptyFields() {
        EditText ptt2 = (EditText)findViewById(R.id.myinfo_ptt2);
        EditText phone2 = (EditText)findViewById(R.id.myinfo_phone2_mobile);
        EditText email2 = (EditText)findViewById(R.id.myinfo_email2_home);

        // Checks the EditText's own visibility and text, then hides its direct parent view.
        if (ptt2.getVisibility()==View.VISIBLE&&ptt2.getText().toString().isEmpty()) {
            ((View)ptt2.getParent()).setVisibility(View.GONE);
        }

        if (phone2.getVisibility()==View.VISIBLE&&phone2.getText().toString().isEmpty()) {
            ((View)phone2.getParent()).setVisibility(View.GONE);
        }

        if (email2.getVisibility()==View.VISIBLE&&email2.getText().toString().isEmpty()) {
            ((View)email2.getParent()).setVisibility(View.GONE);
        }
    }

    /**
     * Load spinners with values from strings.xml and set the respective listeners.
     */
    protected void loadSpinners() {
        mSpinnerPhone1 = (Spinner)findViewById(R.id.myinfo_phone1);
        mSpinnerPhone2 = (Spinner)findViewById(R.id.myinfo_phone2);
        // Load Phone spinner values and register listeners
        String phoneValues[] = getResources().getStringArray(R.array.myinfo_phone_types);
        mPhoneValues = new ArrayList<String>(Arrays.asList(phoneValues));
        mSpinnerPhoneAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mPhoneValues);
        mSpinnerPhoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerPhone1.setAdapter(mSpinnerPhoneAdapter);
        mSpinnerPhone2.setAdapter(mSpinnerPhoneAdapter);
        // The second spinner starts at position 1, so a fresh pair does not begin with the same
        // type on both.
        mSpinnerPhone2.setSelection(1);
        // Load Email spinner values and register listeners
        mSpinnerMail1 = (Spinner)findViewById(R.id.myinfo_email1);
        mSpinnerMail2 = (Spinner)findViewById(R.id.myinfo_email2);
        String emailValues[] = getResources().getStringArray(R.array.myinfo_email_types);
        mEmailValues = new ArrayList<String>(Arrays.asList(emailValues));
        mSpinnerEmailAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mEmailValues);
        mSpinnerEmailAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerMail1.setAdapter(mSpinnerEmailAdapter);
        mSpinnerMail2.setAdapter(mSpinnerEmailAdapter);
        // Position 1 is the second email type label, again so the two email spinners start with
        // different types.
        mSpinnerMail2.setSelection(1);

        mSpinnerPhone1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String item = (String)parentView.getItemAtPosition(position);
                String secondPhone = (String)mSpinnerPhone2.getSelectedItem();
                // Picking the type already shown on the second spinner swaps it. With phone1 "A"
                // and phone2 "B", choosing "B" on phone1 sets phone2 to "A", the old phone1 value.
                // That selection in turn runs the phone2 listener.
                if (item.equals(secondPhone)) {
                    mSpinnerPhone2.setSelection(mSpinnerPhoneAdapter.getPosition(mSpinnerPhone1OldValue));
                }
                mSpinnerPhone1OldValue = item;
                mPhone1TypeValue = item;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });

        mSpinnerPhone2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String item = (String)parentView.getItemAtPosition(position);
                String firstPhone = (String)mSpinnerPhone1.getSelectedItem();
                // Mirror of the phone1 rule: a clash sets phone1 to the value phone2 held before
                // this pick.
                if (item.equals(firstPhone)) {
                    mSpinnerPhone1.setSelection(mSpinnerPhoneAdapter.getPosition(mSpinnerPhone2OldValue));
                }
                mSpinnerPhone2OldValue = item;
                mPhone2TypeValue = item;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });

        mSpinnerMail1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String item = (String)parentView.getItemAtPosition(position);
                String secondMail = (String)mSpinnerMail2.getSelectedItem();
                // Same swap rule for email types, using the email adapter to find the old value's
                // position.
                if (item.equals(secondMail)) {
                    mSpinnerMail2.setSelection(mSpinnerEmailAdapter.getPosition(mMail1OldValue));
                }
                mMail1OldValue = item;
                mMail1TypeValue = item;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });

        mSpinnerMail2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String item = (String)parentView.getItemAtPosition(position);
                String firstMail = (String)mSpinnerMail1.getSelectedItem();
                if (item.equals(firstMail)) {
                    mSpinnerMail1.setSelection(mSpinnerEmailAdapter.getPosition(mMail2OldValue));
                }
                mMail2OldValue = item;
                mMail2TypeValue = item;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });
    }

    private void setSpinners(MyInfo info) {
        // SparseIntArray.get returns 0 for a key with no entry, so an InfoType not in the map
        // selects the first entry; a Work phone maps to position 2.
        mSpinnerPhone1.setSelection(sPhoneTypeToSpinnerIndex.get(info.getPhone1Type().ordinal()));
        mSpinnerPhone2.setSelection(sPhoneTypeToSpinnerIndex.get(info.getPhone2Type().ordinal()));
        mSpinnerMail1.setSelection(sMailTypeToSpinnerIndex.get(info.getMail1Type().ordinal()));
        mSpinnerMail2.setSelection(sMailTypeToSpinnerIndex.get(info.getMail2Type().ordinal()));
    }
}

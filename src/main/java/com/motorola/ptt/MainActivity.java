/*
 * The app's main screen. A side drawer switches the content area between a recents list and one
 * shared contact-list fragment, which runs in contacts, talkgroups or crowd-call mode, and other
 * drawer rows start other activities. onCreate, onRestart, onNewIntent and onResume each check
 * account, login, permission and service state first, and may send the user to a welcome, login or
 * settings screen and finish. addDrawerItem fills mDrawerItemList and mActionDrawerIndexMap, and
 * every screen change goes through selectDrawerAction, which keeps prevDrawerAction and the
 * drawer's checked row in step. A toolbar item shows or hides a controls panel whose state lives
 * in the static MainApp.mShowControl. Hardware keys are routed by the current drawer action: PTT
 * dials the last target, volume keys go to the volume fragment, and typed characters start a
 * contact search.
 */
package com.motorola.ptt;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.contacts.discovery.NewContactDAO;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.GroupCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.myInfo.MyInfo;
import com.motorola.ptt.myInfo.MyInfoDAO;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.settings.ui.SettingsActivity;
import com.motorola.ptt.ui.VolumeFragment;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.ImageUtils;
import com.motorola.ptt.util.PttUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each listener interface ties the screen to an outside event. Search start and stop hide and show
 * the controls footer. An audio mode change redraws the speaker button. A change in the device's
 * own capabilities re-renders the drawer rows.
 */
public class MainActivity extends BaseActivity implements
      ContactsListFragment.OnContactSearchListener, AudioModeManager.ModeChangeListener,
      CapabilityManager.ISelfCapabilitiesChangedListener {
   private static final String     TAG                                  = "MainActivity";

   private static final int        MENU_CONTROLS                        = Menu.FIRST;

   private ContactsListFragment    mContactFragment;

   private RecentListFragment      mRecentFragment;

   private VolumeFragment          mVolumeFragment;

   /**
    * Set true in onStart and false in onDestroy, so it stays true while the activity is stopped
    * but not destroyed. startMe reads it to decide whether to launch a new instance.
    */
   private static boolean          sInitialized;

   /**
    * The single toolbar item built in onCreateOptionsMenu. It toggles the controls panel, and
    * onMenuSearch can turn it into a collapsible search view. It is static, so it holds whichever
    * menu was created last.
    */
   public static MenuItem          mControls                            = null;

   private static final String     STATE_SELECTED_ACTION                = "selected_action";

   private static final String     STATE_INVITE_DIALOG_OPEN             = "was_invite_dialog_open";

   private Menu                    mOptionsMenu                         = null;

   /**
    * Time in milliseconds of the last ping request. onResume and onUserInteraction both update it,
    * and onUserInteraction skips a new request within 2000 ms of it.
    */
   private long                    mLastUserInteractionPingRequestTime  = 0;

   private AudioModeManager        mAudioModeManager                    = null;
   /**
    * Written to the saved state so onRestoreInstanceState can reopen the invite dialog after the
    * activity is recreated. The dialog's dismiss listener clears it.
    */
   private boolean                 mIsInviteFriendsDialogOpen           = false;
   /**
    * Set in onCreate only when storage permission is already held, and consumed once by onResume.
    * When the permission still has to be requested, onRequestPermissionsResult shows the init
    * dialogs instead.
    */
   private boolean                 mMustShowInitDialogs                 = false;

   private static final int        REQUEST_CONTACTS_PERMISSION          = 1;
   private static final int        REQUEST_ADD_CONTACTS_PERMISSION      = 2;

   /**
    * Package-visible, unlike the two codes above it, so other classes in this package can use it.
    */
   static final int                REQUEST_ADD_CONTACTS_PERMISSION_FROM_FRAGMENT = 3;

   public static final int         REQUEST_ID_EXTERNAL_STORAGE_PERMISSION = 1001;

   /**
    * onActivityResult matches this code to chain the invite dialog after the battery settings
    * screen returns.
    */
   private static final int        BATTERY_OPTIMIZATION_REQUEST         = 1000;

   /**
    * Stable drawer action ids, separate from list positions, because some rows are added only when
    * a feature is on. mActionDrawerIndexMap turns an id into a row. For example, crowd call sits
    * at row 2 when talkgroups are off and at row 3 when they are on.
    */
   private static final int        DRAWER_ACTION_RECENTS                = 0;
   private static final int        DRAWER_ACTION_CONTACTS               = 1;
   private static final int        DRAWER_ACTION_DIALER                 = 2;
   private static final int        DRAWER_ACTION_INVITE                 = 3;
   private static final int        DRAWER_ACTION_MY_INFO                = 4;
   private static final int        DRAWER_ACTION_SETTINGS               = 5;
   private static final int        DRAWER_ACTION_HELP                   = 6;
   private static final int        DRAWER_ACTION_LOG_OUT                = 7;
   private static final int        DRAWER_ACTION_TALKGROUPS             = 8;
   private static final int        DRAWER_ACTION_CROWD_CALL             = 9;


   /**
    * The last action that showed content in this activity: recents, contacts, talkgroups or crowd
    * call. It is saved in the instance state, and the drawer re-checks its row when an action
    * starts another activity instead.
    */
   private int prevDrawerAction = 0;

   private LinearLayout            mDrawer;
   private ListView                mDrawerList;
   List<DrawerItem>                mDrawerItemList;
   private ActionBarDrawerToggle   mDrawerToggle;
   private DrawerLayout            mDrawerLayout;
   private DrawerAdapter           mDrawerAdapter;
   private CharSequence            mDrawerTitle;
   private CharSequence            mTitle;
   private Toolbar                 toolbar;

   private TextView                mUserStatus;
   private TextView                mUserUFMI;
   private ImageView               mUserThumbnail;
   /**
    * Maps each drawer action id to its row in mDrawerItemList. addDrawerItem fills it, and
    * selectDrawerAction reads it.
    */
   private SparseIntArray          mActionDrawerIndexMap;

   /**
    * Ids of option items that were already hidden when the drawer began to open. Closing the
    * drawer then does not reveal items that something else had hidden.
    */
   private Set<Integer>            mHiddenItems;

   /**
    * True while the contact fragment is shown rather than the recents frame. setControlOptions
    * uses it to choose which panel buttons to show.
    */
   private boolean                 mIsContactsVisible;

   // the ui for control Tab
   private View                    mFooterView;

   /**
    * Built on the thread that constructs the activity and bound to that thread's looper, so
    * handleMessage runs there. onResume registers it for dispatch service state changes with what
    * code 7, and onPause unregisters it.
    */
   private Handler                 mHandler                             = new Handler(){

      @Override
      public void handleMessage(Message msg){
         switch(msg.what){
         // Dispatch service state changed
         case 7:
            mUserStatus.setText(MainApp.getInstance().isAttached() ? R.string.service_online_indicator
                  : R.string.service_offline_indicator);
            break;

         }
      }
   };

   public static final String EXTRA_NEED_LOGIN = "EXTRA_NEED_LOGIN";

   /**
    * onAudioModeChange installs this listener only while Bluetooth is connected. It opens a route
    * popup anchored on the speaker button. The chosen item id goes straight to audioRouteChange.
    */
   View.OnClickListener speakerButtonBTModeClickListener = new View.OnClickListener(){
      @Override
      public void onClick(View v){
         View menuItemView = findViewById(R.id.speaker_button);
         PopupMenu popupMenu = new PopupMenu(MainActivity.this, menuItemView);
         popupMenu.inflate(R.menu.speaker_mode_menu);
         popupMenu.setOnMenuItemClickListener(mSpeakerPopupListener);
         popupMenu.show();
      }
   };

   PopupMenu.OnMenuItemClickListener mSpeakerPopupListener = new PopupMenu.OnMenuItemClickListener(){
      @Override
      public boolean onMenuItemClick(MenuItem item){
         mAudioModeManager.audioRouteChange(item.getItemId());
         return true;
      }
   };

   /**
    * Installed when Bluetooth is not connected. It checks Bluetooth again at click time, because
    * the connection may have changed since onAudioModeChange picked the listener.
    */
   View.OnClickListener speakerButtonClickListener = new View.OnClickListener(){
      @Override
      public void onClick(View v){
         if (!NDMAudioManager.getInstance().isBluetoothConnected()) {
            mAudioModeManager.toggleSpeaker_icon();
         }
      }
   };

   @Override
   public void onCreate(Bundle savedInstanceState) {
      OLog.v(TAG, "onCreate");

      super.onCreate(savedInstanceState);

      // Outside subscription and simple-login modes, the data of a VIEW intent is kept in a
      // private preferences file. checkSettingsForDisplay later finds it and offers to reset the
      // account.
      if (!(MainApp.isSubscriptionModeOn() || MainApp.isSimpleLoginModeOn())) {
         Intent viewIntent = getIntent();

         if (viewIntent != null && Intent.ACTION_VIEW.equals(viewIntent.getAction())) {
            SharedPreferences clPrefs = getApplicationContext()
                  .getSharedPreferences("clickable_link_prefs", Context.MODE_PRIVATE);
            clPrefs.edit().putString("preference_temp_omega_login_url", viewIntent.getDataString()).apply();
         }
      }

      // If the welcome flow never finished, any account is removed and the user goes to
      // WelcomeActivity. The activity finishes without setting up any views on this path.
      if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("preferences_welcome_complete", false)) {
         AccountHelper.removeAccount(this);

         if (MainApp.isMigrationConsidered()) {
            MainApp.setMigrationStatus(6);
         }

         Intent intent = new Intent(this, WelcomeActivity.class);
         intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
         startActivity(intent);
         finish();
      }
      else if (checkSettingsForCreation()) {

         setContentView(R.layout.main_activity);

         toolbar = (Toolbar) findViewById(R.id.tool_bar);
         setSupportActionBar(toolbar);
         getSupportActionBar().setDisplayHomeAsUpEnabled(true);
         getSupportActionBar().setHomeButtonEnabled(true);

         mVolumeFragment = (VolumeFragment) getSupportFragmentManager().findFragmentById(R.id.volume_fragment);

         // Both titles start as the activity title. The drawer toggle shows mDrawerTitle while
         // open and mTitle once closed.
         mTitle = mDrawerTitle = getTitle();
         mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
         mDrawer = (LinearLayout) mDrawerLayout.findViewById(R.id.left_drawer_layout);
         mDrawerList = (ListView) findViewById(R.id.drawer_list_view);

         mUserThumbnail = (ImageView) mDrawer.findViewById(R.id.drawer_info_user_picture);

         mUserStatus = (TextView) mDrawer.findViewById(R.id.drawer_info_user_status);
         mUserUFMI = (TextView) mDrawer.findViewById(R.id.drawer_info_user_ufmi);

         String ptt1;

         // The number shown in the drawer header comes from the first available source: ptt1 from
         // the user's own info, then the dispatch id, then a "unknown" string.
         MyInfo ownInfo = new MyInfoDAO().getMyOwnInfo(getApplicationContext());

         // if myInfo contains ptt1, show it
         ptt1 = ownInfo.getPtt1();

         if(ptt1 != null){
            mUserUFMI.setText(ptt1);
         }
         // as fallback, show dispatch id
         else if (MainApp.getInstance().getIpDispatch().getDispatchId() != null){
            mUserUFMI.setText(MainApp.getInstance().getIpDispatch().getDispatchId());
         }
         // else show Unknown
         else{
            mUserUFMI.setText(R.string.ptxcontact_unknow_name);
         }

         // The listener is never removed, so it runs on every layout pass. It shrinks the font in
         // proportion when the text is wider than the view. Example: a 200 px view, text measuring
         // 250 px at a 40 px size gives a ratio of 0.8, so 32 px. After that the text fits and no
         // further shrink happens.
         mUserUFMI.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

            @Override
            public void onGlobalLayout(){
               float ufmiWidth = mUserUFMI.getWidth();
               TextPaint paint = mUserUFMI.getPaint();
               String ufmi = mUserUFMI.getText().toString();
               float neededWidth = paint.measureText(ufmi);
               if(neededWidth > ufmiWidth){
                  float ratio = ufmiWidth / neededWidth;
                  float fontSize = ratio * mUserUFMI.getTextSize();
                  mUserUFMI.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
               }
            }
         });

         // Row order follows the order of these calls. The talkgroup and invite rows exist only
         // when their features are on. The dialer row is the only one built with a divider.
         addDrawerItem(new DrawerItem(getResources().getString(R.string.tab_recent), R.drawable.ic_drawer_recents, DRAWER_ACTION_RECENTS, false));
         addDrawerItem(new DrawerItem(getResources().getString(R.string.tab_contacts), R.drawable.ic_drawer_contacts, DRAWER_ACTION_CONTACTS, false));
         if(MainApp.isTalkGroupFeatureOn()) {
            addDrawerItem(new DrawerItem(getResources().getString(R.string.menu_talkgroup), R.drawable.ic_drawer_group, DRAWER_ACTION_TALKGROUPS,false));
         }
         // The crowd-call row is always added, but DrawerAdapter.getView hides its layout when the
         // device lacks crowd-call capability.
         addDrawerItem(new DrawerItem(getResources().getString(R.string.menu_crowd_call), R.drawable.ic_drawer_group, DRAWER_ACTION_CROWD_CALL,false));
         addDrawerItem(new DrawerItem(getResources().getString(R.string.activity_label_dialer), R.drawable.ic_drawer_dialer, DRAWER_ACTION_DIALER, true));
         if (MainApp.isInviteFriendsFeatureOn() && useNiiResourcePackage()) {
            addDrawerItem(new DrawerItem(getResources().getString(R.string.invite_title_registration_dialog), R.drawable.ic_drawer_invite_friend, DRAWER_ACTION_INVITE, false));
         }
         addDrawerItem(new DrawerItem(getResources().getString(R.string.myinfo_activity_info), R.drawable.ic_drawer_myinfo, DRAWER_ACTION_MY_INFO, false));
         addDrawerItem(new DrawerItem(getResources().getString(R.string.activity_label_settings), R.drawable.ic_drawer_settings, DRAWER_ACTION_SETTINGS, false));
         addDrawerItem(new DrawerItem(getResources().getString(R.string.help_activity_label), R.drawable.ic_drawer_help, DRAWER_ACTION_HELP, false));
         addDrawerItem(new DrawerItem(getResources().getString(R.string.log_out), R.drawable.ic_drawer_logout, DRAWER_ACTION_LOG_OUT, false));

         mDrawerAdapter = new DrawerAdapter(mDrawerItemList);

         mDrawerList.setAdapter(mDrawerAdapter);
         mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

         mHiddenItems = new HashSet<Integer>();

         // The slid flag makes the option items hide once per opening gesture, when the offset
         // first passes 0.1 with the drawer still closed. They are shown again when the drawer
         // slides back to 0 or closes.
         mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.app_name, R.string.app_name) {
            private boolean slid = false;

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
               if (slideOffset > 0.1 && !slid && !mDrawerLayout.isDrawerOpen(mDrawer)) {
                  slid = true;
                  showOptionsMenu(mOptionsMenu, false);
                  mDrawerAdapter.updateNewContactsBadge();
               } else if (slideOffset == 0 && slid) {
                  slid = false;
                  showOptionsMenu(mOptionsMenu, true);
               }
               hideKeyboard();
               super.onDrawerSlide(drawerView, slideOffset);
            }

            @Override
            public void onDrawerClosed(View view) {
               getSupportActionBar().setTitle(mTitle);
               slid = false;
               showOptionsMenu(mOptionsMenu, true);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
               getSupportActionBar().setTitle(mDrawerTitle);
            }

            // This runs before the drawer counts as open. When hiding, it records items that are
            // already invisible; when showing, it forgets items that are visible. Each item then
            // ends up visible only if show is true and its id is not in mHiddenItems. Example: an
            // item hidden by a fragment before the slide stays hidden after the drawer closes.
            private void showOptionsMenu(Menu menu, boolean show) {
               for (int i = 0; i < menu.size(); i++) {
                  MenuItem item = menu.getItem(i);
                  if (!mDrawerLayout.isDrawerOpen(mDrawer)) {
                     if (!show && !item.isVisible()) {
                        mHiddenItems.add(item.getItemId());
                     } else if (show && item.isVisible()) {
                        mHiddenItems.remove(item.getItemId());
                     }
                  }
                  item.setVisible(show && !mHiddenItems.contains(item.getItemId()));

               }
            }

         };

         mDrawerLayout.setDrawerListener(mDrawerToggle);
         mDrawerToggle.syncState();

         // First screen: contacts if the intent asks for them, otherwise the saved action,
         // otherwise recents.
         if (getIntent().getBooleanExtra("extra_show_contacts", false)) {
            selectDrawerAction(DRAWER_ACTION_CONTACTS);
         } else {
            if (savedInstanceState == null) {
               selectDrawerAction(DRAWER_ACTION_RECENTS);
            }
            else {
               selectDrawerAction(savedInstanceState.getInt(STATE_SELECTED_ACTION, DRAWER_ACTION_RECENTS));
            }
         }

         mFooterView = findViewById(R.id.volume_fragment);

         // The audio mode manager is shared through the application. The listener added here is
         // removed in onDestroy.
         mAudioModeManager = MainApp.getInstance().mAudioModeManager;
         mAudioModeManager.registerListener(this);

         // Starts MainService directly by class, with the boot-completed action as its intent
         // action.
         Intent intent = new Intent(Intent.ACTION_BOOT_COMPLETED);
         intent.setClass(this, MainService.class);
         startService(intent);

         // If storage permission is missing, it is requested, first through a rationale dialog
         // when the system says one should be shown. The result reaches
         // onRequestPermissionsResult, which shows the init dialogs. If the permission is already
         // held, the flag defers those dialogs to onResume.
         if (MainApp.askMandatoryPermissions(this)) {
            if (!PermissionManager.hasStoragePermissions(this)) {
               if (shouldShowRequestPermissionRationale(PermissionManager.STORAGE_PERMISSIONS[0])) {
                  PermissionManager.showStoragePermissionDeniedDialog(this, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                       PermissionManager.hasStoragePermissions(MainActivity.this, REQUEST_ID_EXTERNAL_STORAGE_PERMISSION);
                     }
                  });
               }
               else {
                  PermissionManager.hasStoragePermissions(this, REQUEST_ID_EXTERNAL_STORAGE_PERMISSION);
               }
            }
            else {
               mMustShowInitDialogs = true;
            }
         }

         // Registered for self-capability changes here and removed in onDestroy. The callback
         // refreshes the drawer rows.
         CapabilityManager capManager = CapabilityManager.getInstance(this);
         capManager.addSelfCapabilitiesChangedListener(this);
      }
   }

   /**
    * Chains up to two dialogs. The battery dialog comes first, and the invite dialog follows on
    * Cancel. After the battery settings screen, onActivityResult shows it instead. Each
    * should-show check also records that its dialog was shown, so a dialog appears at most once
    * until its preference is reset.
    */
   private void showInitDialogs() {
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

      if (shouldShowBatteryOptimizationDialog(prefs)) {
         AlertDialog.Builder dialog = createBatteryOptimizationDialog();
         dialog.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               if (shouldShowInviteFriendsDialog(prefs)) {
                    AlertDialog.Builder inviteFriendsDialog = createInviteFriendsDialog();
                    inviteFriendsDialog.show();
               }
            }
         });
         dialog.show();
      }
      else if (shouldShowInviteFriendsDialog(prefs)) {
         AlertDialog.Builder inviteFriendsDialog = createInviteFriendsDialog();
         inviteFriendsDialog.show();
      }
   }

   /**
    * Returns true only when the invite feature is on, the resource package matches, the
    * change-password preference is set and the invite notice was not yet shown. It then marks the
    * notice as shown, so a second call returns false.
    */
   private boolean shouldShowInviteFriendsDialog(SharedPreferences prefs) {
      boolean shouldShow = false;

      if (MainApp.isInviteFriendsFeatureOn() && useNiiResourcePackage() &&
            prefs.getBoolean("preference_change_password_dialog", false) &&
                  !prefs.getBoolean("preference_invite_friends_notice", false)) {
         shouldShow = true;
         prefs.edit().putBoolean("preference_invite_friends_notice", true).apply();
      }

      return shouldShow;
   }

   /**
    * Only on API 23 and later, only if the dialog was never shown, and only while the app is not
    * exempt from battery optimization. Logging out sets the preference back to false so the dialog
    * can show again.
    */
   private boolean shouldShowBatteryOptimizationDialog(final SharedPreferences prefs) {
      boolean shouldShow = false;

      if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !prefs.getBoolean("preference_battery_optimization_dialog", false)) {
         PowerManager pm = getSystemService(PowerManager.class);

         if (pm != null) {
            if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {
               shouldShow = true;
               prefs.edit().putBoolean("preference_battery_optimization_dialog", true).apply();
            }
         }
      }

      return shouldShow;
   }

   /**
    * True for exactly two manifest package values. It controls the invite row in the drawer and
    * the invite dialog.
    */
   public static boolean useNiiResourcePackage() {
      return "com.motorola.ptt.pripww".equals(MainApp.sManifestPackage)
            || "com.motorola.ptt.prip.br".equals(MainApp.sManifestPackage);
   }

   /**
    * Returns the title suffix noting any account or capability overrides.
    *
    * @param prefs Shared preferences
    * @return Title suffix string
    */
   private String getTitleSuffix(final SharedPreferences prefs) {
      // Example: with both kinds of override on, the suffix is " (<account text>/<capabilities
      // text> overridden)". With only capabilities it is " (<capabilities text> overridden)". With
      // neither it is the empty string.
      CapabilityManager capabilityManager = CapabilityManager.getInstance(this);

      final boolean acctOverridden = AccountOverrides.enabled();
      final boolean capsOverridden = capabilityManager.areSelfCapsOverridden() || capabilityManager.areTargetsCapsOverridden();

      String suffix = "";

      if (acctOverridden || capsOverridden) {
         final String acctOverriddenStr = acctOverridden ? getResources().getString(R.string.acct_override_notice_suffix) : "";
         final String capsOverriddenStr = capsOverridden ? getResources().getString(R.string.capabilities_override_notice_suffix) : "";

         suffix = " (" + acctOverriddenStr + ((acctOverridden && capsOverridden) ? "/" : "")
               + capsOverriddenStr + " overridden)";
      }

      return suffix;
   }

   /**
    * Uses the decor view's window token, so the keyboard is hidden whichever view has focus.
    */
   private void hideKeyboard() {
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
   }

   /**
    * Saves the drawer action id rather than a row position, so the selection maps back correctly
    * even if the drawer rows differ on recreation.
    */
   @Override
   protected void onSaveInstanceState(Bundle outState) {
      OLog.v(TAG, "onSaveInstanceState");

      super.onSaveInstanceState(outState);
      outState.putInt(STATE_SELECTED_ACTION, prevDrawerAction);
      outState.putBoolean(STATE_INVITE_DIALOG_OPEN, mIsInviteFriendsDialogOpen);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      if (savedInstanceState.getBoolean(STATE_INVITE_DIALOG_OPEN, false)) {
         showInviteFriendsDialog();
      }
   }

   /**
    * Creates the list and map on first use, then maps the item's action to the index it was just
    * appended at. A repeated action would map to its newest row.
    */
   private void addDrawerItem(DrawerItem item) {
      if (mDrawerItemList == null) {
         mDrawerItemList = new ArrayList<DrawerItem>();
      }

      if (mActionDrawerIndexMap == null) {
         mActionDrawerIndexMap = new SparseIntArray();
      }

      mDrawerItemList.add(item);
      mActionDrawerIndexMap.put(item.getAction(), mDrawerItemList.size() - 1);
   }

   /**
    * Each return from the stopped state checks the stored login-attempt state again, which can
    * send the user to login and finish.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      checkLoginAttemptState();
   }

   /**
    * A VIEW link outside subscription and simple-login modes is only stored, and the current
    * intent is kept. Any other intent replaces the current one so onResume reads its data. A
    * call-log cursor type opens recents. Both paths end in checkSettingsForDisplay, which shows
    * the account-reset prompt when a link is stored.
    */
   @Override
   public void onNewIntent(Intent intent) {
      OLog.v(TAG, "onNewIntent");

      if (!(MainApp.isSubscriptionModeOn() || MainApp.isSimpleLoginModeOn()) && intent != null &&
            Intent.ACTION_VIEW.equals(intent.getAction())) {
         SharedPreferences clPrefs = getApplicationContext()
               .getSharedPreferences("clickable_link_prefs", Context.MODE_PRIVATE);
         clPrefs.edit().putString("preference_temp_omega_login_url", intent.getDataString()).apply();
      }
      else {
         setIntent(intent);

         if (intent != null) {
            String type = intent.getType();

            if (!TextUtils.isEmpty(type) && "vnd.android.cursor.dir/iden_calls".equals(type)) {
               selectDrawerAction(DRAWER_ACTION_RECENTS);
            }
         }
      }

      checkSettingsForDisplay();
   }

   /**
    * When a dispatch call is active, the call screen is opened for the live foreground connection
    * and the method returns true. A group connection is addressed as "#" plus the stored setting
    * 5. A crowd connection adds the is_crowd extra. Any other connection uses its own address.
    * With no live connection nothing starts and the method returns false.
    */
   private boolean checkInCall() {
      boolean started = false;
      if (PttUtils.isDispatchCallActive()) {
         String dialAddress = null;
         Intent intent = new Intent(this, PrivateCallActivity.class);

         Dispatch dispatch = MainApp.getInstance().getIpDispatch();

         if (dispatch != null) {
            DispatchCall call = dispatch.getForegroundDispatchCall();

            DispatchConnection conn = call.getConnection();
            if (conn != null && conn.isAlive()) {
               if(conn instanceof GroupCallConnection) {
                  NdmSettings iden = NdmSettings.getInstance(this);
                  dialAddress = "#" + iden.getInt(5);
               }
               else {
                  dialAddress = conn.getAddress();
                  if (conn instanceof CrowdCallConnection) {
                     intent.putExtra("is_crowd", true);
                  }
               }
            }
            if (dialAddress != null) {
               intent.putExtra("address", dialAddress);
               startActivity(intent);

               started = true;
            }
         }
      }
      return started;
   }

   /**
    * Returns true only when an account exists and the stored status is neither 1 nor 2; a missing
    * preference reads as 0. With no account, the login intent gets a null user and
    * EXTRA_AUTO_LOGIN false. Status 2 passes the account name with true and also sets that extra
    * false. Status 1 passes the name with false and no extra. Every false result starts the login
    * intent and finishes.
    */
   private boolean checkLoginAttemptState() {
      boolean result = false;
      final int lastLoginAttemptState = PreferenceManager.getDefaultSharedPreferences(this)
            .getInt("preference_login_attempt_status", 0);

      Account account = AccountHelper.getCurrentAccount(this);
      if (account == null) {
         Intent intent = NdmAccount.getAutoLoginIntent(null, "com.motorola.ptt", false);
         intent.putExtra("EXTRA_AUTO_LOGIN", false);
         startActivity(intent);
         finish();
      }
      else if (lastLoginAttemptState == 2) {
         Intent intent = NdmAccount.getAutoLoginIntent(account.name, "com.motorola.ptt", true);
         intent.putExtra("EXTRA_AUTO_LOGIN", false);
         startActivity(intent);
         finish();
      }
      else if (lastLoginAttemptState == 1) {
         Intent intent = NdmAccount.getAutoLoginIntent(account.name, "com.motorola.ptt", false);
         startActivity(intent);
         finish();
      }
      else {
         result = true;
      }

      return result;
   }

   /**
    * Check if account is defined, ndm is enabled and go to the next step.
    *
    * @return boolean
    */
   private boolean checkSettingsForCreation()
   {
     // Trace: with EXTRA_NEED_LOGIN absent, the first test fails unless the upgrade preference is
     // false, because the extra defaults to true there. The second test also fails, because it
     // defaults to false there. The result then comes from checkLoginAttemptState. An explicit
     // false with an account goes to WelcomeActivity; an explicit true with an enabled account
     // goes to auto-login.
     boolean result = false;
     SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

     NdmAccount account = NdmAccount.getCurrentNdmAccount();
     Intent receivedIntent = getIntent();

     if ((account != null && !receivedIntent.getBooleanExtra(EXTRA_NEED_LOGIN, true)) ||
           !prefs.getBoolean("preference_upgrade_completed", true)) {
         Intent intent = new Intent(this, WelcomeActivity.class);
         startActivity(intent);
         finish();
     }
     else if (receivedIntent.getBooleanExtra(EXTRA_NEED_LOGIN, false) && account != null &&
           NdmAccount.getNdmEnabled())
     {
        Intent intent = NdmAccount.getAutoLoginIntent(account.getUser(), "com.motorola.ptt", false);
        startActivity(intent);
        finish();
     }
     else {
       result = checkLoginAttemptState();
     }

     return result;
   }

   /**
    * Checks if permissions are set ok and service is enabled otherwise proceed to the
    * option that gave error (account, permissions, service).
    *
    * @return boolean
    */
   private boolean checkSettingsForDisplay()
   {
      // Returns false when it leaves for account or settings screens, or when
      // askMandatoryPermissions is false. It still returns true while the account-reset prompt is
      // shown.
      boolean preConditionsValid = true;

      final boolean enabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("service_enabled", true);
      final SharedPreferences clPrefs = getSharedPreferences("clickable_link_prefs", Context.MODE_PRIVATE);

      if (AccountHelper.getCurrentAccount(this) == null)
      {
         startActivity(new Intent(this, AccountSettingsActivity.class));
         finish();

         preConditionsValid = false;
      }
      else if (MainApp.askMandatoryPermissions(this))
      {
         if (!enabled) {
            startActivity(new Intent(this, SettingsActivity.class));
            finish();

            preConditionsValid = false;
         }
         else { // Service is enabled
            // A stored link means a new login was requested while an account exists. OK removes
            // the account, updates migration status if needed and restarts at WelcomeActivity. No
            // deletes the stored link, so the prompt does not come back on the next resume.
            if (clPrefs.getString("preference_temp_omega_login_url", null) != null) { // Account already configured
               final Context thisContext = this;

               AlertDialog.Builder builder = new AlertDialog.Builder(this);
               builder.setMessage(R.string.account_already_configured)
                     .setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                           AccountHelper.removeAccount(thisContext);

                           if (MainApp.isMigrationConsidered()) {
                              MainApp.setMigrationStatus(6);
                           }

                           startActivity(new Intent(thisContext, WelcomeActivity.class));
                           finish();
                        }
                     })
                     .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                           clPrefs.edit().remove("preference_temp_omega_login_url").apply();

                           dialog.cancel(); // User cancelled the dialog
                        }
                     });

               AlertDialog alert = builder.create();
               alert.show();
            }
         }
      }
      else {
         preConditionsValid = false;
      }

      return preConditionsValid;
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      // A contacts grant reruns the contact query and shows the contact screen. Add-contact grants
      // resume the add action. The storage result shows the init dialogs whether or not permission
      // was granted.
      switch (requestCode) {
         case REQUEST_CONTACTS_PERMISSION:
            // Received permission result for contacts permission. Check if was granted
            if (PermissionManager.verifyPermissions(grantResults)) {
               // Contacts permissions was granted, proceed with loading contacts
               mContactFragment.startQuery();
               mContactFragment.setupSearchActionCollapse(mControls);
               setContactScreen(true);
            } else {
               OLog.v(TAG, "Contact permission has not been granted to Main Activity");

               if (PermissionManager.isContactsNeverAskAgainChecked(this)) {
                  PermissionManager.showContactsWarning(this);
               }
            }
            break;
         case REQUEST_ADD_CONTACTS_PERMISSION:
            // Received permission result for contacts permission. Check if was granted
            if (PermissionManager.verifyPermissions(grantResults)) {
               // Contacts permissions was granted, proceed with adding contact
               mContactFragment.addItemMenuAction();
            } else {
               OLog.v(TAG, "Contact permission has not been granted to Main Activity");

               if (PermissionManager.isContactsNeverAskAgainChecked(this)) {
                  PermissionManager.showContactsWarning(this);
               }
            }
            break;
         case REQUEST_ID_EXTERNAL_STORAGE_PERMISSION:
            showInitDialogs();
            break;
         default:
            break;
      }

      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
   }

   @Override
   public void onStart() {
      OLog.v(TAG, "onStart");

      super.onStart();

      // Read by startMe to avoid starting a second copy while this one exists.
      sInitialized = true;
   }

   @Override
   public void onResume() {
      OLog.v(TAG, "onResume");

      super.onResume();
      // All resume work depends on the display checks passing. Otherwise the activity has usually
      // already handed off to another screen.
      if (checkSettingsForDisplay()) {
         invalidateOptionsMenu();

         Dispatch dispatch = MainApp.getInstance().getIpDispatch();
         if (dispatch != null) {
            // A ping starts only while dispatch is in service, and the timestamp is recorded so
            // onUserInteraction does not request another within 2 s. The handler is registered
            // under what code 7, the code handleMessage checks, and onPause undoes both the ping
            // and the registration.
            if (dispatch.getDispatchServiceState().getState() == DispatchServiceState.STATE_IN_SERVICE) {
               dispatch.startSandPing(2, 20000);
               mLastUserInteractionPingRequestTime = System.currentTimeMillis();
            }

            dispatch.foregroundStateChanged(true);

            mUserStatus.setText(MainApp.getInstance().isAttached() ? R.string.service_online_indicator
                  : R.string.service_offline_indicator);

            dispatch.registerForDispatchServiceStateChanged(mHandler, 7, null);
         }

         // The placeholder is shown at once. The real thumbnail is loaded off the main thread and
         // replaces it in onPostExecute.
         mUserThumbnail.setImageResource(R.drawable.ic_contact_picture_holo_light);

         new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
               return ContactUtils.getUserThumbnail(MainActivity.this);
            }

            protected void onPostExecute(Bitmap result) {
               mUserThumbnail.setImageBitmap(result);
            }
         }.execute();

         Intent intent = getIntent();
         // Intent data opens contacts once; clearing it stops later resumes from doing it again.
         // When recents is the checked row, early wakeup of the most recent target starts, and
         // onPause stops it.
         if (intent.getData() != null) {
            OLog.v(TAG, "onResume, intent = " + intent.getDataString());

            // Clear the handled data from the intent
            getIntent().setData(null);

            selectDrawerAction(DRAWER_ACTION_CONTACTS);
         }
         else if (mDrawerItemList.get(mDrawerList.getCheckedItemPosition()).getAction() == DRAWER_ACTION_RECENTS) {
            MainApp.getInstance().startEarlyWakeupOfTarget(getMostRecentTarget());
         }

         // An untried migration leaves at once for the simplified login flow. Otherwise the
         // deferred init dialogs are shown, and only once, because the flag is cleared first.
         if (MainApp.isMigrationConsidered() && !MainApp.triedMigration()) {
            MainApp.setMigrationStatus(3);

            Intent newIntent = NdmAccount.getAutoLoginIntent(null, "com.motorola.ptt", false);
            newIntent.putExtra("EXTRA_AUTO_LOGIN", false);
            newIntent.putExtra("EXTRA_SIMPLIFIED_LOGIN_STEP", 1);
            startActivity(newIntent);
            finish();
         }
         else if (mMustShowInitDialogs) {
            mMustShowInitDialogs = false;
            showInitDialogs();
         }

         if (mVolumeFragment != null) {
            mVolumeFragment.refreshProgress();
         }

         // The panel state and the title suffix are applied again, since the shared control flag
         // and the overrides may have changed while paused.
         updateControlMenu();
         setTitle(mTitle);

         checkInCall();

         // Activate contact sync
         Account account = AccountHelper.getCurrentAccount(this);
         // Turns on automatic contacts sync for the current account each time the screen resumes.
         if (account != null) {
            ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
         }
      }
   }

   /**
    * The dialog cannot be cancelled. Its positive button opens the system request to exempt this
    * package from battery optimization, with a result code so onActivityResult can chain the
    * invite dialog. showInitDialogs replaces the empty negative listener with one that chains the
    * invite dialog.
    */
   private AlertDialog.Builder createBatteryOptimizationDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setCancelable(false);
      builder.setTitle(R.string.battery_opt_dlg_title);
      builder.setMessage(R.string.battery_opt_dlg_message);
      builder.setPositiveButton(R.string.battery_opt_dlg_ok_btn, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int id) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));

            startActivityForResult(intent, BATTERY_OPTIMIZATION_REQUEST);
         }
      });
      builder.setNegativeButton(R.string.cancel_label, null);

      return builder;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

      // The result code is not checked, so the invite dialog chain continues whether or not the
      // exemption was granted.
      if (requestCode == BATTERY_OPTIMIZATION_REQUEST) {
         if (shouldShowInviteFriendsDialog(prefs)) {
            AlertDialog.Builder dialog = createInviteFriendsDialog();
            dialog.show();
         }
      }
   }

   /**
    * The dialog cannot be cancelled. Yes opens the email-or-SMS choice through
    * showInviteFriendsDialog; No just closes.
    */
   private AlertDialog.Builder createInviteFriendsDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setCancelable(false);
      builder.setTitle(R.string.invite_title_registration_dialog);
      builder.setMessage(R.string.invite_registration_dialog_message);
      builder.setPositiveButton(R.string.yes_label, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            showInviteFriendsDialog();
            dialog.dismiss();
         }
      });
      builder.setNegativeButton(R.string.no_label, null);

      return builder;
   }

   @Override
   public void onPause() {
      OLog.v(TAG, "onPause");

      // Mirrors onResume: stops early wakeup, stops ping 2 and unregisters the state handler, so
      // no status updates reach the paused screen.
      MainApp.getInstance().stopEarlyWakeupOfTarget();

      Dispatch dispatch = MainApp.getInstance().getIpDispatch();
      if (dispatch != null) {
         dispatch.stopSandPing(2);
         dispatch.unregisterForDispatchServiceStateChanged(mHandler);
      }

      super.onPause();
   }

   @Override
   public void onDestroy() {
      OLog.v(TAG, "onDestroy");

      super.onDestroy();

      // Cleared so startMe launches a fresh instance after this one is destroyed.
      sInitialized = false;

      if(mAudioModeManager != null){
         mAudioModeManager.unregisterListener(this);
      }

      CapabilityManager capManager = CapabilityManager.getInstance(this);
      capManager.removeSelfCapabilitiesChangedListener(this);
   }

   @Override
   public boolean onMenuOpened(int featureId, Menu menu) {
      return false; // disable "more" option
   }

   @Override
   @SuppressLint("NewApi")
   public boolean onCreateOptionsMenu(Menu menu) {
      // The menu is kept for the drawer toggle, which hides and restores its items while the
      // drawer slides.
      mOptionsMenu = menu;

      // The chevron direction follows the shared control flag, so the icon matches whether the
      // panel is open.
      if (MainApp.mShowControl) {
         mControls = menu.add(Menu.NONE, MENU_CONTROLS, Menu.NONE, R.string.menu_control)
               .setIcon(R.drawable.ic_chevron_up);
      } else {
         mControls = menu.add(Menu.NONE, MENU_CONTROLS, Menu.NONE, R.string.menu_control)
               .setIcon(R.drawable.ic_chevron_down);
      }
      MenuItemCompat.setShowAsAction(mControls, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

      // Expansion happens when onMenuSearch turns this item into a search view. Collapse lets the
      // contact fragment restore its state, removes the action view and resets the search button
      // background.
      MenuItemCompat.setOnActionExpandListener(mControls, new MenuItemCompat.OnActionExpandListener() {
         @Override
         public boolean onMenuItemActionExpand(MenuItem item) {
            mContactFragment.setupSearchActionExpand(mControls);
            return true;
         }

         @Override
         public boolean onMenuItemActionCollapse(MenuItem item) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
               findViewById(R.id.searchButton).setBackground(null);
            } else {
               findViewById(R.id.searchButton).setBackgroundDrawable(null);
            }
            mContactFragment.setupSearchActionCollapse(mControls);
            mControls.setActionView(null);
            findViewById(R.id.searchButton).setBackgroundResource(R.drawable.volume_btn_bkg);
            return true;
         }
      });

      // The full-duplex item is removed from the menu when this device lacks that capability.
      if (!CapabilityManager.getInstance(this).isSelfFullDuplexCapable()) {
         menu.removeItem(R.id.fdItem);
      }

      /* Re-init the speaker button. */
      onAudioModeChange();

      updateControlMenu();

      return true;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      if (mControls != null) {
         // After invalidateOptionsMenu, the icon is set again from the flag, since other code may
         // have flipped it.
         if (MainApp.mShowControl) {
            mControls.setIcon(R.drawable.ic_chevron_up);
         } else {
            mControls.setIcon(R.drawable.ic_chevron_down);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      final int menuItemID = item.getItemId();

      switch (menuItemID) {
         // The icon flips first, then the panel expands or collapses. Either call updates
         // MainApp.mShowControl.
         case MENU_CONTROLS:
            if (!MainApp.mShowControl) {
               item.setIcon(R.drawable.ic_chevron_up);
               expandControlMenu();
            } else {
               item.setIcon(R.drawable.ic_chevron_down);
               collapseControlMenu();
            }
            return true;
         // The home button opens or closes the drawer, then falls through to the superclass.
         case android.R.id.home:
            if (mDrawerLayout.isDrawerOpen(mDrawer)) {
               mDrawerLayout.closeDrawer(mDrawer);
            } else {
               mDrawerLayout.openDrawer(mDrawer);
            }
            break;
         default:
            break;
      }

      return super.onOptionsItemSelected(item);
   }

   /**
    * The single entry point for drawer actions. The four content actions set prevDrawerAction and
    * check their own row. Actions that start an activity re-check the previous row, so the
    * highlight stays on the screen still shown. Invite and log out leave the selection unchanged.
    */
   private void selectDrawerAction(int action) {
      Intent intent = null;

      switch (action) {
         case DRAWER_ACTION_RECENTS:
            prevDrawerAction = DRAWER_ACTION_RECENTS;

            // The recents fragment is created once and then refreshed. commitAllowingStateLoss
            // does not throw when this runs after the state has been saved.
            if (mRecentFragment == null) {
               mRecentFragment = new RecentListFragment();
            } else {
               mRecentFragment.refreshViewContent();
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.content_frame, mRecentFragment).commitAllowingStateLoss();

            setContactScreen(false);
            MainApp.getInstance().startEarlyWakeupOfTarget(getMostRecentTarget());

            // A local broadcast asks listeners in this process to clear call-log notifications now
            // that recents is shown.
            Intent clearIntent = new Intent("com.motorola.ptt.ACTION_CLEAR_NOTIFICATIONS_FOR_CALL_LOG");
            LocalBroadcastManager.getInstance(this).sendBroadcast(clearIntent);
            break;
         case DRAWER_ACTION_CONTACTS:
            prevDrawerAction = DRAWER_ACTION_CONTACTS;
            // Contacts, talkgroups and crowd call share one fragment from the layout. Each sets
            // its own mode before the query, and setControlOptions reads that mode later. If
            // contacts permission is missing, a request starts here and onRequestPermissionsResult
            // reruns the query once it is granted.
            mContactFragment = (ContactsListFragment) getSupportFragmentManager().
                  findFragmentById(R.id.contact_fragment);

            mContactFragment.mMode = 4;
            setContactScreen(true);
            mContactFragment.startQuery();
            mContactFragment.setupSearchActionCollapse(mControls);
            MainApp.getInstance().stopEarlyWakeupOfTarget();
            if (!PermissionManager.hasContactsPermissions(this, REQUEST_CONTACTS_PERMISSION)) {
               OLog.v(TAG, "Contact permission has not been granted to Contacts Drawer item");
            }
            break;
         case DRAWER_ACTION_TALKGROUPS:
            prevDrawerAction = DRAWER_ACTION_TALKGROUPS;
            mContactFragment = (ContactsListFragment) getSupportFragmentManager().
              findFragmentById(R.id.contact_fragment);

            mContactFragment.mMode = 8;
            setContactScreen(true);
            mContactFragment.startQuery();
            mContactFragment.setupSearchActionCollapse(mControls);
            MainApp.getInstance().stopEarlyWakeupOfTarget();
            if (!PermissionManager.hasContactsPermissions(this, REQUEST_CONTACTS_PERMISSION)) {
               OLog.v(TAG, "Contact permission has not been granted to Talkgroups Drawer item");
            }
            break;
         // Unlike contacts and talkgroups, crowd call does not ask for contacts permission here.
         case DRAWER_ACTION_CROWD_CALL:
            prevDrawerAction = DRAWER_ACTION_CROWD_CALL;
            mContactFragment = (ContactsListFragment) getSupportFragmentManager().
              findFragmentById(R.id.contact_fragment);

            mContactFragment.mMode = 9;
            mContactFragment.startQuery();
            mContactFragment.setupSearchActionCollapse(mControls);
            setContactScreen(true);
            MainApp.getInstance().stopEarlyWakeupOfTarget();
            break;
         case DRAWER_ACTION_DIALER:
            intent = new Intent(this, PrivateCallActivity.class);
            intent.putExtra("fragment_to_launch", "dialer_fragment");
            break;
         case DRAWER_ACTION_MY_INFO:
            intent = new Intent(this, MyInfoActivity.class);
            break;
         case DRAWER_ACTION_SETTINGS:
            intent =  new Intent(this, SettingsActivity.class);
            break;
         case DRAWER_ACTION_HELP:
            intent =  new Intent(this, HelpActivity.class);
            break;
         case DRAWER_ACTION_INVITE:
            showInviteFriendsDialog();
            break;
         // Only the positive button logs out. It removes the account, detaches, clears local data
         // and overrides, and resets the battery dialog flag so the next login sees it again. Then
         // it returns to WelcomeActivity and finishes.
         case DRAWER_ACTION_LOG_OUT:
            new AlertDialog.Builder(this).
               setTitle(R.string.log_out).
               setMessage(R.string.logout_confirm).
               setNegativeButton(android.R.string.cancel, null).
               setPositiveButton(R.string.log_out,
                  new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                        OLog.i(TAG, "User is logging out");

                        StatisticsLogger.getInstance().update(StatisticsLogger.OP_LOGOUT, null, null);

                        AccountHelper.removeAccount(MainActivity.this);
                        MainApp.getInstance().detach();

                        if (MainApp.isMigrationConsidered()) {
                           MainApp.setMigrationStatus(6);
                        }

                        AccountHelper.clearLocalUserData(MainActivity.this);

                        // A failure to reset account overrides is only logged, so the rest of the
                        // logout still runs.
                        try {
                           AccountOverrides.resetToDefaults(MainActivity.this);
                        }
                        catch(Exception aoe) {
                           OLog.e(TAG, "Unable to clear any account overrides", aoe);
                        }

                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        prefs.edit().putBoolean("preference_battery_optimization_dialog", false).apply();

                        CapabilityManager.getInstance(MainActivity.this).disableOverrides();

                        Intent intent = new Intent(MainActivity.this, WelcomeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        MainActivity.this.startActivity(intent);
                        MainActivity.this.finish();
                     }
                  }).
               create().
               show();
            break;
         default:
            break;
      }

      // Example: with talkgroups off, DRAWER_ACTION_CROWD_CALL maps to row 2, so row 2 is checked,
      // supplies the title and is set bold.
      if (action == DRAWER_ACTION_RECENTS || action == DRAWER_ACTION_CONTACTS || action == DRAWER_ACTION_TALKGROUPS || action == DRAWER_ACTION_CROWD_CALL) {
         mDrawerList.setItemChecked(mActionDrawerIndexMap.get(action), true);
         setTitle(mDrawerItemList.get(mActionDrawerIndexMap.get(action)).getTitle());
         markSelectedItem(mActionDrawerIndexMap.get(action));
      }

      if (intent != null) {
         mDrawerList.setItemChecked(mActionDrawerIndexMap.get(prevDrawerAction), true);
         setTitle(mDrawerItemList.get(mActionDrawerIndexMap.get(prevDrawerAction)).getTitle());
         markSelectedItem(mActionDrawerIndexMap.get(prevDrawerAction));
         startActivity(intent);
      }

      // The drawer always closes, and the panel buttons are refreshed for the screen now shown.
      mDrawerLayout.closeDrawer(mDrawer);

      updateControlMenu();
   }

   /**
    * Shows either the contact fragment or the recents frame, never both. It invalidates the
    * options menu so the toolbar item is rebuilt for the new screen.
    */
   void setContactScreen(boolean set) {
      View contactScreen = findViewById(R.id.contact_fragment);
      View recentScreen = findViewById(R.id.content_frame);

      mIsContactsVisible = set;

      supportInvalidateOptionsMenu();

      if (contactScreen != null) {
         contactScreen.setVisibility(set ? View.VISIBLE : View.GONE);
      }
      if (recentScreen != null) {
         recentScreen.setVisibility(!set ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * Only row views currently attached to the list are touched. Rows that return null are skipped,
    * and DrawerAdapter.getView sets their weight when they are bound. Only the recents, contacts
    * and talkgroups rows are set bold here.
    */
   private void markSelectedItem(int position) {
      for (int i = 0; i < mDrawerList.getCount(); i++){
         View entry = mDrawerList.getChildAt(i);
         if(entry != null){
            ((TextView) (entry).findViewById(R.id.itemTitle)).setTypeface(null, Typeface.NORMAL);
         }
      }

      int action = mDrawerItemList.get(position).getAction();
      if ((action == DRAWER_ACTION_RECENTS || action == DRAWER_ACTION_CONTACTS || action == DRAWER_ACTION_TALKGROUPS)  && mDrawerList.getChildAt(position) != null) {
            TextView txtview = ((TextView) (mDrawerList.getChildAt(position).findViewById(R.id.itemTitle)));
            txtview.setTypeface(null, Typeface.BOLD);
      }
   }

   public boolean isContactsFragmentVisible() {
      return mIsContactsVisible;
   }

   /**
    * mTitle keeps the plain title for drawer close. The action bar shows it plus the override
    * suffix.
    */
   @Override
   public void setTitle(CharSequence title) {
      mTitle = title;
      getSupportActionBar().setTitle(title + getTitleSuffix(PreferenceManager.getDefaultSharedPreferences(this)));
   }

   @Override
   protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      // Sync the toggle state after onRestoreInstanceState has occurred.
      if ( mDrawerToggle != null ) mDrawerToggle.syncState();
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // Pass any configuration change to the drawer toggle
      if ( mDrawerToggle != null )mDrawerToggle.onConfigurationChanged(newConfig);
   }

   @Override
   public void onUserInteraction() {
      super.onUserInteraction();
      long now = System.currentTimeMillis();
      // Example: with the last request at t=0, an interaction at t=1500 sends nothing and one at
      // t=2500 requests a new ping. The timestamp moves only when a request is actually made.
      if (now - mLastUserInteractionPingRequestTime > 2000) {
         Dispatch dispatch = MainApp.getInstance().getIpDispatch();
         if (dispatch != null &&
               dispatch.getDispatchServiceState().getState() == DispatchServiceState.STATE_IN_SERVICE) {
            dispatch.startSandPing(2, null, 20000);
            mLastUserInteractionPingRequestTime = now;
         }
      }
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean ret;

      if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
              || keyCode == KeyEvent.KEYCODE_VOLUME_UP) && event.getRepeatCount() == 0) {
         // Logs a marker under a separate tag on the first press of a hardware volume key; repeats
         // are not logged.
         OLog.v("OMICRON_INT_KPI", "MAIN_ACTIVITY_HARD_VOLUME_KEY_DOWN");
      }

      boolean isPttKey = PttUtils.isPttKeycode(keyCode, this);
      /* Hardware volume keys */
      boolean isVolumeKey = (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                         || keyCode == KeyEvent.KEYCODE_VOLUME_UP);

      // Key handling depends on the screen shown, taken from the drawer's checked row. The checks
      // run in order: search, PTT dial, typed search, volume, menu, active call, app-level
      // handler, superclass.
      int action = mDrawerItemList.get(mDrawerList.getCheckedItemPosition()).getAction();

      if (keyCode == KeyEvent.KEYCODE_SEARCH && action == DRAWER_ACTION_CONTACTS) {
         LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.motorola.ptt.ACTION_SEARCH_CONTACTS"));
         ret = true;
      }
      else {
         String lastTarget = getMostRecentTarget();

         // A first PTT press on recents dials the most recent target. An address that passes the
         // target check is dialed as a private call, and anything else as a crowd call.
         if (isPttKey && event.getRepeatCount() <= 0 && action == DRAWER_ACTION_RECENTS && !TextUtils.isEmpty(lastTarget)) {
            if(PttUtils.isValidTargetAddress(lastTarget)){
               PttUtils.dialPrivate(this, lastTarget);
            }
           else{
               PttUtils.dialCrowd(this, lastTarget);
            }
            ret = true;
         }
         else {
            int unicodeChar = event.getUnicodeChar();
            if (unicodeChar != 0 && !Character.isWhitespace(unicodeChar) && action == DRAWER_ACTION_CONTACTS) {
               // Builds the string from a code point, so a character outside the basic plane still
               // forms one query character.
               String query = new String(new int[] { unicodeChar }, 0, 1);
               Intent intent = new Intent("com.motorola.ptt.ACTION_SEARCH_CONTACTS");
               intent.putExtra("Query", query);
               LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
               ret = true;
            }
            else {
               // Volume keys mute the ringer and go to the volume fragment on recents, unless the
               // key is also PTT with a target. On the contact-type screens this happens only
               // while the footer is visible. The fragment's result is returned directly.
               if (isVolumeKey && ((!isPttKey && action==DRAWER_ACTION_RECENTS)
                     || (action==DRAWER_ACTION_CONTACTS && mFooterView.getVisibility()==View.VISIBLE)
                     || (action == DRAWER_ACTION_TALKGROUPS && mFooterView.getVisibility()==View.VISIBLE)
                     || (action == DRAWER_ACTION_CROWD_CALL && mFooterView.getVisibility()==View.VISIBLE)
                     || (isPttKey && TextUtils.isEmpty(lastTarget) && action==
                           DRAWER_ACTION_RECENTS))) {

                  /* Mutes ringtone */
                  NDMAudioManager.getInstance().muteRinger();

                  /* Then allow volume control fragment to act upon it */
                  if(mVolumeFragment != null){
                     return mVolumeFragment.onKeyDown(keyCode, event);
                  }
               }

               if (keyCode == KeyEvent.KEYCODE_MENU) {
                  if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                     mDrawerLayout.closeDrawer(GravityCompat.START);
                  }
                  else {
                     mDrawerLayout.openDrawer(GravityCompat.START);
                     mDrawerList.requestFocus();
                  }
                  ret = true;
               }

               /*
                * If call is active, do nothing. Otherwise
                * give the activities a chance to act
                */
               else if (PttUtils.isDispatchCallActive()) {
                  // While a dispatch call is active, remaining keys are consumed so the call is
                  // not disturbed.
                  ret = true;
               }
               else if (MainApp.handleKey(this, keyCode, event)) {
                  ret = true;
               }
               else {
                  ret = super.onKeyDown(keyCode, event);
               }
            }
         }
      }
      return ret;
   }

   /**
    * Returns null until the recents fragment has been created.
    */
   private String getMostRecentTarget() {
      String address = null;

      if (mRecentFragment != null) {
         address = mRecentFragment.getMostRecentTarget();
      }

      return address;
   }

   /**
    * Hides the controls footer during a search and undoes any ringer mute from volume keys.
    * onSearchStop shows the footer again but leaves MainApp.mShowControl unchanged.
    */
   @Override
   public void onSearchStart() {
      if (mFooterView != null) {
         mFooterView.setVisibility(View.GONE);
      }

      NDMAudioManager.getInstance().unmuteRinger();
   }

   @Override
   public void onSearchStop() {
      if (mFooterView != null) {
         mFooterView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * createInviteFriendDialog already shows the dialog. The flag is set afterwards and cleared on
    * dismiss, so onSaveInstanceState reports whether it is still open.
    */
   public void showInviteFriendsDialog() {
      AlertDialog dlg = createInviteFriendDialog(this);
      dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
         @Override
         public void onDismiss(DialogInterface dialog) {
            mIsInviteFriendsDialogOpen = false;
         }
      });
      mIsInviteFriendsDialogOpen = true;
   }

   /**
    * Creates and shows the dialog to invite friends.
    *
    * @param context Context
    * @return dialog
    */
   @SuppressLint("NewApi")
   public static AlertDialog createInviteFriendDialog(final Context context) {
      // The text is built with String.format from the invitation template, a download location and
      // this user's dispatch id. The location is fixed for one manifest package and read from
      // resources for all others.
      String[] items = {context.getResources().getString(R.string.email),
                        context.getResources().getString(R.string.messaging)};

      String str = context.getResources().getString(R.string.invitation);
      String url;
      if (MainApp.sManifestPackage.equals("com.motorola.ptt.prip.br")) {
         url = "http://download.example/invite";
      }
      else {
         url = context.getResources().getString(R.string.omega_server_download);
      }

      String ptt = MainApp.getInstance().ipDispatch.getDispatchId();
      final String data = String.format(str, url, ptt);

      AlertDialog dialog = new AlertDialog.Builder(context)
         .setTitle(R.string.invite_title)
         .setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int method) {
               // Choice 0 sends an email through a chooser. Any other choice builds an SMS intent.
               // NEW_TASK is set because the context passed in may not be an activity.
               if (method == 0) {
                  Intent intent = new Intent(Intent.ACTION_SEND);
                  intent.setType("plain/text");
                  intent.putExtra(Intent.EXTRA_SUBJECT,
                        context.getResources().getText(R.string.invite_subject));
                  intent.putExtra(Intent.EXTRA_TEXT, data);
                  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                  try {
                     context.startActivity(Intent.createChooser(intent,
                           context.getResources().getText(R.string.invite_via)));
                  }
                  catch (ActivityNotFoundException e) {
                     OLog.e(TAG, "onClick, no activity found");
                  }
               }
               else {
                  Intent intent;

                  // On KitKat and later, an ACTION_SEND intent is limited to the default SMS app
                  // when one exists. Earlier versions use the SMS view type with the text also put
                  // in sms_body. A missing handler is only logged.
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                     String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);

                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, data);

                     // Null when there is no default SMS app
                     if (defaultSmsPackageName != null) {
                        intent.setPackage(defaultSmsPackageName);
                     }
                  }
                  else {
                     intent = new Intent(Intent.ACTION_VIEW);
                     intent.addCategory(Intent.CATEGORY_DEFAULT);
                     intent.setType("vnd.android-dir/mms-sms");
                     intent.putExtra(Intent.EXTRA_TEXT, data);
                     intent.putExtra("sms_body", data);
                     intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  }

                  try {
                     context.startActivity(intent);
                  }
                  catch (ActivityNotFoundException e) {
                     OLog.e(TAG, "InviteFriend - SMS, no activity found");
                  }
               }
               dialog.dismiss();
            }
         })
         .setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
               dialog.dismiss();
            }
         }).show();

      return(dialog);
   }

   /**
    * Losing focus undoes the ringer mute applied by the volume-key handling in onKeyDown.
    */
   @Override
   public void onWindowFocusChanged(boolean hasFocus) {
      if (!hasFocus) {
         NDMAudioManager.getInstance().unmuteRinger();
      }
   }

   @Override
   public void onAudioModeChange() {
      // Looks the button up each time and does nothing when it is absent. onCreateOptionsMenu
      // calls this again once the button can exist.
      ImageButton speakerButton = (ImageButton) findViewById(R.id.speaker_button);
      if(speakerButton != null){
         int activePath = NDMAudioManager.getInstance().getActivePath();
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

         // Each path sets its own icon. Path 2 draws the button with a disabled status. Path 3
         // shows the Bluetooth icon and turns off the volume control. An unknown path is logged
         // and leaves the icon as it was.
         switch (activePath) {
            case 0:
               speakerButton.setImageResource(R.drawable.ic_menu_speaker_off);
               ImageUtils.setImageStatus(this, true, speakerButton);
               if (mVolumeFragment != null) {
                  mVolumeFragment.enableVolumeControl(true);
               }
               break;
            case 1:
               speakerButton.setImageResource(R.drawable.ic_menu_speaker_on);
               ImageUtils.setImageStatus(this, true, speakerButton);
               if (mVolumeFragment != null) {
                  mVolumeFragment.enableVolumeControl(true);
               }
               break;
            case 2:
               speakerButton.setImageResource(R.drawable.ic_menu_headset);
               ImageUtils.setImageStatus(this, false, speakerButton);
               if (mVolumeFragment != null) {
                  mVolumeFragment.enableVolumeControl(true);
               }
               break;
            case 3:
               speakerButton.setImageResource(R.drawable.ic_menu_ptt_bluetooth_connected);
               ImageUtils.setImageStatus(this, true, speakerButton);
               if (mVolumeFragment != null) {
                  mVolumeFragment.enableVolumeControl(false);
               }
               break;
            default:
               OLog.e(TAG, "Unknown active path " + activePath);
         }

         // The click listener follows the Bluetooth state: a connected headset gets the route
         // popup, otherwise the speaker toggle.
         if (NDMAudioManager.getInstance().isBluetoothConnected()) {
            speakerButton.setOnClickListener(speakerButtonBTModeClickListener);
         }
         else {
            speakerButton.setOnClickListener(speakerButtonClickListener);
         }
      }
   }

   public void onMenuSearch(View view) {
      // Turns the control item into a collapsible search view and expands it, which triggers the
      // expand listener set in onCreateOptionsMenu. The edit text is then stretched to the toolbar
      // width. Crowd call and talkgroups get their own hints; contacts keep the layout's hint.
      mControls.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
      mControls.setActionView(R.layout.search_custom_actionbar);
      mControls.expandActionView();
      EditText searchEditText = (EditText) findViewById(R.id.search_edit_text);
      ViewGroup.LayoutParams layoutParams = searchEditText.getLayoutParams();
      layoutParams.width = Toolbar.LayoutParams.MATCH_PARENT;
      searchEditText.setLayoutParams(layoutParams);
      int action = mDrawerItemList.get(mDrawerList.getCheckedItemPosition()).getAction();
      if (action == DRAWER_ACTION_CROWD_CALL){
         searchEditText.setHint(R.string.search_group_edit_text_hint);
      }
      else if (action == DRAWER_ACTION_TALKGROUPS) {
         searchEditText.setHint(R.string.search_talkgroup_edit_text_hint);
      }
   }

   public void onMenuAddContact(View view) {
      // Without permission, the request starts here and onRequestPermissionsResult runs the add
      // action once it is granted.
      if (PermissionManager.hasContactsPermissions(this, REQUEST_ADD_CONTACTS_PERMISSION)) {
         mContactFragment.addItemMenuAction();
      } else {
         OLog.v(TAG, "Contact permission has not been granted to Add Contacts menu");
      }
   }

   public void onMenuDeleteRecent(View view) {
      mRecentFragment.deleteAllMenuAction();
   }

   public void onMenuSpeaker(View view) {
      if (!NDMAudioManager.getInstance().isBluetoothConnected()) {
         mAudioModeManager.toggleSpeaker_icon();
      }
   }

   /**
    * Recents shows only the delete button and hands it to the recents fragment. The contact-type
    * screens show add and search, with the add icon and spoken label switched for mode 9. If
    * neither case matches, the buttons keep their current state.
    */
   public void setControlOptions() {
      ImageButton deleteButton = (ImageButton) findViewById(R.id.deleteButton);
      ImageButton addContactButton = (ImageButton) findViewById(R.id.addContactButton);
      ImageButton searchButton = (ImageButton) findViewById(R.id.searchButton);
      if(mRecentFragment != null && !mIsContactsVisible){
         deleteButton.setVisibility(View.VISIBLE);
         mRecentFragment.setRecentMenuitems(deleteButton);
         addContactButton.setVisibility(View.GONE);
         searchButton.setVisibility(View.GONE);
      }
      else if(mContactFragment != null && mIsContactsVisible){
         deleteButton.setVisibility(View.GONE);
         addContactButton.setVisibility(View.VISIBLE);
         searchButton.setVisibility(View.VISIBLE);

         if(mContactFragment.mMode == 9){
            addContactButton.setImageResource(R.drawable.ic_menu_add_crowd);
            addContactButton.setContentDescription(getString(R.string.talkback_add_crowd_btn));
         }
         else{
            addContactButton.setImageResource(R.drawable.ic_menu_add);
            addContactButton.setContentDescription(getString(R.string.talkback_add_contact_btn));
         }
      }
   }

   @SuppressLint("NewApi")
   public void collapseControlMenu(){
      // Hides the panel, clears the shared flag and restores the toolbar elevation on Lollipop and
      // later. Nothing changes if the panel view is absent.
      View controlScreen = findViewById(R.id.volume_fragment);
      if(controlScreen != null){
         controlScreen.setVisibility(View.GONE);
         MainApp.mShowControl = false;
         if (toolbar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(getResources().getDimensionPixelOffset(R.dimen.elevation));
         }
      }
   }

   @SuppressLint("NewApi")
   public void expandControlMenu(){
      // Collapsing first and then showing leaves the panel visible with the flag true, the buttons
      // refreshed for the current screen and the toolbar elevation at 0.
      collapseControlMenu();

      View controlScreen = findViewById(R.id.volume_fragment);
      if(controlScreen != null){
         controlScreen.setVisibility(View.VISIBLE);
         MainApp.mShowControl = true;
         setControlOptions();
         if (toolbar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(0);
         }
      }
   }

   /**
    * Applies the shared flag to this activity's panel, which keeps it in step with changes made
    * elsewhere.
    */
   public void updateControlMenu(){
      if(MainApp.mShowControl){
         expandControlMenu();
      } else {
         collapseControlMenu();
      }
   }

   /**
    * A drawer row: title, icon resource, action id and whether a divider is drawn above it. The
    * constructor always replaces the default action.
    */
   public class DrawerItem {
      String mTitle;
            int    mActivityImageResId;
            int    mAction                      = DRAWER_ACTION_RECENTS;
   boolean showDivider = false;

      public DrawerItem(String title, int activityImageResId, int action, boolean showDivider) {
         mTitle = title;
         mActivityImageResId = activityImageResId;
         mAction = action;
         this.showDivider = showDivider;
      }

      public String getTitle() {
         return mTitle;
      }

      public void setTitle(String mTitle) {
         this.mTitle = mTitle;
      }

      public int getActivityImageResId() {
         return mActivityImageResId;
      }

      public void setActivityImageResId(int imageResId) {
         this.mActivityImageResId = imageResId;
      }

      public int getAction() {
         return mAction;
      }

      public void setAction(int mAction) {
         this.mAction = mAction;
      }

      public boolean getShowDivider() { return showDivider; }
      public void setShowDivider(boolean showDivider) { this.showDivider = showDivider; }
   }

   /**
    * Renders drawer rows with the view-holder pattern. Every bound field is reset on each call,
    * since recycled views keep old state. The new-contacts count is filled in by a background
    * task.
    */
   public class DrawerAdapter extends ArrayAdapter<DrawerItem> {
      private List<DrawerItem> drawerItemList;
      private int mNewContactsCount  = 0;

      private final WeakReference<Activity> mActivity;

      public DrawerAdapter(List<DrawerItem> listItems) {
         super(MainActivity.this, R.layout.main_drawer_list_item, listItems);
         drawerItemList = listItems;
         mActivity = new WeakReference<Activity>(MainActivity.this);

         updateNewContactsBadge();
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View view = convertView;
         DrawerItemHolder drawerItemHolder;

         if(view == null){
            view = getLayoutInflater().inflate(R.layout.main_drawer_list_item, parent, false);
            drawerItemHolder = new DrawerItemHolder();

            drawerItemHolder.divider = view.findViewById(R.id.listDivider);
            drawerItemHolder.newContactsCount = (TextView) view.findViewById(R.id.newContactsCount);
            drawerItemHolder.itemTitle = (TextView) view.findViewById(R.id.itemTitle);
            drawerItemHolder.itemIcon = (ImageView) view.findViewById(R.id.itemIcon);
            drawerItemHolder.itemLayout = (LinearLayout) view.findViewById(R.id.itemLayout);
            view.setTag(drawerItemHolder);
         } else{
            drawerItemHolder = (DrawerItemHolder) view.getTag();
         }

         DrawerItem dItem = drawerItemList.get(position);

         // The layout is made visible again first, because a recycled view may have been hidden
         // earlier as a crowd-call row.
         drawerItemHolder.itemLayout.setVisibility(View.VISIBLE);
         drawerItemHolder.itemIcon.setImageDrawable(view.getResources().getDrawable(dItem.getActivityImageResId()));
         drawerItemHolder.itemTitle.setText(dItem.getTitle());

         if (dItem.getShowDivider()) {
            drawerItemHolder.divider.setVisibility(View.VISIBLE);
         } else {
            drawerItemHolder.divider.setVisibility(View.GONE);
         }

         if (position == mDrawerList.getCheckedItemPosition()) {
            drawerItemHolder.itemTitle.setTypeface(null, Typeface.BOLD);
         } else {
            drawerItemHolder.itemTitle.setTypeface(null, Typeface.NORMAL);
         }

         // A crowd-call row without capability keeps its place in the list but has a hidden
         // layout, so the rows after it keep their positions. The contacts badge shows nothing at
         // 0, the number for 1 to 99, and the max-value string at 100 or more.
         if (dItem.getAction() == DRAWER_ACTION_CROWD_CALL && !CapabilityManager.getInstance(MainActivity.this).isSelfCrowdCallCapable()) {
           drawerItemHolder.itemLayout.setVisibility(View.GONE);
         } else if (dItem.getAction() == DRAWER_ACTION_CONTACTS) {
             if (mNewContactsCount == 0) {
                 drawerItemHolder.newContactsCount.setVisibility(View.GONE);
             }
             else if (mNewContactsCount < 100) {
                 drawerItemHolder.newContactsCount.setText(Integer.toString(mNewContactsCount));
                 drawerItemHolder.newContactsCount.setVisibility(View.VISIBLE);
             }
             else {
                 drawerItemHolder.newContactsCount.setText(getString(R.string.new_contacts_badge_max_value));
                 drawerItemHolder.newContactsCount.setVisibility(View.VISIBLE);
             }
         } else {
             drawerItemHolder.newContactsCount.setVisibility(View.GONE);
         }

         return view;
      }

      /**
       * Counts new contacts off the main thread. It needs the activity to still be reachable
       * through the weak reference and contacts permission; otherwise the count is 0.
       * onPostExecute rebinds the rows so the badge shows the count.
       */
      private void updateNewContactsBadge() {
         new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
               Activity activity = mActivity.get();
               int newContactsCount = 0;

               // Check permission
               if (activity != null) {
                  if (PermissionManager.hasContactsPermissions(activity)) {
                     NewContactDAO contactDAO = new NewContactDAO();
                     newContactsCount = contactDAO.getAllNewContacts(activity).size();
                  }
               }

               mNewContactsCount = newContactsCount;

               return null;
            }

            protected void onPostExecute(Void result) {
               notifyDataSetChanged();
            }
         }.execute();
      }

      private class DrawerItemHolder {
         View divider;
         TextView newContactsCount;
         TextView itemTitle;
         ImageView itemIcon;
         LinearLayout itemLayout;
      }

   }

   /********************************** DrawerItemClickListener **************************************************/

   private class DrawerItemClickListener implements AdapterView.OnItemClickListener {

      /**
       * Leaving contacts for another action deletes the new-contact markers on a separate thread,
       * which empties the badge on the next count. The action is then handled by
       * selectDrawerAction.
       */
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
         int action = mDrawerItemList.get(position).getAction();

         if (prevDrawerAction == DRAWER_ACTION_CONTACTS && action != DRAWER_ACTION_CONTACTS) {
            new Thread(new Runnable(){
               public void run(){
                  NewContactDAO contactDAO = new NewContactDAO();
                  contactDAO.deleteAllNewContacts(getApplicationContext());
               }
            }).start();
         }

         selectDrawerAction(action);
      }
   }

   /**
    * Launches the main screen only when no instance is between onStart and onDestroy. NEW_TASK
    * allows a context that is not an activity.
    */
   public static void startMe(Context context) {
      if (!sInitialized) {
         Intent intent = new Intent(context, MainActivity.class);
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
         context.startActivity(intent);
      }
   }

   @Override
   public void onSelfCapabilitiesChanged() {
     // Rebinding the rows checks crowd-call capability again, so that row appears or hides.
     mDrawerAdapter.notifyDataSetChanged();
   }

   @Override
   public void onBackPressed() {
      // Back closes an open drawer first and leaves the activity only when the drawer is closed.
      if (mDrawerLayout.isDrawerOpen(mDrawer)) {
         mDrawerLayout.closeDrawer(mDrawer);
      }
      else {
         super.onBackPressed();
      }
   }

   @Override
   public void onContextMenuClosed(Menu menu) {
      super.onContextMenuClosed(menu);
      // Forwards the close to the recents fragment, which may have opened the context menu.
      if(mRecentFragment != null){
         mRecentFragment.onContextMenuClosed();
      }
   }
}

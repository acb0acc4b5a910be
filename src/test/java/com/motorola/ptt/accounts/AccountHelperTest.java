/*
 * Exercises AccountHelper's storage in Android's account manager under Robolectric, checking each
 * value through the readers that use it and not only through the writers. The main test follows a
 * login from no account, through creating the account and storing the semicolon-separated NDM, NII
 * and XMPP strings, to removal. Along the way NdmAccount parses the NDM string and XmppAccount
 * parses the XMPP string. The second test shows that the setters store nothing without an account.
 * The third fills the crowd tables through a real content provider before clearing them.
 */
package com.motorola.ptt.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.data.provider.NdmContentProvider;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

/**
 * The stored account as the login stores it (AuthenticatorActivity.handleLogin, the activator)
 * and as NdmAccount and XmppAccount read it back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountHelperTest {

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // NdmAccount is given the context before any of its static getters are called in the
        // tests.
        NdmAccount.Initialize(mContext);
    }

    @Test
    public void loginStoresTheAccountThatNdmAndXmppReadUntilRemoved() {
        // Before any login: no account, and the service counts as enabled.
        assertNull(AccountHelper.getCurrentAccount(mContext));
        assertNull(NdmAccount.getCurrentNdmAccount());
        assertNull(AccountHelper.getNIIAccount(mContext));
        // With no stored account, the service reads as enabled, not disabled.
        assertTrue(NdmAccount.getNdmEnabled());

        // As handleLogin: a new account, then its NDM string and the NII login.
        assertNull(AccountHelper.getAccount(mContext, "bob"));
        assertNotNull(AccountHelper.newAccount(mContext, "bob", "pw"));
        // The NDM string is user;password;buid;server;talkgroup, and NdmAccount's getters below
        // return those fields in that order.
        AccountHelper.updateAccount(mContext, "pw", "bob;pw;mmi;dig.example;0", null, null);
        AccountHelper.setNIIAccount(mContext, "bob@mail.example;secret");

        Account account = AccountHelper.getCurrentAccount(mContext);
        assertEquals("bob", account.name);
        assertEquals(mContext.getPackageName(), account.type);
        assertEquals(account, AccountHelper.getAccount(mContext, "bob"));
        assertNull(AccountHelper.getAccount(mContext, "alice"));
        // The password given to newAccount is the account manager's password, kept apart from the
        // copy inside the NDM string.
        assertEquals("pw", AccountManager.get(mContext).getPassword(account));
        assertEquals("bob@mail.example;secret", AccountHelper.getNIIAccount(mContext));

        NdmAccount ndm = NdmAccount.getCurrentNdmAccount();
        assertEquals("bob", ndm.getUser());
        assertEquals("mmi", ndm.getBuid());
        assertEquals("dig.example", ndm.getServer());
        assertEquals("0", ndm.getTalkgroup());
        // Changing the talkgroup rewrites only the last field of the stored NDM string: 0 becomes
        // 12 and the other four fields stay as they were.
        NdmAccount.setTalkgroupId("12");
        assertEquals("bob;pw;mmi;dig.example;12", AccountHelper.getNdmAccount(mContext));

        // As the activator stores the XMPP account it got back.
        AccountHelper.setXmppAccount(mContext, "bob@ptt.example;xpw;xmpp.example;5222");
        // XmppAccount is initialized again after the string is stored, so it reads the new value.
        XmppAccount.initialize(mContext);
        assertTrue(XmppAccount.isXmppConfigured());
        assertEquals("bob@ptt.example", XmppAccount.getUsername());
        assertEquals("xmpp.example", XmppAccount.getServerAddr());
        // The domain is the part of the user name after '@', not the host in the third field.
        assertEquals("ptt.example", XmppAccount.getDomain());

        // Log out: the account goes and its strings with it.
        AccountHelper.removeAccount(mContext);
        // Runs the main looper's pending work so the account removal completes before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AccountHelper.getCurrentAccount(mContext));
        assertNull(NdmAccount.getCurrentNdmAccount());
        assertNull(AccountHelper.getXmppAccount(mContext));
        XmppAccount.initialize(mContext);
        assertFalse(XmppAccount.isXmppConfigured());
    }

    @Test
    public void stringsAreNotStoredWithoutAnAccount() {
        // No account exists in this test, so both setters leave nothing for the getters to return.
        AccountHelper.setXmppAccount(mContext, "a@b;p;h;1");
        AccountHelper.updateAccount(mContext, "pw", "bob;pw;mmi;dig.example;0", null, null);
        assertNull(AccountHelper.getXmppAccount(mContext));
        assertNull(AccountHelper.getNdmAccount(mContext));
        // The talkgroup is never saved without credentials.
        NdmAccount.setTalkgroupId("5");
        // Setting the talkgroup does not create NDM credentials either.
        assertNull(NdmAccount.getCurrentNdmAccount());
    }

    @Test
    public void clearLocalUserDataEmptiesTheUsersTables() {
        // Registers the real content provider under its authority, so CrowdDAO and the query below
        // reach an actual database.
        Robolectric.setupContentProvider(NdmContentProvider.class, NdmContract.AUTHORITY);
        Crowd crowd = new Crowd();
        crowd.setAddress("crowd-7");
        crowd.setAlias("Night shift");
        crowd.setOwnerAddress("100*2*2");
        crowd.setActive(true);
        CrowdDAO crowds = new CrowdDAO();
        // One crowd with one member fills both the crowds table and the members table.
        assertTrue(crowds.saveCrowd(mContext, crowd, Collections.singletonList("100*1*1")));

        AccountHelper.clearLocalUserData(mContext);

        assertNull(crowds.getCrowd(mContext, "crowd-7", true));
        Cursor members = mContext.getContentResolver()
                .query(NdmContract.CROWDS_MEMBER_URI, null, null, null, null);
        // The member rows must be gone too, not just the crowd row.
        assertEquals(0, members.getCount());
        members.close();
    }
}

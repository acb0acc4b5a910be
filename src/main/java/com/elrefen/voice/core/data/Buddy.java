/*
 * Holds one contact's nickname, address and subscription state, which are read back through
 * getters. When the app reports a debuggable build, the constructor also increments a counter
 * shared by all instances and fills placeholder phone and email lists suffixed with that counter.
 */
package com.elrefen.voice.core.data;

import com.motorola.ptt.MainApp;
import com.elrefen.voice.core.manager.BuddyManager;

import java.util.ArrayList;

public class Buddy
{
	private String mNick;
	private String mJid;
	private BuddyManager.SubscriptionState mSubscription;
	
	/**
	 * Both lists stay null unless the debuggable branch ran or setDummyPhoneNumAndEmails was
	 * called.
	 */
	private ArrayList<String> mPhoneNumbers;
	private ArrayList<String> mEmailAddresses;
	private static int TEST_COUNTER = 0;
	
	public Buddy(String nick, String jid, int subscription)
	{
		this.mNick = nick;
		this.mJid = jid;
		// Indexes values() by ordinal, which matches each constant's value; a number outside 0 to
		// 5 throws.
		this.mSubscription = BuddyManager.SubscriptionState.values()[subscription];
		
		if (MainApp.isDebuggable(MainApp.getInstance().getApplicationContext()))
		{
			TEST_COUNTER++;
			setDummyPhoneNumAndEmails();
		}
	}
	
	public String getNick()
	{
		return this.mNick;
	}
	
	public String getJid()
	{
		return this.mJid;
	}
	
	public BuddyManager.SubscriptionState getSubscription()
	{
		return this.mSubscription;
	}
	
	public ArrayList<String> getEmailAddresses()
	{
		return this.mEmailAddresses;
	}
	
	public ArrayList<String> getPhoneNumbers()
	{
		return this.mPhoneNumbers;
	}
	
	public void setDummyPhoneNumAndEmails()
	{
		mPhoneNumbers = new ArrayList<String>();
		mEmailAddresses = new ArrayList<String>();
		
		mPhoneNumbers.add("+18908111111"+TEST_COUNTER);
		mPhoneNumbers.add("+18908111112"+TEST_COUNTER);
		mEmailAddresses.add("a@b"+TEST_COUNTER+".com");
		mEmailAddresses.add("c@bin"+TEST_COUNTER+".com");		
	}
}

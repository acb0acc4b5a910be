/*
 * Fills the My Info sharing screen with the user's stored details: each checkbox summary shows the
 * stored value, and phone and email titles get a type label appended. Optional entries with no
 * stored value are removed from the preferences_myinfo_items_enable screen. The name checkbox
 * keeps its default summary when empty, and the first PTT entry is always kept. Values are read
 * once in onCreate from MyInfoDAO, so later changes show only when the fragment is created again.
 */
package com.motorola.ptt.settings.ui;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import com.motorola.ptt.R;
import com.motorola.ptt.myInfo.MyInfo;
import com.motorola.ptt.myInfo.MyInfoDAO;

public class MyInfoShareFragment extends PreferenceFragment{
	
	@Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.myinfoshare);
        PreferenceScreen myInfoItems = (PreferenceScreen) findPreference("preferences_myinfo_items_enable");
        
        CheckBoxPreference name = (CheckBoxPreference) findPreference("myinfo_name_enable");
        CheckBoxPreference ptt1 = (CheckBoxPreference) findPreference("myinfo_privatecall_enable");
        CheckBoxPreference ptt2 = (CheckBoxPreference) findPreference("myinfo_privatecall2_enable");
        CheckBoxPreference phone1 = (CheckBoxPreference) findPreference("myinfo_firstphone_enable");
        CheckBoxPreference phone2 = (CheckBoxPreference) findPreference("myinfo_secondphone_enable");
        CheckBoxPreference mail1 = (CheckBoxPreference) findPreference("myinfo_firstemail_enable");
        CheckBoxPreference mail2 = (CheckBoxPreference) findPreference("myinfo_secondemail_enable");
        // Loads the user's own record; the code below dereferences it without a null check, so
        // getMyOwnInfo must return an object.
        MyInfoDAO myInfoDAO = new MyInfoDAO();
        MyInfo mInfo = myInfoDAO.getMyOwnInfo(this.getActivity());
        
        if(!TextUtils.isEmpty(mInfo.getName())){
        	name.setSummary(mInfo.getName());
        }
        // Set unconditionally, unlike the other entries, so ptt1 shows whatever value is stored,
        // even an empty one.
        ptt1.setSummary(mInfo.getPtt1());
        
        if(!TextUtils.isEmpty(mInfo.getPtt2())){
        	ptt2.setSummary(mInfo.getPtt2());
        }else{
        	myInfoItems.removePreference(ptt2);        	
        }
        if(!TextUtils.isEmpty(mInfo.getPhone1())){
        	// The title keeps its resource text and adds the label in parentheses, e.g. a title
        	// "Phone" with a type label "Mobile" becomes "Phone (Mobile)".
        	String formattedTitlePhone1 = phone1.getTitle()+" ("+MyInfoDAO.getTypeLabel(this.getActivity(), mInfo.getPhone1Type())+")";
        	phone1.setTitle(formattedTitlePhone1);
        	phone1.setSummary(mInfo.getPhone1());
        }else{
        	myInfoItems.removePreference(phone1);        	
        }
        if(!TextUtils.isEmpty(mInfo.getPhone2())){
        	String formattedTitlePhone2 = phone2.getTitle()+" ("+MyInfoDAO.getTypeLabel(this.getActivity(), mInfo.getPhone2Type())+")";
        	phone2.setTitle(formattedTitlePhone2);
        	phone2.setSummary(mInfo.getPhone2());
        }else{
        	myInfoItems.removePreference(phone2);        	
        }
        if(!TextUtils.isEmpty(mInfo.getMail1())){
        	String formattedTitleMail1 = mail1.getTitle()+" ("+MyInfoDAO.getTypeLabel(this.getActivity(), mInfo.getMail1Type())+")";
        	mail1.setTitle(formattedTitleMail1);
        	mail1.setSummary(mInfo.getMail1());
        }else{
        	myInfoItems.removePreference(mail1);        	
        }
        if(!TextUtils.isEmpty(mInfo.getMail2())){
        	String formattedTitleMail2 = mail2.getTitle()+" ("+MyInfoDAO.getTypeLabel(this.getActivity(), mInfo.getMail2Type())+")";
        	mail2.setTitle(formattedTitleMail2);
        	mail2.setSummary(mInfo.getMail2());
        }else{
        	myInfoItems.removePreference(mail2);        	
        }
    }
}

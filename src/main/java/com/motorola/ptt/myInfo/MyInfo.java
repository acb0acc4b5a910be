/*
 * Holds one contact-style record: a name, two phone numbers, two mail addresses, two ptt strings
 * and a talkgroup number. Each phone number and mail address has its own InfoType, and all fields
 * are read and written through plain getters and setters. An id of -1 marks a record not yet
 * stored. setId is package-private, so only code in this package, such as MyInfoDAO, assigns the
 * stored row id.
 */
package com.motorola.ptt.myInfo;

public class MyInfo {

	/**
	 * Declaration order matters: MyInfoDAO stores a type as its ordinal and reads it back by
	 * indexing values(), so reordering or inserting constants changes the meaning of rows already
	 * stored.
	 */
	public enum InfoType {
		Other, Mobile, Home, Work
	}

	/**
	 * -1 means not yet stored; MyInfoDAO refuses to insert a record whose id is not -1 and refuses
	 * to update one whose id is -1.
	 */
	private long mId = -1;
	private String mMail1;
	/**
	 * Other is the default for all four type fields; MyInfoDAO writes Other as a null column and
	 * keeps this default when it reads a null column back.
	 */
	private InfoType mMail1Type = InfoType.Other;
	private String mMail2;
	private InfoType mMail2Type = InfoType.Other;
	private String name;
	private String mPhone1;
	private InfoType mPhone1Type = InfoType.Other;
	private String mPhone2;
	private InfoType mPhone2Type = InfoType.Other;
	private String mPtt1;
	private String mPtt2;

	/**
	 * -1 means no talkgroup; MyInfoDAO writes any negative value as a null column and leaves -1 in
	 * place when it reads a null column.
	 */
	private int mTalkgroup = -1;

	void setId(long id) {
		mId = id;
	}

	public long getId() {
		return mId;
	}

	public String getMail1() {
		return mMail1;
	}

	public void setMail1(String mail1) {
		mMail1 = mail1;
	}

	public InfoType getMail1Type() {
		return mMail1Type;
	}

	public void setMail1Type(InfoType mail1Type) {
		mMail1Type = mail1Type;
	}

	public String getMail2() {
		return mMail2;
	}

	public void setMail2(String mail2) {
		mMail2 = mail2;
	}

	public InfoType getMail2Type() {
		return mMail2Type;
	}

	public void setMail2Type(InfoType mail2Type) {
		mMail2Type = mail2Type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone1() {
		return mPhone1;
	}

	public void setPhone1(String phone1) {
		mPhone1 = phone1;
	}

	public InfoType getPhone1Type() {
		return mPhone1Type;
	}

	public void setPhone1Type(InfoType phone1Type) {
		mPhone1Type = phone1Type;
	}

	public String getPhone2() {
		return mPhone2;
	}

	public void setPhone2(String phone2) {
		mPhone2 = phone2;
	}

	public InfoType getPhone2Type() {
		return mPhone2Type;
	}

	public void setPhone2Type(InfoType phone2Type) {
		mPhone2Type = phone2Type;
	}

	public String getPtt1() {
		return mPtt1;
	}

	public void setPtt1(String ptt1) {
		mPtt1 = ptt1;
	}

	public String getPtt2() {
		return mPtt2;
	}

	public void setPtt2(String ptt2) {
		mPtt2 = ptt2;
	}

	public int getTalkgroup() {
		return mTalkgroup;
	}

	public void setTalkgroup(int talkgroup) {
		mTalkgroup = talkgroup;
	}
}

/*
 * Keeps a bounded FIFO of outgoing Item records, with every method that changes it synchronized.
 * insert appends only while the byte counter mSize is below the limit fixed at construction,
 * remove takes from the head, and flush empties the list and resets the counter. mSize mirrors how
 * many elements mQueue holds, and it is what insert, remove, getSize and isEmpty read. mQueue is
 * public, but changes made through it directly are not counted in mSize. Each Item only holds one
 * message's fields and logs them as it is built.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden.iexchange;

import java.util.LinkedList;
import java.util.Queue;

public class iExEngineTxQueue {

	byte mSize;
	byte mMaxSize;
	public Queue mQueue;
	
	public iExEngineTxQueue(byte maxsize) {
		mSize = 0;
		mMaxSize = maxsize;
		mQueue = new LinkedList();
	}

	/**
	 * Returns false when mMaxSize items are already queued or offer refuses; e.g. with a limit of
	 * 4 and 4 queued, nothing is added and mSize stays 4.
	 */
	public synchronized boolean insert(Item item) {
		boolean ret = false;
		iExEngineMain.writeLog("before insert mSize", mSize);
		if(mSize < mMaxSize) {
			if(mQueue.offer(item)) {
				mSize++;
				ret = true;
			}	
			
			iExEngineMain.writeLog("after insert mSize", mSize);
		}
		
		return ret;
	}
	
	/**
	 * Returns null on an empty queue; the count drops only when poll actually yields an item, so
	 * mSize cannot go below zero here.
	 */
	public synchronized Item remove() {
		Item ret = null;
		iExEngineMain.writeLog("before remove mSize", mSize);
		if(mSize <= 0) {
			return null;
		}
		
		ret = (Item)mQueue.poll();
		if(ret != null) {
			mSize--;
		}
		
		iExEngineMain.writeLog("after remove mSize", mSize);
		return ret;
	}
	
	public synchronized void flush() {
		iExEngineMain.writeLog("flush the tx queue");
		mQueue.clear();
		mSize = 0;
	}
	
	public byte getSize() {
		return mSize;
	}
	
	public boolean isEmpty() {
		return mSize <= 0;
	}
	
	/**
	 * Stores the values as given; mData keeps a reference to the caller's array, so later changes
	 * to that array show through.
	 */
	public class Item {
		byte mValid;
		byte mMessageID;
		byte mCallType;
		byte mTxCount;
		short mLength;
		short mAppID;
		byte[] mData;
		byte mFingerPrint;

		public Item(byte vld, byte mid, byte ctype, byte txcnt, short len, short aid, 
				byte[] data, byte fp) {
			mValid = vld;
			mMessageID = mid;
			mCallType = ctype;
			mTxCount = txcnt;
			mLength = len;
			mAppID = aid;
			mData = data;
			mFingerPrint = fp;
			
			iExEngineMain.writeLog("iExEngineTxQueue mMessageID:", mMessageID);
			iExEngineMain.writeLog("iExEngineTxQueue mAppId:", mAppID);
			iExEngineMain.writeLog("iExEngineTxQueue mDataLen:", mLength);
			iExEngineMain.writeLog("iExEngineTxQueue mCallType:", mCallType);
			iExEngineMain.writeLog("iExEngineTxQueue mFingerPrint:", mFingerPrint);
			iExEngineMain.writeLog("iExEngineTxQueue mTxCount:", mTxCount);
			iExEngineMain.writeLog(mData);

		}
	}
}

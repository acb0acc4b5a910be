/*
 * Sets up a subscription registry that passes IX_MAX_SUBSCRIBE_NUM (4) to the iExEngineReg
 * constructor. Its inner Item copies the application ID from an iExEnginePacket and marks itself
 * valid, both when created and on each update.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden.iexchange;

public class iExEngineSubReg extends iExEngineReg {

	public final static int IX_MAX_SUBSCRIBE_NUM = 4;
	
	
	public iExEngineSubReg() {
        super(IX_MAX_SUBSCRIBE_NUM);
    }
	

    public class Item {
    	public boolean mValid;
    	public byte mPosition;
    	
    	public short mAppID;
    	
    	public Item(iExEnginePacket pkt) {
    		mAppID = pkt.mAppID;
    		mValid = true;
    	}
    	
    	public void update(iExEnginePacket pkt) {
    		mAppID = pkt.mAppID;
    		mValid = true;
    	}	
    	
    	public short getAppID() {
    		return mAppID;
    	}
        
    }

}

/*
 * One row of the state machine table, holding a state, an event, an action name and a next state,
 * plus the packed key under which the row is stored and found.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden.iexchange;

public class iExEngineStateTableEntry 
{
    public int         mEntryIndex;
    public byte        mCurrentState;
    public short       mEvent;
    public String	    mActionName;
    public byte        mNextState;
    
    public iExEngineStateTableEntry(
            byte     currentstate,
            short    event,
            String	 action,
            byte     nextstate)
        {
            mEntryIndex  = iExEngineStateTableEntry.getEntryIndexValue(currentstate, event);
            mCurrentState = currentstate;
            mEvent       = event;
            mActionName  = action;
            mNextState   = nextstate;
        }
    
    /**
     * Packs the state into bits 16–23 and the event into bits 0–15, masking both so that sign
     * extension cannot spill between the fields; for example, state 2 with event 0x0104 gives
     * 0x20104.
     */
    public static int getEntryIndexValue(byte state, short event)
    {
        int ustate = 0x000000FF & (int)state;
        int uevent = 0x0000FFFF & (int)event;
        return  (ustate << 16) | uevent;
    }
    
    public String getActionName()
    {
        return mActionName;
    }
    
    public byte getNextState()
    {
        return mNextState;
    }

}

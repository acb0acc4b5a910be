/*
 * Keeps a map from int key to Object whose size may not pass a limit fixed at construction. Insert
 * is refused once the limit is reached; the other methods remove, clear, look up or report on
 * entries without checking that limit.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden.iexchange;

import java.util.HashMap;

public class iExEngineReg {
    public HashMap<Integer, Object>   mRegistry;  /* all items */
    public int                        mMaxsize;

    public iExEngineReg(int msize) {
        iExEngineMain.writeLog("iExEngineReg");

        mRegistry = new HashMap<Integer, Object>();
        mMaxsize = msize;
    }

    /**
     * Checks only the current size: at the limit, even replacing an existing key returns false and
     * leaves it unchanged.
     */
    public boolean insert(int key, Object item) {
        boolean ret;

        iExEngineMain.writeLog("iExEngineReg insert");

        if (isFull() == false) {
            mRegistry.put(key, item);
            ret = true;
            iExEngineMain.writeLog("iExEngineReg insert true");
        } else {
            ret = false;
            iExEngineMain.writeLog("iExEngineReg insert false");
        }

        return ret;
    }

    /**
     * Returns true whenever the map is non-empty, even if the key was absent and nothing was
     * removed.
     */
    public boolean remove(int key) {
        boolean ret;

        iExEngineMain.writeLog("iExEngineReg remove");

        if (mRegistry.isEmpty() == false) {
            mRegistry.remove(key);
            ret = true;
            iExEngineMain.writeLog("iExEngineReg remove true");
        } else {
            ret = false;
            iExEngineMain.writeLog("iExEngineReg remove false");
        }

        return ret;
    }

    /**
     * Returns true only if there were entries to clear.
     */
    public boolean removeall()
    {
        boolean ret;

        iExEngineMain.writeLog("iExEngineReg removeall");

        if (mRegistry.isEmpty() == false) {
            mRegistry.clear();

            ret = true;
            iExEngineMain.writeLog("iExEngineReg removeall true");
        } else {
            ret = false;
            iExEngineMain.writeLog("iExEngineReg removeall false");
        }

        return ret;
    }

    /**
     * Full once size is at least mMaxsize; with a limit of 16, sixteen entries make it full, and a
     * limit of 0 makes it always full.
     */
    public boolean isFull()  {
        boolean ret;

        iExEngineMain.writeLog("iExEngineReg isFull");
        iExEngineMain.writeLog("iExEngineReg mRegistry.size:", mRegistry.size());
        iExEngineMain.writeLog("iExEngineReg mMaxsize", mMaxsize);

        if (mRegistry.size() >= mMaxsize) {
            ret = true;
        } else {
            ret = false;
        }

        return ret;
    }

    public boolean isEmpty() {
        boolean ret;

        iExEngineMain.writeLog("iExEngineReg isEmpty");
        iExEngineMain.writeLog("iExEngineReg mRegistry.size:", mRegistry.size());

        if (mRegistry.size() == 0) {
            ret = true;
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * Size is cast to byte, so counts above 127 would wrap to negative values; the routing limit
     * of 16 stays within range.
     */
    public byte getSize() {
        iExEngineMain.writeLog("iExEngineReg getSize");
        iExEngineMain.writeLog("iExEngineReg mRegistry.size:", mRegistry.size());
        return (byte) mRegistry.size();
    }

    public Object get(int key) {
        iExEngineMain.writeLog("iExEngineReg get, index:", key);

        return mRegistry.get(key);
    }

    public boolean exist(int key) {
        iExEngineMain.writeLog("iExEngineReg exist, index:", key);

        return mRegistry.containsKey(key);
    }
}

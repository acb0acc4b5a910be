/*
 * Picks the upgrader for one step of a database upgrade, based on the database's current version.
 * The constructor fills a version-to-class map: 101 through 110 all share OldDataModelUpgrader,
 * 111 uses DbModel112Upgrader and 112 uses DbModel113Upgrader. getDbUpgrader then creates a fresh
 * instance of the mapped class on each call.
 */
package com.motorola.ptt.data.db.upgrade;

import android.util.SparseArray;

import com.motorola.ptt.data.db.upgrade.exception.DbUpgradeException;

public class DbUpgraderFactory {

    private SparseArray<Class<? extends IDbUpgrader>> dbUpgraderMap = new SparseArray<Class<? extends IDbUpgrader>>();

    public DbUpgraderFactory() {
        dbUpgraderMap.put(101, OldDataModelUpgrader.class);
        dbUpgraderMap.put(102, OldDataModelUpgrader.class);
        dbUpgraderMap.put(103, OldDataModelUpgrader.class);
        dbUpgraderMap.put(104, OldDataModelUpgrader.class);
        dbUpgraderMap.put(105, OldDataModelUpgrader.class);
        dbUpgraderMap.put(106, OldDataModelUpgrader.class);
        dbUpgraderMap.put(107, OldDataModelUpgrader.class);
        dbUpgraderMap.put(108, OldDataModelUpgrader.class);
        dbUpgraderMap.put(109, OldDataModelUpgrader.class);
        dbUpgraderMap.put(110, OldDataModelUpgrader.class);
        dbUpgraderMap.put(111, DbModel112Upgrader.class);
        dbUpgraderMap.put(112, DbModel113Upgrader.class);
    }

    /**
     * Returns null for a version with no entry, such as 100 or 113. The class is built through its
     * no-argument constructor, and any reflection failure is wrapped in DbUpgradeException.
     */
    public IDbUpgrader getDbUpgrader(int currentDbVersion) throws DbUpgradeException {
        IDbUpgrader dbUpgrader = null;
        Class<? extends IDbUpgrader> dbUpgraderClass = dbUpgraderMap.get(currentDbVersion);

        if (dbUpgraderClass != null) {
            try {
                dbUpgrader = dbUpgraderClass.newInstance();
            } catch (Exception e) {
                throw new DbUpgradeException(e);
            }
        }
        return dbUpgrader;
    }

}

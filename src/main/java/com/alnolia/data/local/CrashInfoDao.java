/*
 * Data access object for CrashInfo rows, adding nothing beyond BaseDao's generic operations.
 */
package com.alnolia.data.local;

import android.content.Context;

public class CrashInfoDao extends BaseDao<CrashInfo> {

    public CrashInfoDao(Context context) {
        super(context, CrashInfo.class);
    }

}

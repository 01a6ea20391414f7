/*
 * Receives the outcome of a Collector request that reports backed-up app info, holding a copy of
 * every value that was sent. The backupID tells where the data came from: a negative id means it
 * is not yet in the database, a positive id names a stored row. Results drive ConnectDBUtil,
 * opened and closed within each callback.
 */
package com.vellazo.sdk.statistics;

import android.content.Context;

import org.apache.http.HttpResponse;

final class BackupResponseHandler implements Collector.IResponse {
    private final Context context;
    private final String backupAppName;
    private final long backupID;
    private final long backupIntentCount;
    private final long backupIsInstalled;
    private final long nowTime;
    private final String pkgAppName;
    private final String pkgName;
    private final String pkgVerCode;
    private final String pkgVerName;
    private final String pkgVerSize;

    BackupResponseHandler(Context context, long nowTime, long backupID, String backupAppName, long backupIntentCount, long backupIsInstalled, String pkgAppName, String pkgName, String pkgVerCode, String pkgVerName, String pkgVerSize) {
        this.context = context;
        this.nowTime = nowTime;
        this.backupID = backupID;
        this.backupAppName = backupAppName;
        this.backupIntentCount = backupIntentCount;
        this.backupIsInstalled = backupIsInstalled;
        this.pkgAppName = pkgAppName;
        this.pkgName = pkgName;
        this.pkgVerCode = pkgVerCode;
        this.pkgVerName = pkgVerName;
        this.pkgVerSize = pkgVerSize;
    }

    @Override
    public final void onFailed(Exception e) {
        // Only data not yet stored is inserted on failure, so a row that already exists is never
        // duplicated.
        if (this.backupID < 0L) {
            ConnectDBUtil dbUtil = ConnectDBUtil.getInstance(this.context);
            dbUtil.BackupAppInfoInsert(this.backupAppName, this.nowTime, this.backupIntentCount, this.backupIsInstalled, this.pkgAppName, this.pkgName, this.pkgVerCode, this.pkgVerName, this.pkgVerSize);
            dbUtil.close();
        }
    }

    @Override
    public final void onSuccess(HttpResponse response) {
        // The send time is saved on every success, whatever the backupID.
        Collector.saveLastSendTime(this.context, this.nowTime);
        // A stored row is deleted once sent; an id of zero touches the database in neither
        // callback.
        if (this.backupID > 0L) {
            ConnectDBUtil dbUtil = ConnectDBUtil.getInstance(this.context);
            dbUtil.BackupAppInfoClear(this.backupID);
            dbUtil.close();
        }
    }
}

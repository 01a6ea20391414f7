/*
 * Handles the reply to the mobile-info request: on success it reads a rid from the body, stores it
 * through ConnectDBUtil, refreshes Collector.did and Collector.cpid, and then calls onRidReceived,
 * sendAppInfo and sendApkListInfo in that order.
 */
package com.vellazo.sdk.statistics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;

final class RidResponseHandler implements Collector.IResponse {
    private final Context context;
    private final long nowTime;

    RidResponseHandler(Context context, long nowTime) {
        this.context = context;
        this.nowTime = nowTime;
    }

    @Override
    public final void onFailed(Exception e) {
        Log.e("SDK", "sendMoblieInfo failed");
    }

    @Override
    public final void onSuccess(HttpResponse response) {
        // Starting empty means a failed body read falls to the else branch and logs an empty line.
        String body = "";
        try {
            body = EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (ParseException e) {
            Log.e("SDK", "e", e);
        } catch (IOException e) {
            Log.e("SDK", "e", e);
        }
        // A comma at index 0 or no comma at all is treated as no rid.
        if (body.indexOf(",") > 0) {
            try {
                // the rid is the quoted value of the second field of the response
                String[] parts = body.split(",")[1].split(":");
                // For the body {"a":1,"rid":"abc"} the second field is "rid":"abc"}, its value
                // after the colon is "abc"}, and dropping the first char and the last two leaves
                // abc.
                String rid = parts[1].substring(1, parts[1].length() - 2);
                ConnectDBUtil dbUtil = ConnectDBUtil.getInstance(this.context);
                dbUtil.ridInsert(rid);
                dbUtil.close();
                try {
                    Collector.did = Collector.getDid(this.context);
                    Collector.cpid = Collector.getCpid(this.context);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("SDK", "the did or cpid does not set");
                    // The rid stays stored, but the follow-up sends are skipped.
                    return;
                }
                Collector.onRidReceived(this.context);
                Collector.sendAppInfo(this.context, this.nowTime);
                Collector.sendApkListInfo(this.context);
            } catch (Exception e) {
                // Too few fields or a too-short value throws here; nothing is stored if that
                // happens before ridInsert.
                Log.e("SDK", "receive rid error");
            }
        } else {
            Log.e("SDK", body);
        }
    }
}

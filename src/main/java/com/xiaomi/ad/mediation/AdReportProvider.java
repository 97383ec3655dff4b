/*
 * Runs AdReporter.init as soon as Android creates this provider, which happens during app startup
 * before the Application's onCreate. Every data operation is a stub: queries, inserts and updates
 * return null or zero and change nothing.
 */
package com.xiaomi.ad.mediation;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * <p>
 * 广告事件上报Provider，启动时初始化AdReporter
 */
public class AdReportProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // If the embedded config fails to load, init throws a RuntimeException, so the app fails
        // at startup here.
        AdReporter.init(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

package com.lanrobex.maps;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SQLiteOpenHelper for a database shipped as assets/databases/&lt;name&gt;. The asset is copied to
 * the database path the first time the database is opened; an existing database file is opened as
 * it is.
 */
public class SQLiteAssetOpenHelper extends SQLiteOpenHelper {
	static final String TAG = "SQLiteAssetOpenHelper";

	private final Context mContext;
	private final String mName;

	public SQLiteAssetOpenHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
		mContext = context;
		mName = name;
	}

	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		copyDatabaseIfMissing();
		return super.getReadableDatabase();
	}

	/** The tables come with the asset. */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The asset is opened first, so a missing asset leaves no file behind.
	 */
	private void copyDatabaseIfMissing() {
		File dbFile = mContext.getDatabasePath(mName);
		if (dbFile.exists()) return;

		_Log.i(TAG, "copy assets/databases/" + mName + " to " + dbFile);
		try {
			InputStream in = mContext.getAssets().open("databases/" + mName);
			try {
				dbFile.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(dbFile);
				try {
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) > 0) {
						out.write(buffer, 0, len);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new SQLiteException("cannot copy assets/databases/" + mName, e);
		}
	}
}

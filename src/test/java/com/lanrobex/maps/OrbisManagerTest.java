package com.lanrobex.maps;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class OrbisManagerTest {
	/** Tokyo station, in the second-level mesh 533946. */
	private static final LatLng STATION = new LatLng(35.681382, 139.766084);

	private final Context context = RuntimeEnvironment.getApplication();

	/** An orbis database as the app would find it: id, type, place, facing, two-way flag, limit, road. */
	private static SQLiteDatabase createOrbis(File file) {
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE orbis (id INTEGER PRIMARY KEY, type INTEGER, wlat REAL, wlon REAL, deg INTEGER,"
				+ " d_flag INTEGER, speed_limit INTEGER, road_type INTEGER, mesh1 INTEGER, mesh2 INTEGER, mesh3 INTEGER)");
		return db;
	}

	/** A spot on an ordinary road the given metres north of the station, facing the given way. */
	private static void addSpot(SQLiteDatabase db, int id, int type, double north, int deg, int speedLimit) {
		LatLng p = GeoUtil.computeOffset(STATION, north, 0);
		db.execSQL("INSERT INTO orbis VALUES (?, ?, ?, ?, ?, 0, ?, 0, 5339, 533946, 0)",
				new Object[] { id, type, p.latitude, p.longitude, deg, speedLimit });
	}

	@Test
	public void execOrbisAnnouncesTheNearestSpotAheadOncePerRange() {
		SQLiteDatabase db = createOrbis(context.getDatabasePath("orbis.db"));
		addSpot(db, 1, OrbisManager.OrbisIdLoopCoil, 450, 180, 60);
		addSpot(db, 2, OrbisManager.OrbisIdRadarOrvis, 1000, 180, 0);
		// nearer, but facing the traffic the other way
		addSpot(db, 3, OrbisManager.OrbisIdLoopCoil, 300, 0, 0);
		db.close();

		OrbisManager manager = new OrbisManager(context);
		manager.setupDatabase("orbis.db");
		List<Object[]> reports = new ArrayList<Object[]>();
		manager.delegate = (status, info) -> reports.add(new Object[] { status, info });

		drive(manager, 0);
		drive(manager, 0);
		drive(manager, 200);
		drive(manager, 1200);

		assertEquals(4, reports.size());
		OrbisInfo first = (OrbisInfo) reports.get(0)[1];
		assertEquals(OrbisManager.OrbisStatusOn, reports.get(0)[0]);
		assertEquals(1, first.orbisID);
		assertEquals(Arrays.asList("xnef_chime01", "xnob30", "xnob88", "xnob02", "xnob42"), first.playlist);
		assertEquals("ループコイル式オービス 500m", first.message);
		// the same spot and range again: still on, nothing more to play
		assertEquals(OrbisManager.OrbisStatusOn, reports.get(1)[0]);
		assertNull(((OrbisInfo) reports.get(1)[1]).playlist);
		OrbisInfo nearer = (OrbisInfo) reports.get(2)[1];
		assertEquals(1, nearer.orbisID);
		assertEquals(Arrays.asList("xnef_chime01", "xnob31", "xnob88", "xnob02"), nearer.playlist);
		assertEquals("ループコイル式オービス 300m", nearer.message);
		// every spot behind
		assertEquals(OrbisManager.OrbisStatusOff, reports.get(3)[0]);
		assertNull(reports.get(3)[1]);
	}

	/** Heading north from the given metres north of the station. */
	private static void drive(OrbisManager manager, double north) {
		LatLng p = GeoUtil.computeOffset(STATION, north, 0);
		Location location = new Location("gps");
		location.setLatitude(p.latitude);
		location.setLongitude(p.longitude);
		location.setBearing(0);
		manager.execOrbis(location);
	}

	@Test
	public void assetDatabaseIsCopiedOnFirstOpenAndKeptAfterwards() throws Exception {
		// The app ships no database: the test packs one into an asset package of its own.
		File made = new File(context.getCacheDir(), "made.db");
		SQLiteDatabase db = createOrbis(made);
		addSpot(db, 7, OrbisManager.OrbisIdNSystem, 0, -1, 0);
		db.close();
		File apk = new File(context.getCacheDir(), "assets.apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/databases/shipped.db"));
			zip.write(Files.readAllBytes(made.toPath()));
		}
		AssetManager assets = new AssetManager();
		assets.addAssetPath(apk.getPath());
		Context withAsset = new ContextWrapper(context) {
			@Override
			public AssetManager getAssets() {
				return assets;
			}
		};

		assertEquals(1, countRows(withAsset));
		// opened as it is from now on: a row added in place stays
		db = SQLiteDatabase.openDatabase(context.getDatabasePath("shipped.db").getPath(), null, 0);
		addSpot(db, 8, OrbisManager.OrbisIdNSystem, 0, -1, 0);
		db.close();
		assertEquals(2, countRows(withAsset));
	}

	private static int countRows(Context context) {
		SQLiteAssetOpenHelper helper = new SQLiteAssetOpenHelper(context, "shipped.db", null, 1);
		try (Cursor cs = helper.getReadableDatabase().rawQuery("SELECT id FROM orbis", null)) {
			return cs.getCount();
		} finally {
			helper.close();
		}
	}
}

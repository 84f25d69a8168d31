/*
 * Decides, for each location fix, which nearby enforcement point from a bundled SQLite table
 * should be announced, and builds the clip playlist and label for it. execOrbis loads points
 * around the position through a two-level mesh cache, filters them by distance, road type, enabled
 * categories and angle checks, and picks the nearest. setupOrbisInfo then maps that distance to a
 * band, adds clips, and records the point and band in playedList so each band plays once per
 * approach. The delegate gets a status on every call, and setupDatabase must run before any query.
 */
package com.lanrobex.maps;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class OrbisManager {
	/**
	 * Log tag passed to _Log in this class.
	 */
	static final String TAG = "OrbisManager";
	Context mContext = null;
	public Delegate delegate = null;

	
	public static final int OrbisStatusOff = 0;
	public static final int OrbisStatusOn = 1;
	
	public static final int OrbisRoadTypeNormal = 0;
	public static final int OrbisRoadTypeHighway = 1;
	public static final int OrbisRoadTypeBoth = 2;

	/**
	 * Road filter used by execOrbis: one of the OrbisRoadType constants, checked against each
	 * item's isHighway().
	 */
	private int mRoadType = OrbisRoadTypeBoth;

	/**
	 * Category ids, matched against the type column of each row in execOrbis; any other stored
	 * type is skipped there.
	 */
	public static final int OrbisIdOff = 0;
	public static final int OrbisIdLHSystem = 1;
	public static final int OrbisIdNewHSystem = 2;
	public static final int OrbisIdLoopCoil = 3;
	public static final int OrbisIdRadarOrvis = 4;
	public static final int OrbisIdNSystem = 5;
	public static final int OrbisIdCrackdownArea = 6;
	public static final int OrbisIdLoopCoilSystem = 7;

	public static final String POI_ORBIS_LOOPCOIL = "ループコイル式オービス";
	public static final String POI_ORBIS_LOOPCOILSYSTEM = "新ループコイル式オービス";
	public static final String POI_ORBIS_HSYSTEM = "Hシステム";
	public static final String POI_ORBIS_LHSYSTEM = "LHシステム";
	public static final String POI_ORBIS_RADAR = "レーダー式オービス";

	public static final String PANEL_ORBIS_LOOPCOIL = "ループコイル";
	public static final String PANEL_ORBIS_LOOPCOILSYSTEM = "新ループコイル";
	public static final String PANEL_ORBIS_LHSYSTEM = "LHシステム";
	public static final String PANEL_ORBIS_HSYSTEM = "Hシステム";
	public static final String PANEL_ORBIS_RADAR = "レーダー式オービス";

	public static final String POI_NSYSTEM = "Nシステム";
	public static final String POI_CRACKDOWNAREA = "速度取締りポイント";
	public static final String PANEL_NSYSTEM = "Nシステム";
	public static final String PANEL_CRACKDOWNAREA = "速度取締りポイント";
	
	/**
	 * These two ids and OrbisIdOff are never produced by the type mapping in execOrbis, so such
	 * rows are ignored.
	 */
	public static final int OrbisIdPointAnnounce = 20;
	public static final int OrbisIdRouteGuideNotify = 30;

	public static final int OrbisIdUnknown = -1;
		
		
	/**
	 * Side of the road the point lies on, from getDirectionType; DIRECTION_NONE makes
	 * setupOrbisInfo stop without a playlist.
	 */
	private static final int DIRECTION_FRONT = 0;
	private static final int DIRECTION_LEFT = 1;
	private static final int DIRECTION_RIGHT = 2;
	private static final int DIRECTION_NONE = -1;
	
	/**
	 * Alarm range ids from getAlarmRange; ALARMRANGE_0 is the nearest band, and the range also
	 * forms part of the played-list key.
	 */
	private static final int ALARMRANGE_0 = 5;
	private static final int ALARMRANGE_2KM = 0;
	private static final int ALARMRANGE_1KM = 1;
	private static final int ALARMRANGE_500M = 2;
	private static final int ALARMRANGE_300M = 3;
	private static final int ALARMRANGE_100M = 4;
	private static final int ALARMRANGE_ANNOUNCE = 6;
	private static final int ALARMRANGE_TUNNEL = 7;
	private static final int ALARMRANGE_NONE = -1;
	
	
	/**
	 * Distance band ids from getDistanceType; the bounds in each name are metres, and only some
	 * bands map to an alarm range.
	 */
	private static final int DISTANCE_2100to1901 = 0;
	private static final int DISTANCE_1900to1101 = 1;
	private static final int DISTANCE_1100to901 = 2;
	private static final int DISTANCE_900to601_1 = 3;
	private static final int DISTANCE_900to601_2 = 4;
	private static final int DISTANCE_600to401 = 5;
	private static final int DISTANCE_400to301 = 6;
	private static final int DISTANCE_300to201 = 7;
	private static final int DISTANCE_200to101 = 8;
	private static final int DISTANCE_100toDP = 9;
	private static final int DISTANCE_DPto0 = 10;
	private static final int DISTANCE_300toDP = 11;
	private static final int DISTANCE_100to0 = 12;
	private static final int DISTANCE_ANNOUNCE = 13;
	private static final int DISTANCE_TUNNEL = 14;
	private static final int DISTANCE_NONE = -1;
	
	
	/**
	 * Stays null until setupDatabase runs, so every query method needs that call first.
	 */
	private SQLiteAssetOpenHelper mDBOpenHelper = null;
	
	/**
	 * Category switches read by execOrbis; a disabled category is skipped before its angle check.
	 */
	private boolean mOrbisEnabled = true;
	private boolean mNSystemEnabeld = true;
	private boolean mCrackdownAreaEnabled = true;
	/**
	 * First clip of every playlist, and also of the short form used for the nearest band.
	 */
	private String mAlarmFile = "xnef_chime01";
	
	public void setAlarmFile(String fname) {
		this.mAlarmFile = fname;
	}
	
	
	public int getRoadType() {
		return mRoadType;
	}
	
	/**
	 * Stores the value as given; no check that it is one of the three road types, and any other
	 * value makes execOrbis skip every item.
	 */
	public void setRoadType(int roadType) {
		if(mRoadType != roadType) {
			mRoadType = roadType;
		}
	}
	
	public void setOrbisEnabled(boolean enabled) {
		this.mOrbisEnabled = enabled;
	}
	
	public void setNSystemEnabled(boolean enabled) {
		this.mNSystemEnabeld = enabled;
	}
	
	public void setCrackdownAreaEnabled(boolean enabled) {
		this.mCrackdownAreaEnabled = enabled;
	}
	
	/**
	 * Orders candidates by ascending straight-line distance so element 0 is the nearest.
	 */
	private class OrbisInfoSortByDistance implements Comparator<OrbisInfo> {
		@Override
		public int compare(OrbisInfo a, OrbisInfo b) {
			return (a.distance > b.distance ? 1 : (a.distance == b.distance ? 0 : -1));
		}
	}
	
	/**
	 * Receives every result of execOrbis: OrbisStatusOff with null info, or OrbisStatusOn with the
	 * chosen candidate.
	 */
	public interface Delegate {
		void didUpdateOrbisStatus(int orbisStatus, OrbisInfo info);
	}
	

	public OrbisManager(Context context) {
		mContext = context;

		// Re-sets the default already given in the field initializer.
		this.mAlarmFile = "xnef_chime01";
	}
	
	/**
	 * Version 1 is passed to the helper; nothing is read from the database until a query method
	 * asks for it.
	 */
	public void setupDatabase(String dbfile) {
		_Log.i(TAG,"#setupDatabase:" + dbfile);
		mDBOpenHelper = new SQLiteAssetOpenHelper(mContext, dbfile, null, 1);
	}
	
	/**
	 * Returns null when no row has this id; the cursor is closed either way.
	 */
	public OrbisItem getOrbisItem(int uid) {
		OrbisItem aResultItem = null;
		SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
		String SQL = "SELECT * FROM orbis WHERE id=" + uid;
		Cursor cs = db.rawQuery(SQL, null);
		if(cs!=null && cs.moveToFirst()) {
			aResultItem = new OrbisItem(cs);
		}
		if(cs!=null) cs.close();
		return aResultItem;
	}
	
	/**
	 * Loads the whole table in cursor order; an empty table yields an empty list, not null.
	 */
	public List<OrbisItem> getAllOrbisItems() {
		_Log.i(TAG,"#getAllOrbisItem");
		List<OrbisItem> aResultList = new ArrayList<OrbisItem>();
		SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
		String SQL = "SELECT  * FROM orbis";
		Cursor cs = db.rawQuery(SQL, null);
		if (cs.moveToFirst()) {
			do {
				OrbisItem aItem = new OrbisItem(cs);
				aResultList.add(aItem);
			} while(cs.moveToNext());
		}
		cs.close();
		return aResultList;
	}
	
	
	/**
	 * Returns null for a mesh level outside 1 to 3, otherwise a list of rows whose code at that
	 * level is one of the nine codes GeoUtil returns for the mesh and its surroundings.
	 */
	public List<OrbisItem> getOrbisItemsWithin9Mesh(int meshcode, int meshLv) {
		_Log.i(TAG,"#getOrbisItemsWithin9Mesh");
		List<OrbisItem> aResultList = null;
		if(meshLv >= 1 && meshLv <= 3) {
			aResultList = new ArrayList<OrbisItem>();
		
			SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
			// The IN list below reads indexes 0 to 8, so this array must hold at least nine codes.
			int[] aArroundMeshCodeList = GeoUtil.getArroundMeshCodesWidthMeshCode(meshcode,meshLv);		
			String SQL = "SELECT * FROM orbis WHERE ";
			// The column name follows the level, so level 2 matches rows by mesh2.
			switch(meshLv) {
				case 1:
					SQL += "mesh1 IN (";
					break;
				case 2:
					SQL += "mesh2 IN (";
					break;
				case 3:
					SQL += "mesh3 IN (";
					break;
			}
			
			SQL += aArroundMeshCodeList[0] + ","
					+ aArroundMeshCodeList[1] + ","
					+ aArroundMeshCodeList[2] + ","
					+ aArroundMeshCodeList[3] + ","
					+ aArroundMeshCodeList[4] + ","
					+ aArroundMeshCodeList[5] + ","
					+ aArroundMeshCodeList[6] + ","
					+ aArroundMeshCodeList[7] + ","
					+ aArroundMeshCodeList[8] + ")"
					;
		
			Cursor cs = db.rawQuery(SQL, null);
			
			if (cs.moveToFirst()) {
				do {
					OrbisItem aPOIItem = new OrbisItem(cs);
					aResultList.add(aPOIItem);
				} while(cs.moveToNext());
			}
			cs.close();
		}
		
		return aResultList;
	}
	/**
	 * Cache state for getOrbisItemsWithCoordinate: cacheL holds the level-2 nine-mesh rows, cache
	 * the subset near the position, and the two ints the mesh codes they were built for.
	 */
	private int currMeshLv2 = 0;
	private int currMeshLv3 = 0;
	private List<OrbisItem> cache = null;
	private List<OrbisItem> cacheL = null;
	/**
	 * Reloads cacheL from the database only when the level-2 mesh changes, and rebuilds cache only
	 * when the level-3 mesh changes, so repeated calls inside one level-3 mesh return the same
	 * list without touching the database. The zone filter uses the position at the moment the
	 * level-3 mesh changed; zone of 0 or less returns the whole level-2 list.
	 */
	public List<OrbisItem> getOrbisItemsWithCoordinate(LatLng inCoordinate, float zone) {
		if(cache == null) {
			cache = new ArrayList<OrbisItem>();
		}
		if(cacheL == null) {
			cacheL = new ArrayList<OrbisItem>();
		}
		
		int mesh2 = GeoUtil.getMeshCodeWithCoordinate(inCoordinate, 2);
		int mesh3 = GeoUtil.getMeshCodeWithCoordinate(inCoordinate, 3);
		if(currMeshLv2 != mesh2) {
			cacheL = getOrbisItemsWithin9Mesh(mesh2, 2);
			currMeshLv2 = mesh2;		
		}
		if(currMeshLv3 != mesh3) {
			cache.clear();
			
			if(zone > 0) {
				for(OrbisItem item : cacheL) {
					LatLng itemCoord = new LatLng(item.wlat, item.wlon);
					double distance = GeoUtil.distanceBetween(inCoordinate, itemCoord);
					// Distance is compared in the same unit as zone; execOrbis passes 4000 and
					// later treats distances as metres.
					if(distance < zone) {
						cache.add(item);
						// 双方向のポイントは逆向きの項目も追加する
						if(item.d_flag == 1 && item.deg > -1) {
							// Adds a mirrored copy for two-way points that have a heading, so the
							// spot can match a car coming from either side.
							OrbisItem reverseItem = new OrbisItem(item);
							// The offset gives the copy its own uid, so its played-list key
							// differs from the forward item's.
							reverseItem.uid = item.uid + 30000;
							// Turns the heading around: deg 90 gives -90 + 360 = 270, deg 200
							// gives 20 + 0 = 20.
							reverseItem.deg = (item.deg - 180) + (item.deg < 180 ? 360 : 0);
							cache.add(reverseItem);
						}
					}
				}
			}
			else {
				cache = cacheL;
			}
			
			currMeshLv3 = mesh3;
		}

		return cache;
	}
	
/****************************************************************************
	 *
	 * @fn		execOrbis
	 * @brief	オービス出力判定
	 * <pre>
	 *		現在地周辺のオービスを検索し、
	 *		対象範囲内であればオービス出力
	 * </pre>
	 * @param	location:現在地（緯度・経度・角度）
	 *
	 */
public void execOrbis(Location location) {
	
		int aStatus = OrbisStatusOff;
		OrbisInfo orbisInfo = null;
	
		// Bearing outside 0 to 360 stops at once with an off status; the delegate is still told.
		LatLng aCCoord = new LatLng(location.getLatitude(),location.getLongitude());
		float aCAngle = location.getBearing();
		if(aCAngle < 0 || aCAngle >= 360) {
			// 角度異常範囲なら終了
			updateOrbisStatus(aStatus,orbisInfo);
			return;
		}
	
		// 4000 m is a wider first cut than the 2100 m limit applied per item below.
		List<OrbisItem> arrayOrbis = getOrbisItemsWithCoordinate(aCCoord,4000);
	
		// ｵｰﾋﾞｽﾏｯﾌﾟ事前チェック対象なし
		if (arrayOrbis == null || arrayOrbis.size() == 0) {
			updateOrbisStatus(aStatus,orbisInfo);
			return;
		}
	
		List<OrbisInfo> candidates = new ArrayList<OrbisInfo>();
			
		for(OrbisItem item : arrayOrbis) {
			// Stored types not listed in the switch stay unknown and are skipped.
			int aOrbisId = OrbisIdUnknown;
			switch(item.type) {
				case OrbisIdLHSystem: aOrbisId = OrbisIdLHSystem; break;
				case OrbisIdNewHSystem: aOrbisId = OrbisIdNewHSystem; break;
				case OrbisIdLoopCoil: aOrbisId = OrbisIdLoopCoil; break;
				case OrbisIdLoopCoilSystem: aOrbisId = OrbisIdLoopCoilSystem; break;
				case OrbisIdRadarOrvis: aOrbisId = OrbisIdRadarOrvis; break;
				case OrbisIdNSystem: aOrbisId = OrbisIdNSystem; break;
				case OrbisIdCrackdownArea: aOrbisId = OrbisIdCrackdownArea; break;
			}	
	
			double aDistance = 0.0;
			double aDirection = 0.0;
			// Default limit; each enabled category sets its own value in the switch below.
			int aMaxDist = 1100;
	
			/*
			出力判定対象を抽出
			*/
			if(aOrbisId == OrbisIdUnknown) {
				// 無視
			} else {
	
				int spotId = item.uid;
				int aRAngle = item.deg;
				// Headings of 360 or more are brought down by one turn, so 365 becomes 5; negative
				// headings are kept.
				if(aRAngle >= 360) {
					aRAngle = aRAngle - 360;
				}
				
				LatLng aRCoord = new LatLng(item.wlat, item.wlon);
				
	
				aDistance = GeoUtil.distanceBetween(aCCoord, aRCoord); // 現在地から地点までの直線距離
				// 2100 m is the highest band in getDistanceType; crackdown points are cut sooner,
				// at 700 m.
				if (aDistance > 2100 || (aOrbisId == OrbisIdCrackdownArea && aDistance > 700))
					// 音声アラート対象外（アラート範囲外）
					continue;
	
				boolean aHighwayPOI = item.isHighway();
				boolean bEnableRoad = false;
				// An unknown road type leaves bEnableRoad false, so the item is skipped.
				switch (mRoadType) {
				case OrbisRoadTypeHighway:
					if (aHighwayPOI) {
						bEnableRoad = true;
					}
					break;
	
				case OrbisRoadTypeNormal:
					if (!aHighwayPOI) {
						bEnableRoad = true;
					}
					break;
	
				case OrbisRoadTypeBoth:
					bEnableRoad = true;
					break;
				}
	
				if(!bEnableRoad) continue;
	
				// Signed angle of the point relative to the car's heading, later used to pick
				// left, right or front.
				aDirection = getDirectionR(aRCoord, aCCoord, aCAngle);
	
				// Half of aMaxAngle, 40 degrees, is the allowed gap between the point's heading
				// and the bearing to the car; aTarget40 selects the overload that checks it.
				int aMaxAngle = 80;
				boolean aTarget40 = true;
				switch (aOrbisId) {
	
				case OrbisIdLoopCoil:
				case OrbisIdLHSystem:
				case OrbisIdNewHSystem:
				case OrbisIdLoopCoilSystem:
					{
						if (mOrbisEnabled) {
							if (aHighwayPOI) {
								// Highway points of these categories are considered from 2100 m,
								// others from 1100 m.
								aMaxDist = 2100;
							} else {
								aMaxDist = 1100;
							}
	
						} else
							continue;
					}
					break;
				case OrbisIdRadarOrvis:
					{
						if (mOrbisEnabled) {
							if (aHighwayPOI) {
								aMaxDist = 2100;
							} else {
								aMaxDist = 1100;
							}
	
						} else
							continue;
					}
					break;
				case OrbisIdNSystem:
					{
						if (mNSystemEnabeld) {
							aTarget40 = true;
	
							if (aHighwayPOI) {
								aMaxDist = 500; // 高速は500m
							} else {
								aMaxDist = 300; // 一般は300m
							}
	
						} else
							continue;
					}
					break;
				case OrbisIdCrackdownArea:
					{
						if (mCrackdownAreaEnabled) {
							aTarget40 = false;
							// Without a heading (deg -1) the point is tested only against the
							// car's heading and distance, using the overload with no spot angle.
							aMaxDist = 500;
	
							// 向きが設定されているポイントのみスポットの向きで判定する
							if (aRAngle > -1) {
								aTarget40 = true;
							}
						} else
							continue;
					}
					break;
				}
	
				boolean bFire = false;
				if (aTarget40) {
					// eAngle 180 means the car's heading must lie within 90 degrees of the
					// direction toward the point.
					bFire = checkTrg2CarWithCoordinateR(aRCoord, aRAngle, aCCoord, aCAngle, aMaxDist, aMaxAngle, 180.0);
				} else {
					bFire = checkTrg2CarWithCoordinateR(aRCoord, aCCoord, aCAngle, aMaxDist, 180.0);
				}
	
				if(bFire) {
					// latitude and longitude hold the car's position, not the point's.
					OrbisInfo info = new OrbisInfo();
					info.item = item;
					info.contentsID = aOrbisId;
					info.orbisID = spotId;
					info.latitude = aCCoord.latitude;
					info.longitude = aCCoord.longitude;
					info.distance = aDistance;
					info.direction = aDirection;
					info.highwayPOI = aHighwayPOI;
					info.maxDistance = aMaxDist;
					info.message = "";
					info.playlist = null;
					
					candidates.add(info);
				}
			}
			
		}
	
		// No candidate on this fix clears every played key, so each band can play again on a later
		// approach.
		if(candidates.size() == 0) {
			clearPlayedList();
		}
		else {
			// Only the nearest candidate is passed on; status is On even when setupOrbisInfo
			// leaves playlist null.
			Collections.sort(candidates, new OrbisInfoSortByDistance());
			
			orbisInfo = candidates.get(0);
			aStatus = OrbisStatusOn;
			
			setupOrbisInfo(orbisInfo);
		}
		
		updateOrbisStatus(aStatus,orbisInfo);
	}
	
	/**
	 * Does nothing when no delegate is set.
	 */
	private void updateOrbisStatus(int aStatus, OrbisInfo orbisInfo) {
		_Log.d(TAG,"#updateOrbisStatus");
		if(delegate != null) {
			delegate.didUpdateOrbisStatus(aStatus, orbisInfo);
		}
	}
	
	/**
	 * Fills playlist, message, distanceText, alarmRange and forcePlay on the chosen info, or
	 * leaves playlist null when the distance has no band, the band has no range, the point lies
	 * beyond 90 degrees to a side, the category does not speak in this range, or this point and
	 * range were already played.
	 */
	private void setupOrbisInfo(OrbisInfo orbisInfo) {
		orbisInfo.message = "";
		// Distance and direction are truncated to int here, so 25.9 degrees counts as 25.
		int aDistanceType = getDistanceType(orbisInfo.contentsID, (int) orbisInfo.distance, (int) orbisInfo.direction, orbisInfo.highwayPOI);
		if(aDistanceType == DISTANCE_NONE) return;
		
		int aAlarmRange = getAlarmRange(aDistanceType);
		if(aAlarmRange == ALARMRANGE_NONE) return;
		
		int aDirectionType = getDirectionType((int) orbisInfo.direction);
								
		if(aDirectionType == DIRECTION_NONE) return;
	
		// Highway points never get a left or right clip.
		if(orbisInfo.highwayPOI) {
			aDirectionType = DIRECTION_FRONT;
		}
		
		boolean bFire = false;
		
		// 音声ガイドを出すかを決定
		switch (orbisInfo.contentsID) {
		case OrbisIdLoopCoil:
		case OrbisIdLHSystem:
		case OrbisIdNewHSystem:
		case OrbisIdRadarOrvis:
		case OrbisIdLoopCoilSystem:
			if (orbisInfo.highwayPOI) {
				switch (aAlarmRange) {
				case ALARMRANGE_2KM: // 2キロ
				case ALARMRANGE_1KM: // 1キロ
				case ALARMRANGE_500M: // 500M
				case ALARMRANGE_0: // すぐ先
					bFire = true;
					break;
				default:
					// 音声ガイド無し
					break;
				}

			} else {
				switch (aAlarmRange) {
				case ALARMRANGE_500M: // 500M
				case ALARMRANGE_300M: // 300M
				case ALARMRANGE_0: // すぐ先
					bFire = true;
					break;
				default:
					// 音声ガイド無し
					break;
				}
			}
			break;
		case OrbisIdNSystem:
			if (orbisInfo.highwayPOI) {
				switch (aAlarmRange) {
				case ALARMRANGE_500M: // 500M
				case ALARMRANGE_300M: // 300M
				case ALARMRANGE_0: // すぐ先
					bFire = true;
					break;

				default:
					// 音声ガイド無し
					break;
				}
			} else {
				switch (aAlarmRange) {
				case ALARMRANGE_300M: // 300M
				case ALARMRANGE_0: // すぐ先
					bFire = true;
					break;

				default:
					// 音声ガイド無し
					break;
				}
			}

			break;
		case OrbisIdCrackdownArea:
			switch (aAlarmRange) {
			case ALARMRANGE_500M: // 500M
			case ALARMRANGE_300M: // 300M
			case ALARMRANGE_0: // すぐ先
				bFire = true;
				break;

			default:
				// 音声ガイド無し
				break;
			}
			break;
		}
	
		if(bFire) {
			// Key pairs the point uid with the range, e.g. uid 120 at ALARMRANGE_500M gives
			// "orbis:120 r:2", so each range plays at most once until the list is cleared.
			String key = String.format("orbis:%d r:%d", orbisInfo.orbisID, aAlarmRange);
	
			// 再生済みリストにすでに登録ずみなら、リピートなし
			if(playedList.containsKey(key)) return;
	
			List<String> playList = new ArrayList<String>();
	
			orbisInfo.forcePlay = false;
			// Clip order is alarm, side, distance, road type, category, then speed limit; the
			// ALARMRANGE_0 case below can replace it.
			playList.add(this.mAlarmFile);
			// 音声案内パターンが左右有りの場合はデータ追加
			switch (aDirectionType) {
			case DIRECTION_LEFT: // 左方向
				playList.add("xnob09");
				break;
			case DIRECTION_RIGHT: // 右方向
				playList.add("xnob10");
				break;
			default:
				// 音声ガイド無し
				break;
	
			}
	
			// 残距離の案内
			boolean speedLimitAnnounce = false;
			String distanceText = "";
			switch (aAlarmRange) {
			case ALARMRANGE_500M: // 500M
				playList.add("xnob30");
				distanceText = "500m";
				speedLimitAnnounce = true;
				break;
			case ALARMRANGE_1KM:
				playList.add("xnob28");
				distanceText = "1km";
				speedLimitAnnounce = true;
				break;
			case ALARMRANGE_2KM:
				playList.add("xnob27");
				distanceText = "2km";
				break;
			case ALARMRANGE_100M:
				playList.add("xnob33");
				distanceText = "100m";
				break;
			case ALARMRANGE_300M:
				playList.add("xnob31");
				distanceText = "300m";
				break;
			default:
				break;
			}
	
			// 高速道路、一般道路選択
			if (orbisInfo.highwayPOI) {
				playList.add("xnob08");
			} else {
				playList.add("xnob88");
			}
	
			// オービスの種別ごとの音声ファイルを追加
			String message = "";
			boolean alert = false;
			switch (orbisInfo.contentsID) {
			case OrbisIdLoopCoil:
				playList.add("xnob02");
				message = POI_ORBIS_LOOPCOIL;
				alert = true;
				break;
			case OrbisIdLHSystem:
				playList.add("xnob03");
				message = POI_ORBIS_LHSYSTEM;
				alert = true;
				break;
			case OrbisIdNewHSystem:
				playList.add("xnob04");
				message = POI_ORBIS_HSYSTEM;
				alert = true;
				break;
			case OrbisIdRadarOrvis:
				playList.add("xnob05");
				message = POI_ORBIS_RADAR;
				alert = true;
				break;
			case OrbisIdNSystem:
				playList.add("xnob06");
				message = POI_NSYSTEM;
				break;
			case OrbisIdCrackdownArea:
				playList.add("xnob07");
				message = POI_CRACKDOWNAREA;
				break;
			case OrbisIdLoopCoilSystem:
				playList.add("xnob36");
				message = POI_ORBIS_LOOPCOILSYSTEM;
				alert = true;
				break;
			}
			
			// Limits not listed in the switch add no clip.
			int speed_limit = orbisInfo.item.speed_limit;
			if(speedLimitAnnounce && speed_limit > 0) {
				switch(speed_limit) {
					case 20:
						playList.add("xnob45");
						break;
					case 40:
						playList.add("xnob44");
						break;
					case 50:
						playList.add("xnob43");
						break;
					case 60:
						playList.add("xnob42");
						break;
					case 70:
						playList.add("xnob41");
						break;
					case 80:
						playList.add("xnob40");
						break;
					case 100:
						playList.add("xnob38");
						break;
					case 30:
						playList.add("xnob44");
						break;
				}
			}
			
			// For camera categories the nearest range replaces the whole list with the alarm and
			// one clip and marks it forcePlay; N-system and crackdown points keep the full list.
			if(alert && aAlarmRange == ALARMRANGE_0) {
				playList.clear();
				playList.add(this.mAlarmFile);
				playList.add("xnob01");
				distanceText = "すぐ先";
				orbisInfo.forcePlay = true;
			}
	 		
			// Every path above leaves at least the alarm clip plus one more, so this holds and the
			// key is recorded whenever bFire was true.
			if(playList.size() >= 2) {
				orbisInfo.playlist = playList;
				orbisInfo.message = message + " " + distanceText;
				orbisInfo.distanceText = distanceText;
				orbisInfo.alarmRange = aAlarmRange;
	
				// 再生済みリストにオービスIDと、到達距離IDを合成した値
				playedList.put(key, "再生済み");
			}
		}
	}
	/**
	 * Keys of point and range already announced; filled by setupOrbisInfo and emptied when a fix
	 * yields no candidate.
	 */
	private HashMap<String,String> playedList = new HashMap<String,String>();
	private void clearPlayedList() {
		playedList.clear();	
	}
	/**
	 * Maps a distance band to an alarm range; 1101–1900 and 601–900 (both variants) map to none
	 * and stay silent.
	 */
	private static int getAlarmRange(int aDistanceType) {
		int aRet = ALARMRANGE_NONE;
		switch (aDistanceType) {
		case DISTANCE_ANNOUNCE: // 複数の音声アラート対象を集約する場合
			aRet = ALARMRANGE_ANNOUNCE;
			break;

		case DISTANCE_2100to1901: // 1901～2100
			aRet = ALARMRANGE_2KM; // 2キロ
			break;

		case DISTANCE_1100to901: // 901～1100
			aRet = ALARMRANGE_1KM; // 1キロ
			break;

		case DISTANCE_600to401: // 401～600
			aRet = ALARMRANGE_500M;
			break;
			
		case DISTANCE_400to301:	// 300～400
		case DISTANCE_300to201: // 201～300
		case DISTANCE_300toDP: // 300M地点監視										
			aRet = ALARMRANGE_300M;
			break;
		case DISTANCE_100to0: // 0～100
		case DISTANCE_200to101: // 101～200
		case DISTANCE_100toDP: // 100M地点監視
		case DISTANCE_DPto0: // ~0（すぐ先)
			aRet = ALARMRANGE_0;
			break;

		case DISTANCE_TUNNEL: // トンネル時のみに使う範囲
			aRet = ALARMRANGE_TUNNEL;
			break;

		default:
			aRet = ALARMRANGE_NONE;
			// 音声ガイド対象外
			break;
		}

		return aRet;
	}

	/**
	 * Chooses a distance band for a truncated distance in metres: bands above 1100 m exist only on
	 * highways, and below 201 m highway and normal roads split differently. For example, a normal
	 * road at 90 m gives DISTANCE_100toDP, a highway at 90 m gives DISTANCE_DPto0, and a normal
	 * road at 1500 m gives DISTANCE_NONE. cOrbisID has no effect on the result.
	 */
	private int getDistanceType(int cOrbisID, int cDistance, int cAngle, boolean cHighWay) {
		
		int aDistanceType =  DISTANCE_NONE;
	
		// 　アラート範囲内か？範囲はm単位
		if( (cDistance >= 1901 && cDistance <= 2100) && cHighWay) {
	
			aDistanceType = DISTANCE_2100to1901;
		
		} else if( (cDistance >= 1101 && cDistance <= 1900) && cHighWay) {
	
			aDistanceType = DISTANCE_1900to1101;
			
		} else if( (cDistance >= 901  && cDistance <= 1100) ) {								
	
			aDistanceType = DISTANCE_1100to901;
					
		} else if( (cDistance >= 601  && cDistance <= 900) ) {
	
			aDistanceType = DISTANCE_900to601_1; 
			
		} else if( (cDistance >= 401  && cDistance <= 600) ) {	
	
			aDistanceType = DISTANCE_600to401; 
			
		} else if( (cDistance >= 300  && cDistance <= 400) ) {	
	
			// Ranges are tested in order, so exactly 300 m lands here rather than in the 201–300
			// band.
			aDistanceType = DISTANCE_400to301; 
	
		} else if( (cDistance >= 201  && cDistance <= 300) ) {
			
			aDistanceType = DISTANCE_300to201; 
			
		} 
		
		// 高速道路と一般道路で差分がでる範囲
		else if(cHighWay) {
			
			if ((cDistance >= 151 && cDistance <= 200)) {
				
				aDistanceType = DISTANCE_200to101; 									// 8
				
			} else if( (cDistance >= 0 && cDistance <= 150)) {
	
				aDistanceType = DISTANCE_DPto0; 
			} 
		}
		
		// 高速道路以外で差分が出る範囲
		else {
			if ((cDistance >= 101  && cDistance <= 200)) {
				
				aDistanceType = DISTANCE_200to101; 									// 8
				
			} 
			else if ((cDistance >= 81 && cDistance <= 100)) {
				
				aDistanceType = DISTANCE_100toDP; 									// 9
				
			} else if( (cDistance >= 0 && cDistance <= 80)) {
	
				aDistanceType = DISTANCE_DPto0; 
			} 
		}
		
			
		int aResultDistanceType = aDistanceType;
				
		switch(cOrbisID) {
		case OrbisIdNSystem:
			break;
		default:
			break;
		}
	
		// The 601–900 band is split by angle: a relative direction of 80 or -80 gives the second
		// variant; both map to no alarm range.
		if(aResultDistanceType == DISTANCE_900to601_1) { 											// 601～900検索時、角度が75～90度なら別タイプとする
			
			int absAngle = cAngle;
			if(cAngle<0)	absAngle = -1 * cAngle;
			if( (absAngle<=90) && (absAngle>=75)){
				aResultDistanceType = DISTANCE_900to601_2;
			}										
		}
		
		return aResultDistanceType;
	}
	
	/**
	 * Splits the relative direction: -25 to 25 is front, -90 to -26 left, 26 to 90 right, and
	 * anything beyond 90 either way is none.
	 */
	private int getDirectionType(int cDirection) {
		
		int aDirectionType = DIRECTION_NONE;
		// 音声ガイドおよび矢印表示向きの設定　+-25°を基準とし、左右２つにわける。
		if(cDirection <= 25 && cDirection >= -25) {
			aDirectionType = DIRECTION_FRONT;
		}
		else if(cDirection <= -26 && cDirection >= -90) {
			aDirectionType = DIRECTION_LEFT;
		}
		else if(cDirection <= 90 && cDirection >= 26) {
			aDirectionType = DIRECTION_RIGHT;
		}
		
		return aDirectionType;
	}
	
	
	
	
	/**
	 * Reverses the angle GeoUtil.bearing gives for the point-to-car order, subtracts the car
	 * heading and wraps into (-180, 180]; for example 10 - 350 = -340, which becomes 20, and
	 * exactly -180 becomes 180.
	 */
	private double getDirectionR(LatLng rCoord, LatLng cCoord, double cAngle) {
		double aAngle = GeoUtil.bearing(rCoord, cCoord);
		double aAngleRev = GeoUtil.reverseAngle(aAngle);
		
		double aVal = aAngleRev - cAngle;
		
		// -180～+180の範囲に補正
		if( 180.0 < aVal ) {
			aVal -= 360.0;
		}
		else if( -180.0 >= aVal) {
			aVal += 360.0;
		}
			
		return aVal;
	}
	
	// チェック用関数 地点Rと車Cでの比較を行う。
	private boolean checkTrg2CarWithCoordinateR(
			LatLng rCoord, double rAngle, 
			LatLng cCoord, double cAngle,
			double maxDist, double maxAngle,
			double eAngle
			) 
	{
		
		
		// 距離チェック
		double aDist = GeoUtil.distanceBetween(rCoord, cCoord); // current dist

		if (aDist > maxDist) // 単純に距離が範囲外
			return false;
	
		// 角度チェックR
		double aAngle = GeoUtil.bearing(rCoord, cCoord);
		if (!checkAngleRange((int) rAngle, (int) maxAngle / 2, (int) aAngle))
			return false; // 角度NG
	
		// 角度チェックC
		// 角度が進行方向とずれているときは除外対象第１除外条件
		double aAngleRev = GeoUtil.reverseAngle(aAngle);
		if (!checkAngleRange((int) cAngle, (int) eAngle / 2, (int) aAngleRev))
			return false; // 角度NG
		else
			return true;
	}
	
	/**
	 * Same distance and car-heading tests as the overload above, without any test on the point's
	 * own heading.
	 */
	private boolean checkTrg2CarWithCoordinateR(
			LatLng rCoord,
			LatLng cCoord, double cAngle,
			double maxDist,
			double eAngle
			) 
	{
		
		
		// 距離チェック
		double aDist = GeoUtil.distanceBetween(rCoord, cCoord); // current dist

		if (aDist > maxDist) // 単純に距離が範囲外
			return false;
	
		double aAngle = GeoUtil.bearing(rCoord, cCoord);
		
		// 角度チェックC
		// 角度が進行方向とずれているときは除外対象第１除外条件
		double aAngleRev = GeoUtil.reverseAngle(aAngle);
		if (!checkAngleRange((int) cAngle, (int) eAngle / 2, (int) aAngleRev))
			return false; // 角度NG
		else
			return true;
	}

	/**
	 * True when cTrgAngle lies within cObjRange of cObjAngle, correcting for the 0/360 wrap; a
	 * range of -1 or of 180 or more always passes. For example object 10, range 40, target 350:
	 * aMin is -30, target becomes -10, inside, so true; object 350, range 40, target 10: aMax is
	 * 390, target becomes 370, inside.
	 */
	private boolean checkAngleRange(int cObjAngle, int cObjRange, int cTrgAngle) {
		boolean bReulst = true; // デフォルトで範囲内として
	
		// Java's % keeps the sign, so a negative heading such as -1 stays -1 here.
		int objNorm = cObjAngle % 360;
		int trgNorm = cTrgAngle % 360;
	
		// 判定条件補正 ０度－３６０度の場合は常に範囲内を返すため、ここで対象外とする。
		if (cObjRange != -1 && cObjRange < 180) {
			// 範囲が0度・360度をまたぐ場合は対象角度を補正する
			int aMin = objNorm - cObjRange;
			if(aMin < 0 && trgNorm > 180) {
				trgNorm -= 360;
			}
			int aMax = objNorm + cObjRange;
			if(aMax > 360 && trgNorm < 180) {
				trgNorm += 360;
			}
						
			if (aMin > trgNorm) {
				bReulst = false;
			} else if (aMax < trgNorm) {
				bReulst = false;
			}
	
		}
	
		return bReulst;
	}



}

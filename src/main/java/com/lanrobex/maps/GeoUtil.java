/*
 * Converts coordinates into grid mesh codes at three levels and lists the codes of the mesh around
 * a given one. It also wraps the Maps utility library's SphericalUtil functions for distance,
 * heading and offsets. The grid splits latitude into 40-minute rows, and longitude into whole
 * degrees counted from 100 degrees east. Each level refines the one above into an 8 by 8 block,
 * then a 10 by 10 block. The digits of the code are interleaved as latitude then longitude. All
 * members are static and share no state.
 */
package com.lanrobex.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * GPS関係のユーテリティ
 */
public class GeoUtil
{
	//--------------------------------
	// クラス変数
	//--------------------------------
	static final String TAG = "GeoUtil";

	/**
	 * 緯度、経度からメッシュコード取得
	 * @param coord 座標
	 * @param level メッシュレベル
	 * @return メッシュコード
	 */
	public static int getMeshCodeWithCoordinate(final LatLng coord, final int level)
	{
		int iMesh;
		//メッシュレベルが範囲外
		if( !(1 <= level && 3 >= level) ){
			// Any level other than 1, 2 or 3 returns -1 before the coordinate is read.
			iMesh = -1;
			return iMesh;
		}
		//1/1024秒単位に変換
		final int cLon = (int)Math.floor(coord.longitude * 3600.0 * 1024.0 + 0.5);
		// Degrees are scaled to 1/1024-second units and rounded to the nearest unit, then
		// truncated below to whole seconds.
		final int cLat = (int)Math.floor(coord.latitude * 3600.0 * 1024.0 + 0.5);
		//全てのメッシュレベルは秒単位
		final int aLat = cLat / 1024;
		// Longitude seconds are taken relative to 100 degrees, so the first-level longitude part
		// is the degree count minus 100.
		final int aLon = cLon / 1024 - (100 * 3600);

		//一次メッシュ
		final int L1 = aLat / (40 * 60);
		final int L4 = aLon / (60 * 60);

		// Example at latitude 35.681, longitude 139.767: aLat 128451 / 2400 gives L1 53, and aLon
		// 143161 / 3600 gives L4 39, so the level-1 code is 5339.
		final int iMesh1 = L1 * 100 + L4;
		iMesh = iMesh1;
		if( 1 == level ) {
			return iMesh;
		}

		//二次メッシュ
		final int L2 = (aLat - (L1 * 40 * 60)) / (5 * 60);
		// The remainders are cut into 300-second latitude bands and 450-second longitude bands,
		// giving 0..7 each; in the example 1251 / 300 gives 4 and 2761 / 450 gives 6, so the
		// level-2 code is 533946.
		final int L5 = (aLon - (L4 * 60 * 60)) / (7 * 60 + 30);

		final int iMesh2 = L2 * 10 + L5;
		iMesh = iMesh1 * 100 + iMesh2;
		if( 2 == level ) {
			return iMesh;
		}

		//三次メッシュ
		final int L3 = (aLat - (L1 * 40 * 60) - (L2 * 5 * 60)) / (30);
		// Third level cuts what is left into 30-second and 45-second cells, giving 0..9; the
		// example gives 51 / 30 = 1 and 61 / 45 = 1, so the level-3 code is 53394611.
		final int L6 = (aLon - (L4 * 60 * 60) - (L5 * (7 * 60 + 30))) / (45);

		final int iMesh3 = L3 * 10 + L6;
		iMesh = iMesh1 * 10000 + iMesh2 * 100 + iMesh3;
		return iMesh;
	}

	/**
	 * 自区画と周囲8区画のメッシュコードを取得
	 * @param mesh メッシュコード
	 * @param level メッシュレベル
	 * @return 9区画のメッシュコード
	 */
	public static int[] getArroundMeshCodesWidthMeshCode(final int mesh, final int level)
	{
		//周囲のメッシュの位置(緯度方向)
		int[] stLat = new int[9];
		// Results are laid out as a 3 by 3 grid read from the north-west: index 4 is the input
		// mesh, 0..2 are one row north and 6..8 one row south.
		stLat[0] = stLat[1] = stLat[2] = 1;
		stLat[6] = stLat[7] = stLat[8] = -1;
		//周囲のメッシュの位置(経度方向)
		int[] stLon = new int[9];
		stLon[0] = stLon[3] = stLon[6] = -1;
		stLon[2] = stLon[5] = stLon[8] = +1;
		//メッシュコード
		int[] arMesh = new int[9];

		//現メッシュコードの緯度経度成分を取得
		int iMesh3 = -1;
		int iMesh2 = -1;
		int iMesh1 = mesh;
		// Peels the code from the right: two digits for level 3, then two for level 2, leaving the
		// four-digit first-level part.
		if( 2 < level ) {
			iMesh3 = mesh % 100;
			iMesh1 = mesh / 100;
		}
		if( 1 < level ) {
			iMesh2 = iMesh1 % 100;
			iMesh1 = iMesh1 / 100;
		}
		if( 3 == level ) {
			//周囲8区画のメッシュコードを計算
			for( int iIdx = 0; 9 > iIdx; iIdx++ ) {
				int iL1Lon = iMesh1 % 100;
				int iL1Lat = iMesh1 / 100;
				int iL2Lon = iMesh2 % 10;
				int iL2Lat = iMesh2 / 10;
				int iL3Lon = iMesh3 % 10;
				int iL3Lat = iMesh3 / 10;

				iL3Lon += stLon[iIdx];
				iL3Lat += stLat[iIdx];

				// A step past a level-3 digit carries into level 2: for 53394619 the east
				// neighbour gives longitude digit 10, which becomes 0 with L2 longitude 7, so the
				// result is 53394710.
				if( 9 < iL3Lat ) {
					iL2Lat++;
					iL3Lat = 0;
				}
				else if( 0 > iL3Lat ) {
					iL2Lat--;
					iL3Lat = 9;
				}

				if( 9 < iL3Lon ) {
					iL2Lon++;
					iL3Lon = 0;
				}
				else if( 0 > iL3Lon ) {
					iL2Lon--;
					iL3Lon = 9;
				}

				// Level-2 digits only run 0..7, so they wrap at 8 and carry into the two-digit
				// first-level parts.
				if( 7 < iL2Lat ) {
					iL1Lat++;
					iL2Lat = 0;
				}
				else if( 0 > iL2Lat ) {
					iL1Lat--;
					iL2Lat = 7;
				}

				if( 7 < iL2Lon ) {
					iL1Lon++;
					iL2Lon = 0;
				}
				else if( 0 > iL2Lon ) {
					iL1Lon--;
					iL2Lon = 7;
				}

				int iValue = iL1Lat;
				iValue = iValue * 100 + iL1Lon;
				iValue = iValue * 10 + iL2Lat;
				iValue = iValue * 10 + iL2Lon;
				iValue = iValue * 10 + iL3Lat;
				iValue = iValue * 10 + iL3Lon;
				arMesh[iIdx] = iValue;
			}
		}
		else if(2 == level){
			//周囲8区画のメッシュコードを計算
			for( int iIdx = 0; 9 > iIdx; iIdx++ ) {
				int iL1Lon = iMesh1 % 100;
				int iL1Lat = iMesh1 / 100;
				int iL2Lon = iMesh2 % 10;
				int iL2Lat = iMesh2 / 10;

				iL2Lon += stLon[iIdx];
				iL2Lat += stLat[iIdx];

				if( 7 < iL2Lat ) {
					iL1Lat++;
					iL2Lat = 0;
				}
				else if( 0 > iL2Lat ) {
					iL1Lat--;
					iL2Lat = 7;
				}

				if( 7 < iL2Lon ) {
					iL1Lon++;
					iL2Lon = 0;
				}
				else if( 0 > iL2Lon ) {
					iL1Lon--;
					iL2Lon = 7;
				}

				int iValue = iL1Lat;
				iValue = iValue * 100 + iL1Lon;
				iValue = iValue * 10 + iL2Lat;
				iValue = iValue * 10 + iL2Lon;
				arMesh[iIdx] = iValue;
			}
		}
		else{
			//周囲8区画のメッシュコードを計算
			for( int iIdx = 0; 9 > iIdx; iIdx++ ) {
				// Level 1, and any level not 2 or 3, just adds plus or minus 1 to each two-digit
				// part, with no wrapping.
				int iL1Lon = iMesh1 % 100;
				int iL1Lat = iMesh1 / 100;

				iL1Lat += stLat[iIdx];
				iL1Lon += stLon[iIdx];

				int iValue = iL1Lat;
				iValue = iValue * 100 + iL1Lon;
				arMesh[iIdx] = iValue;
			}
		}

		return arMesh;
	}

	public static double distanceBetween(LatLng coord1, LatLng coord2) {
		// Great-circle distance in metres.
		return SphericalUtil.computeDistanceBetween(coord1, coord2);
	}
	
	/**
	 * 2点間の角度（方位角）取得（北を0とする）
	 *
	 * @param coord1 開始地点
	 * @param coord2 到着地点
	 * @return 方位角
	 */
	public static double bearing(LatLng coord1, LatLng coord2)
	{
		// computeHeading gives degrees in [-180, 180); adding 360 to negatives maps, for example,
		// -90 to 270.
		double aAngle = SphericalUtil.computeHeading(coord1, coord2);
		// convert to [0, 360).
		if (aAngle < 0.0f) {
			aAngle += 360.0f;
		}
		if (aAngle >= 360.0f) {
			aAngle -= 360.0f;
		}
		return aAngle;
	}
	
	/**
	 * 現在地の角度から逆の角度
	 *
	 * @param cVal 現在地の角度
	 * @return 逆の角度
	 */
	public static double reverseAngle(double cVal)
	{
		// Adds 180 below 180 and subtracts 180 otherwise, so 90 gives 270 and 270 gives 90.
		return cVal - 180 + ((cVal < 180) ? 360 : 0);
	}
	
	/**
	 * 起点からの位置取得
	 *
	 * @param from 起点
	 * @param distance 距離
	 * @param heading 角度 0-360
	 * @return 位置
	 */
	public static LatLng computeOffset(LatLng from, double distance, double heading) {
		return SphericalUtil.computeOffset(from, distance, heading);
	}
	
	/**
	 * 到着地点から起点の位置取得
	 *
	 * @param to 到着地点
	 * @param distance 距離
	 * @param heading 角度 0-360
	 * @return 位置
	 */
	public static LatLng computeOffsetOrigin(LatLng to, double distance, double heading) {
		return SphericalUtil.computeOffsetOrigin(to, distance, heading);
	}
}

/*
 * Wraps an android Location in a Parcelable so it can travel through a Parcel: writeValue stores
 * it, and CREATOR reads it back with Location's class loader.
 */
package com.lanrobex.maps;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 *  Locationの送受信
 */
public class LocationParcelable implements Parcelable
{
	private static final String TAG = LocationParcelable.class.getSimpleName();
	public static final Creator<LocationParcelable> CREATOR = new Creator<LocationParcelable>()
	{
		@Override
		public LocationParcelable createFromParcel(Parcel parcel)
		{
			LocationParcelable l = new LocationParcelable();
			l.mLocation = (Location)parcel.readValue( Location.class.getClassLoader());
			return l;
		}
		
		@Override
		public LocationParcelable[] newArray(int size)
		{
			return new LocationParcelable[size];
		}
	};
	public Location		mLocation;
	
	public LocationParcelable()
	{
	}

	public LocationParcelable( Location l )
	{
		mLocation = l;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		parcel.writeValue( mLocation );
	}

}

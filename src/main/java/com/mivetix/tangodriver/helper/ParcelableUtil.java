/*
 * Converts a Parcelable into a raw byte array through a pooled Parcel, and rebuilds an object from
 * such bytes with a Parcelable.Creator; a null argument gives null in both directions.
 */
package com.mivetix.tangodriver.helper;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableUtil {

	public static byte[] pack(final Parcelable parcelable) {
	    final byte[] bytes;
	    
	    if (parcelable != null) {
	        final Parcel parcel = Parcel.obtain();
	        
	        parcelable.writeToParcel(parcel, 0);
	        bytes = parcel.marshall();
	        parcel.recycle();
	    } else {
	        bytes = null;
	    }
	    
	    return bytes;
	}
	
	public static <T> T unpack(byte[] bytes, Parcelable.Creator<T> pCreator) {
		T result;
		
		if (bytes != null) {
			Parcel parcel = Parcel.obtain();
			
			parcel.unmarshall(bytes, 0, bytes.length);
			// Rewinds to the start so createFromParcel reads from the first byte.
			parcel.setDataPosition(0);
			result = pCreator.createFromParcel(parcel);
		} else {
			result = null;
		}
		
		return result;
	}
	
}

/*
 * Wraps an Android Location and computes a Maps LatLng from its latitude and longitude once, at
 * construction.
 */
package com.mivetix.tangodriver.services.events.ottoevents;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class UserLocationInfoReturned
{

   Location location;
   LatLng locationLatLng;


   public UserLocationInfoReturned(Location location)
   {

      // A null location leaves both fields null, so both getters then return null.
      if (location != null)
      {
         this.location = location;
         locationLatLng = new LatLng(location.getLatitude(), location.getLongitude());
      }
   }


   public Location getLocation()
   {
      return location;
   }


   public LatLng getLocationLatLng()
   {
      return locationLatLng;
   }
}

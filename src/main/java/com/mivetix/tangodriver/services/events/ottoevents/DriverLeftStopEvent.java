/*
 * Event that carries either a ride confirmation number or an application context. Each constructor
 * sets only one of them, so the other getter returns null until its setter is called.
 */
package com.mivetix.tangodriver.services.events.ottoevents;

import android.content.Context;

public class DriverLeftStopEvent
{

   String rideConfNum;
   Context appContext;


   public DriverLeftStopEvent(String rideConfNum)
   {
      this.rideConfNum = rideConfNum;
   }

   public DriverLeftStopEvent(Context appContext) {
      this.appContext = appContext;
   }


   public String getRideConfNum()
   {
      return rideConfNum;
   }


   public void setRideConfNum(String rideConfNum)
   {
      this.rideConfNum = rideConfNum;
   }

   public Context getAppContext() {
      return appContext;
   }

   public void setAppContext(Context appContext) {
      this.appContext = appContext;
   }
}

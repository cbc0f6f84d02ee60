/*
 * Event with no fields, so its type alone is the whole message.
 */
package com.mivetix.tangodriver.services.events.ottoevents;

public class LocationServicesDisabledEvent
{

   public LocationServicesDisabledEvent()
   {
   }

}

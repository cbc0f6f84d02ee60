/*
 * Event carrying an on-duty flag, readable as a public field or through the getter, with both
 * backed by the same value.
 */
package com.mivetix.tangodriver.services.events.ottoevents;

public class DutyUpdateReceived
{

   public boolean isOnDuty;

   public DutyUpdateReceived(boolean isOnDuty)
   {
      super();
      this.isOnDuty = isOnDuty;
   }


   public boolean isOnDuty()
   {
      return isOnDuty;
   }


   public void setOnDuty(boolean isOnDuty)
   {
      this.isOnDuty = isOnDuty;
   }
}

/*
 * Event that carries a confirmation number, set once at construction and only read back
 * afterwards.
 */
package com.mivetix.tangodriver.services.events.ottoevents;

public class DisableButtonsRequest
{

   String confNum;


   public DisableButtonsRequest(String confNum)
   {
      this.confNum = confNum;
   }


   public String getConfNum()
   {
      return confNum;
   }

}

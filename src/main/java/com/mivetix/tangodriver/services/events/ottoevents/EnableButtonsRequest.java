/*
 * Event that carries a confirmation number, set once at construction and only read back
 * afterwards.
 */
package com.mivetix.tangodriver.services.events.ottoevents;

public class EnableButtonsRequest
{

   String confNum;


   public EnableButtonsRequest(String confNum)
   {
      this.confNum = confNum;
   }


   public String getConfNum()
   {
      return confNum;
   }

}

package com.mivetix.tangodriver.services.events.ottoevents;

import android.content.Context;

/**
 * Carries the socket's ride status update as its JSON text.
 */
public class StatusUpdateReceived
{

   String message;
   Context context;

   public StatusUpdateReceived(String message, Context context)
   {
      this.message = message;
      this.context = context;
   }


   public String getMessage()
   {
      return message;
   }
}

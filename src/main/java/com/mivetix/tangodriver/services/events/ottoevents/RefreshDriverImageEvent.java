package com.mivetix.tangodriver.services.events.ottoevents;

import android.content.Context;

/**
 * Posted when the driver image changed; the URL is already stored in the session.
 */
public class RefreshDriverImageEvent
{

   String imageUrl;
   Context context;

   public RefreshDriverImageEvent(String imageUrl, Context context)
   {
      this.imageUrl = imageUrl;
      this.context = context;
   }


   public Context getContext()
   {
      return context;
   }
}

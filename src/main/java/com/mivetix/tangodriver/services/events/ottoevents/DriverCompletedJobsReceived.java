/*
 * Builds an event around a raw server message and, as a side effect, parses that message during
 * construction. When the message is a JSON object with a "Data" array, it replaces
 * Global.pastRides with one Ride per array element. Creating this event therefore changes shared
 * global state as well as packaging data. The message and context stay available through their
 * getters and setters.
 */
package com.mivetix.tangodriver.services.events.ottoevents;

import android.content.Context;

import com.mivetix.tangodriver.helper.Global;
import com.mivetix.tangodriver.models.Ride;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverCompletedJobsReceived
{

   private String message;
   private Context context;

   public DriverCompletedJobsReceived(Context context, String message)
   {
      super();

      // Set the message
      this.message = message;
      this.context = context;
      JSONObject reply = null;

      // A message that is not a JSON object, or has no Data array, leaves Global.pastRides untouched.
      try
      {
         reply = new JSONObject(message);
      } catch (JSONException e1)
      {
         e1.printStackTrace();
      }

      if (reply != null)
      {
         try
         {
            // The array is re-parsed from its string form, so data is a separate JSONArray rather
            // than the one held by reply.
            JSONArray data = new JSONArray(reply.getJSONArray("Data")
                  .toString());

            Ride[] jobs = new Ride[data.length()];
            for (int i = 0; i < data.length(); i++)
            {
               // If an element is not an object, job stays null and is still passed to Ride, so
               // jobs keeps one slot per element of data.
               JSONObject job = null;
               try
               {
                  job = data.getJSONObject(i);
               } catch (JSONException e)
               {
                  e.printStackTrace();
               }
               jobs[i] = new Ride(job);
            }
            // Global.pastRides is replaced only after every Ride is built, so a JSONException
            // before this point leaves the previous array in place.
            Global.pastRides = jobs;

         } catch (JSONException e)
         {
            e.printStackTrace();
         }
      }
   }


   /**
    * @return the message
    */
   public String getMessage()
   {
      return message;
   }


   /**
    * @param message the message to set
    */
   public void setMessage(String message)
   {
      this.message = message;
   }

   public void setContext(Context context)
   {
      this.context = context;
   }


   public Context getContext()
   {
      return this.context;
   }
}

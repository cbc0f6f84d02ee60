/*
 * Builds an event around a raw server message and parses it during construction. When the message
 * is a JSON object with a "Data" array, it replaces Global.allRides with one Ride per element. The
 * event also carries a doExtras flag that listeners can read or change. Creating the event
 * therefore updates shared global state, not just the event's own fields.
 */
package com.mivetix.tangodriver.services.events.ottoevents;

import android.content.Context;

import com.mivetix.tangodriver.helper.Global;
import com.mivetix.tangodriver.models.Ride;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverCurrentJobsReceived
{
   private String message;
   private Context context;
   private boolean doExtras;


   public DriverCurrentJobsReceived(Context context, String message)
   {
      super();

      // Set the message
      this.message = message;
      this.context = context;

      // Every new event starts with doExtras true; only setDoExtras turns it off.
      doExtras = true;
      JSONObject reply = null;

      // Unparseable JSON, or a reply without a Data array, leaves Global.allRides unchanged; the
      // event is still created and carries the raw message.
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
            // The "Data" array is re-parsed from its string form, giving a JSONArray that is
            // separate from reply.
            JSONArray data = new JSONArray(reply.getJSONArray("Data")
                  .toString());

            Ride[] jobs = new Ride[data.length()];
            for (int i = 0; i < data.length(); i++)
            {
               // A non-object element leaves job null, and the null is still handed to Ride, so
               // the result keeps exactly data.length() entries.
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
            // The global is swapped only after the whole array is built, so a JSONException
            // partway through keeps the old Global.allRides.
            Global.allRides = jobs;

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


   public boolean isDoExtras()
   {
      return doExtras;
   }


   public void setDoExtras(boolean doExtras)
   {
      this.doExtras = doExtras;
   }
}

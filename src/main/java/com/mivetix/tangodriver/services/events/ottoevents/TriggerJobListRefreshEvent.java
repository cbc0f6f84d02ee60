package com.mivetix.tangodriver.services.events.ottoevents;

/**
 * This event is sent to trigger all job list views to refresh
 *
 */
public class TriggerJobListRefreshEvent {

   // This is sent with an empty constructor because it's only used as an event trigger
   public TriggerJobListRefreshEvent() {
      // Empty intentionally
   }

}

package com.mivetix.tangodriver.services.events;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The one otto Bus of the app; any thread may use it (MainThreadEventBus moves posts to the main thread).
 */
public class GlobalEventBus {

   private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

   private GlobalEventBus() {
   }

   public static Bus getInstance() {
      return BUS;
   }
}

package com.mivetix.tangodriver.services.events;

import android.os.Handler;
import android.os.Looper;

import com.mivetix.tangodriver.helper.Console;
import com.squareup.otto.Bus;

/**
 * Wraps a Bus so that every event is delivered on the main thread.
 */
public class MainThreadEventBus {

   private final Bus bus;
   private final Handler mainHandler = new Handler(Looper.getMainLooper());

   public MainThreadEventBus(Bus bus) {
      this.bus = bus;
   }

   /**
    * Screens and the service register again each time they start; a subscriber already on the bus
    * stays registered once.
    */
   public void register(Object subscriber) {
      try {
         bus.register(subscriber);
      } catch (IllegalArgumentException alreadyRegistered) {
         Console.wtf("MainThreadEventBus", alreadyRegistered.getMessage());
      }
   }

   public void unregister(Object subscriber) {
      try {
         bus.unregister(subscriber);
      } catch (IllegalArgumentException notRegistered) {
         Console.wtf("MainThreadEventBus", notRegistered.getMessage());
      }
   }

   public void post(final Object event) {
      if (Looper.myLooper() == Looper.getMainLooper()) {
         bus.post(event);
      } else {
         mainHandler.post(new Runnable() {
            @Override
            public void run() {
               bus.post(event);
            }
         });
      }
   }
}

package com.mivetix.tangodriver.services.events;

import android.os.Handler;
import android.os.Looper;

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

   public void register(Object subscriber) {
      bus.register(subscriber);
   }

   public void unregister(Object subscriber) {
      bus.unregister(subscriber);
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

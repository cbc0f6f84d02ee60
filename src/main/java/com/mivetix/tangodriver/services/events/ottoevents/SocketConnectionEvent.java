/*
 * Event carrying a single flag that reports whether a socket connection succeeded, set at
 * construction and changeable afterwards through its setter.
 */
package com.mivetix.tangodriver.services.events.ottoevents;

public class SocketConnectionEvent
{
   boolean connectionSuccessful;


   public SocketConnectionEvent(boolean connectionSuccessful)
   {
      this.connectionSuccessful = connectionSuccessful;
   }


   public boolean isConnectionSuccessful()
   {
      return connectionSuccessful;
   }


   public void setConnectionSuccessful(boolean connectionSuccessful)
   {
      this.connectionSuccessful = connectionSuccessful;
   }
}

/*
 * Event that carries one string of socket data, exposed both as a public field and through its
 * getter and setter.
 */
package com.mivetix.tangodriver.services.events.ottoevents;

public class SocketInfoReceived
{
   public String socketData;


   public SocketInfoReceived(String socketData)
   {
      super();
      this.socketData = socketData;
   }


   public String getSocketData()
   {
      return socketData;
   }


   public void setSocketData(String socketData)
   {
      this.socketData = socketData;
   }

}

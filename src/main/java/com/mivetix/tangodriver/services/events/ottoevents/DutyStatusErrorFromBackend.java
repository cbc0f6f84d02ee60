package com.mivetix.tangodriver.services.events.ottoevents;

/**
 * Pairs an error message from the backend with the command it relates to; both are stored as
 * given, null included.
 */
public class DutyStatusErrorFromBackend
{
   private String mMessage;
   private String mCommand;


   public DutyStatusErrorFromBackend(String message, String command)
   {
      super();
      this.mMessage = message;
      this.mCommand = command;

   }


   /**
    * @return the message
    */
   public String getmMessage()
   {
      return mMessage;
   }


   /**
    * @param message the message to set
    */
   public void setmMessage(String message)
   {
      this.mMessage = message;
   }


   /**
    * @return the command
    */
   public String getmCommand()
   {
      return mCommand;
   }


   /**
    * @param command the command to set
    */
   public void setmCommand(String command)
   {
      this.mCommand = command;
   }

}

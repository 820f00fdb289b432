package com.cyderex.web.mvc.resource;

import javax.servlet.http.HttpServletResponse;

/**
 * Static helpers for servlet responses; cannot be instantiated.
 */
public final class Responses
{
   private Responses()
   {
      super();
   }

   /**
    * Prepares an HTTP response for binary stream writing.
    * 
    * @param response The HTTP response to prepare.
    */
   public static void prepareForBinaryStream(HttpServletResponse response)
   {
      try
      {
         // reset() throws IllegalStateException once the response is committed. That is ignored so
         // the caller can still write.
         response.reset();
      }
      catch (Throwable e)
      {
         //ignore
      }
   }

}

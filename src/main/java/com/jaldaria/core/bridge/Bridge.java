/*
 * Exposes the native entry points. Loading the class runs Seq.touch and then _init, so both finish
 * before any native method runs. Callers get an Engine, or make one-shot string calls, passing a
 * Platform for the native side to call back into.
 */
package com.jaldaria.core.bridge;

import go.Seq;

public abstract class Bridge {
   static {
      // Seq must be set up before _init, because _init relies on it.
      Seq.touch();
      _init();
   }
   
   private Bridge() {}
   
   private static native void _init();
   
   /**
    * Does nothing itself; calling it forces the static initializer to run.
    */
   public static void touch() {
   }
   
   public static native Engine newEngine(Platform platform) throws Exception;
   
   public static native String s10Call(String envelope, Platform platform);
   
   public static native String switchCall(String method, byte[] req, Platform platform);
   
   /**
    * Wraps a native-side Platform by its reference number, registered with Seq for tracking.
    */
   private static final class proxyPlatform implements Seq.Proxy, Platform {
      private final int refnum;
      
      public final int incRefnum() {
         Seq.incGoRef(refnum, this);
         return refnum;
      }
      
      proxyPlatform(int refnum) { 
         this.refnum = refnum;
         Seq.trackGoRef(refnum, this);
      }
      
      public native String bindSocket(int fd, String network);
      
      public native String interfacesJSON();
      
      public native String lookupHost(String host);
   }
}

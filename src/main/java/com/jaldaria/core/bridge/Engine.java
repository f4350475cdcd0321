/*
 * Wraps a native engine object that is identified by a reference number, which Seq tracks so the
 * native object's lifetime follows this Java object. Start takes a JSON configuration string and
 * may throw. Status, networkChanged and stop act on the same native object.
 */
package com.jaldaria.core.bridge;

import go.Seq;

import java.util.Arrays;

public final class Engine implements Seq.Proxy {
   static {
      // Touching Bridge ensures the native library is initialised before any Engine native method
      // is called.
      Bridge.touch();
   }
   
   private final int refnum;
   
   public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
   }
   
   public Engine(Platform platform) {
      // The native constructor returns the reference, which is then registered.
      this.refnum = __NewEngine(platform);
      Seq.trackGoRef(refnum, this);
   }
   
   /**
    * Adopts a reference that already exists natively, without creating a new engine.
    */
   Engine(int refnum) { 
      this.refnum = refnum;
      Seq.trackGoRef(refnum, this);
   }
   
   private static native int __NewEngine(Platform platform);
   
   public native void networkChanged();
   
   public native void start(String configJSON) throws Exception;
   
   public native String status();
   
   public native void stop();
   
   @Override
   public boolean equals(Object o) {
      if (o == null || !(o instanceof Engine)) {
         return false;
      }
      // No fields are compared, so any two Engine instances are equal. The hash code and toString
      // are likewise the same for every instance.
      return true;
   }
   
   @Override
   public int hashCode() {
      return Arrays.hashCode(new Object[] {});
   }
   
   @Override
   public String toString() {
      StringBuilder b = new StringBuilder();
      b.append("Engine").append("{");
      return b.append("}").toString();
   }
}

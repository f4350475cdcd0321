/*
 * Stand-in for the native core's reference table (go.Seq), which ships with the core library and
 * cannot be had here. It keeps Java objects that the core side holds by reference number, with
 * only the members that Bridge and Engine call.
 */
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
  /** An object the core side refers to by number. */
  public interface Proxy {
    int incRefnum();
  }

  private static final Map<Integer, Object> refs = new HashMap<>();

  private Seq() {}

  /** Loading the class is the whole set-up. */
  public static void touch() {}

  public static synchronized void incGoRef(int refnum, Object object) {
    refs.put(refnum, object);
  }

  public static synchronized void trackGoRef(int refnum, Object object) {
    refs.put(refnum, object);
  }
}

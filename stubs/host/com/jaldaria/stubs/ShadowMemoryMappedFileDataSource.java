/*
 * Stand-in for the device's memory-mapped APK reader under Robolectric: the framework's own one
 * builds a java.nio.DirectByteBuffer, which this JVM does not let it make, so the package
 * manager's signature check reads the same bytes of the APK into a plain buffer instead.
 */
package com.jaldaria.stubs;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
  @RealObject private Object real;

  private Object field(String name) throws Exception {
    Field field = real.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(real);
  }

  @Implementation
  protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size) throws Exception {
    ByteBuffer buffer = ByteBuffer.allocate(size);
    // The descriptor stays the caller's: the stream around it is not closed.
    var channel = new FileInputStream((FileDescriptor) field("mFd")).getChannel();
    long position = (long) field("mFilePosition") + offset;
    while (buffer.hasRemaining() && channel.read(buffer, position + buffer.position()) > 0) { }
    buffer.flip();
    Method consume = Class.forName("android.util.apk.DataDigester", true, real.getClass().getClassLoader()).getDeclaredMethod("consume", ByteBuffer.class);
    consume.setAccessible(true);
    consume.invoke(digester, buffer);
  }
}

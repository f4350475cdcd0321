/*
 * Stand-in for the device's socket descriptors under Robolectric: ParcelFileDescriptor.fromSocket
 * and fromFd hand out the socket's own descriptor of this machine (Robolectric's descriptors are
 * file copies and give none for a socket). Closing one leaves the socket open, as closing the
 * device's duplicate does.
 */
package com.jaldaria.stubs;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowSocketDescriptor extends ShadowParcelFileDescriptor {
  private FileDescriptor socket;

  private static ParcelFileDescriptor wrap(FileDescriptor descriptor) throws Exception {
    ParcelFileDescriptor out = new ParcelFileDescriptor(descriptor);
    ((ShadowSocketDescriptor) Shadow.extract(out)).socket = descriptor;
    // Marked closed for the framework, so that neither close nor finalize closes the socket.
    Field closed = ParcelFileDescriptor.class.getDeclaredField("mClosed");
    closed.setAccessible(true);
    closed.setBoolean(out, true);
    Field guard = ParcelFileDescriptor.class.getDeclaredField("mGuard");
    guard.setAccessible(true);
    ((android.util.CloseGuard) guard.get(out)).close();
    return out;
  }

  private static Field fdField() throws Exception {
    Field field = FileDescriptor.class.getDeclaredField("fd");
    field.setAccessible(true);
    return field;
  }

  @Implementation
  protected static ParcelFileDescriptor fromSocket(Socket socket) throws Exception {
    Method impl = Socket.class.getDeclaredMethod("getImpl");
    impl.setAccessible(true);
    Method descriptor = SocketImpl.class.getDeclaredMethod("getFileDescriptor");
    descriptor.setAccessible(true);
    return wrap((FileDescriptor) descriptor.invoke(impl.invoke(socket)));
  }

  @Implementation
  protected static ParcelFileDescriptor fromFd(int fd) throws Exception {
    FileDescriptor descriptor = new FileDescriptor();
    fdField().setInt(descriptor, fd);
    return wrap(descriptor);
  }

  @Implementation
  @Override protected FileDescriptor getFileDescriptor() {
    return socket != null ? socket : super.getFileDescriptor();
  }

  @Implementation
  @Override protected int getFd() {
    if (socket == null) return super.getFd();
    try { return fdField().getInt(socket); } catch (Exception e) { throw new IllegalStateException(e); }
  }

  @Implementation
  @Override protected void close() throws java.io.IOException {
    if (socket == null) super.close();
  }
}

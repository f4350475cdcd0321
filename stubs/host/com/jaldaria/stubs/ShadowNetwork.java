/*
 * Stand-in for the device's network stack under Robolectric: a Network resolves through this
 * machine's resolver (hosts file included) and makes plain sockets of this machine, binding them
 * as the device would by accepting a valid descriptor.
 */
package com.jaldaria.stubs;

import android.net.Network;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Network.class)
public class ShadowNetwork {
  @Implementation
  protected InetAddress[] getAllByName(String host) throws UnknownHostException {
    return InetAddress.getAllByName(host);
  }

  @Implementation
  protected SocketFactory getSocketFactory() {
    return SocketFactory.getDefault();
  }

  @Implementation
  protected void bindSocket(FileDescriptor descriptor) throws IOException {
    if (descriptor == null || !descriptor.valid()) throw new SocketException("EBADF");
  }
}

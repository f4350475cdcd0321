package com.jaldaria.controllerlink;

import android.system.Os;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.net.NetworkInterface;

/** Pins a socket to one interface, so its traffic cannot leave through another. */
final class SocketRouting {
  private SocketRouting() {}

  static void pin(FileDescriptor descriptor, String interfaceName) throws Exception {
    if (descriptor == null || !descriptor.valid()) throw new IllegalArgumentException("SOCKET_INVALID");
    if (interfaceName == null || NetworkInterface.getByName(interfaceName) == null) {
      throw new IllegalArgumentException("INTERFACE_UNAVAILABLE");
    }
    // SO_BINDTODEVICE takes the interface name; it fails for a name the kernel does not know.
    Os.setsockoptIfreq(descriptor, OsConstants.SOL_SOCKET, OsConstants.SO_BINDTODEVICE, interfaceName);
  }
}

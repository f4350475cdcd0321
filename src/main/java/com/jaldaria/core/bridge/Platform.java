/*
 * Host callbacks for socket binding, interface listing and host lookup, each returning strings.
 */
package com.jaldaria.core.bridge;

public abstract interface Platform
{
  public abstract String bindSocket(int fd, String network);
  
  public abstract String interfacesJSON();
  
  public abstract String lookupHost(String host);
}

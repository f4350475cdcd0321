/*
 * Host callbacks for socket binding, interface listing and host lookup, each returning strings.
 */
package com.jaldaria.core.bridge;

public interface Platform
{
  public String bindSocket(int fd, String network);
  
  public String interfacesJSON();
  
  public String lookupHost(String host);
}

/*
 * Keeps a sorted snapshot of the device's non-VPN Android networks and uses it to bind socket
 * descriptors, resolve host names and report interfaces for the Platform bridge. start registers a
 * listening callback and an internet network request, and every callback event runs refresh, which
 * rebuilds the snapshot, records the active network and notifies the listener only when a
 * fingerprint of that state changes. selectWan scores internet-capable networks, while selectLan
 * uses the configured interface or a longest-prefix route to the target address; bindSocket,
 * lookupHost, interfacesJSON and summary all go through these selectors. Failures come back as
 * code strings or {"error":code} JSON rather than exceptions, and close stops callbacks and the
 * DNS pool and empties the snapshot.
 */
package com.jaldaria.controllerlink;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.os.Build;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import com.jaldaria.core.bridge.Platform;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/** Tracks Android networks and binds sockets to the selected WAN or LAN network. */
final class AndroidPlatform implements Platform, AutoCloseable {
  /**
   * Invoked from refresh with the platform's lock held, so it can run on the connectivity
   * callback thread or on the thread that called start.
   */
  interface Listener { void onNetworkChanged(); }

  private final ConnectivityManager connectivity;
  private final ConfigStore.Config config;
  private final Listener listener;
  /**
   * Two fixed threads plus a six-slot queue with AbortPolicy: with two lookups running and six
   * waiting, a ninth submission is rejected, and lookupHost reports that as DNS_BUSY.
   */
  private final ThreadPoolExecutor resolver;
  /**
   * Replaced as a whole unmodifiable list on each refresh, so readers can iterate one consistent
   * snapshot without locking.
   */
  private volatile List<NetworkView> networks = Collections.emptyList();
  private volatile Network activeNetwork;
  private volatile boolean closed;
  /**
   * These two flags tell close which callbacks were actually registered, so it never unregisters
   * one that start did not register.
   */
  private boolean registered;
  private boolean internetRequested;
  /**
   * Read and written only in refresh, under its lock.
   */
  private String lastFingerprint = "";

  AndroidPlatform(Context context, ConfigStore.Config config, Listener listener) {
    connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    this.config = config;
    this.listener = listener;
    AtomicInteger sequence = new AtomicInteger();
    // Threads are named link-dns-1, link-dns-2 and so on, and are daemons so a pending lookup does
    // not keep the process alive.
    ThreadFactory factory = task -> {
      Thread thread = new Thread(task, "link-dns-" + sequence.incrementAndGet());
      thread.setDaemon(true);
      return thread;
    };
    resolver = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS,
        new ArrayBlockingQueue<>(6), factory, new ThreadPoolExecutor.AbortPolicy());
  }

  void start() {
    if (connectivity == null) throw new IllegalStateException("NETWORK_SERVICE_UNAVAILABLE");
    // This callback only observes; the requestNetwork below also asks the system for an
    // internet-capable network.
    connectivity.registerNetworkCallback(
        new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(),
        callback);
    registered = true;
    try {
      connectivity.requestNetwork(new NetworkRequest.Builder()
          .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
          .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
          .build(), internetCallback);
      internetRequested = true;
    } catch (RuntimeException ignored) { internetRequested = false; }
    // Fills the snapshot immediately instead of waiting for the first callback event.
    refresh();
  }

  /**
   * Each event triggers a full rescan; the network and argument values passed in are ignored.
   */
  private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
    @Override public void onAvailable(Network network) { refresh(); }
    @Override public void onLost(Network network) { refresh(); }
    @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) { refresh(); }
    @Override public void onLinkPropertiesChanged(Network network, LinkProperties properties) { refresh(); }
  };

  private final ConnectivityManager.NetworkCallback internetCallback =
      new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network network) { refresh(); }
        @Override public void onLost(Network network) { refresh(); }
        @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) { refresh(); }
        @Override public void onLinkPropertiesChanged(Network network, LinkProperties properties) { refresh(); }
      };

  /**
   * Rebuilds the snapshot from scratch; callbacks from both registrations can run it, one at a
   * time under the lock, so an older scan never publishes after a newer one.
   */
  private synchronized void refresh() {
    if (closed || connectivity == null) return;
    List<NetworkView> next = new ArrayList<>();
    Network active = null;
    boolean changed = false;
    try {
      active = connectivity.getActiveNetwork();
      for (Network network : connectivity.getAllNetworks()) {
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
        LinkProperties links = connectivity.getLinkProperties(network);
        // Skips networks whose capabilities or link properties come back null, VPN transports, and
        // networks without an interface name, since selection and binding key on that name.
        if (capabilities == null || links == null
            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            || links.getInterfaceName() == null) continue;
        next.add(new NetworkView(network, capabilities, links));
      }
    } catch (RuntimeException ignored) { }
    // Name order makes the fingerprint stable and makes selectWan's ties go to the alphabetically
    // first network, because it only replaces on a strictly higher score.
    Collections.sort(next, Comparator.comparing(view -> view.name));
    networks = Collections.unmodifiableList(next);
    activeNetwork = active;
    String fingerprint = fingerprint(next, active);
    // Compare and store happen together under the method's lock, so two refreshes with the same
    // result report a change at most once.
    if (!lastFingerprint.equals(fingerprint)) changed = true;
    lastFingerprint = fingerprint;
    // Re-checks closed so a refresh racing with close does not notify after shutdown has begun.
    if (changed && !closed) listener.onNetworkChanged();
  }

  /**
   * Encodes the active network handle followed by each network's handle, name, internet and
   * validated flags, addresses, routes and DNS servers; changes to other capabilities such as
   * transport or bandwidth leave it equal and cause no notification.
   */
  private static String fingerprint(List<NetworkView> views, Network active) {
    StringBuilder value = new StringBuilder();
    if (active != null) value.append(active.getNetworkHandle());
    for (NetworkView view : views) {
      value.append('|').append(view.network.getNetworkHandle()).append(':')
          .append(view.name).append(':').append(view.internet).append(':').append(view.validated)
          .append(':').append(view.links.getLinkAddresses())
          .append(':').append(view.links.getRoutes())
          .append(':').append(view.links.getDnsServers());
    }
    return value.toString();
  }

  private NetworkView selectWan() throws SelectionException {
    if (closed) throw new SelectionException("PLATFORM_STOPPED");
    // Interface mode returns the named network even when it lacks internet capability.
    if ("interface".equals(config.wanMode)) return findInterface(config.wanInterface,
        "WAN_INTERFACE_NOT_FOUND");
    NetworkView best = null;
    int bestScore = Integer.MIN_VALUE;
    // Read once so every candidate is compared against the same default network.
    Network defaultNetwork = activeNetwork;
    for (NetworkView candidate : networks) {
      if (!candidate.internet) continue;
      // Validation outweighs being the default, which outweighs transport: a validated Wi-Fi
      // network that is not the default scores 1000+30=1030, beating an unvalidated default
      // cellular network at 100+10=110.
      int score = (candidate.validated ? 1000 : 0)
          + (candidate.network.equals(defaultNetwork) ? 100 : 0);
      if (candidate.capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) score += 30;
      else if (candidate.capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) score += 20;
      else if (candidate.capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) score += 10;
      if (score > bestScore) { best = candidate; bestScore = score; }
    }
    if (best == null) throw new SelectionException("WAN_UNAVAILABLE");
    return best;
  }

  private NetworkView selectLan() throws SelectionException {
    if (closed) throw new SelectionException("PLATFORM_STOPPED");
    // System mode yields null, which bindSocket treats as success without binding, leaving routing
    // to the OS.
    if ("system".equals(config.lanMode)) return null;
    if ("interface".equals(config.lanMode)) return findInterface(config.lanInterface,
        "LAN_INTERFACE_NOT_FOUND");
    InetAddress target;
    try { target = InetAddress.getByName(ConfigStore.canonicalIp(config.targetIp)); }
    catch (Exception error) { throw new SelectionException("TARGET_IP_INVALID"); }
    NetworkView best = null;
    int bestPrefix = -1;
    // Longest-prefix match over non-default routes.
    for (NetworkView candidate : networks) {
      for (RouteInfo route : candidate.links.getRoutes()) {
        if (route.isDefaultRoute() || route.getDestination() == null
            || !route.matches(target)) continue;
        int prefix = route.getDestination().getPrefixLength();
        if (prefix > bestPrefix) { best = candidate; bestPrefix = prefix; }
      }
    }
    if (best == null) throw new SelectionException("LAN_ROUTE_NOT_FOUND");
    return best;
  }

  private NetworkView findInterface(String interfaceName, String missingCode) throws SelectionException {
    // A null name is treated as empty, and the match is exact and case-sensitive after trimming.
    String expected = interfaceName == null ? "" : interfaceName.trim();
    for (NetworkView candidate : networks) if (candidate.name.equals(expected)) return candidate;
    throw new SelectionException(missingCode);
  }

  @Override
  public String bindSocket(int fd, String purpose) {
    if (fd < 0) return "SOCKET_INVALID";
    try {
      NetworkView target;
      if ("wan".equals(purpose)) target = selectWan();
      else if ("lan".equals(purpose)) target = selectLan();
      else return "SOCKET_PURPOSE_INVALID";
      if (target == null) return "";
      // fromFd works on a duplicate of the caller's descriptor, so closing it here leaves the
      // caller's fd open while the binding applies to the shared socket.
      try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.fromFd(fd)) {
        target.network.bindSocket(descriptor.getFileDescriptor());
        // Runs only after bindSocket succeeds; if pin throws, the network binding stays in place
        // and the result is NETWORK_BIND_FAILED.
        SocketRouting.pin(descriptor.getFileDescriptor(), target.name);
      }
      return "";
    } catch (SelectionException error) { return error.code; }
    catch (SecurityException error) { return "NETWORK_BIND_DENIED"; }
    catch (Exception error) { return "NETWORK_BIND_FAILED"; }
  }

  @Override
  public String lookupHost(String name) {
    // Rejects empty names, names over 253 characters, and names containing whitespace, slash or
    // backslash before any lookup.
    if (name == null || name.isEmpty() || name.length() > 253 || name.matches(".*[\\s/\\\\].*"))
      return jsonError("DNS_NAME_INVALID");
    Network network;
    try { network = selectWan().network; }
    catch (SelectionException error) { return jsonError(error.code); }
    Future<InetAddress[]> future = null;
    try {
      // Resolving through the selected WAN network on the pool lets the five-second timeout apply
      // even though getAllByName blocks.
      future = resolver.submit(() -> network.getAllByName(name));
      InetAddress[] addresses = future.get(5, TimeUnit.SECONDS);
      JSONArray output = new JSONArray();
      Set<String> seen = new HashSet<>();
      for (InetAddress address : addresses) {
        String text = address.getHostAddress();
        if (text != null && seen.add(text)) output.put(text);
      }
      if (output.length() == 0) return jsonError("DNS_NO_RESULTS");
      return output.toString();
    } catch (TimeoutException error) { return jsonError("DNS_TIMEOUT"); }
    catch (RejectedExecutionException error) { return jsonError("DNS_BUSY"); }
    catch (InterruptedException error) {
      Thread.currentThread().interrupt();
      return jsonError("DNS_CANCELLED");
    } catch (ExecutionException error) {
      Throwable cause = error.getCause();
      // Only UnknownHostException maps to unknown_host; every other cause becomes
      // DNS_LOOKUP_FAILED.
      return jsonError(cause instanceof UnknownHostException ? "unknown_host" : "DNS_LOOKUP_FAILED");
    } catch (Exception error) { return jsonError("DNS_LOOKUP_FAILED"); }
    finally {
      // After a timeout or interrupt the task is cancelled with interruption, and purge drops
      // cancelled tasks so they stop holding queue slots.
      if (future != null && !future.isDone()) future.cancel(true);
      resolver.purge();
    }
  }

  @Override
  public String interfacesJSON() {
    JSONArray output = new JSONArray();
    Set<String> names = new HashSet<>();
    Set<Integer> indexes = new HashSet<>();
    String wan = "";
    try { wan = selectWan().name; } catch (SelectionException ignored) { }
    try {
      Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
      if (all != null) while (all.hasMoreElements()) {
        NetworkInterface iface = all.nextElement();
        int index;
        try {
          index = iface.getIndex();
          // Interfaces with index 0 or below, or a name or index already emitted, are skipped.
          if (index <= 0 || names.contains(iface.getName()) || indexes.contains(index)) continue;
        } catch (Exception skip) { continue; }
        try {
          JSONObject row = new JSONObject();
          row.put("name", iface.getName()); row.put("wan", iface.getName().equals(wan));
          row.put("index", index); row.put("mtu", Math.max(0, iface.getMTU()));
          row.put("up", iface.isUp()); row.put("loopback", iface.isLoopback());
          row.put("point_to_point", iface.isPointToPoint());
          row.put("multicast", iface.supportsMulticast());
          JSONArray addresses = new JSONArray();
          for (InterfaceAddress address : iface.getInterfaceAddresses()) {
            String host = address.getAddress().getHostAddress();
            if (host == null) continue;
            int zone = host.indexOf('%');
            // Zone suffixes are stripped, so fe80::1%wlan0 with prefix 64 becomes fe80::1/64.
            addresses.put((zone >= 0 ? host.substring(0, zone) : host) + "/"
                + address.getNetworkPrefixLength());
          }
          row.put("addresses", addresses);
          output.put(row);
          // Name and index are recorded only after the row is added, so an interface whose row
          // failed can still appear in the second pass.
          names.add(iface.getName());
          indexes.add(index);
        } catch (Exception skip) { }
      }
    } catch (Exception error) { return jsonError("INTERFACES_UNAVAILABLE"); }
    for (NetworkView view : networks) {
      if (names.contains(view.name)) continue;
      try {
        JSONObject row = new JSONObject();
        row.put("name", view.name);
        NetworkInterface snapshot = null;
        try { snapshot = NetworkInterface.getByName(view.name); } catch (Exception ignored) { }
        // Tracked networks without a live NetworkInterface, with no positive index, or with an
        // index already used are left out.
        if (snapshot == null || snapshot.getIndex() <= 0 || indexes.contains(snapshot.getIndex())) continue;
        row.put("index", snapshot.getIndex()); row.put("wan", view.name.equals(wan));
        int mtu = 0;
        try {
          mtu = Math.max(0, snapshot.getMTU());
        } catch (Exception ignored) {
          // The LinkProperties MTU is used only when the interface query throws and the API level
          // is 29 or higher; otherwise the MTU stays 0.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) mtu = Math.max(0, view.links.getMtu());
        }
        row.put("mtu", mtu);
        // These flags are fixed values rather than values read from the interface.
        row.put("up", true); row.put("loopback", false); row.put("point_to_point", false);
        row.put("multicast", false);
        JSONArray addresses = new JSONArray();
        for (LinkAddress address : view.links.getLinkAddresses()) {
          String host = address.getAddress().getHostAddress();
          if (host == null) continue;
          int zone = host.indexOf('%');
          addresses.put((zone >= 0 ? host.substring(0, zone) : host) + "/" + address.getPrefixLength());
        }
        row.put("addresses", addresses); output.put(row); names.add(view.name);
        indexes.add(snapshot.getIndex());
      } catch (Exception ignored) { }
    }
    // A selected WAN missing from the list is reported as an error instead of returning a list
    // without it.
    if (!wan.isEmpty() && !names.contains(wan)) return jsonError("WAN_INTERFACE_UNAVAILABLE");
    return output.length() == 0 ? jsonError("INTERFACES_UNAVAILABLE") : output.toString();
  }

  String summary() {
    // Builds a user-facing status line; failed selections fall back to a not-ready label, an
    // unvalidated WAN gets a pending suffix, and system LAN mode shows a system-route label.
    String wan = "未就绪";
    try { NetworkView selected = selectWan(); wan = selected.name + (selected.validated ? "" : "（待验证）"); }
    catch (SelectionException ignored) { }
    String lan = "未就绪";
    try { NetworkView selected = selectLan(); lan = selected == null ? "系统路由" : selected.name; }
    catch (SelectionException ignored) { }
    return "互联网：" + wan + "  ·  机器狗：" + lan;
  }

  /**
   * The code is inserted unescaped, so it must not contain quotes or backslashes.
   */
  private static String jsonError(String code) { return "{\"error\":\"" + code + "\"}"; }

  @Override
  public void close() {
    // Set first so refresh, the selectors and pending notifications stop at their closed checks.
    closed = true;
    if (registered) {
      try { connectivity.unregisterNetworkCallback(callback); } catch (RuntimeException ignored) { }
      // Clearing the flags keeps a second close from unregistering again.
      registered = false;
    }
    if (internetRequested) {
      try { connectivity.unregisterNetworkCallback(internetCallback); }
      catch (RuntimeException ignored) { }
      internetRequested = false;
    }
    // Interrupts running lookups and discards queued ones.
    resolver.shutdownNow();
    networks = Collections.emptyList();
  }

  /**
   * Stores copies rather than the system's objects, so later updates to them cannot alter a view
   * or the fingerprint built from it.
   */
  private static final class NetworkView {
    final Network network;
    final NetworkCapabilities capabilities;
    final LinkProperties links;
    final String name;
    final boolean internet;
    final boolean validated;

    NetworkView(Network network, NetworkCapabilities capabilities, LinkProperties links) {
      this.network = network;
      this.capabilities = new NetworkCapabilities(capabilities);
      this.links = snapshotLinks(links);
      this.name = links.getInterfaceName();
      this.internet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
      this.validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    private static LinkProperties snapshotLinks(LinkProperties source) {
      Parcel parcel = Parcel.obtain();
      try {
        source.writeToParcel(parcel, 0);
        // Rewinds so the read starts at the data just written.
        parcel.setDataPosition(0);
        return LinkProperties.CREATOR.createFromParcel(parcel);
      } finally { parcel.recycle(); }
    }
  }

  /**
   * Carries only a code string that callers return or wrap as JSON.
   */
  private static final class SelectionException extends Exception {
    final String code;
    SelectionException(String code) { this.code = code; }
  }
}

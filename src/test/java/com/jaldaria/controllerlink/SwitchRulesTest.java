/*
 * Plain JUnit checks of Switch7421State and Switch7421PrimaryAction. ready builds a shared
 * starting state, and each test then moves one gate. The tests cover host and lease rules,
 * matching a job to the mode it began with, and which primary action select picks.
 */
package com.jaldaria.controllerlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.jaldaria.controllerlink.Switch7421PrimaryAction.Action;

import org.junit.Test;

public class SwitchRulesTest {
  /**
   * Connected, prepared, no running job and all_open chosen: the starting point every test here
   * builds on.
   */
  private static Switch7421State ready() {
    Switch7421State state = new Switch7421State();
    state.connected("S1", "F1");
    state.prepared = true;
    state.noRunningJob = true;
    state.select("all_open");
    return state;
  }

  @Test public void hostsModesIdentityAndLeases() {
    assertTrue(Switch7421State.allowedHost("10.21.255.103"));
    // 256 is out of range for an octet, so the host is refused.
    assertFalse(Switch7421State.allowedHost("10.21.256.103"));
    Switch7421State state = ready();
    // In this ready state, connecting with a first argument other than S1 throws, and so does
    // choosing another mode.
    assertThrows(IllegalStateException.class, () -> state.connected("S2", "F1"));
    assertThrows(IllegalStateException.class, () -> state.select("half_open"));
    // A gap of exactly 10 is refused and 10.5 is accepted; a zero first value is refused even with
    // a gap of 1000.
    assertFalse(Switch7421State.validLease(1000, 1010));
    assertTrue(Switch7421State.validLease(1000, 1010.5));
    assertFalse(Switch7421State.validLease(0, 1000));
  }

  @Test public void anActivateJobMatchesOnlyTheModeItWasStartedFor() {
    Switch7421State state = ready();
    state.uploadHash = "h";
    state.uploadSession = "s";
    state.begin("activate");
    String id = "0123456789abcdef0123456789abcdef";
    assertTrue(state.matchesJob(id, "activate", "S1", "all_open", "", ""));
    // Same id and kind, but the mode differs from the all_open that was selected when begin ran.
    assertFalse(state.matchesJob(id, "activate", "S1", "all_closed", "", ""));
  }

  @Test public void primaryActionFollowsTheGatesInPriorityOrder() {
    Switch7421State state = ready();
    assertEquals(Action.UPLOAD, Switch7421PrimaryAction.select(state, false, false));
    state.uploadHash = "h";
    state.uploadSession = "s";
    assertEquals(Action.ACTIVATE, Switch7421PrimaryAction.select(state, false, false));
    // attempted locks the mode; clearUpload drops hash and session so CLEANUP wins; pending with
    // the first flag true gives QUERY; dropping connected here gives NONE.
    state.attempted = true;
    assertThrows(IllegalStateException.class, () -> state.select("all_closed"));
    state.clearUpload();
    assertEquals(Action.CLEANUP, Switch7421PrimaryAction.select(state, false, false));
    state.pending = true;
    assertEquals(Action.QUERY, Switch7421PrimaryAction.select(state, true, false));
    state.connected = false;
    assertEquals(Action.NONE, Switch7421PrimaryAction.select(state, false, false));
    assertFalse(Switch7421PrimaryAction.enabled(Action.NONE, false, false));
    assertEquals("上传此模式", Action.UPLOAD.label);
  }
}

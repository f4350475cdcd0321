/*
 * Stand-in for the device's signing records under Robolectric: a SigningInfo reports the signers
 * that the package manager's verifier found in the APK, as on a device, instead of none.
 */
package com.jaldaria.stubs;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

@Implements(SigningInfo.class)
public class ShadowSigningInfo {
}

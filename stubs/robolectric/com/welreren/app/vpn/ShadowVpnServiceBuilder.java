/*
 * Stand-in for the device's tun interface, for the tests only: the host has none, so establish()
 * hands out one end of a pipe in its place.
 */
package com.welreren.app.vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Always returns a descriptor, unlike the real establish, which gives null without VPN
        // consent.
        return ParcelFileDescriptor.createPipe()[0];
    }
}

// Stand-in for the old AdMob SDK's ad request, used by the legacy Main screen: it keeps the test
// devices and the location it is given.
package com.google.ads;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class AdRequest {
    /** The emulator's test-device id. */
    public static final String TEST_EMULATOR = "TEST_EMULATOR";

    final List<String> testDevices = new ArrayList<>();
    Location location;

    public void addTestDevice(String testDevice) {
        testDevices.add(testDevice);
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}

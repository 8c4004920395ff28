// Stand-in for the old AdMob SDK's ad request, used by the legacy Main screen: it keeps the test
// devices and the location it is given.
package com.google.ads;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class d_2 {
    /** The emulator's test-device id. */
    public static final String a_3 = "TEST_EMULATOR";

    final List<String> testDevices = new ArrayList<>();
    Location location;

    /** Adds a test device. */
    public void a(String testDevice) {
        testDevices.add(testDevice);
    }

    /** Sets the location. */
    public void a(Location location) {
        this.location = location;
    }
}

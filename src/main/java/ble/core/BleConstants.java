/*
 * Holds the library's version strings and a fixed registry of two BLE profiles. Scanning builds
 * its service filters from the registry's service UUIDs. Scan results and connections map an
 * advertised service UUID back to one of the two profile objects.
 */
package ble.core;

import java.util.Arrays;
import java.util.List;

import ble.core.profile.BleProfile;
import ble.core.profile.ProfileAlpha;
import ble.core.profile.ProfileBeta;

public final class BleConstants {
    public static String VERSION_NAME = "1.3";
    public static String BUILD_NUMBER = "13";

    public static class ProfileRegistry {
        private static BleProfile firstProfile = new ProfileAlpha();
        private static BleProfile secondProfile = new ProfileBeta();

        /**
         * Returns the two service UUIDs in registry order: first profile, then second.
         */
        public static List<String> getServiceUuids() {
            return Arrays.asList(firstProfile.getService(), secondProfile.getService());
        }

        /**
         * Uses equals, so the UUID text must match the profile's service string exactly.
         */
        public static BleProfile findProfile(String serviceUuid) {
            if (serviceUuid.equals(firstProfile.getService()))
                return firstProfile;
            else if (serviceUuid.equals(secondProfile.getService()))
                return secondProfile;

            return null;
        }

        public static boolean isFirstService(String serviceUuid) {
            return serviceUuid == firstProfile.getService();
        }
    }
}

/*
 * Static device-model flags, all false until detectDevice runs, with queries that group them;
 * isCapable and hasNoFeature return constants whatever the flags hold.
 */
package com.nordanix.android;

public class DeviceFlags {
   public static boolean isHtcDesire = false;
   public static boolean isAdr6300 = false;
   public static boolean isNexusOne = false;
   public static boolean isC710h = false;
   public static boolean isDroid = false;
   public static boolean isMb810 = false;
   public static boolean isAries = false;

   // Sets the device flags from the model name
   public static void detectDevice(String model) {
      // Matching is a case-sensitive substring search, and each call resets every flag; a null
      // model throws NullPointerException.
      isHtcDesire = ((model.indexOf("HTC Desire") != -1));
      isAdr6300 = ((model.indexOf("ADR6300") != -1));
      isNexusOne = ((model.indexOf("Nexus One") != -1));
      // This is an exact match on either name, so a model string that only contains one of them
      // leaves the flag false.
      isDroid = (model.equals("Droid") || model.equals("Milestone"));
      isMb810 = ((model.indexOf("MB810") != -1));
      isAries = ((model.indexOf("aries") != -1));
      isC710h = ((model.indexOf("C710h") != -1));
   }

   public static boolean isLegacyDevice() {
      // True only on Nexus One or HTC Desire.
      return isNexusOne || isHtcDesire;
   }

   public static boolean isCapable() {
      return true;
   }

   public static boolean isAriesDevice() {
      return isAries;
   }

   public static boolean isSpecialDevice() {
      // The two legacy models plus two more.
      return isNexusOne || isHtcDesire || isAdr6300 || isC710h;
   }

   public static boolean hasNoFeature() {
      return false;
   }
}

// Stand-in for the Tapjoy SDK: the featured app's data. The game only stores and returns it.
package com.tapjoy;

public class TapjoyFeaturedAppObject {
}

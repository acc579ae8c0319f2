/*
 * Declares a package-private class with no fields or methods.
 */
package com.nordanix.android;

class EmptyHolder {}

// Stand-in for the OpenFeint SDK: the base of the app's OpenFeint delegate (nothing is called on it).
package com.openfeint.api;

public abstract class OpenFeintDelegate {
}

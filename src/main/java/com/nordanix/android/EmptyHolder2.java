/*
 * Empty package-private class with only a no-argument constructor; it holds no state.
 */
package com.nordanix.android;

class EmptyHolder2
{
    EmptyHolder2()
    {
    }
}

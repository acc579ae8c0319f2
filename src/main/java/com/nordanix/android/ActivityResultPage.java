/*
 * Activity page whose result handler claims no result and always returns false.
 */
package com.nordanix.android;

import android.content.Intent;

public class ActivityResultPage extends BaseActivity
{

  public boolean handleActivityResult(int resultCode, int requestCode, Intent intent) {
      return false;
   }

}

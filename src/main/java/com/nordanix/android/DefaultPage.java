/*
 * View that only forwards its context to the BaseView constructor.
 */
package com.nordanix.android;

import android.content.Context;

public class DefaultPage extends BaseView {

   public DefaultPage(Context context) {
      super(context);
      
   }
}

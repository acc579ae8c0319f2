package com.nordanix.android;

public class DefaultPage extends BaseView {

   /**
    * No setup needed beyond BaseView.
    */
   public DefaultPage() {
      
   }
}

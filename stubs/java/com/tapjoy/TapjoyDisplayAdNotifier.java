// Stand-in for the Tapjoy SDK: the listener that receives a display ad (a view with layout params).
package com.tapjoy;

import android.view.View;

public interface TapjoyDisplayAdNotifier {
	void getDisplayAdResponse(View adView);

	void getDisplayAdResponseFailed(String error);
}

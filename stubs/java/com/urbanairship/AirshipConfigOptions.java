// Stand-in for the Urban Airship SDK: the take-off options. There is no
// airshipconfig.properties here, so the defaults are the fields' plain values.
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {

	public String developmentAppKey;
	public String developmentAppSecret;
	public String productionAppKey;
	public String productionAppSecret;
	public String c2dmSender;
	public String transport;
	public boolean inProduction;
	public boolean analyticsEnabled;
	public boolean iapEnabled;

	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		return new AirshipConfigOptions();
	}
}

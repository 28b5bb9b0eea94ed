/*
 * Builds a device identifier string from the build model, the manufacturer and the secure Android
 * ID.
 */
package app.reader.ui;

import android.content.Context;
import android.provider.Settings;

public class DeviceInfo {
	public static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		return Character.isUpperCase(first) ? s : Character.toUpperCase(first) + s.substring(1);
	}

	public static String deviceId(Context context) {
		String manufacturer = android.os.Build.MANUFACTURER;
		String model = android.os.Build.MODEL;
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String deviceId = null;
		// The prefix test is case-sensitive; model "Maker X1" with manufacturer "Maker" gives
		// "Maker X1::<id>", while model "x1" with "maker" gives "x1::<id>::Maker".
		if (model.startsWith(manufacturer)) {
			deviceId = capitalize(model) + "::" + androidId;
		} else {
			deviceId = model + "::" + androidId + "::" + capitalize(manufacturer);
		}

		return deviceId;
	}
}

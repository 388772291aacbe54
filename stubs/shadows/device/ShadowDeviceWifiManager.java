// Stand-in for the device's Wi-Fi, over Robolectric's WifiManager. There disconnect() always
// answers false and getScanResults() null before any scan; a device drops the connection, and
// answers an empty list.
package device;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;

@Implements(WifiManager.class)
public class ShadowDeviceWifiManager extends ShadowWifiManager {
	public ShadowDeviceWifiManager() {
		setScanResults(new ArrayList<>());
	}

	@Implementation
	protected boolean disconnect() {
		setConnectionInfo(ShadowWifiInfo.newInstance());
		return true;
	}
}

// Stand-in for the device's Wi-Fi, over Robolectric's WifiManager. There disconnect() always
// answers false and getScanResults() null before any scan; a device drops the connection, and
// answers an empty list. With Wi-Fi off, a device gives no configured networks: null.
package device;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.List;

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

	@Implementation
	protected List<WifiConfiguration> getConfiguredNetworks() {
		return isWifiEnabled() ? super.getConfiguredNetworks() : null;
	}
}

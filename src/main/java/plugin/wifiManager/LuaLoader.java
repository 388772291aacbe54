/*
 * Exposes Android Wi-Fi control to Lua as a library of named functions. Loading the plugin calls
 * invoke, which registers every function object under the name given as the first Lua argument and
 * fetches the system WifiManager that all of them share through the outer field, so Lua calls work
 * only after invoke has run. SSID lookups go through configuredNetworks and compare against stored
 * SSIDs wrapped in quotes. Most functions return two values: an error flag that is false on
 * success, then a message.
 */
package plugin.wifiManager;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
	/**
	 * Set only in invoke; every inner function dereferences it, so none of them can run before the
	 * library has been registered.
	 */
	private WifiManager wifiManager;

	public LuaLoader() {
		// Registers for runtime lifecycle events; all five callbacks below are empty.
		CoronaEnvironment.addRuntimeListener(this);
	}

	@Override
	public int invoke(LuaState L) {
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
				new init(), new isEnabled(), new setEnabled(), new addNetwork(), new removeNetwork(), new disconnect(), new connectNetwork(), new disconnectNetwork(), new listNetworks(), new startScan(), new getScanResults(), new getCurrentNetwork(), new getCurrentMacAddress()
		};
		// The library name comes from the first Lua argument, and register publishes the functions
		// under that name.
		String libName = L.toString(1);
		L.register(libName, luaFunctions);
		
		wifiManager = (WifiManager) CoronaEnvironment.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		return 1;
	}

	@Override
	public void onLoaded(CoronaRuntime runtime) {
	}

	@Override
	public void onStarted(CoronaRuntime runtime) {
	}

	@Override
	public void onSuspended(CoronaRuntime runtime) {
	}

	@Override
	public void onResumed(CoronaRuntime runtime) {
	}

	@Override
	public void onExiting(CoronaRuntime runtime) {
	}

	/** With Wi-Fi off the device may answer null: no configured networks. */
	private List<WifiConfiguration> configuredNetworks() {
		List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
		return networks == null ? Collections.emptyList() : networks;
	}

	/**
	 * Takes the SSID bare, as stored SSIDs carry quotes. Returns -1 when nothing matches. If
	 * several configurations match, the last one wins.
	 */
	private int ssidToNetworkId(String ssid){
		List<WifiConfiguration> currentNetworks = configuredNetworks();

		int networkId = -1;

		for (WifiConfiguration network : currentNetworks) {
			// Example: the argument "Home" matches a stored SSID of "\"Home\"" but not a bare
			// "Home"; the loop never breaks, so a later duplicate overwrites an earlier match.
			if (network.SSID != null && network.SSID.equals("\"" + ssid + "\""))
				networkId = network.networkId;
		}

		return networkId;
	}

	public class getCurrentMacAddress implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getCurrentMacAddress";
		}

		@Override
		public int invoke(LuaState L) {
			WifiInfo info = wifiManager.getConnectionInfo();

			// One result, the MAC address string from the current connection info.
			L.pushString(info.getMacAddress());
			return 1;
		}
	}

	public class getCurrentNetwork implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getCurrentNetwork";
		}

		@Override
		public int invoke(LuaState L) {
			WifiInfo info = wifiManager.getConnectionInfo();

			// Two results, SSID then BSSID, pushed exactly as the connection info reports them,
			// with no quote stripping.
			L.pushString(info.getSSID());
			L.pushString(info.getBSSID());
			return 2;
		}
	}

	private class getScanResults implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getScanResults";
		}

		@Override
		public int invoke(LuaState L) {
			List<ScanResult> scanResults = wifiManager.getScanResults();

			// The outer table is an array: each scan result becomes a subtable with five fields,
			// stored at consecutive indices starting at 1.
			L.newTable(0, scanResults.size());

			int myIndex = 1;

			for (ScanResult s : scanResults) {
				L.newTable(0, 5);

				L.pushString(s.SSID);
				L.setField(-2, "ssid");

				L.pushString(s.BSSID);
				L.setField(-2, "bssid");

				L.pushString(s.capabilities);
				L.setField(-2, "capabilities");

				L.pushInteger(s.frequency);
				L.setField(-2, "frequency");

				L.pushInteger(s.level);
				L.setField(-2, "level");

				// rawSet pops the subtable into the outer table, now at -2, under myIndex; for
				// example, the third scan result lands at index 3.
				L.rawSet(-2, myIndex);

				myIndex++;
			}

			return 1;
		}
	}


	private class startScan implements NamedJavaFunction {
		@Override
		public String getName() {
			return "startScan";
		}

		@Override
		public int invoke(LuaState L) {
			// The flag is inverted relative to the call: an accepted scan request yields false
			// with "scan started". This reports only whether the request was accepted; results are
			// read later with getScanResults.
			if(wifiManager.startScan()) {
				L.pushBoolean(false);
				L.pushString("scan started");
			} else {
				L.pushBoolean(true);
				L.pushString("scan failed");
			}
			return 2;
		}
	}





	private class listNetworks implements NamedJavaFunction {
		@Override
		public String getName() {
			return "listNetworks";
		}

		@Override
		public int invoke(LuaState L) {
			List<WifiConfiguration> wifiList = configuredNetworks();

			L.newTable(0, wifiList.size());

			int myIndex = 1;

			for (WifiConfiguration wifi : wifiList) {
				L.newTable(0, 5);

				// Only the SSID is copied, in its stored quoted form, so strip the quotes before
				// passing a name back to the functions that look networks up, because they add
				// quotes themselves.
				L.pushString(wifi.SSID);
				L.setField(-2, "ssid");

				L.rawSet(-2, myIndex);

				myIndex++;
			}

			return 1;
		}
	}


	private class disconnectNetwork implements NamedJavaFunction {
		@Override
		public String getName() {
			return "disconnectNetwork";
		}

		@Override
		public int invoke(LuaState L) {
			String ssidToDisconnect = L.checkString(1);

			// Uses the last matching configuration. The result of disableNetwork is ignored, so
			// "network disabled" means only that a match was found.
			int networkIdToDisconnect = ssidToNetworkId(ssidToDisconnect);
			if(networkIdToDisconnect >= 0) {
				wifiManager.disableNetwork(networkIdToDisconnect);
				L.pushBoolean(false);
				L.pushString("network disabled");
			} else {
				L.pushBoolean(true);
				L.pushString("network not found");
			}
			return 2;
		}
	}


	private class connectNetwork implements NamedJavaFunction {
		@Override
		public String getName() {
			return "connectNetwork";
		}

		@Override
		public int invoke(LuaState L) {
			String ssid = L.checkString(1);
			boolean enableNetwork = false;
			List<WifiConfiguration> list = configuredNetworks();
			// Unlike ssidToNetworkId, this stops at the first match. It disconnects, enables that
			// network with other networks disabled, then reconnects; only enableNetwork's result
			// decides the reported flag.
			for( WifiConfiguration network : list ) {
				if(network.SSID != null && network.SSID.equals("\"" + ssid + "\"")) {
					wifiManager.disconnect();
					enableNetwork = wifiManager.enableNetwork(network.networkId, true);
					wifiManager.reconnect();
					break;
				}
			}

			if(enableNetwork) {
				L.pushBoolean(false);
				L.pushString("connected");
			} else {
				L.pushBoolean(true);
				L.pushString("cannot connect to network");
			}
			return 2;
		}
	}

	private class removeNetwork implements NamedJavaFunction {
		@Override
		public String getName() {
			return "removeNetwork";
		}

		@Override
		public int invoke(LuaState L) {
			// Any exception, including checkString failing on a missing argument, is returned as
			// an error flag plus the exception message instead of being raised as a Lua error.
			try{
				String ssidToRemove = L.checkString(1);
				int networkIdToRemove = ssidToNetworkId(ssidToRemove);
				if(networkIdToRemove >= 0) {
					// The return value of removeNetwork is not checked, so "network removed"
					// reflects only that a match was found; saveConfiguration then persists the
					// change.
					wifiManager.removeNetwork(networkIdToRemove);
					wifiManager.saveConfiguration();
					L.pushBoolean(false);
					L.pushString("network removed");
				} else {
					L.pushBoolean(true);
					L.pushString("network not found");
				}
			}catch (Exception e) {
				L.pushBoolean(true);
				L.pushString(e.getMessage());
			}
			return 2;
		}
	}

	private class disconnect implements NamedJavaFunction {
		@Override
		public String getName() {
			return "disconnect";
		}

		@Override
		public int invoke(LuaState L) {
			// A single result: false when the disconnect request is accepted, true otherwise.
			if (wifiManager.disconnect()){
				L.pushBoolean(false);
			}else{
				L.pushBoolean(true);
			}
			return 1;
		}
	}

	private class addNetwork implements NamedJavaFunction {
		@Override
		public String getName() {
			return "addNetwork";
		}

		@Override
		public int invoke(LuaState L) {
			// The password is an optional third argument; without it, a WPA, WPA2 or WEP network
			// gets an empty quoted key.
			String password = "";

			if(L.isString(3)){
				password = L.checkString(3);
			}

			// Argument order is security type, SSID, then password.
			String ssid = L.checkString(2);

			WifiConfiguration conf = new WifiConfiguration();
			conf.SSID = "\"" + ssid + "\"";


			// The type is compared case-sensitively; "WPA2" and "WPA" both set a quoted pre-shared
			// key. Any other value, such as "wpa2" or "OPEN", falls to the last branch and
			// produces an open network with no key management.
			if (L.checkString(1).equals("WPA2")) {
				conf.preSharedKey = "\"" + password + "\"";

			} else if (L.checkString(1).equals("WPA")) {
				conf.preSharedKey = "\"" + password + "\"";

			} else if (L.checkString(1).equals("WEP")) {
				// The WEP key goes into slot 0, and that same slot is used for transmitting.
				conf.wepKeys[0] = "\"" + password + "\"";
				conf.wepTxKeyIndex = 0;
				conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);

			} else {
				conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			}

			List<WifiConfiguration> wifiConfigList = configuredNetworks();
			String comparableSSID = ('"' + ssid + '"'); //Add quotes because wifiConfig.SSID has them
			int updateNetwork = -1;
			// Every existing configuration with this SSID is updated in turn, and updateNetwork
			// keeps the result of the last one. If that result is -1, or nothing matched, the code
			// falls through to adding a new configuration.
			for (WifiConfiguration wifiConfig: wifiConfigList) {
				if (wifiConfig.SSID != null && wifiConfig.SSID.equals(comparableSSID)) {
					conf.networkId = wifiConfig.networkId;
					updateNetwork = wifiManager.updateNetwork(conf);
				}
			}

			if (updateNetwork == -1) {
				boolean failed = wifiManager.addNetwork(conf) == -1;
				L.pushBoolean(failed);
				L.pushString(failed ? "cannot add network" : "added network");
			} else {
				L.pushBoolean(false);
				L.pushString("updated network");
			}

			return 2;
		}
	}

	private class setEnabled implements NamedJavaFunction {
		@Override
		public String getName() {
			return "setEnabled";
		}

		@Override
		public int invoke(LuaState L) {
			// Per Lua truthiness, nil or false disables Wi-Fi and any other value enables it;
			// nothing is returned, so failures are not reported.
			wifiManager.setWifiEnabled(L.toBoolean(1));
			return 0;
		}
	}

	private class isEnabled implements NamedJavaFunction {
		@Override
		public String getName() {
			return "isEnabled";
		}

		@Override
		public int invoke(LuaState L) {
			L.pushBoolean(wifiManager.isWifiEnabled());
			return 1;
		}
	}

	private class init implements NamedJavaFunction {
		@Override
		public String getName() {
			return "init";
		}

		@Override
		public int invoke(LuaState L) {
			// Does nothing and returns no values.
			return 0;
		}
	}
}

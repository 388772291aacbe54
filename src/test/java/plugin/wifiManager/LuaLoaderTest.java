/*
 * Tests the plug-in's Lua API by running Lua chunks against Robolectric's Wi-Fi service. Before
 * each test, the plug-in is required into a new LuaJ runtime as the global wifi. The WifiManager's
 * shadow is kept so each test can set device state and check what the plug-in did. run joins a
 * chunk's return values into one string, so one comparison checks several results. Most calls
 * tested here return a failure flag first: true with a message when they fail, false with a
 * message when they succeed.
 */
package plugin.wifiManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import example.Example;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.luaj.vm2.Globals;
import org.luaj.vm2.Varargs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
	private Globals lua;
	private WifiManager wifiManager;
	/**
	 * Robolectric's shadow of wifiManager, where tests set the connection, scan results and scan
	 * outcome, and read which network was last enabled or whether the configuration was saved.
	 */
	private ShadowWifiManager device;

	@Before
	public void requirePlugin() {
		lua = Example.runtime();
		// runtime() builds new globals on every call, so each test starts from a freshly loaded
		// module.
		run("wifi = require 'plugin.wifiManager'");
		wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		device = shadowOf(wifiManager);
	}

	/** Runs a Lua chunk and gives back what it returns, separated by spaces. */
	private String run(String chunk) {
		// invoke keeps every return value; with none, narg() is 0 and the text is empty, and nil
		// values print as nil.
		Varargs values = lua.load(chunk).invoke();
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= values.narg(); i++) {
			text.append(i > 1 ? " " : "").append(values.arg(i).tojstring());
		}
		return text.toString();
	}

	/**
	 * Replaces the connection info, giving getCurrentNetwork something to read and disconnect
	 * something to drop.
	 */
	private void connect(String ssid, String bssid, String macAddress) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID(bssid);
		shadowOf(info).setMacAddress(macAddress);
		device.setConnectionInfo(info);
	}

	@Test
	public void requireGivesTheThirteenFunctionsAndInitReturnsNothing() {
		// Counts the function-valued fields of the module table; the second value is how many
		// values init returns.
		assertEquals("13 0", run("local n = 0 for _, f in pairs(wifi) do"
				+ " if type(f) == 'function' then n = n + 1 end end return n, select('#', wifi.init())"));
	}

	@Test
	public void setEnabledTurnsWifiOffAndOnAndOffWithoutArgument() {
		assertEquals("false true", run("wifi.setEnabled(false) local off = wifi.isEnabled()"
				+ " wifi.setEnabled(true) return off, wifi.isEnabled()"));
		// With no argument the flag is nil, and the plug-in must turn Wi-Fi off.
		run("wifi.setEnabled()");
		assertFalse(wifiManager.isWifiEnabled());
	}

	@Test
	public void addNetworkStoresTheKeyOfEachKindAndUpdatesTheSameSsid() {
		// The first result comes from adding a new SSID and the last from adding the same SSID
		// again, which updates that network rather than adding a second one.
		assertEquals("false added network false updated network", run("local f, m = wifi.addNetwork('WPA2', 'a', 'p')"
				+ " wifi.addNetwork('WPA', 'b', 'q') wifi.addNetwork('WEP', 'c', 'r') wifi.addNetwork('open', 'd', 's')"
				+ " return f, m, wifi.addNetwork('WPA2', 'a', 'new')"));
		List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
		assertEquals(4, networks.size());
		// The plug-in stores the SSID and the key wrapped in double quotes.
		assertEquals("\"a\" \"new\"", networks.get(0).SSID + " " + networks.get(0).preSharedKey);
		assertEquals("\"q\"", networks.get(1).preSharedKey);
		assertEquals("\"r\"", networks.get(2).wepKeys[0]);
		// WEP and open networks both use key management NONE; only WEP fills wepKeys[0], and open
		// sets no key.
		assertTrue(networks.get(2).allowedKeyManagement.get(KeyMgmt.NONE));
		assertTrue(networks.get(3).allowedKeyManagement.get(KeyMgmt.NONE));
		assertNull(networks.get(3).preSharedKey);
		assertNull(networks.get(3).wepKeys[0]);
	}

	@Test
	public void listNetworksGivesTheStoredSsidsInOrder() {
		assertEquals("2 \"a\" \"b\"", run("wifi.addNetwork('WPA2', 'a', 'p') wifi.addNetwork('open', 'b')"
				+ " local list = wifi.listNetworks() return #list, list[1].ssid, list[2].ssid"));
		// With Wi-Fi turned off, listNetworks must still return a table.
		assertEquals("0", run("wifi.setEnabled(false) return #wifi.listNetworks()"));
	}

	@Test
	public void connectNetworkEnablesAConfiguredSsidAlone() {
		run("wifi.addNetwork('open', 'a') wifi.addNetwork('open', 'b')");
		assertEquals("false connected", run("return wifi.connectNetwork('b')"));
		// This is the networkId of b, the second stored network. Its enable must be the last one,
		// with true for disabling all others.
		int id = wifiManager.getConfiguredNetworks().get(1).networkId;
		assertEquals(Pair.create(id, true), device.getLastEnabledNetwork());
		assertEquals("true cannot connect to network", run("return wifi.connectNetwork('c')"));
		// The parentheses keep only pcall's first result, so a missing SSID must raise a Lua
		// error.
		assertEquals("false", run("return (pcall(wifi.connectNetwork))"));
	}

	@Test
	public void disconnectNetworkDisablesTheSsid() {
		run("wifi.addNetwork('open', 'a') wifi.connectNetwork('a')");
		int id = wifiManager.getConfiguredNetworks().get(0).networkId;
		assertEquals("true network not found", run("return wifi.disconnectNetwork('b')"));
		// An unknown SSID must leave the connected network enabled.
		assertTrue(device.isNetworkEnabled(id));
		assertEquals("false network disabled", run("return wifi.disconnectNetwork('a')"));
		assertFalse(device.isNetworkEnabled(id));
	}

	@Test
	public void removeNetworkRemovesAndSavesTheSsid() {
		run("wifi.addNetwork('open', 'a')");
		assertEquals("true network not found", run("return wifi.removeNetwork('b')"));
		assertEquals("false network removed", run("return wifi.removeNetwork('a')"));
		assertTrue(wifiManager.getConfiguredNetworks().isEmpty());
		assertTrue(device.wasConfigurationSaved());
		// With no argument, removeNetwork reports failure with a string message instead of raising
		// an error.
		assertEquals("true string", run("local failed, message = wifi.removeNetwork() return failed, type(message)"));
	}

	@Test
	public void disconnectDropsTheConnection() {
		connect("a", "b1", "m1");
		assertEquals("false", run("return wifi.disconnect()"));
		// Dropping the connection clears the connection info, so its BSSID reads null.
		assertNull(wifiManager.getConnectionInfo().getBSSID());
	}

	@Test
	public void startScanTellsWhetherTheScanStarted() {
		assertEquals("false scan started", run("return wifi.startScan()"));
		device.setStartScanSucceeds(false);
		assertEquals("true scan failed", run("return wifi.startScan()"));
	}

	@Test
	public void getScanResultsGivesASequenceOfTables() {
		device.setScanResults(Collections.emptyList());
		assertEquals("0", run("return #wifi.getScanResults()"));
		// Arguments are SSID, BSSID, capabilities, level and frequency, in that order.
		device.setScanResults(Arrays.asList(ShadowScanResult.newInstance("a", "b1", "[WPA2]", -40, 2412),
				ShadowScanResult.newInstance("b", "b2", "[ESS]", -70, 5180)));
		assertEquals("2 a b b2 [ESS] 5180 -70", run("local r = wifi.getScanResults()"
				+ " return #r, r[1].ssid, r[2].ssid, r[2].bssid, r[2].capabilities, r[2].frequency, r[2].level"));
	}

	@Test
	public void getCurrentNetworkAndMacAddressReadTheConnection() {
		connect("a", "b1", "m1");
		// connect set the SSID as a, but it comes back quoted; the BSSID and the MAC address come
		// back as they were set.
		assertEquals("\"a\" b1 m1", run("local ssid, bssid = wifi.getCurrentNetwork()"
				+ " return ssid, bssid, wifi.getCurrentMacAddress()"));
	}
}

-- An app script: loads the plug-in, calls its functions and prints what they return.
local wifi = require "plugin.wifiManager"

wifi.init()
wifi.setEnabled(true)
print("isEnabled", wifi.isEnabled())
print("addNetwork", wifi.addNetwork("WPA2", "home", "secret"))
print("addNetwork", wifi.addNetwork("WPA2", "home", "changed"))
print("addNetwork", wifi.addNetwork("OPEN", "cafe"))
for i, network in ipairs(wifi.listNetworks()) do
	print("listNetworks", i, network.ssid)
end
print("connectNetwork", wifi.connectNetwork("home"))
print("getCurrentNetwork", wifi.getCurrentNetwork())
print("getCurrentMacAddress", wifi.getCurrentMacAddress())
print("disconnect", wifi.disconnect())
print("disconnectNetwork", wifi.disconnectNetwork("home"))
print("removeNetwork", wifi.removeNetwork("cafe"))
print("removeNetwork", wifi.removeNetwork("cafe"))
print("startScan", wifi.startScan())
for i, result in ipairs(wifi.getScanResults()) do
	print("getScanResults", i, result.ssid, result.bssid, result.capabilities, result.frequency, result.level)
end
wifi.setEnabled(false)
print("isEnabled", wifi.isEnabled())

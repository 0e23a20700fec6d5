/*
 * Holds the sinkhole block and allow lists and the per-network DNS entries for the local VPN, and
 * turns them into JSON commands for the VPN service. loadSettings parses a stored JSON document
 * into four public lists plus a defaultBlock flag. createJSONCommands reads those lists through
 * appendListCommands and adds a SETTINGS command last, with feature flags read from
 * ZipsStatistics. The lists are filled only when loadSettings runs, either from the two-argument
 * constructor with initialize true or by a later call. DNS entries live in numbered slots in a
 * separate preferences file chosen by getDnsPreferences, and a stored count bounds every lookup
 * and delete loop.
 */
package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prinevia.AuthTokenManager;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.service.ZVpnService;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZVpnSettings {

    /**
     * Name of the preferences file for local VPN DNS entries, used only when no custom preferences
     * have been set.
     */
    private static final String DNS_PREFERENCES = "custom_dns";

    /**
     * The four lists are filled by loadSettings and read by appendListCommands,
     * hasBlackList/hasWhiteList and the summary strings. They are final but mutable, and this
     * class never clears them.
     */
    public final List<String> blacklistedDomains = new ArrayList<>();
    public final List<String> whitelistedDomains = new ArrayList<>();
    public final List<IpNetwork> blacklistedAddresses = new ArrayList<>();
    public final List<IpNetwork> whitelistedAddresses = new ArrayList<>();

    /**
     * Preferences file holding the sinkhole JSON under "SinkholeSettings" and its "update_time".
     */
    private static final String SHARED_PREFS_NAME = "sinkhole_settings";

    public Context context;
    /**
     * Set by a "default" entry in the settings: an included "default" sets it true and an excluded
     * one sets it false. appendListCommands blocks by default only when both this field and its
     * parameter are true.
     */
    public boolean defaultBlock = false;
    /**
     * Copied from "update_time" by loadSettings; stays 0 when that key is absent.
     */
    public long updateTime = 0;
    /**
     * When non-null, replaces the "custom_dns" file for every DNS entry read and write.
     */
    public SharedPreferences customPreferences = null;

    /**
     * One address/mask pair of a list, kept as the given strings and sent unchanged in list
     * commands.
     */
    public static class IpNetwork {
        public final String address;
        public final String mask;

        public IpNetwork(String address, String mask) {
            this.address = address;
            this.mask = mask;
            // validate the parameters; a malformed value throws to the caller
            ipToLong(address);
            ipToLong(mask);
        }

        public final long ipToLong(String ipAddress) {
            long result = 0;
            String[] ipAddressInArray = ipAddress.split("\\.");
            for (int i = 3; i >= 0; i--) {
                long ip = Long.parseLong(ipAddressInArray[3 - i]);
                result |= ip << (i * 8);
            }
            return result;
        }

        @Override
        public String toString() {
            return "address=" + address + "/" + mask;
        }
    }


    /**
     * Leaves the lists empty and defaultBlock false, so only the DNS entry methods give stored
     * data until loadSettings is called.
     */
    public ZVpnSettings(Context context) {
        this(context, false);
    }

    public ZVpnSettings(Context context, boolean initialize) {
        this.context = context;
        if (initialize) {
            loadSettings();
        }
        // The result is unused, but with no custom preferences set yet this resolves the
        // "custom_dns" file through the context, so the context must be non-null here.
        getDnsPreferences();
    }

    /**
     * Adds the host of uri to the string set stored under the phishing whitelist stat, creating
     * the set on first use. Strings shorter than two characters and URIs without a host, such as
     * "example.com" with no scheme, are ignored. Any exception, for example a malformed URI from
     * URI.create, is swallowed.
     */
    public static void addWhitelistedPrineviaUrl(String uri) {
        try {
            if (uri != null && uri.length() >= 2) {
                URI decoded = URI.create(uri);
                String host = decoded.getHost();
                if (host == null) {
                    return;
                }

                Set<String> whiteList = ZipsStatistics.getSetStat("STAT_PHISHING_PRINEVIA_WHITELIST_DOMAINS");
                if (whiteList == null) {
                    whiteList = new HashSet<>();
                }
                whiteList.add(host);
                ZipsStatistics.setStat("STAT_PHISHING_PRINEVIA_WHITELIST_DOMAINS", whiteList);
            }
        } catch (Exception ex) {
        }
    }

    @SuppressWarnings("SpellCheckingInspection")
    public final void loadSettings() {
        try {
            SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            // Read before the settings check, so updateTime is set even when no settings are
            // stored.
            updateTime = preferences.getLong("update_time", 0);
            String str = preferences.getString("SinkholeSettings", null);
            if (str == null) {
                return;
            }

            JSONObject json = new JSONObject(str);


            // Each included address is an object with "Address" and "Mask"; entries with an empty
            // address are skipped.
            JSONArray array = json.getJSONArray("SinkholeIncludedAddresses");
            for (int i = 0; i < array.length(); i++) {
                JSONObject ip = array.getJSONObject(i);
                String address = ip.getString("Address");
                if (!TextUtils.isEmpty(address)) {
                    // A "default" address, matched ignoring case, turns on default blocking
                    // instead of adding a network.
                    if (address.equalsIgnoreCase("default")) {
                        defaultBlock = true;
                    } else {
                        // getString throws when "Mask" is missing, and an invalid address or mask
                        // throws from the IpNetwork constructor; either one ends the whole load.
                        String mask = ip.getString("Mask");
                        blacklistedAddresses.add(new IpNetwork(address, mask));
                    }
                }
            }


            // Domain lists are plain strings, and empty strings are skipped.
            array = json.getJSONArray("SinkholeIncludedDomains");
            for (int i = 0; i < array.length(); i++) {
                String domain = array.getString(i);
                if (!TextUtils.isEmpty(domain)) {
                    if (domain.equalsIgnoreCase("default")) {
                        defaultBlock = true;
                    } else {
                        blacklistedDomains.add(domain);
                    }
                }
            }


            // Excluded lists are processed after included ones, so an excluded "default" wins over
            // an included one in the same document.
            array = json.getJSONArray("SinkholeExcludedAddresses");
            for (int i = 0; i < array.length(); i++) {
                JSONObject ip = array.getJSONObject(i);
                String address = ip.getString("Address");
                if (!TextUtils.isEmpty(address)) {
                    if (address.equalsIgnoreCase("default")) {
                        defaultBlock = false;
                    } else {
                        String mask = ip.getString("Mask");
                        whitelistedAddresses.add(new IpNetwork(address, mask));
                    }
                }
            }

            array = json.getJSONArray("SinkholeExcludedDomains");
            for (int i = 0; i < array.length(); i++) {
                String domain = array.getString(i);
                if (!TextUtils.isEmpty(domain)) {
                    if (domain.equalsIgnoreCase("default")) {
                        defaultBlock = false;
                    } else {
                        whitelistedDomains.add(domain);
                    }
                }
            }


            // the product's own servers are always whitelisted
            String[] urls = new String[]{ZDetectionInternal.getAcceptor(context),
                    ZDetectionInternal.getThreatResponseManager().serverUrl};

            // Each non-empty URL adds its host. A URL that new URI cannot parse throws
            // URISyntaxException, which the catch below absorbs, and that stops the loop.
            for (String url : urls) {
                if (!TextUtils.isEmpty(url)) {
                    URI uri = new URI(url);
                    whitelistedDomains.add(uri.getHost());
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Builds the one-field command {"Type": 15}. It reads no instance state, so it can be sent
     * without loaded settings.
     */
    public static JSONObject createShutdownJSONCommand() throws JSONException {
        JSONObject jsonCommand = new JSONObject();
        jsonCommand.put("Type", VpnCommandType.SHUTDOWN.value);
        return jsonCommand;
    }


    /**
     * Same shape as the shutdown command, with the CLEAR_LISTS type value 9.
     */
    public static JSONObject createClearJSONCommand() throws JSONException {
        JSONObject jsonCommand = new JSONObject();
        jsonCommand.put("Type", VpnCommandType.CLEAR_LISTS.value);
        return jsonCommand;
    }


    /**
     * Appends list commands to jsonCommands, then always one SET_DEFAULT_BLOCK. The parameter
     * defaultBlock shadows the field; when the parameter is false, no list is sent and default
     * blocking is sent as false. Example: parameter true, field false, two blacklisted domains and
     * empty allow lists give ADD_BLACKLIST, then SET_DEFAULT_BLOCK false, and no whitelist
     * command.
     */
    public final void appendListCommands(JSONArray jsonCommands, boolean defaultBlock) throws JSONException {


        if (defaultBlock) {

            JSONObject jsonCommand;
            // The blacklist command is skipped when both block lists are empty.
            if (!blacklistedDomains.isEmpty()
                    || !blacklistedAddresses.isEmpty()) {

                jsonCommand = new JSONObject();
                jsonCommand.put("Type", VpnCommandType.ADD_BLACKLIST.value);
                jsonCommand.put("Domains", new JSONArray(blacklistedDomains));

                JSONArray ipAddresses = new JSONArray();
                for (IpNetwork ip : blacklistedAddresses) {
                    JSONObject jsonAddress = new JSONObject();
                    jsonAddress.put("ip", ip.address);
                    jsonAddress.put("mask", ip.mask);
                    ipAddresses.put(jsonAddress);
                }
                jsonCommand.put("Ips", ipAddresses);
                jsonCommands.put(jsonCommand);
            }

            // With default blocking on, this block runs even when both allow lists are empty,
            // because the VPN's own networks are added below.
            if (this.defaultBlock
                    || !whitelistedDomains.isEmpty()
                    || !whitelistedAddresses.isEmpty()) {

                jsonCommand = new JSONObject();
                jsonCommand.put("Type", VpnCommandType.ADD_WHITELIST.value);
                jsonCommand.put("Domains", new JSONArray(whitelistedDomains));

                JSONArray ipAddresses = new JSONArray();
                for (IpNetwork ip : whitelistedAddresses) {
                    JSONObject jsonAddress = new JSONObject();
                    jsonAddress.put("ip", ip.address);
                    jsonAddress.put("mask", ip.mask);
                    ipAddresses.put(jsonAddress);
                }
                if (this.defaultBlock) {
                    for (String ipString : ZVpnService.getConfiguredIpNetworks()) {
                        JSONObject jsonAddress = new JSONObject();
                        jsonAddress.put("ip", ipString);
                        jsonAddress.put("mask", ipString.indexOf('.') != -1 ? "255.255.255.255" : "/128");
                        ipAddresses.put(jsonAddress);
                    }
                }
                // The whitelist command is sent only when it carries at least one IP or domain.
                if (ipAddresses.length() > 0 || !whitelistedDomains.isEmpty()) {
                    jsonCommand.put("Ips", ipAddresses);
                    jsonCommands.put(jsonCommand);
                }
            }
        }


        JSONObject jsonCommand = new JSONObject();
        jsonCommand.put("Type", VpnCommandType.SET_DEFAULT_BLOCK.value);
        // True only when the caller enables lists and the loaded settings asked for default
        // blocking.
        jsonCommand.put("DefaultBlock", defaultBlock && this.defaultBlock);
        jsonCommands.put(jsonCommand);

    }


    /**
     * Returns list commands first and the SETTINGS command last. The path depends on
     * STAT_ZPROTECT_CONFIG_ENABLED. When it is on, lists follow STAT_ZPROTECT_SINKHOLE_ENABLED,
     * tunnelling is forced off and categories are empty. When it is off, the enableLists and
     * tunnelUnsecureTraffic arguments are used and categories come from a stored JSON stat.
     */
    public JSONArray createJSONCommands(boolean enableLists, boolean tunnelUnsecureTraffic, boolean enablePhishing, boolean contentFilter, boolean clearDNS) throws JSONException {
        JSONArray commandsArray = new JSONArray();
        JSONObject jsonCommand = new JSONObject();

        // Content filtering and phishing are exclusive here; content filtering wins, so
        // EnablePhishing is sent as false.
        if (contentFilter && enablePhishing) {
            enablePhishing = false;
        }

        JSONObject contentFilterCategories = null;

        jsonCommand.put("Type", VpnCommandType.SETTINGS.value);
        jsonCommand.put("RemoteInspection", ZipsStatistics.getBooleanStat("STAT_PHISHING_REMOTE_INSPECTION", false));
        jsonCommand.put("ActionBlock", ZipsStatistics.getBooleanStat("STAT_PHISHING_ACTION_BLOCK", false));
        jsonCommand.put("ZPhishClassifierEnabled", ZipsStatistics.getBooleanStat("STAT_PHISHING_CLASSIFIER_ENABLED", false));
        // The threshold defaults to 75 when the stat is not set.
        jsonCommand.put("ZPhishClassifierThreshold", ZipsStatistics.getFloatStat("STAT_PHISHING_THRESHOLD", 75.f));

        // String concatenation always yields a String, so a null token is sent as the text "null".
        jsonCommand.put("AuthToken", "" + AuthTokenManager.getInstance().getAuthToken(ZDetectionInternal.getAppContext()));

        jsonCommand.put("ClearPermanentList", clearDNS);

        if (ZipsStatistics.getBooleanStat("STAT_ZPROTECT_CONFIG_ENABLED", false)) {
            appendListCommands(commandsArray, ZipsStatistics.getBooleanStat("STAT_ZPROTECT_SINKHOLE_ENABLED", false));
            jsonCommand.put("TunnelUnsecureTraffic", false);

            jsonCommand.put("EnablePhishing", enablePhishing);
            jsonCommand.put("ContentFiltering", contentFilter);


            jsonCommand.put("ContentFilterCategories", new JSONObject());
        } else {

            // A stat that is not valid JSON, or that lacks "content_filter_categories", falls back
            // to an empty object.
            try {
                String stringJson = ZipsStatistics.getStat("com.prinevia.zdetection.content_filter_categories");
                JSONObject categories = new JSONObject(stringJson);
                contentFilterCategories = categories.getJSONObject("content_filter_categories");
            } catch (JSONException e) {
                contentFilterCategories = new JSONObject();
            }

            appendListCommands(commandsArray, enableLists);

            jsonCommand.put("EnablePhishing", enablePhishing);
            jsonCommand.put("ContentFiltering", contentFilter);

            jsonCommand.put("TunnelUnsecureTraffic", tunnelUnsecureTraffic);
            jsonCommand.put("ContentFilterCategories", contentFilterCategories);
        }
        // Added after the list commands, so it is always the last element of the array.
        commandsArray.put(jsonCommand);
        return commandsArray;
    }

    /**
     * Affects every later DNS entry call; loadSettings still uses the context.
     */
    public void setPreferences(SharedPreferences preferences) {
        this.customPreferences = preferences;
    }

    /**
     * Used by loadSettings, and by getDnsPreferences when no custom preferences are set.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The getters return the live lists, so a caller's changes show up in later commands and
     * summaries.
     */
    public List<String> getBlacklistedDomains() {
        return blacklistedDomains;
    }

    public List<IpNetwork> getBlacklistedAddressess() {
        return blacklistedAddresses;
    }

    public List<String> getWhitelistedDomains() {
        return whitelistedDomains;
    }

    public List<IpNetwork> getWhitelistedAddressess() {
        return whitelistedAddresses;
    }

    /**
     * True when either list type has an entry; defaultBlock is not considered.
     */
    public boolean hasBlackList() {
        return blacklistedAddresses.size() > 0 || blacklistedDomains.size() > 0;
    }

    public boolean hasWhiteList() {
        return whitelistedAddresses.size() > 0 || whitelistedDomains.size() > 0;
    }

    public boolean isDefaultBlock() {
        return defaultBlock;
    }

    /**
     * Summarises the allow lists: up to five domains, then up to five networks as
     * "[address/mask]", all joined with ", ". Example: with seven domains the counter is 6 at the
     * sixth, and 7-6+1 gives " and 2 more". The networks are then appended after another ", ".
     */
    public String getWhiteListAsString() {
        int counter;
        StringBuilder whitelist = new StringBuilder();
        counter = 0;
        for (String item : whitelistedDomains) {
            counter++;
            if (counter > 5) {
                whitelist.append(" and ").append(whitelistedDomains.size() - counter + 1).append(" more");
                break;
            }
            if (whitelist.length() > 0) {
                whitelist.append(", ");
            }
            whitelist.append(item);
        }

        counter = 0;
        for (IpNetwork item : whitelistedAddresses) {
            counter++;
            if (counter > 5) {
                whitelist.append(" and ").append(whitelistedAddresses.size() - counter + 1).append(" more");
                break;
            }

            if (whitelist.length() > 0) {
                whitelist.append(", ");
            }
            whitelist.append("[").append(item.address);
            // The "/mask" part is left out for an empty or null mask.
            if (!TextUtils.isEmpty(item.mask)) {
                whitelist.append("/").append(item.mask);
            }
            whitelist.append("]");
        }
        return whitelist.toString();
    }


    /**
     * Same format and five-item limit as getWhiteListAsString, applied to the block lists.
     */
    public String getBlackListAsString() {
        int counter;
        StringBuilder blackList = new StringBuilder();
        counter = 0;
        for (String item : blacklistedDomains) {
            counter++;
            if (counter > 5) {
                blackList.append(" and ").append(blacklistedDomains.size() - counter + 1).append(" more");
                break;
            }
            if (blackList.length() > 0) {
                blackList.append(", ");
            }
            blackList.append(item);
        }

        counter = 0;
        for (IpNetwork item : blacklistedAddresses) {
            counter++;
            if (counter > 5) {
                blackList.append(" and ").append(blacklistedAddresses.size() - counter + 1).append(" more");
                break;
            }

            if (blackList.length() > 0) {
                blackList.append(", ");
            }
            blackList.append("[").append(item.address);
            if (!TextUtils.isEmpty(item.mask)) {
                blackList.append("/").append(item.mask);
            }
            blackList.append("]");
        }
        return blackList.toString();
    }


    /**
     * value is the number put in each command's "Type" field. It is set explicitly, so reordering
     * the constants does not change what is sent.
     */
    public enum VpnCommandType {
        PAUSE(1),
        RESUME(2),
        ADD_BLACKLIST(3),
        ADD_WHITELIST(4),
        GET_STATS(5),
        SET_DEFAULT_BLOCK(6),
        COPY_PCAP(7),


        GET_SESSIONS(8),
        CLEAR_LISTS(9),
        BLOCK_COUNTRY(10),
        ALLOW_COUNTRY(11),
        BLOCK_APP(12),
        ALLOW_APP(13),
        PHISHING_CHECK_RESULT(14),
        SHUTDOWN(15),
        SETTINGS(16),
        RELOAD_CONFIG(17),
        ADD_TUNNEL_BYPASS(18),
        WIFI_CHANGE(19),
        UPDATE_DNS_SETTING(20),
        RESET_VPN_LOGIN(21),
        TEST_ALLOWED_URL(22);

        public final int value;

        VpnCommandType(int value) {
            this.value = value;
        }
    }

    public long getUpdateTime() {
        return updateTime;
    }


    /**
     * Removes every field of slots 0 to count-1, then the count itself, applying each slot as its
     * own edit. Slots at or above the stored count are not touched.
     */
    public void deleteLocalVpnEntries() {
        SharedPreferences sharedPreferences = getDnsPreferences();


        int nKeys = getLocalVpnKeyCount();
        for (int i = 0; i < nKeys; i++) {
            sharedPreferences.edit().remove("STAT_LOCAL_VPN_" + i + "_KEY")
                    .remove("STAT_LOCAL_VPN_" + i + "_DNS_1")
                    .remove("STAT_LOCAL_VPN_" + i + "_DNS_2")
                    .remove("STAT_LOCAL_VPN_" + i + "_IS_WIFI_ENTRY")
                    .remove("STAT_LOCAL_VPN_" + i + "_IS_SIM_ENTRY")
                    .remove("STAT_LOCAL_VPN_" + i + "_IS_DEFAULT_ENTRY")
                    .remove("STAT_LOCAL_VPN_" + i + "_DNS_SECURITY")
                    .apply();
        }
        sharedPreferences.edit().remove("STAT_LOCAL_VPN_KEY_COUNT").apply();
    }

    public SharedPreferences getDnsPreferences() {
        if (this.customPreferences != null) {
            return customPreferences;
        } else {
            return context.getSharedPreferences(DNS_PREFERENCES, Context.MODE_PRIVATE);
        }
    }

    /**
     * Writes all fields of slot n, replacing any earlier values. The count only grows: saving n=3
     * when the count is 1 makes it 4, and slots 1 and 2 then read back as defaults (empty key, no
     * DNS, all flags false).
     */
    public void saveLocalVpnEntry(int n, String key, String dns1, String dns2, boolean isDefault, boolean isWifi, boolean isSim, boolean isDnsSecurity) {
        SharedPreferences sharedPreferences = getDnsPreferences();
        sharedPreferences.edit()
                .putString("STAT_LOCAL_VPN_" + n + "_KEY", key)
                .putString("STAT_LOCAL_VPN_" + n + "_DNS_1", dns1)
                .putString("STAT_LOCAL_VPN_" + n + "_DNS_2", dns2)
                .putBoolean("STAT_LOCAL_VPN_" + n + "_IS_WIFI_ENTRY", isWifi)
                .putBoolean("STAT_LOCAL_VPN_" + n + "_IS_SIM_ENTRY", isSim)
                .putBoolean("STAT_LOCAL_VPN_" + n + "_IS_DEFAULT_ENTRY", isDefault)
                .putBoolean("STAT_LOCAL_VPN_" + n + "_DNS_SECURITY", isDnsSecurity)
                .apply();
        // Runs after the fields are applied, comparing against the count currently stored.
        if (n + 1 > getLocalVpnKeyCount()) {
            sharedPreferences.edit().putInt("STAT_LOCAL_VPN_KEY_COUNT", (n + 1)).apply();
        }
    }

    /**
     * Returns "" for a slot that was never written.
     */
    public String getLocalVpnDnsKey(int entryNumber){
        SharedPreferences sharedPreferences = getDnsPreferences();
        return sharedPreferences.getString("STAT_LOCAL_VPN_" + entryNumber + "_KEY", "");
    }

    /**
     * Returns zero to two servers in the order DNS_1, DNS_2, skipping empty values.
     */
    public List<String> getLocalVpnDns(int entryNumber) {
        SharedPreferences sharedPreferences = getDnsPreferences();

        List<String> dns_list = new ArrayList<>();

        String dns1 = sharedPreferences.getString("STAT_LOCAL_VPN_" + entryNumber + "_DNS_1", "");
        if (!TextUtils.isEmpty(dns1)) {
            dns_list.add(dns1);
        }

        String dns2 = sharedPreferences.getString("STAT_LOCAL_VPN_" + entryNumber + "_DNS_2", "");
        if (!TextUtils.isEmpty(dns2)) {
            dns_list.add(dns2);
        }

        return dns_list;
    }

    /**
     * Scans the slots flagged as Wi-Fi entries and returns the DNS of the first one whose key
     * equals ssid, ignoring case. Returns an empty list when none match. A null ssid throws
     * NullPointerException once a Wi-Fi slot is reached.
     */
    public List<String> getLocalVpnDnsWiFi(String ssid) {
        SharedPreferences sharedPreferences = getDnsPreferences();
        List<String> dns_list = new ArrayList<>();
        int nKeys = getLocalVpnKeyCount();
        for (int i = 0; i < nKeys; i++) {
            boolean isWifi = sharedPreferences.getBoolean("STAT_LOCAL_VPN_" + i + "_IS_WIFI_ENTRY", false);
            if (isWifi) {
                String key = sharedPreferences.getString("STAT_LOCAL_VPN_" + i + "_KEY", "");
                if (TextUtils.equals(key.toLowerCase(), ssid.toLowerCase())) {
                    return getLocalVpnDns(i);
                }
            }
        }
        return dns_list;
    }

    /**
     * Same scan as getLocalVpnDnsWiFi, over slots flagged as SIM entries, matching the key against
     * imsi.
     */
    public List<String> getLocalVpnDnsSim(String imsi) {
        SharedPreferences sharedPreferences = getDnsPreferences();
        List<String> dns_list = new ArrayList<>();
        int nKeys = getLocalVpnKeyCount();
        for (int i = 0; i < nKeys; i++) {
            boolean isSim = sharedPreferences.getBoolean("STAT_LOCAL_VPN_" + i + "_IS_SIM_ENTRY", false);
            if (isSim) {
                String key = sharedPreferences.getString("STAT_LOCAL_VPN_" + i + "_KEY", "");
                if (TextUtils.equals(key.toLowerCase(), imsi.toLowerCase())) {
                    return getLocalVpnDns(i);
                }
            }
        }
        return dns_list;
    }

    /**
     * The first slot flagged as default wins, and later default slots are never read. Returns an
     * empty list when no slot is flagged.
     */
    public List<String> getLocalVpnDefaults() {
        int nKeys = getLocalVpnKeyCount();
        for (int i=0; i <nKeys; i++) {
            if (isLocalVpnDnsDefault(i)) {
                return getLocalVpnDns(i);
            }
        }
        return new ArrayList<>();
    }

    /**
     * Bound for every slot loop; 0 when nothing has been saved.
     */
    public int getLocalVpnKeyCount() {
        SharedPreferences sharedPreferences = getDnsPreferences();
        return sharedPreferences.getInt("STAT_LOCAL_VPN_KEY_COUNT", 0);
    }

    public boolean isLocalVpnDnsSecure(int entryNumber) {
        SharedPreferences sharedPreferences = getDnsPreferences();
        return sharedPreferences.getBoolean("STAT_LOCAL_VPN_" + entryNumber + "_DNS_SECURITY", false);
    }

    public boolean isLocalVpnDnsDefault(int entryNumber) {
        SharedPreferences sharedPreferences = getDnsPreferences();
        return sharedPreferences.getBoolean("STAT_LOCAL_VPN_" + entryNumber + "_IS_DEFAULT_ENTRY", false);
    }

    /**
     * Any exception while reading, such as a null context with no custom preferences, returns
     * false instead of propagating.
     */
    public boolean isWifiVpnDnsEntry(int entryNumber) {
        try {
            SharedPreferences sharedPreferences = getDnsPreferences();
            return sharedPreferences.getBoolean("STAT_LOCAL_VPN_" + entryNumber + "_IS_WIFI_ENTRY", false);
        }catch (Exception e){
        }
        return false;
    }

}

package a5;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The network a VPN session is built for. Flags: 1 IPv4, 2 IPv6, 0x200 protected network, 0x400 a 10.x address. */
public class NetworkState {
    public int flags;
    public int type = -1;
    public String apnName;
    public final List<String> dnsServers = new ArrayList<>();

    /** True when every bit of mask is set. */
    public boolean hasFlag(int mask) {
        return (flags & mask) == mask;
    }

    @Override
    public String toString() {
        try {
            return new JSONObject().put("flags", flags).put("type", type).put("apnName", apnName == null ? JSONObject.NULL : apnName)
                    .put("dnsServers", new JSONArray(dnsServers)).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}

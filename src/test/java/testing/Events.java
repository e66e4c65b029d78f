/*
 * Implements both the auth and mediation listener interfaces, turning every callback into a text
 * line plus the JSONObject info it brought, or null. Tests wait on and compare these lines, count
 * them, filter them by prefix, and get an event's info through dataOf. Authenticated and renewed
 * callbacks also keep the account so tests can read its uid.
 */
package testing;

import com.dordenix.aether.plugin.auth.AetherAccount;
import com.dordenix.aether.plugin.auth.AuthService;
import com.dordenix.aether.plugin.mediation.MediationError;
import com.dordenix.aether.plugin.mediation.MediationService;
import com.dordenix.aether.plugin.mediation.RewardItem;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Records every auth and mediation callback as one line, e.g. "didStart level_end d-level-end". */
public class Events implements AuthService.Listener, MediationService.Listener {
    /**
     * lines and data are parallel: add appends to both, so an index in one matches the same event
     * in the other.
     */
    public final List<String> lines = new ArrayList<>();
    public final List<JSONObject> data = new ArrayList<>();
    /**
     * The last account from onAuthenticated or onAuthenticationRenewed; it stays null until one of
     * them is called.
     */
    public AetherAccount account;

    private void add(String line, JSONObject info) {
        lines.add(line);
        data.add(info);
    }

    public boolean has(String line) {
        return lines.contains(line);
    }

    public int count(String line) {
        int n = 0;
        // Only exact matches count, so "didPreload a" is not counted for "didPreload a_b".
        for (String l : lines) if (l.equals(line)) n++;
        return n;
    }

    public JSONObject dataOf(String line) {
        // lastIndexOf picks the most recent matching event; if the line is absent, the index is -1
        // and get throws IndexOutOfBoundsException.
        return data.get(lines.lastIndexOf(line));
    }

    private static String err(MediationError e) {
        // Errors are written as status|code|refId|msg; a null refId or message is printed as
        // "null".
        return e.getStatusCode() + "|" + e.getErrCode() + "|" + e.getRefId() + "|" + e.getMsg();
    }

    @Override
    public void onAuthenticated(AetherAccount account) {
        this.account = account;
        add("onAuthenticated", null);
    }

    @Override
    public void onAuthenticationRenewed(AetherAccount account) {
        this.account = account;
        add("onAuthenticationRenewed", null);
    }

    @Override
    public void onAuthenticationFailed(int status, long code, String refId, String msg) {
        add("onAuthenticationFailed " + status + "|" + code + "|" + refId + "|" + msg, null);
    }

    @Override
    public void onLinkIdentity() {
        add("onLinkIdentity", null);
    }

    @Override
    public void onLinkIdentityFailed(int status, long code, String refId, String msg) {
        add("onLinkIdentityFailed " + status + "|" + code + "|" + refId + "|" + msg, null);
    }

    @Override
    public void didChangeAvailability(Object sender, String id, JSONObject info, Boolean available) {
        add("didChangeAvailability " + id + " " + available, info);
    }

    @Override
    public void didClick(Object sender, String id, JSONObject info) {
        add("didClick " + id, info);
    }

    @Override
    public void didConfirmReward(Object sender, String id, JSONObject info, List<RewardItem> rewards) {
        StringBuilder r = new StringBuilder();
        // Each reward adds " type=qty", so an empty list leaves just "didConfirmReward id".
        for (RewardItem item : rewards) r.append(" ").append(item.getRewardType()).append("=").append(item.getRewardQty());
        add("didConfirmReward " + id + r, info);
    }

    @Override
    public void didFailReward(Object sender, String id, MediationError error) {
        add("didFailReward " + id + " " + err(error), null);
    }

    @Override
    public void didFailToInit(Object sender, MediationError error) {
        add("didFailToInit " + err(error), null);
    }

    @Override
    public void didFailToPreload(Object sender, String id, MediationError error) {
        add("didFailToPreload " + id + " " + err(error), null);
    }

    @Override
    public void didFailToStart(Object sender, String id, MediationError error) {
        add("didFailToStart " + id + " " + err(error), null);
    }

    @Override
    public void didPreload(Object sender, String id, JSONObject info) {
        add("didPreload " + id, info);
    }

    @Override
    public void didStart(Object sender, String id, JSONObject info) {
        add("didStart " + id, info);
    }

    @Override
    public void didStop(Object sender, String id, JSONObject info) {
        add("didStop " + id, info);
    }

    /** Lines that start with the prefix. */
    public List<String> startingWith(String prefix) {
        List<String> out = new ArrayList<>();
        // The lines are scanned in order, so the result keeps the order the events arrived in.
        for (String l : lines) if (l.startsWith(prefix)) out.add(l);
        return out;
    }
}

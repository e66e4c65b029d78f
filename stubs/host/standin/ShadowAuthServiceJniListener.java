// Stand-in for a native (C++) game's side of the JNI bridge: a Robolectric shadow that receives
// each native call of AuthServiceJniListener and logs it with its arguments.
package standin;

import com.dordenix.aethersdkbridgeandroid.AuthServiceJniListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(AuthServiceJniListener.class)
public class ShadowAuthServiceJniListener {
    /** Each native call as "name [arguments]". */
    public static final List<String> sCalls = new ArrayList<>();

    static void log(String name, Object... args) {
        String call = name + " " + Arrays.toString(args);
        System.out.println("[native] " + call);
        sCalls.add(call);
    }

    @Implementation
    protected void Aether_Auth_onAuthenticated(String acctJson) {
        log("Aether_Auth_onAuthenticated", acctJson);
    }

    @Implementation
    protected void Aether_Auth_onAuthenticationRenewed(String acctJson) {
        log("Aether_Auth_onAuthenticationRenewed", acctJson);
    }

    @Implementation
    protected void Aether_Auth_onAuthenticationFailed(int status, long errCode, String refId, String msg) {
        log("Aether_Auth_onAuthenticationFailed", status, errCode, refId, msg);
    }

    @Implementation
    protected void Aether_Auth_onLinkIdentity() {
        log("Aether_Auth_onLinkIdentity");
    }

    @Implementation
    protected void Aether_Auth_onLinkIdentityFailed(int status, long errCode, String refId, String msg) {
        log("Aether_Auth_onLinkIdentityFailed", status, errCode, refId, msg);
    }
}

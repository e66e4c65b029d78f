// Stand-in for a native (C++) game's side of the JNI bridge: a Robolectric shadow that receives
// each native call of MediationServiceJniListener and logs it with its arguments (in the same
// list as the auth calls, so a run reads them in order).
package standin;

import static standin.ShadowAuthServiceJniListener.log;

import com.dordenix.aethersdkbridgeandroid.MediationServiceJniListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediationServiceJniListener.class)
public class ShadowMediationServiceJniListener {
    @Implementation
    protected void Aether_Med_didPreload(String placementId, String info) {
        log("Aether_Med_didPreload", placementId, info);
    }

    @Implementation
    protected void Aether_Med_didFailToPreload(String placementId, int status, long errCode, String refId, String msg) {
        log("Aether_Med_didFailToPreload", placementId, status, errCode, refId, msg);
    }

    @Implementation
    protected void Aether_Med_didStart(String placementId, String info) {
        log("Aether_Med_didStart", placementId, info);
    }

    @Implementation
    protected void Aether_Med_didClick(String placementId, String info) {
        log("Aether_Med_didClick", placementId, info);
    }

    @Implementation
    protected void Aether_Med_didStop(String placementId, String info) {
        log("Aether_Med_didStop", placementId, info);
    }

    @Implementation
    protected void Aether_Med_didConfirmReward(String placementId, String info, String rewardList) {
        log("Aether_Med_didConfirmReward", placementId, info, rewardList);
    }

    @Implementation
    protected void Aether_Med_didFailReward(String placementId, int status, long errCode, String refId, String msg) {
        log("Aether_Med_didFailReward", placementId, status, errCode, refId, msg);
    }

    @Implementation
    protected void Aether_Med_didFailToStart(String placementId, int status, long errCode, String refId, String msg) {
        log("Aether_Med_didFailToStart", placementId, status, errCode, refId, msg);
    }

    @Implementation
    protected void Aether_Med_didChangeAvailability(String placementId, String info, boolean available) {
        log("Aether_Med_didChangeAvailability", placementId, info, available);
    }

    @Implementation
    protected void Aether_Med_didFailToInit(int status, long errCode, String refId, String msg) {
        log("Aether_Med_didFailToInit", status, errCode, refId, msg);
    }
}

/*
 * Static helpers shared by the listener classes. They hold the target object name that the
 * reflective listeners read before each dispatch, and they turn an account with its identities
 * into JSON text. They also parse JSON text and flatten a mediation error into a pipe-delimited
 * string. setGameObjectName must be called before events can reach the reflective listeners'
 * target, since those listeners send nothing while the name is null. serializeAccount builds its
 * identity list by calling identityToJson once per identity.
 */
package com.dordenix.aethersdkbridgeandroid;

import com.dordenix.aether.plugin.auth.AetherAccount;
import com.dordenix.aether.plugin.auth.AetherIdentity;
import com.dordenix.aether.plugin.auth.AetherIdentityType;
import com.dordenix.aether.plugin.mediation.MediationError;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AetherSDKBridge {

    /**
     * Process-wide state shared by every listener instance. It stays null until setGameObjectName
     * runs, and while it is null every reflective dispatch is skipped.
     */
    private static String sGameObjectName = null;

    // ----------------------------------------------
    // setGameObjectName
    // ----------------------------------------------
    public static void setGameObjectName(String n){
        sGameObjectName = n;
    }

    // ----------------------------------------------
    // getGameObjectName
    // ----------------------------------------------
    public static String getGameObjectName(){
        return sGameObjectName;
    }

    // ----------------------------------------------
    // identityToJson
    // ----------------------------------------------
    private static JSONObject identityToJson(AetherIdentity ident){

        // A null type makes the enum switch throw NullPointerException, which is not caught here.
        // A type outside the four cases falls through to the final return null, and
        // serializeAccount then leaves that identity out.
        AetherIdentityType t = ident.getType();
        JSONObject obj = new JSONObject();
        try {
            switch(t){
                case MASTER:
                    // Only MASTER identities omit a secret field. USERPW stores its token under
                    // "pw", while FACEBOOK and CUSTOM store it under "token".
                    obj.put("idType", "uid");
                    obj.put("uid", ident.getId());
                    return obj;
                case USERPW:
                    obj.put("idType", "pw");
                    obj.put("uid", ident.getId());
                    obj.put("pw", ident.getToken());
                    return obj;
                case FACEBOOK:
                    obj.put("idType", "fb");
                    obj.put("uid", ident.getId());
                    obj.put("token", ident.getToken());
                    return obj;
                case CUSTOM:
                    obj.put("idType", "custom");
                    obj.put("uid", ident.getId());
                    obj.put("token", ident.getToken());
                    return obj;
            }
        } catch (JSONException e) {
            // On a JSONException the partly built object is dropped, and the method returns null
            // like an unmatched type.
            e.printStackTrace();
        }

        return null;

    }

    /**
     * A null input returns null without parsing. Malformed text prints the stack trace and also
     * returns null, so callers cannot tell the two cases apart.
     */
    public static JSONObject stringToJSONObject(String jsonStr){
        if(jsonStr == null)
            return null;

        try {
            return new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    // ----------------------------------------------
    // serializeAccount
    // ----------------------------------------------
    public static String serializeAccount(AetherAccount acct){

        try {
            JSONObject acctJSON = new JSONObject();
            // Produces text such as {"uid":"u1","ids":[{"idType":"fb","uid":"f9","token":"t"}]}.
            // An account with no identities gives "ids":[].
            acctJSON.put("uid", acct.getUID());

            List<AetherIdentity> identities = acct.getIdentities();
            JSONArray identList = new JSONArray();
            for(AetherIdentity ident : identities){
                JSONObject identJson = identityToJson(ident);
                // Identities that identityToJson could not convert are skipped, so the array can
                // be shorter than the identity list.
                if(identJson != null)
                    identList.put(identJson);
            }
            acctJSON.put("ids", identList);

            return acctJSON.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            // Any JSON failure discards the whole account and yields null, not a partial string.
            return null;
        }

    }


    // ----------------------------------------------
    // packMediationError
    // ----------------------------------------------
    public static String packMediationError(MediationError err) {
        // Null refId and msg become empty strings, so the result always has exactly four fields
        // separated by three pipes. For example, status 2, errCode 1003, refId null and msg
        // "timeout" give "2|1003||timeout". The result is never null.
        String errStr = "";

        String refId = err.getRefId();
        if (refId == null)
            refId = "";

        String msg = err.getMsg();
        if (msg == null)
            msg = "";

        errStr += Integer.toString(err.getStatusCode()) + "|";
        errStr += Long.toString(err.getErrCode()) + "|";
        errStr += refId + "|";
        errStr += msg;

        return errStr;
    }

}

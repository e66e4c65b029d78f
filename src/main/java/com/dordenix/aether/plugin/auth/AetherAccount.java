/*
 * Holds a user's uid, session token and linked identities. Login state is worked out from the
 * token's expiry.
 */
package com.dordenix.aether.plugin.auth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AetherAccount {
    private AetherToken mToken;
    private String mUID;

    private List<AetherIdentity> mIdentities = new ArrayList<AetherIdentity>();

    public String getUID() {
        return mUID;
    }
    public void setUID(String uid) {
        mUID = uid;
    }

    public AetherToken getToken() {
        return mToken;
    }
    public void setToken(AetherToken tk) {
        mToken = tk;
    }

    /**
     * Logged in only while a token is present and not past its expiry; the result is a boxed
     * Boolean.
     */
    public Boolean isLoggedIn() {
        return (mToken != null && !mToken.isExpired());
    }

    /**
     * Any stored identity with the same type and id is removed first, so linking again replaces
     * the old entry instead of duplicating it. The new one goes at the end.
     */
    public void addIdentity(AetherIdentity ident) {
        for (Iterator<AetherIdentity> itr = mIdentities.iterator(); itr.hasNext();) {
            AetherIdentity i = itr.next();
            if (i.getType() == ident.getType() && i.getId().equals(ident.getId())) {
                itr.remove();
            }
        }
        mIdentities.add(ident);
    }

    /**
     * A read-only view, so callers must use addIdentity to make changes.
     */
    public List<AetherIdentity> getIdentities() {
        if (mIdentities != null) {
            return Collections.unmodifiableList(mIdentities);
        }
        return Collections.emptyList();
    }
}

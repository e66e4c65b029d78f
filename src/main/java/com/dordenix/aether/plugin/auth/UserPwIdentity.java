/*
 * A user-name and password identity, with the password kept in the token slot.
 */
package com.dordenix.aether.plugin.auth;

public class UserPwIdentity extends AetherIdentity {
    @Override
    public AetherIdentityType getType() {
        return AetherIdentityType.USERPW;
    }

    public UserPwIdentity(String user, String pw) {
        this.setId(user);
        this.setToken(pw);
    }
}

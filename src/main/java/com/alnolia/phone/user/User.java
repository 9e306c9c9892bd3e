/*
 * Holds a logged-in user's details, decoded from member JSON by AccountManager.
 */
package com.alnolia.phone.user;

/**
 * 用户信息。
 * <p>
 */
public class User {

    public String id;
    public String username;
    public String nickName;
    public String avatar;
    public String sessionId;
    public String jumpKey;
}

/*
 * Stand-in for the generated io.realm.FollowDetailsRealmProxyInterface of Realm's annotation processor
 * (the native core has no Linux build): the field accessors that FollowDetails implements.
 */
package io.realm;

public interface FollowDetailsRealmProxyInterface {
    String realmGet$from();
    void realmSet$from(String value);
    String realmGet$to();
    void realmSet$to(String value);
    String realmGet$sub();
    void realmSet$sub(String value);
    String realmGet$desc();
    void realmSet$desc(String value);
    String realmGet$status_id();
    void realmSet$status_id(String value);
    String realmGet$time();
    void realmSet$time(String value);
    String realmGet$icon();
    void realmSet$icon(String value);
    String realmGet$mimetype();
    void realmSet$mimetype(String value);
    Boolean realmGet$sync();
    void realmSet$sync(Boolean value);
    Boolean realmGet$blocked();
    void realmSet$blocked(Boolean value);
    boolean realmGet$selection();
    void realmSet$selection(boolean value);
}

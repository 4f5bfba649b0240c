/*
 * Stand-in for Realm's io.realm.internal.RealmObjectProxy (the native core has no Linux build): the
 * interface of a generated managed subclass. The in-memory store keeps the models themselves, so no
 * object implements it; FollowDetails tests for it in its constructor.
 */
package io.realm.internal;

public interface RealmObjectProxy {

    /**
     * Binds a managed object to its Realm before its constructor sets defaults.
     */
    void realm$injectObjectContext();
}

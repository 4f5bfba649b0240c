/*
 * Stand-in for Realm's io.realm.RealmObject (the native core has no Linux build): the base of the app's
 * models. The in-memory store holds the model objects themselves and marks the ones it deletes.
 */
package io.realm;

public abstract class RealmObject {

    /**
     * Set when the store deletes the object (cleared again if that transaction is cancelled).
     */
    boolean deleted;

    /**
     * False once the object has been deleted from its Realm; an object never stored is valid.
     */
    public final boolean isValid() {
        return !deleted;
    }
}

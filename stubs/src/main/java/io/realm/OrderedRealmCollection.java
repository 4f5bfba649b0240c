/*
 * Stand-in for Realm's io.realm.OrderedRealmCollection (the native core has no Linux build): a list of
 * stored objects that can tell whether it may still be read.
 */
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {

    /**
     * False once the Realm the collection came from is closed.
     */
    boolean isValid();
}

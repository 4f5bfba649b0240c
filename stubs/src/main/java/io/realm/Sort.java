/*
 * Stand-in for Realm's io.realm.Sort (the native core has no Linux build): the order of a sorted query.
 */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}

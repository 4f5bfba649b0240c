/*
 * Stand-in for Realm's io.realm.RealmResults (the native core has no Linux build): the live result of
 * a query on the in-memory store. It runs its query again whenever the store has changed since it last
 * looked (every add, delete and commit, and always during a write transaction), so it follows the
 * stored objects the way Realm's results do.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final RealmQuery.Condition where;
    private final Field sortField;
    private final Sort sortOrder;
    private List<E> rows;
    private int version;

    RealmResults(Realm realm, Class<E> clazz, RealmQuery.Condition where, Field sortField, Sort sortOrder) {
        this.realm = realm;
        this.clazz = clazz;
        this.where = where;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public boolean isValid() {
        return !realm.isClosed();
    }

    /**
     * Deletes every object of the result from the store; true when there was any.
     */
    public boolean deleteAllFromRealm() {
        realm.checkInTransaction();
        List<E> objects = rows();
        realm.store.remove(clazz, objects);
        return !objects.isEmpty();
    }

    private List<E> rows() {
        realm.checkOpen();
        Realm.Store store = realm.store;
        synchronized (store) {
            if (rows == null || version != store.version || store.writeLock.isLocked()) {
                List<E> found = new ArrayList<E>();
                for (RealmObject object : store.table(clazz)) {
                    if (where.matches(object)) {
                        found.add(clazz.cast(object));
                    }
                }
                if (sortField != null) {
                    Collections.sort(found, new Comparator<E>() {
                        @Override
                        @SuppressWarnings({"unchecked", "rawtypes"})
                        public int compare(E a, E b) {
                            Comparable x = (Comparable) Realm.read(sortField, a);
                            Comparable y = (Comparable) Realm.read(sortField, b);
                            int order = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
                            return sortOrder == Sort.DESCENDING ? -order : order;
                        }
                    });
                }
                rows = found;
                version = store.version;
            }
            return rows;
        }
    }
}

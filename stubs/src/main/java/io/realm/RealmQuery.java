/*
 * Stand-in for Realm's io.realm.RealmQuery (the native core has no Linux build): conditions on model
 * fields, read by reflection, over the objects of one class in the in-memory store. Conditions are
 * joined by AND; or() joins the next one by OR (AND binds tighter); beginGroup/endGroup bracket them.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final Deque<Group> groups = new ArrayDeque<Group>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        groups.push(new Group());
    }

    public RealmQuery<E> equalTo(String fieldName, final Object value) {
        // Only a field declared on the model or its superclasses can be named here, so a dotted
        // path through a linked object fails as an invalid name, unlike Realm, which queries such
        // link paths.
        final Field field = Realm.modelField(clazz, fieldName);
        groups.peek().add(new Condition() {
            @Override
            boolean matches(RealmObject object) {
                Object stored = Realm.read(field, object);
                return value == null ? stored == null : value.equals(stored);
            }
        });
        return this;
    }

    /**
     * Case-sensitive substring match on a String field.
     */
    public RealmQuery<E> contains(String fieldName, final String value) {
        final Field field = Realm.modelField(clazz, fieldName);
        if (field.getType() != String.class) {
            throw new IllegalArgumentException("Field '" + fieldName + "' is not a String");
        }
        groups.peek().add(new Condition() {
            @Override
            boolean matches(RealmObject object) {
                String stored = (String) Realm.read(field, object);
                return stored != null && value != null && stored.contains(value);
            }
        });
        return this;
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) {
            throw new IllegalStateException("endGroup() without a matching beginGroup()");
        }
        Group group = groups.pop().closed();
        groups.peek().add(group);
        return this;
    }

    public RealmQuery<E> or() {
        Group group = groups.peek();
        if (group.last().isEmpty()) {
            throw new IllegalStateException("Missing left-hand side of OR");
        }
        group.branches.add(new ArrayList<Condition>());
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<E>(realm, clazz, whole(), null, Sort.ASCENDING);
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        return new RealmResults<E>(realm, clazz, whole(), Realm.modelField(clazz, fieldName), sortOrder);
    }

    private Group whole() {
        realm.checkOpen();
        if (groups.size() > 1) {
            throw new IllegalStateException("Missing endGroup()");
        }
        return groups.peek().closed();
    }

    abstract static class Condition {
        abstract boolean matches(RealmObject object);
    }

    /**
     * OR over branches, each an AND of conditions; an empty group matches every object.
     */
    private static final class Group extends Condition {
        final List<List<Condition>> branches = new ArrayList<List<Condition>>();

        Group() {
            branches.add(new ArrayList<Condition>());
        }

        List<Condition> last() {
            return branches.get(branches.size() - 1);
        }

        void add(Condition condition) {
            last().add(condition);
        }

        Group closed() {
            if (branches.size() > 1 && last().isEmpty()) {
                throw new IllegalStateException("Missing right-hand side of OR");
            }
            return this;
        }

        @Override
        boolean matches(RealmObject object) {
            for (List<Condition> branch : branches) {
                boolean all = true;
                for (Condition condition : branch) {
                    if (!condition.matches(object)) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    return true;
                }
            }
            return false;
        }
    }
}

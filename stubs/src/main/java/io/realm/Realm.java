/*
 * Stand-in for Realm's io.realm.Realm (the native core has no Linux build): an in-memory object store,
 * one per configuration name for the whole process, that really stores, queries, sorts and deletes the
 * app's model objects (plain RealmObject subclasses, held as they are). Writes happen between
 * beginTransaction and commitTransaction, one thread at a time; a cancelled transaction takes back the
 * objects it added or deleted. executeTransactionAsync runs the transaction at once on the calling
 * thread (the store is in memory, so there is no disk work to move off it) and, as Realm does, delivers
 * onSuccess or onError later through the calling thread's Looper.
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {
    private static final Map<String, Store> STORES = new HashMap<String, Store>();
    private static RealmConfiguration defaultConfiguration;

    final Store store;
    private boolean closed;
    private boolean inTransaction;

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    private Realm(Store store) {
        this.store = store;
    }

    /**
     * Makes the default configuration ready; one set through setDefaultConfiguration stays.
     */
    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    /**
     * A new instance over the store of the default configuration; each instance is closed on its own.
     */
    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init(Context) before calling this method.");
        }
        Store store = STORES.get(defaultConfiguration.name);
        if (store == null) {
            store = new Store();
            STORES.put(defaultConfiguration.name, store);
        }
        return new Realm(store);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<E>(this, clazz);
    }

    public void beginTransaction() {
        checkOpen();
        if (inTransaction || store.writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("A write transaction is already open on this thread.");
        }
        store.writeLock.lock();
        synchronized (store) {
            store.before = new HashMap<Class<?>, List<RealmObject>>();
            for (Map.Entry<Class<?>, List<RealmObject>> table : store.tables.entrySet()) {
                store.before.put(table.getKey(), new ArrayList<RealmObject>(table.getValue()));
            }
        }
        inTransaction = true;
    }

    public void commitTransaction() {
        checkInTransaction();
        synchronized (store) {
            store.before = null;
            store.version++;
        }
        endTransaction();
    }

    /**
     * Puts back the objects that were stored when the transaction began; field values written in it
     * stay as they are.
     */
    public void cancelTransaction() {
        checkInTransaction();
        synchronized (store) {
            for (List<RealmObject> table : store.tables.values()) {
                for (RealmObject object : table) {
                    object.deleted = true;
                }
            }
            store.tables.clear();
            store.tables.putAll(store.before);
            for (List<RealmObject> table : store.tables.values()) {
                for (RealmObject object : table) {
                    object.deleted = false;
                }
            }
            store.before = null;
            store.version++;
        }
        endTransaction();
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    /**
     * Returns nothing in this stub, where Realm's executeTransactionAsync returns a RealmAsyncTask
     * that can cancel the pending transaction.
     */
    public void executeTransactionAsync(Transaction transaction, final Transaction.OnSuccess onSuccess,
                                        final Transaction.OnError onError) {
        checkOpen();
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        Looper looper = Looper.myLooper();
        if (looper == null && (onSuccess != null || onError != null)) {
            throw new IllegalStateException("Callbacks need a thread with a Looper.");
        }
        Realm worker = new Realm(store);
        Throwable failure = null;
        worker.beginTransaction();
        try {
            transaction.execute(worker);
            worker.commitTransaction();
        } catch (Throwable e) {
            if (worker.inTransaction) {
                worker.cancelTransaction();
            }
            failure = e;
        } finally {
            worker.close();
        }
        if (looper == null) {
            return;
        }
        final Throwable error = failure;
        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    if (onSuccess != null) {
                        onSuccess.onSuccess();
                    }
                } else if (onError != null) {
                    onError.onError(error);
                }
            }
        });
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkInTransaction();
        E object = newObject(clazz);
        store.add(object);
        return object;
    }

    /**
     * Each JSON object fills the model fields named by its keys. With a @PrimaryKey field, an
     * object whose key equals the JSON one is updated; otherwise a new object is stored.
     */
    public <E extends RealmObject> void createOrUpdateAllFromJson(Class<E> clazz, JSONArray json) {
        checkInTransaction();
        List<Field> fields = modelFields(clazz);
        Field key = null;
        for (Field field : fields) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                key = field;
            }
        }
        try {
            for (int i = 0; i < json.length(); i++) {
                JSONObject item = json.getJSONObject(i);
                RealmObject object = null;
                if (key != null && item.has(key.getName())) {
                    object = store.find(clazz, key, jsonValue(item, key));
                }
                if (object == null) {
                    object = newObject(clazz);
                    store.add(object);
                }
                for (Field field : fields) {
                    if (item.has(field.getName())) {
                        field.set(object, jsonValue(item, field));
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Could not read " + clazz.getSimpleName() + " from JSON", e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public void close() {
        if (inTransaction) {
            cancelTransaction();
        }
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed.");
        }
    }

    void checkInTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private void endTransaction() {
        inTransaction = false;
        store.writeLock.unlock();
    }

    private static <E extends RealmObject> E newObject(Class<E> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz.getName() + " needs a no-argument constructor", e);
        }
    }

    private static Object jsonValue(JSONObject item, Field field) throws JSONException {
        String name = field.getName();
        Class<?> type = field.getType();
        if (item.isNull(name)) {
            return null;
        } else if (type == String.class) {
            return item.getString(name);
        } else if (type == Integer.class || type == int.class) {
            return item.getInt(name);
        } else if (type == Long.class || type == long.class) {
            return item.getLong(name);
        } else if (type == Boolean.class || type == boolean.class) {
            return item.getBoolean(name);
        } else if (type == Double.class || type == double.class) {
            return item.getDouble(name);
        } else if (type == Float.class || type == float.class) {
            return (float) item.getDouble(name);
        }
        // Only strings, booleans and the boxed or primitive number types can be read in this stub;
        // Realm also fills Date, byte[], linked-object and list fields from JSON, where this
        // throws.
        throw new IllegalArgumentException("Field " + name + " of type " + type.getName() + " cannot be read from JSON");
    }

    /**
     * The stored fields of a model: its own and its superclasses' up to RealmObject, without static
     * or transient ones.
     */
    static List<Field> modelFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Fields marked with Realm's @Ignore annotation are still kept and queried here,
                // unlike Realm, which leaves them out of the schema; only static and transient
                // fields are skipped.
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static Field modelField(Class<?> clazz, String name) {
        for (Field field : modelFields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid field name '" + name + "' in " + clazz.getSimpleName());
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The objects of one configuration, by model class in insertion order; version changes with every
     * add, delete and commit, so live results know when to query again.
     */
    static final class Store {
        final Map<Class<?>, List<RealmObject>> tables = new HashMap<Class<?>, List<RealmObject>>();
        final ReentrantLock writeLock = new ReentrantLock();
        Map<Class<?>, List<RealmObject>> before;
        int version;

        synchronized List<RealmObject> table(Class<?> clazz) {
            List<RealmObject> table = tables.get(clazz);
            if (table == null) {
                table = new ArrayList<RealmObject>();
                tables.put(clazz, table);
            }
            return table;
        }

        synchronized void add(RealmObject object) {
            table(object.getClass()).add(object);
            version++;
        }

        synchronized void remove(Class<?> clazz, List<? extends RealmObject> objects) {
            List<RealmObject> table = table(clazz);
            for (RealmObject object : objects) {
                for (int i = 0; i < table.size(); i++) {
                    if (table.get(i) == object) {
                        table.remove(i);
                        object.deleted = true;
                        break;
                    }
                }
            }
            version++;
        }

        synchronized RealmObject find(Class<?> clazz, Field key, Object value) {
            for (RealmObject object : table(clazz)) {
                Object stored = read(key, object);
                if (value == null ? stored == null : value.equals(stored)) {
                    return object;
                }
            }
            return null;
        }
    }
}

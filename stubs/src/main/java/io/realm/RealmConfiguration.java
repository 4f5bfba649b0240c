/*
 * Stand-in for Realm's io.realm.RealmConfiguration (the native core has no Linux build): names the
 * in-memory store that Realm instances of this configuration share within the process.
 */
package io.realm;

public class RealmConfiguration {
    private static final String DEFAULT_NAME = "default.realm";

    final String name;
    /**
     * Kept as asked; the in-memory store is created with the current models every run, so it never
     * holds an older schema to migrate or delete.
     */
    final boolean deleteRealmIfMigrationNeeded;

    RealmConfiguration(String name, boolean deleteRealmIfMigrationNeeded) {
        this.name = name;
        this.deleteRealmIfMigrationNeeded = deleteRealmIfMigrationNeeded;
    }

    public static class Builder {
        private boolean deleteRealmIfMigrationNeeded;

        public Builder deleteRealmIfMigrationNeeded() {
            deleteRealmIfMigrationNeeded = true;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(DEFAULT_NAME, deleteRealmIfMigrationNeeded);
        }
    }
}

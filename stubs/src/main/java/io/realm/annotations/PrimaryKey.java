/*
 * Stand-in for Realm's io.realm.annotations.PrimaryKey (the native core has no Linux build): marks the
 * model field whose value identifies an object, so createOrUpdateAllFromJson updates instead of appending.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}

// Stand-in for Realm's io.realm.annotations.PrimaryKey (Realm is not served here). Kept at run
// time, because the stand-in store finds the key field by reflection.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marker with no elements that can only be placed on fields;
 * Field.isAnnotationPresent(PrimaryKey.class) detects it because it is retained at run time.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}

/* Stand-in for xUtils 2's @Id annotation (com.lidroid.xutils), which no registry serves: marks
 * the primary-key field; column() overrides its column name. */
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Id {
    String column() default "";
}

/* Stand-in for xUtils 2's @Table annotation (com.lidroid.xutils), which no registry serves:
 * names an entity's table (default: the class's simple name) and an optional SQL statement run
 * once right after the table is created. */
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    String name() default "";

    String execAfterTableCreated() default "";
}

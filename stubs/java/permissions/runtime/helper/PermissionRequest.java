/*
 * Stand-in for the permission helper's annotation: marks the method to run again once every
 * permission of the request code given as value is granted (see PermissionHelper).
 */
package permissions.runtime.helper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PermissionRequest {
    int value();
}

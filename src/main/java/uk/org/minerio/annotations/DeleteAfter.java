/*
 * Declares a documented annotation that takes one required string value.
 */
package uk.org.minerio.annotations;

import java.lang.annotation.Documented;

@Documented
public @interface DeleteAfter {
    String value();
}

/*
 * Stand-in for the host platform (kd.sdk.*): marks a class the platform's SDK has deprecated.
 */
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SdkDeprecated {
}

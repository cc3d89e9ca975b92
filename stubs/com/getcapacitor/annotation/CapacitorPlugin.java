// Stand-in for Capacitor's runtime (com.getcapacitor), which no registry here serves compiled:
// only what the plugins call, written from those callers.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names a plugin class as the web page knows it. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    /**
     * Required here, unlike Capacitor's, whose name has a default.
     */
    String name();
}

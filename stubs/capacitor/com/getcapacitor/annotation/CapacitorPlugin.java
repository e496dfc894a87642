// Stand-in for Capacitor's annotation (Capacitor's Android library does not build here): the name
// the page calls the plugin by.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
    String name();
}

// Stand-in for Capacitor's annotation (Capacitor's Android library does not build here): marks the
// plugin methods that the page may call.
package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PluginMethod {
}

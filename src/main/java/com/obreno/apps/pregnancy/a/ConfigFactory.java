/*
 * Creates the single AppHost the app uses and caches it. The object is built reflectively from a
 * fixed class name on the first getInstance call, and the same object is returned afterwards.
 */
package com.obreno.apps.pregnancy.a;

import java.lang.reflect.Constructor;

public class ConfigFactory {

    private static AppHost instance;

    public static AppHost getInstance() {
        if(instance == null) {
            try {
                // The host implementation is looked up by its class name
                Class<?> hostClass = Class.forName("com.obreno.apps.pregnancy.a.e");
                // Takes the first public constructor and calls it with no arguments, so the host
                // class must expose a public no-argument constructor.
                Constructor<?> constructor = hostClass.getConstructors()[0];
                instance = (AppHost) constructor.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("Failed to create config factory", e);
            }
        }
        return instance;
    }
}

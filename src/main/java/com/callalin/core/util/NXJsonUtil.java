/*
 * Turns objects into JSON text and back through one shared Gson instance; fromObject returns a
 * plain Object that the caller casts to the given type.
 */
package com.callalin.core.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class NXJsonUtil {
    private static final Gson gson = new Gson();

    public static String toJsonString(Object object) {
        return gson.toJson(object);
    }

    public static Object fromObject(String json, Type type) {
        return gson.fromJson(json, type);
    }
}

package com.obreno.apps.pregnancy.service;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Implementations may throw IOException, and callers must handle it.
 */
public interface JsonStringConverter {
    /**
     * Converts the JSON object to a String.
     */
    String convertToString(JSONObject jsonObject) throws IOException;
}

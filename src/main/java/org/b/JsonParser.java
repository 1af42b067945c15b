/*
 * Parses a JSON string with org.json; getString(key, default) returns the default when the key is
 * absent.
 */
package org.b;

import org.json.JSONObject;

public class JsonParser extends JSONObject {

    public JsonParser(String json) {
        super(json);
    }

    public String getString(String key, String defaultValue) {
        return optString(key, defaultValue);
    }
}

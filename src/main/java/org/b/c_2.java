package org.b;

import org.json.JSONObject;

public class c_2 extends JSONObject {

    public c_2() {
    }

    public c_2(String json) {
        super(json);
    }

    public String a_5(String key) {
        return getString(key);
    }

    public boolean a(String key) {
        return getBoolean(key);
    }

    public boolean b_5(String key) {
        return optBoolean(key);
    }

    public Number a_6(String key) {
        return optNumber(key);
    }

    public void a(String key, Object value) {
        put(key, value);
    }
}

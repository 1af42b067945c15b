package org.b;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class a_2 {

    public final List<Object> a = new ArrayList<>();

    public a_2() {
    }

    public a_2(String json) {
        for (Object value : new JSONArray(json)) {
            a.add(new c_2(value.toString()));
        }
    }

    public c_2 a_5(int index) {
        return (c_2) a.get(index);
    }

    public void a(Object value) {
        a.add(value);
    }

    @Override
    public String toString() {
        return new JSONArray(a).toString();
    }
}

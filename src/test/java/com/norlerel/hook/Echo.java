package com.norlerel.hook;

import java.util.Map;

/** A test hook: answers with its parameters, or fails. */
public class Echo {
    public static Object echo(Map params) {
        return params;
    }

    public static Object fail(Map params) {
        throw new IllegalStateException("no " + params.get("k"));
    }
}

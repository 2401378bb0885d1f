/*
 * Subclasses turn a request body into string key-value pairs.
 */
package com.dalvorio.sdk.http.base;

import java.util.Map;

public abstract class BaseBody {
    public abstract Map<String, String> toMap();
}

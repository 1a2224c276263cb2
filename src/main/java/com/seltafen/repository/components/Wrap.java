package com.seltafen.repository.components;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * A stored document with its id and remote path. Declared in Java so that callers may use both
 * wrap.remotePath and wrap.getRemotePath().
 */
public interface Wrap extends Serializable {
    String getId();

    String getRemotePath();

    JSONObject toJSON();

    HashMap<String, ?> toHashMap();

    Object toDataObject();
}

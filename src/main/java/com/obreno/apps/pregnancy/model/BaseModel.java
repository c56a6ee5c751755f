/*
 * Gives every model a string identity, a random UUID unless a plist supplies one, and writes it as
 * the first entry of each subclass's plist. Equality and hashing rest on that identity alone.
 */
package com.obreno.apps.pregnancy.model;

import com.dd.plist.NSDictionary;
import com.obreno.apps.pregnancy.util.JsonFields;

import java.io.Serializable;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseModel implements Serializable {

    private String guid;

    protected BaseModel() {
        guid = UUID.randomUUID().toString();
    }

    /**
     * A plist without a guid key still gets a usable identity, because a missing guid is replaced
     * by a fresh random one.
     */
    protected BaseModel(NSDictionary plist) {
        guid = new JsonFields(plist).getString(JsonKey.guid);
        if (guid == null)
            guid = UUID.randomUUID().toString();
    }

    public NSDictionary toPlist() {
        NSDictionary dict = new NSDictionary();
        // An empty guid is replaced here, so the stored identity can change on the first save.
        if (StringUtils.isEmpty(guid))
            guid = UUID.randomUUID().toString();
        dict.put(JsonKey.guid, guid);
        return dict;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (this == o) return true;
        if (!(o instanceof BaseModel)) return false;

        BaseModel that = (BaseModel) o;

        return guid != null && that.guid != null
                && guid.equals(that.guid);
    }

    @Override
    public int hashCode() {
         return guid.hashCode();
    }

    public class JsonKey {
        public static final String guid = "guid";

    }
}

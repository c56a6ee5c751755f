/*
 * Models a to-do entry with text, notes, a completed flag and analytics labels, stored as a plist
 * dictionary through BaseModel. Items made from tips carry the tip id as sourceId. When sourceId
 * is set it decides equality and hashing, so two items from the same tip match even with different
 * guids. Items without a sourceId fall back to the guid.
 */
package com.obreno.apps.pregnancy.model;

import com.dd.plist.NSDictionary;
import com.obreno.apps.pregnancy.util.JsonFields;

import java.io.Serializable;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class TodoItem extends BaseModel implements Serializable {
    /**
     * The analytics fields start as "Unknown" and keep that value unless a plist or tip supplies a
     * non-empty one.
     */
    private String todo, notes, sourceId, analyticsCategory = "Unknown", analyticsId = "Unknown", label;
    private boolean completed;


    public TodoItem() {
    }

    public TodoItem(NSDictionary plist) {
        super(plist);
        JsonFields fields = new JsonFields(plist);
        todo = fields.getString(JsonKey.todo);
        notes = fields.getString(JsonKey.notes);
        // An absent or null completed value loads as false.
        completed = BooleanUtils.isTrue(fields.getBoolean(JsonKey.completed));
        sourceId = fields.getString(JsonKey.sourceID);
        String ac = fields.getString(JsonKey.analyticsCategory);
        if (!StringUtils.isEmpty(ac))
            analyticsCategory = ac;
        String ai = fields.getString(JsonKey.analyticsId);
        if (!StringUtils.isEmpty(ai))
            analyticsId = ai;
    }

    public TodoItem(String tipId, String tipTodo, String tipAnalyticsCategory, String tipAnalyticsId) {
        this.sourceId = tipId;
        this.todo = tipTodo;
        this.analyticsCategory = tipAnalyticsCategory;
        this.analyticsId = tipAnalyticsId;
    }

    @Override
    public boolean equals(Object o) {
        // Items without a sourceId compare by guid, as BaseModel does.
        if (sourceId == null)
            return super.equals(o);

        if (this == o) return true;
        if (!(o instanceof TodoItem)) return false;

        TodoItem todoItem = (TodoItem) o;

        return sourceId.equals(todoItem.sourceId);
    }

    @Override
    public int hashCode() {
        // The guid hash is computed first but is replaced by the sourceId hash whenever one
        // exists, which matches equals.
        int result = super.hashCode();
        if (sourceId != null)
            result = sourceId.hashCode();
        return result;

    }

    public NSDictionary toPlist() {
        NSDictionary dict = super.toPlist();
        dict.put(JsonKey.todo, todo);
        if (completed)
            dict.put(JsonKey.completed, true);
        if (!StringUtils.isEmpty(notes))
            dict.put(JsonKey.notes, notes);
        if (!StringUtils.isEmpty(sourceId))
            dict.put(JsonKey.sourceID, sourceId);
        // Empty analytics values are omitted and load back as "Unknown".
        if (!StringUtils.isEmpty(analyticsCategory))
            dict.put(JsonKey.analyticsCategory, analyticsCategory);
        if (!StringUtils.isEmpty(analyticsId))
            dict.put(JsonKey.analyticsId, analyticsId);
        return dict;
    }

    public String getTodo() {
        return todo;
    }

    public void setTodo(String todo) {
        this.todo = todo;
    }

    /**
     * These package-private setters let only classes in the model package change the label and the
     * analytics fields.
     */
    void setLabel(String label) {
        this.label = label;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getAnalyticsCategory() {
        return analyticsCategory;
    }

    void setAnalyticsCategory(String analyticsCategory) {
        this.analyticsCategory = analyticsCategory;
    }

    public String getAnalyticsId() {
        return analyticsId;
    }

    void setAnalyticsId(String analyticsId) {
        this.analyticsId = analyticsId;
    }

    public static class JsonKey {
        public static final String todo = "todo";
        public static final String notes = "notes";
        public static final String completed = "completed";
        public static final String sourceID = "sourceID";
        public static final String analyticsCategory = "analyticsCategory";
        public static final String analyticsId = "analyticsId";

    }

}

/*
 * Reads pregnancy tips into sparse arrays indexed by week, from a plist dictionary keyed by week
 * number in which each week holds an array of tip dictionaries. load fills the static tipsByWeek
 * once, reversing each week's order. getTipsForWeek reads from it and hides the leading tips of
 * the current week by day. parse builds a separate map that skips promotion entries and, when
 * asked, caches it for getCachedTips. toTodoItem turns a matching tip into a to-do item.
 */
package com.obreno.apps.pregnancy.model;

import android.util.SparseArray;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.obreno.apps.pregnancy.util.JsonFields;
import com.obreno.apps.pregnancy.util.PregnancyCalendar;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class Tip implements Serializable {

    /**
     * Filled only by parse with useCache true, and kept separate from tipsByWeek, which load
     * fills.
     */
    private static SparseArray<List<Tip>> cachedTipsByWeek = new SparseArray<List<Tip>>();
    private static SparseArray<List<Tip>> tipsByWeek = new SparseArray<List<Tip>>();
    private String tipId, title, content;
    private String todoContent;
    private Boolean todo, mdVisit;
    private String detailUrl;

    private Tip(JsonFields fields) {
        tipId = fields.getString(JsonKeys.tipID);
        title = fields.getString(JsonKeys.title);
        content = fields.getString(JsonKeys.content);
        todoContent = fields.getString(JsonKeys.todoContent);
        todo = fields.getBoolean(JsonKeys.todo);
        mdVisit = fields.getBoolean(JsonKeys.mdVisit);
        detailUrl = fields.getString(JsonKeys.detailURL);
    }

    public TodoItem toTodoItem(Tip other) {
        // Only a tip whose id equals the other tip's id and that has to-do text yields an item.
        // Otherwise the result is null.
        if (StringUtils.equals(tipId, other.tipId) && todoContent != null) {

            String analyticsCategory = getTodo() ? "DoctorSaysToDo": "DoctorSaysQuestion";
            return new TodoItem(tipId, todoContent, analyticsCategory, getTipId());
        }
        return null;
    }

    public static SparseArray<List<Tip>> parse(InputStream jsonStream, boolean useCache) {
        // A filled cache is returned as is and the new stream is ignored. With useCache false the
        // stream is always parsed and the cache is left untouched.
        if (useCache && cachedTipsByWeek.size() > 0)
            return cachedTipsByWeek;

        SparseArray<List<Tip>> resultMap = new SparseArray<List<Tip>>();
        try {
            NSDictionary keyValues = (NSDictionary) PropertyListParser.parse(IOUtils.toByteArray(jsonStream));
            JsonFields fields = new JsonFields(keyValues);
            for (String key : fields.keys()) {
                NSObject[] plistTips = ((NSArray)fields.getValue(key)).getArray();
                List<Tip> tips = new ArrayList<Tip>();
                for (NSObject plistTip : plistTips) {
                    JsonFields entryFields = new JsonFields((NSDictionary)plistTip);
                    // Entries that have a promoApp key are left out of the week's list.
                    if (!entryFields.keys().contains(JsonKeys.promoApp))
                        tips.add(new Tip(entryFields));
                }
                // Each top-level key must be a week number string. Integer.valueOf throws on
                // anything else, which surfaces as the RuntimeException below.
                resultMap.put(Integer.valueOf(key), tips);
            }
            if (useCache)
                cachedTipsByWeek = resultMap;
            return resultMap;
        } catch (Exception e) {
            throw new RuntimeException("Failed to parse plistData", e);
        }
    }

    public static void load(InputStream jsonStream) {
        // Runs only while tipsByWeek is empty, so later calls with other streams do nothing.
        if (tipsByWeek.size() > 0)
            return;
        try {
            NSDictionary keyValues = (NSDictionary) PropertyListParser.parse(IOUtils.toByteArray(jsonStream));
            JsonFields fields = new JsonFields(keyValues);
            for (String key : fields.keys()) {
                NSObject[] plistTips = ((NSArray)fields.getValue(key)).getArray();
                List<Tip> tips = new ArrayList<Tip>();
                for (NSObject plistTip : plistTips) {
                    JsonFields entryFields = new JsonFields((NSDictionary)plistTip);
                    tips.add(new Tip(entryFields));
                }
                // Reversing puts each week's last stored tip first, and that order decides which
                // tips getTipsForWeek hides in the current week.
                Collections.reverse(tips);
                tipsByWeek.put(Integer.valueOf(key), tips);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to parse plistData", e);
        }
    }

    public static List<Tip> getCachedTips(int week) {
        return cachedTipsByWeek.get(week);
    }

    public static List<Tip> getTipsForWeek(int week) {
        PregnancyCalendar pc = PregnancyCalendar.getInstance();
        Integer currentWeek = pc.getCurrentWeek();
        // Works on a copy, so hiding tips never changes the loaded lists.
        List<Tip> results = new ArrayList<Tip>(tipsByWeek.get(week));
        if (currentWeek != null && week == currentWeek) {
            // For currentWeek 20 and getDaysSinceConception() 143: 7 - (143 - 140) - 1 = 3, so the
            // first three tips are hidden. A value of zero or less hides nothing.
            int daysToHide = 7 - (pc.getDaysSinceConception()- (currentWeek * 7)) -1;
            List<Tip> hiddenResults = new ArrayList<Tip>();
            int i = 0;
            for (Tip result : results) {
                if (i < daysToHide)
                    hiddenResults.add(result);
                i++;
            }
            // removeAll matches tips with equals, which is identity here because Tip does not
            // override it.
            results.removeAll(hiddenResults);
        }
        return results;
    }

    public String getTipId() {
        return tipId;
    }
    public String getTitle() {
        return title;
    }
    public String getContent() {
        return content;
    }
    public String getTodoContent() {
        return todoContent;
    }

    public Boolean getTodo() {
        return todo;
    }

    public Boolean getMdVisit() {
        return mdVisit;
    }
    public String getDetailUrl() {
        return detailUrl;
    }

    static class JsonKeys {
        public static final String tipID = "tipID";
        public static final String title = "title";
        public static final String content = "content";
        public static final String todoContent = "todoContent";
        public static final String promoApp = "promoApp";
        public static final String todo = "todo";
        public static final String mdVisit = "mdVisit";
        public static final String detailURL = "detailURL";

    }
}

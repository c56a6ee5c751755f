/*
 * Times contractions: each record holds a start and an optional end, and one static in-memory list
 * holds every record. Records are restored once from a plist string by loadRecords, changed
 * through the static add and remove methods, and written back as an array by toPlistArray. A
 * record with no end is still running. getActive, getCompleted and getLatest sort records out by
 * that test, and getDuration measures a running record up to now.
 */
package com.obreno.apps.pregnancy.model;

import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.obreno.apps.pregnancy.a.ConfigFactory;
import com.obreno.apps.pregnancy.service.AnalyticsTracker;
import com.obreno.apps.pregnancy.util.JsonFields;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class Contraction extends BaseModel implements Serializable, Comparable {
    /**
     * Kept in insertion or load order, not sorted, and getIntervalFromPrevious depends on that
     * order.
     */
    private static final List<Contraction> contractions = new ArrayList<Contraction>();

    private Date startDate, endDate;

    @Override
    public int compareTo(Object another) {
        return compareByStart((Contraction) another);
    }

    public Contraction() {
        startDate = new Date();
    }

    protected Contraction(NSDictionary plist) {
        super(plist);
        JsonFields fields = new JsonFields(plist);
        startDate = fields.getDate(JsonKey.startDate);
        endDate = fields.getDate(JsonKey.endDate);
    }

    @Override
    public NSDictionary toPlist() {
        NSDictionary dict = super.toPlist();
        dict.put(JsonKey.startDate, startDate);
        if (endDate != null)
            dict.put(JsonKey.endDate, endDate);
        return dict;
    }

    public int compareByStart(Contraction another) {
        return this.startDate.compareTo(another.startDate);
    }
    public String toString() {
        return startDate.toString();
    }

    public void end() {
        endDate = new Date();
    }

    public long getDuration() {
        // A running contraction is measured up to the current time, so the value grows on each
        // call.
        Date end = endDate != null ? endDate : new Date();
        return end.getTime() - startDate.getTime();
    }

    /**
     * Returns the milliseconds between this start and the start of the record just before it in
     * the list, or null for the first record.
     */
    public Long getIntervalFromPrevious() {
        int i = contractions.indexOf(this);
        if (i == 0)
            return null;
        return startDate.getTime() - contractions.get(i - 1).startDate.getTime();
    }

    public static void loadRecords(String plist) {
        // Loading is skipped once any record is in memory, so a second call cannot duplicate
        // entries.
        if (plist == null || contractions.size() > 0)
            return;

        try {
            NSArray array = (NSArray)PropertyListParser.parse(IOUtils.toByteArray(plist));
            for (int i = 0; i < array.count(); i++) {
                NSDictionary dict = (NSDictionary)array.objectAtIndex(i);
                contractions.add(new Contraction(dict));
            }
        } catch (Exception e) {
            Log.e("Model", "Failed to load contraction records", e);
        }
    }

    public static void clearAll() {
        contractions.clear();
    }

    public static NSArray toPlistArray() {
        NSObject[] array = new NSObject[contractions.size()];
        for (int i = 0; i < contractions.size(); i++)
            array[i] = contractions.get(i).toPlist();
        return new NSArray(array);
    }

    /**
     * Copies the list, drops running records and orders the rest newest start first through the
     * reversed natural order.
     */
    public static List<Contraction> getCompleted() {
        List<Contraction> results = new ArrayList<Contraction>(contractions);
        for (Contraction contraction : contractions)
            if (contraction.endDate == null)
                results.remove(contraction);

        Collections.sort(results, Collections.reverseOrder());
        return results;
    }

    public static Contraction getActive() {
        for (Contraction contraction : contractions)
            if (contraction.endDate == null)
                return contraction;
        return null;
    }

    /**
     * Since getCompleted is newest first, index zero is the completed contraction with the latest
     * start.
     */
    public static Contraction getLatest() {
        List<Contraction> contractions = getCompleted();
        if (contractions.size() > 0)
            return contractions.get(0);
        return null;
    }

    public static void add(Contraction contraction) {
        contractions.add(contraction);
        // Each add reports one contraction event to the analytics tracker.
        ConfigFactory.getInstance().getAnalyticsTracker().trackAppEvent(AnalyticsTracker.TrackingDimension.CONTRACTION);
    }

    public static void remove(Contraction contraction) {
        contractions.remove(contraction);
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public static class JsonKey {
        public static final String startDate = "startDate";
        public static final String endDate = "endDate";
    }
}

/*
 * Records kick-counting sessions: each session has a start, an optional end and a kick count, and
 * one static in-memory list holds all sessions. The list is kept newest start first by sorting
 * after loadRecords and after each add, so getActive finds the most recent open session. A session
 * ends either at once through stop or two hours after its start through scheduleEnd. Sessions are
 * saved as a plist array by toPlistArray.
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

public class KickCounter extends BaseModel implements Serializable, Comparable {
    /**
     * Ordered newest start first after every load or add, and removing an entry keeps that order.
     */
    private static final List<KickCounter> kickCounters = new ArrayList<KickCounter>();

    private Date startDate, endDate;
    private int kicks;

    @Override
    public int compareTo(Object another) {
        return compareByStart((KickCounter) another);
    }

    public KickCounter() {
        startDate = new Date();
    }

    public KickCounter(NSDictionary plist) {
        super(plist);
        JsonFields fields = new JsonFields(plist);
        startDate = fields.getDate(JsonKey.startDate);
        endDate = fields.getDate(JsonKey.endDate);
        kicks = fields.getInt(JsonKey.kicks);
    }

    @Override
    public NSDictionary toPlist() {
        NSDictionary dict = super.toPlist();
        dict.put(JsonKey.startDate, startDate);
        if (endDate != null)
            dict.put(JsonKey.endDate, endDate);
        dict.put(JsonKey.kicks, kicks);

        return dict;
    }

    public int compareByStart(KickCounter another) {
        return this.startDate.compareTo(another.startDate);
    }

    public boolean isTwoHoursPassed() {
        long duration = new Date().getTime() - startDate.getTime();
        // Two hours is 1000 * 60 * 60 * 2 = 7,200,000 ms. The test is true from that point on and
        // is measured from the start, not the end.
        return duration >= (1000 * 60 * 60 * 2);
    }

    public void scheduleEnd() {
        long duration = (1000 * 60 * 60 * 2);
        // Sets the end to exactly two hours after the start, which may lie in the future.
        // getDuration then reports the full two hours even while the session is under way.
        endDate = new Date(startDate.getTime() + duration);
    }

    public void addKick() {
        kicks++;
    }

    public void stop() {
        // Only the first stop takes effect, and a scheduled or earlier end is kept.
        if (endDate == null)
            endDate = new Date();
    }

    public long getDuration() {
        Date end = endDate != null ? endDate : new Date();
        return end.getTime() - startDate.getTime();
    }

    public static void loadRecords(String plist) {
        // Loading runs only into an empty list, so repeated calls do not add duplicates.
        if (plist == null || kickCounters.size() > 0)
            return;

        try {
            NSArray array = (NSArray)PropertyListParser.parse(IOUtils.toByteArray(plist));
            for (int i = 0; i < array.count(); i++) {
                NSDictionary dict = (NSDictionary)array.objectAtIndex(i);
                kickCounters.add(new KickCounter(dict));
            }
            // Sorting here lets getActive and other readers rely on newest-first order.
            Collections.sort(kickCounters, Collections.reverseOrder());
        } catch (Exception e) {
            // On failure the sort above is skipped, so sessions parsed before the error stay in
            // the list unsorted.
            Log.e("Model", "Failed to load kick counter records", e);
        }
    }

    public static void clearAll() {
        kickCounters.clear();
    }

    public static NSArray toPlistArray() {
        NSObject[] array = new NSObject[kickCounters.size()];
        for (int i = 0; i < kickCounters.size(); i++)
            array[i] = kickCounters.get(i).toPlist();
        return new NSArray(array);
    }

    public static List<KickCounter> getCompleted() {
        List<KickCounter> results = new ArrayList<KickCounter>(kickCounters);
        for (KickCounter kickCounter : kickCounters)
            if (kickCounter.endDate == null)
                results.remove(kickCounter);

        // Returns a copy with open sessions dropped, newest start first.
        Collections.sort(results, Collections.reverseOrder());
        return results;
    }

    public static void add(KickCounter kickCounter) {
        kickCounters.add(kickCounter);
        Collections.sort(kickCounters, Collections.reverseOrder());
        ConfigFactory.getInstance().getAnalyticsTracker().trackAppEvent(AnalyticsTracker.TrackingDimension.KICK);
    }

    public static void remove(KickCounter kickCounter) {
        kickCounters.remove(kickCounter);
    }

    /**
     * Because the list is newest first, this is the most recent session that has no end.
     */
    public static KickCounter getActive() {
        for (KickCounter kickCounter : kickCounters)
            if (kickCounter.endDate == null)
                return kickCounter;
        return null;
    }

    public int getKicks() {
        return kicks;
    }

    public Date getStartDate() {
        return startDate;
    }

    public static class JsonKey {
        public static final String startDate = "startDate";
        public static final String endDate = "endDate";
        public static final String kicks = "kicks";

    }

}

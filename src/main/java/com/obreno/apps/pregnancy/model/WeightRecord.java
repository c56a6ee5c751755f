/*
 * Keeps one shared list of weight entries, each a date and a weight, ordered newest first by date.
 * loadAll fills the list once from a plist string, and addRecord inserts a record and re-sorts.
 * The static getters read the current weight from the front of the list and the starting weight
 * from the end. toPlistArray writes the records back in list order, and convertUnits rescales
 * every stored weight when the unit system changes.
 */
package com.obreno.apps.pregnancy.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.obreno.apps.pregnancy.a.ConfigFactory;
import com.obreno.apps.pregnancy.util.JsonFields;
import com.obreno.apps.pregnancy.util.PregnancyCalendar;
import com.obreno.apps.pregnancy.service.AnalyticsTracker;

import org.apache.commons.io.IOUtils;

public class WeightRecord extends BaseModel implements Serializable, Comparable {
    private Date date;
    private Double weight;
    /**
     * Shared by all callers. loadAll, addRecord and sortRecords keep it in descending date order,
     * which getCurrentWeight, getStartingWeight and getChangeFromPrevious depend on.
     */
    private static List<WeightRecord> records = new ArrayList<>();

    @Override
    public int compareTo(Object other)
    {
        // Casts the argument, so comparing with anything other than a WeightRecord throws
        // ClassCastException.
        return this.compareByDate((WeightRecord) other);
    }


    public WeightRecord() {
        this.date = new Date();
    }
    public int compareByDate(WeightRecord other)
    {
        return this.date.compareTo(other.date);
    }
    /**
     * Null when PregnancyCalendar has no due date.
     */
    public Integer getPregnancyWeek() {
        return PregnancyCalendar.getInstance().weeksSince(this.date);
    }

    public Double getChangeFromPrevious() {
        // Because the list runs newest first, the next index holds the earlier record. For
        // example, with weights [70.0, 68.0, 65.0], the first record gives 2.0 and the oldest
        // gives null.
        int index = records.indexOf(this);
        if (index >= records.size() - 1) { return null; }
        return this.weight - records.get(index + 1).weight;
    }


    public static void loadAll(String plist) {
        if (plist == null) return;
        // A non-empty list is left as it is, so a second load does not duplicate records.
        if (records.size() > 0) { return; }

        try {
            NSArray array = (NSArray) PropertyListParser.parse(IOUtils.toByteArray(plist));
            for(int i=0; i<array.count(); i++) {
                NSDictionary dict = (NSDictionary) array.objectAtIndex(i);
                WeightRecord wr = new WeightRecord(dict);
                records.add(wr);
            }

            Collections.sort(records, Collections.reverseOrder());
        }
        catch(Exception e) {
            Log.e("Model", "Failed to load weight records", e);
            // Clearing on failure means no partly loaded list is kept.
            records.clear();
        }
    }

    public static void clearAll() {
        records.clear();
    }

    public static NSArray toPlistArray() {
        NSObject[] arr = new NSObject[records.size()];
        for (int i=0; i< records.size(); i++) {
            arr[i] = records.get(i).toPlist();
        }

        return new NSArray(arr);
    }

    public static List<WeightRecord> getAll() {
        return records;
    }
    public static Double getStartingWeight() {
        // The oldest record, at the end of the list, supplies the starting weight.
        WeightRecord lastRecord = getLastRecord();

        if (lastRecord == null) return null;

        return lastRecord.weight;
    }
    private static WeightRecord getLastRecord() {
        if (records.isEmpty()) return null;

        return records.get(records.size() - 1);
    }
    public static Double getGoalWeight() {
        // A fixed goal for each unit system: 55.0 for metric, 125.0 otherwise.
        boolean metric = ConfigFactory.getInstance().getConfig().isInternational();
        if (metric)
            return 55.0;
        else
            return 125.0;
    }
    public static Double getCurrentWeight() {
        if (records.isEmpty()) return null;
        return records.get(0).weight;
    }
    public static Double getTotalChange() {
        Double current = WeightRecord.getCurrentWeight();
        Double starting = WeightRecord.getStartingWeight();
        if (current == null || starting == null) return null;
        // Current minus starting. For example, 70.0 and 65.0 give 5.0, so the value is positive
        // when the weight has gone up.
        return current - starting;
    }

    public static void addRecord(WeightRecord record) {
        records.add(record);
        Collections.sort(records, Collections.reverseOrder());

        ConfigFactory.getInstance().getAnalyticsTracker()
                .trackAppEvent(AnalyticsTracker.TrackingDimension.WEIGHT);
    }
    /**
     * Needed after setDate changes a record, since the list is otherwise only re-sorted on load
     * and add.
     */
    public static void sortRecords() {
        Collections.sort(records, Collections.reverseOrder());
    }

    // Converts all stored weights between pounds and kilograms.
    public static void convertUnits(boolean metric) {
        // Each call rescales again, since no current unit is stored; call it only when the unit
        // really changes. For example, with metric true, 154.0 becomes 70.0.
        double ratio = (metric ? 1 / 2.2 : 2.2);

        for(WeightRecord wr : records) {
            wr.weight = wr.weight * ratio;
        }
    }


    /**
     * Reads the same "weight" and "date" keys that toPlist writes, on top of the fields the base
     * class reads.
     */
    private WeightRecord(NSDictionary listPlist) {
        super(listPlist);
        JsonFields fields = new JsonFields(listPlist);

        this.weight = fields.getDouble("weight");
        this.date = fields.getDate("date");
    }

    @Override
    public NSDictionary toPlist() {
        NSDictionary dict = super.toPlist();

        dict.put("weight", this.weight);
        dict.put("date", this.date);

        return dict;
    }


    public Double getWeight() {
        return weight;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}

/*
 * Models a dated, typed appointment with notes. It keeps all appointments in one static list
 * sorted by date, plus a static list of type names. Data comes in from plist text through
 * loadAppointments and loadTypes, is changed through addAppointment and removeAppointment, and
 * goes back out through toPlistArray. loadTypes must run before the no-argument constructor, which
 * takes the first type as its default. reset clears both lists.
 */
package com.obreno.apps.pregnancy.model;

import android.util.Log;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.obreno.apps.pregnancy.a.ConfigFactory;
import com.obreno.apps.pregnancy.util.JsonFields;
import com.obreno.apps.pregnancy.service.AnalyticsTracker;

public class Appointment extends BaseModel implements Serializable,Comparable {

    /**
     * Null until the first appointment is loaded or added; reset sets it back to null.
     */
    private static ArrayList<Appointment> appointments = null;
    /**
     * Filled once by loadTypes; index 0 is the default type for new appointments.
     */
    private static List<String> appointmentTypes = new ArrayList<String>();

    private String type;
    private Date date;
    private String notes;

    public Appointment() {
        // Default to tomorrow, rounded up to the next five minutes
        Calendar defaultDate = Calendar.getInstance();
        defaultDate = DateUtils.truncate(defaultDate, Calendar.MINUTE);
        int minutes = defaultDate.get(Calendar.MINUTE);
        int remains = minutes % 5;
        // Example: at 10:23:45, truncation gives 10:23, remains is 3 and add is 2, giving 10:25.
        // At exactly 10:25, remains is 0 and add is 5, giving 10:30.
        int add = (remains == 0 ? 5 : 5-remains);
        defaultDate.add(Calendar.MINUTE, add);
        defaultDate.add(Calendar.DAY_OF_YEAR, 1);
        date = defaultDate.getTime();
        // Requires loadTypes to have filled appointmentTypes; on an empty list, get(0) throws
        // IndexOutOfBoundsException.
        type = appointmentTypes.get(0);
        // Each new blank appointment is reported to the host's analytics tracker.
        ConfigFactory.getInstance().getAnalyticsTracker().trackAppEvent(AnalyticsTracker.TrackingDimension.MD_VISIT);
    }

    /**
     * Reads the same keys that toPlist writes, so a saved appointment loads back with its type,
     * date and notes.
     */
    public Appointment(NSDictionary jsonObject) {
        JsonFields fields = new JsonFields(jsonObject);
        type = fields.getString("type");
        date = fields.getDate("date");
        notes = fields.getString("notes");
    }

    @Override
    public NSDictionary toPlist() {
        // Starts from whatever dictionary BaseModel.toPlist builds and adds this class's keys to
        // it.
        NSDictionary dict = super.toPlist();
        dict.put("type", type);
        dict.put("date", date);
        // Null or empty notes are left out, so the key is absent rather than stored empty.
        if(!StringUtils.isEmpty(notes)) {
            dict.put("notes", notes);
        }
        return dict;
    }

    public int compareByDate(Appointment appointment) {
        return date.compareTo(appointment.date);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public static Appointment getNext() {
        if(appointments == null) {
            return null;
        }

        Calendar calDate = Calendar.getInstance();
        // Two-hour grace period: at 14:00 the cutoff is 12:00, so a 13:00 appointment is still
        // returned as next, even though getPastAppointments already lists it.
        calDate.add(Calendar.HOUR, -2);
        Date cutoff = calDate.getTime();

        // Relies on the ascending sort, so the first appointment at or after the cutoff is the
        // earliest upcoming one.
        for(Appointment appointmentModel : appointments) {
            if(appointmentModel.date.before(cutoff)) {
                continue;
            }

            return appointmentModel;
        }
        return null;
    }

    public static void loadTypes(InputStream stream) {
        // Loads only once; while any type is present, later calls leave the stream unread.
        if(appointmentTypes.size() > 0) {
            return;
        }
        try {
            // The root must be an array, and each element's toString becomes one type name in file
            // order. Failures are rethrown here, whereas loadAppointments only logs them.
            NSArray plistArray = (NSArray) PropertyListParser.parse(IOUtils.toByteArray(stream));
            for(int i = 0; i < plistArray.count(); i++) {
                String title = plistArray.objectAtIndex(i).toString();
                appointmentTypes.add(title);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to parse plistData", e);
        }
    }

    public static void loadAppointments(String plistData) {
        // Null data leaves the current list untouched.
        if(plistData == null) {
            return;
        }

        // Existing entries are cleared before parsing. On a parse error the list is left empty or
        // holds only the entries read before the failure, and the error is only logged.
        if(appointments != null) {
            appointments.clear();
        }
        try {
            NSArray plistArray = (NSArray) PropertyListParser.parse(IOUtils.toByteArray(plistData));
            for(int i = 0; i < plistArray.count(); i++) {
                NSDictionary dict = (NSDictionary) plistArray.objectAtIndex(i);
                Appointment appointment = new Appointment(dict);

                // The list is created lazily, so an empty array leaves appointments null if it was
                // null before.
                if(appointments == null) {
                    appointments = new ArrayList<Appointment>();
                }
                appointments.add(appointment);
            }
            // Sorted through compareTo, so getNext and the future and past lists see chronological
            // order.
            Collections.sort(appointments);
        } catch (Exception e) {
            Log.e("Model", "Failed to load appointments", e);
        }
    }

    public static void reset() {
        // Drops the list itself rather than clearing it, and empties the types so that loadTypes
        // reads them again.
        appointments = null;
        appointmentTypes.clear();
    }

    public static NSArray toPlistArray() {
        // Follows the sorted order, so the saved array is chronological.
        NSObject[] plistItems = new NSObject[appointments.size()];
        for (int i = 0; i < appointments.size(); i++) {
            plistItems[i] = appointments.get(i).toPlist();
        }
        return new NSArray(plistItems);
    }

    public static void addAppointment(Appointment appointment) {
        if(appointments == null) {
            appointments = new ArrayList<Appointment>();
        }
        // Duplicates are judged by equals. Re-adding an appointment that is already present still
        // re-sorts, which moves it into place after its date was changed with setDate.
        if(!appointments.contains(appointment)) {
            appointments.add(appointment);
        }
        Collections.sort(appointments);
    }

    public static void removeAppointment(Appointment appointment) {
        appointments.remove(appointment);
    }

    public static List<String> getTypes() {
        return appointmentTypes;
    }

    public static List<Appointment> getFutureAppointments() {
        List<Appointment> items = new ArrayList<Appointment>();
        Date now = new Date();
        if(appointments != null) {
            for (Appointment item : appointments) {
                // Strictly after now. getPastAppointments takes the complement, so each
                // appointment lands in exactly one of the two lists.
                if (item.date.after(now)) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    public static List<Appointment> getPastAppointments() {
        List<Appointment> items = new ArrayList<Appointment>();
        Date now = new Date();
        if(appointments != null) {
            for (Appointment item : appointments) {
                if (!item.date.after(now)) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    @Override
    public int compareTo(Object another) {
        return compareByDate((Appointment) another);
    }
    
}

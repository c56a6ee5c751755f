/*
 * Exercises the organizer models through their static stores. ListStore, Checklist and Appointment
 * are filled, saved to plist XML, reset and loaded back, and the loaded state is compared.
 * forgetMemory clears all three before each test because their state is static and would otherwise
 * carry over between tests.
 */
package com.obreno.apps.pregnancy.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obreno.apps.lvhn.pregnancy.R;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the Organizer: pending and completed lists, "x of y", the next appointment, and what is saved. */
@RunWith(RobolectricTestRunner.class)
public class OrganizerModelTest {

    @Before
    public void forgetMemory() {
        Appointment.reset();
        ListStore.reset();
        Checklist.resetAll();
    }

    @Test
    public void toggledItemsMoveBetweenPendingAndCompletedAndLoadBackSplit() {
        ListStore store = ListStore.forType(ListStore.ListType.TO_DO_LIST);
        TodoItem a = item("A");
        a.setNotes("note");
        TodoItem b = item("B");
        store.addPending(a);
        store.addPending(b);
        store.toggleItem(b);
        assertEquals(Arrays.asList(a), store.getPending());
        assertEquals(Arrays.asList(b), store.getCompleted());
        String saved = store.toPlistArray().toXMLPropertyList();

        // The assertions keep using the store taken before reset, so reset and load act on that
        // same instance. Loading the same XML twice still leaves one a and one b, so load replaces
        // rather than appends.
        ListStore.reset();
        ListStore.load(ListStore.ListType.TO_DO_LIST, saved);
        ListStore.load(ListStore.ListType.TO_DO_LIST, saved);
        assertEquals(Arrays.asList(a), store.getPending());
        assertEquals("note", store.getPending().get(0).getNotes());
        assertEquals(Arrays.asList(b), store.getCompleted());
        // Toggling a completed item back appends it after the pending ones, giving a then b.
        store.toggleItem(store.getCompleted().get(0));
        assertEquals(Arrays.asList(a, b), store.getPending());
        assertTrue(store.getCompleted().isEmpty());
    }

    @Test
    public void itemsFromTheSameTipAreOneItemInHashedCollections() {
        // Items built from the same four values are equal and hash alike, so a set lookup finds
        // the other copy.
        TodoItem stored = new TodoItem("w21-4", "Make a list", "DoctorSaysToDo", "w21-4");
        TodoItem added = new TodoItem("w21-4", "Make a list", "DoctorSaysToDo", "w21-4");
        assertEquals(stored, added);
        assertTrue(new HashSet<>(Arrays.asList(stored)).contains(added));
    }

    @Test
    public void sectionCountsTickedOfAllItemsAndKeepsThemWhenSaved() {
        Checklist.initChecklist(Checklist.ChecklistType.HOSPITAL, "<plist version=\"1.0\"><array><dict>"
                + "<key>category</key><string>You</string><key>list</key><array>"
                + "<dict><key>todo</key><string>Gown</string><key>sourceID</key><string>h1</string></dict>"
                + "<dict><key>todo</key><string>Socks</string><key>sourceID</key><string>h2</string></dict>"
                + "</array></dict></array></plist>", null);
        Checklist list = Checklist.getChecklist(Checklist.ChecklistType.HOSPITAL);
        // Ticks Socks, the second item of section 0.
        list.getSectionItems(0).get(1).setCompleted(true);
        list.addItemToSection(item("Snacks"), 0);
        // Counts are per section: 1 ticked out of 3 once Snacks is added.
        assertEquals(1, list.getSection("You").getCheckedCount());
        assertEquals(3, list.getSection("You").getItemCount());
        // In the flat getItems list Snacks is at 3, while it is at 2 within its section, so one
        // entry comes before the section's items.
        assertEquals("Snacks", ((TodoItem) list.getItems().get(3)).getTodo());

        // Saving and then reloading from that XML keeps the tick and the added item in their
        // places.
        String saved = list.toPlist().toXMLPropertyList();
        Checklist.resetAll();
        Checklist.initChecklist(Checklist.ChecklistType.HOSPITAL, saved, null);
        Checklist loaded = Checklist.getChecklist(Checklist.ChecklistType.HOSPITAL);
        assertEquals(1, loaded.getSection("You").getCheckedCount());
        assertEquals(3, loaded.getSection("You").getItemCount());
        assertTrue(loaded.getSectionItems(0).get(1).isCompleted());
        assertEquals("Snacks", loaded.getSectionItems(0).get(2).getTodo());
    }

    @Test
    public void nextAppointmentIsTheEarliestNotOverTwoHoursAgoAndAllAreKept() {
        // Types are loaded from the raw resource before any appointment is made; with none added,
        // getNext is null.
        Appointment.loadTypes(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.appointment_types));
        assertNull(Appointment.getNext());
        // Offsets are in minutes: old is three hours back, recent one hour back, and later two
        // days ahead.
        Appointment old = at(-3 * 60, "old");
        Appointment recent = at(-60, "recent");
        Appointment later = at(2 * 24 * 60, "later");
        Appointment.addAppointment(later);
        Appointment.addAppointment(old);
        Appointment.addAppointment(recent);
        // recent is next because old is over two hours ago and is skipped, and recent is earlier
        // than later. recent also counts among the past appointments, so next and past overlap.
        assertSame(recent, Appointment.getNext());
        assertEquals(Arrays.asList(later), Appointment.getFutureAppointments());
        assertEquals(Arrays.asList(old, recent), Appointment.getPastAppointments());

        String saved = Appointment.toPlistArray().toXMLPropertyList();
        Appointment.reset();
        // Reloading from the saved XML restores notes, date and type, so getNext finds recent
        // again by the same rule.
        Appointment.loadAppointments(saved);
        Appointment next = Appointment.getNext();
        assertEquals("recent", next.getNotes());
        assertEquals(recent.getDate(), next.getDate());
        assertEquals(recent.getType(), next.getType());
        assertEquals("old", Appointment.getPastAppointments().get(0).getNotes());
        assertEquals("later", Appointment.getFutureAppointments().get(0).getNotes());
    }

    private static TodoItem item(String text) {
        TodoItem item = new TodoItem();
        item.setTodo(text);
        return item;
    }

    /** An appointment on a whole minute, as the picker gives. */
    private static Appointment at(int minutesFromNow, String notes) {
        Appointment appointment = new Appointment();
        // Floors the clock to whole minutes and then adds the offset. For example, now at
        // 1,000,059,999 ms is minute 16,667; with -60 it becomes minute 16,607, which is
        // 996,420,000 ms.
        appointment.setDate(new Date((System.currentTimeMillis() / 60000L + minutesFromNow) * 60000L));
        appointment.setNotes(notes);
        return appointment;
    }
}

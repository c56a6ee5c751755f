package com.obreno.apps.pregnancy.model;

import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.a.ConfigFactory;
import com.obreno.apps.pregnancy.util.JsonFields;
import com.obreno.apps.pregnancy.service.AnalyticsTracker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class Checklist implements Serializable {

    /**
     * One slot per ChecklistType, filled by initChecklist and read by getChecklist.
     */
    private static Checklist mdVisitSymptomsList;
    private static Checklist mdVisitQuestionsList;
    private static Checklist babyShoppingList;
    private static Checklist hospitalList;
    /**
     * Only checklists whose data parsed without error are added, by loadChecklist; resetAll clears
     * it.
     */
    private static List<Checklist> allChecklists = new ArrayList<>();
    private List<Section> sections;
    private List<Object> items;

    public Checklist() {
        sections = new ArrayList<Section>();
        items = new ArrayList<Object>();
    }

    /**
     * Only reports trackItemView to the tracker, once for each registered checklist that contains
     * the item; no list is modified here.
     */
    public static void removeItemAll(TodoItem item) {
        for(Checklist checklist : allChecklists) {
            // The value passed on as section is the item's position inside its section, as
            // returned by findItemIndex.
            int section = checklist.findItemIndex(item);
            if(section != -1) {
                AnalyticsTracker tracker = ConfigFactory.getInstance().getAnalyticsTracker();
                tracker.trackItemView(item, section);
            }
        }
    }

    public static void syncItemAll(TodoItem item) {
        for(Checklist checklist : allChecklists) {
            int section = checklist.findItemIndex(item);
            if(section != -1) {
                AnalyticsTracker tracker = ConfigFactory.getInstance().getAnalyticsTracker();
                // A completed item is reported with trackItemClick and an unchecked one with
                // trackRemoveItem.
                if(item.isCompleted()) {
                    tracker.trackItemClick(item, section);
                } else {
                    tracker.trackRemoveItem(item, section);
                }
            }
        }
    }

    /**
     * The item is only found once it sits in a section, so call this after adding it, for example
     * through addItemToSection.
     */
    public static void addItemAll(TodoItem item) {
        for(Checklist checklist : allChecklists) {
            int section = checklist.findItemIndex(item);
            if(section != -1) {
                AnalyticsTracker tracker = ConfigFactory.getInstance().getAnalyticsTracker();
                tracker.trackItemClick(item, section);
            }
        }
    }

    public int getSectionCount() {
        return sections.size();
    }

    public String getSectionTitle(int sectionIndex) {
        Section section = sections.get(sectionIndex);
        return section.title;
    }

    /**
     * Returns the section's live list, so changes made to it bypass the flat items list.
     */
    public List<TodoItem> getSectionItems(int sectionIndex) {
        Section section = sections.get(sectionIndex);
        return section.items;
    }

    public String[] getSectionTitles() {
        String[] sectionTitles = new String[sections.size()];
        for(int i = 0; i < sections.size(); i++) {
            sectionTitles[i] = sections.get(i).title;
        }
        return sectionTitles;
    }

    /**
     * Exact, case-sensitive title match. With duplicate titles the first section wins, and no
     * match throws.
     */
    public Section getSection(String sectionTitle) {
        for(Section section : sections) {
            if(section.title.equals(sectionTitle)) {
                return section;
            }
        }
        throw new RuntimeException("Failed to find section with title: " + sectionTitle);
    }

    public void addItemToSection(TodoItem item, int sectionIndex) {
        Section section = sections.get(sectionIndex);
        section.items.add(item);
        // The flat list is rebuilt from scratch rather than patched, so after an add its
        // title-then-items order matches sections.
        rebuildItems();
    }

    private void rebuildItems() {
        items.clear();
        for (Section section : sections) {
            items.add(section.title);
            for(TodoItem item : section.items) {
                items.add(item);
            }
        }
    }

    /**
     * Returns the index inside the first section that holds the item, not the section number, or
     * -1 when no section contains it. For example, the third item of any section gives 2.
     */
    private int findItemIndex(TodoItem item) {
        for (Section section : sections) {
            int index = section.items.indexOf(item);
            if (index != -1) {
                return index;
            }
        }
        return -1;
    }

    public void removeItem(TodoItem item) {
        for (Section section : sections) {
            if (section.items.contains(item)) {
                // Removes the first equal entry from both views and then stops, so an item present
                // in two sections keeps its later copy.
                section.items.remove(item);
                items.remove(item);
                break;
            }
        }
    }

    public void loadChecklist(ChecklistType type, String plistData, String labelText) {
        // Null data returns before anything is parsed or registered, leaving an empty checklist
        // that is not in allChecklists.
        if(plistData == null) {
            return;
        }

        try {
            // The root must be an array of dictionaries, each holding a category string and a list
            // array of item dictionaries. Any mismatch throws and is logged below.
            NSArray plistArray = (NSArray)PropertyListParser.parse(IOUtils.toByteArray(plistData));
            for(int i=0;i < plistArray.count();i++) {
                NSDictionary categoryDict = (NSDictionary)plistArray.objectAtIndex(i);
                JsonFields fields = new JsonFields(categoryDict);
                NSArray listArray = (NSArray) fields.getValue("list");
                List<TodoItem> listItems = new ArrayList<TodoItem>(listArray.count());
                String category = fields.getString("category");
                // The title goes into items before its entries, matching the order that
                // rebuildItems produces.
                items.add(category);
                for(int j = 0; j < listArray.count(); j++) {
                    NSDictionary itemDict = (NSDictionary)listArray.objectAtIndex(j);
                    TodoItem listItem = new TodoItem(itemDict);
                    // The checklist type's label becomes the analytics category of every item.
                    listItem.setAnalyticsCategory(type.getLabel());
                    // When the source id is empty, the id falls back to category and row
                    // index: the sixth item of the third category gets "2-5".
                    if(StringUtils.isEmpty(listItem.getSourceId())) {
                        listItem.setAnalyticsId(i + "-" + j);
                    } else {
                        listItem.setAnalyticsId(listItem.getSourceId());
                    }
                    if( type == ChecklistType.MDVISIT_SYMPTOMS) {
                        // Only symptom items receive labelText; other types ignore it.
                        listItem.setLabel(labelText);
                    }
                    listItems.add(listItem);
                    items.add(listItem);
                }

                Section section = new Section(category, listItems);
                sections.add(section);
            }
            // Registration happens only after every category has parsed. A list that fails part
            // way keeps its partial sections but is never visited by the All methods.
            allChecklists.add(this);
        } catch (Exception e) {
            Log.e("Model", "Failed to load list", e);
        }
    }

    public NSArray toPlist() {
        // Writes sections only; the flat items list is not saved because rebuildItems can derive
        // it from them.
        NSArray plistArray = new NSArray(sections.size());
        int i = 0;
        for(Section section : sections) {
            plistArray.setValue(i, section.toPlist());
            i++;
        }
        return plistArray;
    }

    public List<Object> getItems() {
        return items;
    }

    public static class Section {
        private String title;
        private List<TodoItem> items;

        private Section(String title, List<TodoItem> items) {
            this.title = title;
            this.items = items;
        }

        public int getItemCount() {
            return items.size();
        }

        /**
         * Counts items whose isCompleted is true, so getItemCount minus this gives the number left
         * unchecked.
         */
        public int getCheckedCount() {
            int count = 0;
            for (TodoItem item : items) {
                if(item.isCompleted()) {
                    count++;
                }
            }
            return count;
        }

        public NSDictionary toPlist() {
            NSDictionary dict = new NSDictionary();
            // Uses the category and list keys that loadChecklist reads, so the saved output can be
            // parsed back.
            dict.put("category", title);
            dict.put("list", ListStore.toPlistArray(items));
            return dict;
        }
    }

    /**
     * Each type carries a key for fromKey lookups, a label used as the analytics category, and the
     * raw resource id of its data.
     */
    public enum ChecklistType {
        BABY_SHOPPING("babyShopping",  "Shopping", R.raw.baby_shopping_checklist),
        HOSPITAL("hospital",  "Hospital", R.raw.hospital_checklist),
        MDVISIT_QUESTIONS("mdVisitQuestions", "Question",  R.raw.mdvisit_questions),
        MDVISIT_SYMPTOMS("mdVisitSymptoms", "Symptom", R.raw.mdvisit_symptoms);

        private String key;
        int resourceId;

        private final String label;

        ChecklistType(String key, String label, int resourceId) {
            this.key = key;
            this.label = label;
            this.resourceId = resourceId;
        }

        public String getKey() {
            return key;
        }

        public int getResourceId() {
            return resourceId;
        }

        /**
         * Exact match on the key, so an unknown or differently cased key throws RuntimeException.
         */
        public static ChecklistType fromKey(String key) {
            for(ChecklistType type : ChecklistType.values()) {
                if(type.getKey().equals(key)) {
                    return type;
                }
            }
            throw new RuntimeException("Failed to find checklist type with name: "+ key);
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Returns null for any type whose initChecklist has not run since the last resetAll.
     */
    public static Checklist getChecklist(ChecklistType type) {
        switch (type) {
            case MDVISIT_SYMPTOMS:
                return mdVisitSymptomsList;
            case MDVISIT_QUESTIONS:
                return mdVisitQuestionsList;
            case BABY_SHOPPING:
                return babyShoppingList;
            case HOSPITAL:
                return hospitalList;
        }
        throw new RuntimeException("Failed to find checklist of type: "+ type.getKey());
    }

    /**
     * Only the first call per type builds and loads. Later calls ignore their plistData and
     * labelText until resetAll clears the slot.
     */
    public static void initChecklist(ChecklistType type, String plistData, String labelText) {
        switch (type) {
            case MDVISIT_SYMPTOMS:
                if(mdVisitSymptomsList == null) {
                    // Assigned before loading, so even a failed or null-data load leaves a
                    // non-null checklist that blocks any reload.
                    mdVisitSymptomsList = new Checklist();
                    mdVisitSymptomsList.loadChecklist(type, plistData, labelText);
                }
                break;
            case MDVISIT_QUESTIONS:
                if(mdVisitQuestionsList == null) {
                    mdVisitQuestionsList = new Checklist();
                    mdVisitQuestionsList.loadChecklist(type, plistData, labelText);
                }
                break;
            case BABY_SHOPPING:
                if(babyShoppingList == null) {
                    babyShoppingList = new Checklist();
                    babyShoppingList.loadChecklist(type, plistData, labelText);
                }
                break;
            case HOSPITAL:
                if(hospitalList == null) {
                    hospitalList = new Checklist();
                    hospitalList.loadChecklist(type, plistData, labelText);
                }
                break;
        }
    }

    public static void resetAll() {
        mdVisitSymptomsList = null;
        mdVisitQuestionsList = null;
        babyShoppingList = null;
        hospitalList = null;
        // Clearing the registry too keeps the All methods from reporting against dropped
        // checklists.
        allChecklists.clear();
    }
}

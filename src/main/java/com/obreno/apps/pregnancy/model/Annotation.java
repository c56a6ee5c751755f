/*
 * Loads text annotations with x/y positions from a property list, once, into a static map keyed by
 * page number, and serves them by page afterwards. load must run before getAnnotations; until then
 * every page returns null.
 */
package com.obreno.apps.pregnancy.model;

import android.util.SparseArray;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.obreno.apps.pregnancy.util.JsonFields;

import org.apache.commons.io.IOUtils;

public class Annotation implements Serializable {

    /**
     * Shared across all callers. Its being non-empty is what marks the data as loaded.
     */
    private static SparseArray<List<Annotation>> annotationsByPage = new SparseArray<List<Annotation>>();

    private String text;
    private int posX;
    private int posY;

    public static void load(InputStream stream) {
        // Once any page is stored, later calls return without reading the stream.
        if(annotationsByPage.size() > 0) {
            return;
        }
        try {
            // The root must be a dictionary whose keys are page numbers as strings and whose
            // values are arrays of annotation dictionaries. Any other shape throws and is rethrown
            // below as RuntimeException.
            NSDictionary dict = (NSDictionary)PropertyListParser.parse(IOUtils.toByteArray(stream));
            JsonFields fields = new JsonFields(dict);
            for(String pageStr : fields.keys()) {
                NSObject[] annotationsArray = ((NSArray)fields.getValue(pageStr)).getArray();
                List<Annotation> items = new ArrayList<>();
                for(NSObject item : annotationsArray) {
                    JsonFields annotationFields = new JsonFields((NSDictionary) item);
                    // Entries with empty text are dropped, so a page whose entries are all empty
                    // maps to an empty list rather than being absent.
                    if(annotationFields.getString("text").length() > 0) {
                        Annotation annotation = new Annotation(annotationFields);
                        items.add(annotation);
                    }
                }
                // Integer.valueOf rejects a non-numeric key with NumberFormatException, which the
                // catch turns into RuntimeException.
                annotationsByPage.put(Integer.valueOf(pageStr), items);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to parse plistData", e);
        }

    }

    public static List<Annotation> getAnnotations(int page) {
        // SparseArray returns null for a page that had no key in the data.
        return annotationsByPage.get(page);
    }

    /**
     * Reads the text, x and y keys that load finds in each annotation dictionary.
     */
    public Annotation(JsonFields fields) {
        text = fields.getString("text");
        posX = fields.getInt("x");
        posY = fields.getInt("y");
    }

    public String getText() {
        return text;
    }

    public int getX() {
        return posX;
    }

    public int getY() {
        return posY;
    }

}

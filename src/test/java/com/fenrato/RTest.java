/*
 * Uses reflection to check the generated resource id classes of the app and of the library. Each
 * app id must be a unique final constant whose top byte is 0x7f, and each nested type must have
 * its own 16-bit prefix. The library's table must hold exactly the same names and values. Every
 * styleable index must point into its array at the attr id of the same name. table flattens a
 * class into sorted "type.field" strings, and nested looks up a nested class by simple name.
 */
package com.fenrato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class RTest {
    /**
     * Second resource class, checked against the app's own R.
     */
    private static final Class<?> LIBRARY = com.google.android.gms.appindexing.R.class;

    @Test
    public void appIdsAreUniqueConstantsWithTheirTypePrefix() throws Exception {
        Map<Integer, String> owners = new HashMap<>();
        Map<Integer, String> typeOfPrefix = new HashMap<>();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            // styleable holds int[] fields, which getInt cannot read, and small indexes that are
            // not ids.
            if (type == R.styleable.class) {
                continue;
            }
            Integer prefix = null;
            for (Field field : type.getDeclaredFields()) {
                String name = type.getSimpleName() + "." + field.getName();
                assertTrue(name + " is a constant", Modifier.isFinal(field.getModifiers()));
                int id = field.getInt(null);
                // HashMap.put returns the previous owner, so a non-null result means another field
                // already holds this id.
                assertNull(name + " shares its id", owners.put(id, name));
                if (prefix == null) {
                    // The first field fixes the type's prefix, the top 16 bits: 0x7f040001 >>> 16
                    // gives 0x7f04.
                    prefix = id >>> 16;
                    assertEquals(name + " is an app id", 0x7f, id >>> 24);
                    // No two types may claim the same prefix.
                    assertNull(name + " shares its type prefix", typeOfPrefix.put(prefix, type.getSimpleName()));
                }
                assertEquals(name + " has its type's prefix", (int) prefix, id >>> 16);
            }
        }
    }

    @Test
    public void libraryTableHoldsTheAppsIds() throws Exception {
        Map<String, String> app = table(R.class);
        Map<String, String> library = table(LIBRARY);
        for (Map.Entry<String, String> entry : app.entrySet()) {
            // Values are compared as strings, so arrays compare by content. This loop finds
            // missing or different entries, and the key check below finds extra library entries.
            assertEquals(entry.getKey(), entry.getValue(), library.get(entry.getKey()));
        }
        assertEquals(app.keySet(), library.keySet());
    }

    @Test
    public void styleableIndexesPickTheirAttrs() throws Exception {
        for (Class<?> r : new Class<?>[] {R.class, LIBRARY}) {
            Class<?> styleable = nested(r, "styleable");
            Class<?> attr = nested(r, "attr");
            int indexes = 0;
            for (Field array : styleable.getDeclaredFields()) {
                if (array.getType() != int[].class) {
                    continue;
                }
                int[] attrs = (int[]) array.get(null);
                String prefix = array.getName() + "_";
                int found = 0;
                for (Field index : styleable.getDeclaredFields()) {
                    if (index.getType() == int.class && index.getName().startsWith(prefix)) {
                        String name = index.getName().substring(prefix.length());
                        assertEquals(r.getName() + " " + index.getName(),
                                attr.getField(name).getInt(null), attrs[index.getInt(null)]);
                        found++;
                    }
                }
                assertEquals(r.getName() + " " + array.getName() + " indexes", attrs.length, found);
                // Counts the array plus its indexes. An array with two indexes adds 3, so the
                // total matches the field count only if every int field belongs to some array.
                indexes += found + 1;
            }
            assertEquals(r.getName() + " has a styleable field with no array", styleable.getDeclaredFields().length, indexes);
        }
    }

    private static Map<String, String> table(Class<?> r) throws Exception {
        Map<String, String> table = new TreeMap<>();
        for (Class<?> type : r.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                Object value = field.get(null);
                table.put(type.getSimpleName() + "." + field.getName(),
                        value instanceof int[] ? Arrays.toString((int[]) value) : value.toString());
            }
        }
        return table;
    }

    private static Class<?> nested(Class<?> r, String name) {
        for (Class<?> type : r.getDeclaredClasses()) {
            if (type.getSimpleName().equals(name)) {
                return type;
            }
        }
        // An AssertionError makes a missing class fail the test with a readable message.
        throw new AssertionError(r.getName() + " has no " + name);
    }
}

/*
 * Checks the shape of the default conversion table. Each non-blank, non-comment row must split on
 * tabs into at least four columns with the third and fourth filled, and there must be over 500
 * such rows.
 */
package jp.ac.ixteria.db.common;

import static org.junit.Assert.*;

import org.junit.Test;

public class TextConversionTableTest {
    @Test
    public void everyRowHasNameInputUnicodeAndTeX() {
        int rows = 0;
        for (String line : TextConversionTable.default_text_conversion_table) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] cols = line.split("\t");
            assertTrue(line, cols.length >= 4 && !cols[2].isEmpty() && !cols[3].isEmpty());
            rows++;
        }
        assertTrue(rows > 500);
        assertTrue(String.join("\n", TextConversionTable.default_text_conversion_table).contains("times\t×\t×\t$\\times\t"));
    }
}

/*
 * Checks MLText's two-language text: falling back to the other language when one is missing, the
 * switchable primary language, per-language concatenation, and validity, alongside
 * TextUtility.textIsValid.
 */
package jp.ac.ixteria.db.common;

import static org.junit.Assert.*;

import org.junit.Test;

public class MLTextTest {
    @Test
    public void fallsBackToTheOtherLanguage() {
        assertEquals("日本語", new MLText("日本語", null).get(MLText.EN));
        assertEquals("English", new MLText(null, "English").get(MLText.JA));
        // With neither language set, get returns an empty string rather than null.
        assertEquals("", new MLText(null, null).get(MLText.EN));
        assertTrue(new MLText("同じ").isMonolingual());
        assertFalse(new MLText("日本語", "English").isEquivalent(MLText.JA, MLText.EN));
    }

    @Test
    public void primaryAndSecondary() {
        MLText t = new MLText("日本語", "English");
        assertEquals("日本語", t.toString());
        // setPrimaryLanguage is called on the class, so it is set back to JA in finally, keeping
        // other tests on the default.
        MLText.setPrimaryLanguage(MLText.EN);
        try {
            assertEquals("English", t.get());
            assertEquals("English", t.get(MLText.Primary));
            assertEquals("日本語", t.get(MLText.Secondary));
        } finally {
            MLText.setPrimaryLanguage(MLText.JA);
        }
    }

    @Test
    public void concatenatesPerLanguage() {
        MLText t = new MLText(new MLText("発表", "Talk"), new MLText(": "), new MLText("時間", "time"));
        assertEquals("発表: 時間", t.get(MLText.JA));
        assertEquals("Talk: time", t.get(MLText.EN));
    }

    @Test
    public void validOnlyWithText() {
        assertFalse(new MLText().isValid());
        assertFalse(new MLText(null, null).isValid());
        // One non-empty language is enough for validity, and a lone space counts as text.
        assertTrue(new MLText("", "x").isValid());
        assertFalse(TextUtility.textIsValid(null));
        assertFalse(TextUtility.textIsValid(new StringBuilder()));
        assertTrue(TextUtility.textIsValid(" "));
    }
}

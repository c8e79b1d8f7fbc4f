/*
 * Checks ClassUtility's serial version lookup and its Downloader chain. A class with a declared
 * serialVersionUID reports that value, a class without one reports 0, and makeSerialVersionUID
 * prints a tab-indented declaration line. Downloaders run with System.err captured, so the test
 * can check which jar URLs each one tries to add, and in what order.
 */
package jp.ac.ixteria.db.common;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Serializable;

import org.junit.Test;

public class ClassUtilityTest {
    static class Declared implements Serializable {
        private static final long serialVersionUID = 42L;
    }

    @Test
    public void serialVersionUID() {
        assertEquals(42L, ClassUtility.getSerialVersionUID(Declared.class));
        // Object declares no serialVersionUID and is expected to give 0.
        assertEquals(0L, ClassUtility.getSerialVersionUID(Object.class));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ClassUtility.makeSerialVersionUID(Declared.class, new PrintStream(out, true));
        assertEquals("\tprivate static final long serialVersionUID = 42L;\t// " + Declared.class.getName() + System.lineSeparator(), out.toString());
    }

    static String downloads(ClassUtility.Downloader... dls) {
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buf, true));
        try {
            // Each downloader runs in turn, and System.err is restored in finally even if a
            // download throws.
            for (ClassUtility.Downloader dl : dls) dl.download();
        } finally {
            System.setErr(err);
        }
        return buf.toString();
    }

    @Test
    public void downloadersAddMissingJarsOnce() {
        String a = "file:/nonexistent/a.jar", b = "file:/nonexistent/b.jar", c = "file:/nonexistent/c.jar";
        // A class that can already be loaded needs no jar, so nothing is printed.
        ClassUtility.Downloader present = ClassUtility.createDownloader("java.lang.String", new String[] {c}, null);
        assertEquals("", downloads(present));
        ClassUtility.Downloader missing = ClassUtility.createDownloader("no.such.Clazz", new String[] {a, b}, null);
        ClassUtility.Downloader dependent = ClassUtility.createDownloader("no.such.Other", new String[] {a}, new ClassUtility.Downloader[] {missing});
        // Across these three calls the expected output holds three attempts, a twice and then b,
        // each followed by the refusal line. The later calls add nothing further.
        String err = downloads(dependent, missing, dependent);
        // Java 9 以降のシステムクラスローダは URLClassLoader ではないので、追加できなかったと告げ、記録しない
        String notAdded = "ClassUtility.add: not added, the system class loader is not a URLClassLoader: ";
        assertEquals(String.join(System.lineSeparator(), "ClassUtility.add: " + a, notAdded + a,
                "ClassUtility.add: " + a, notAdded + a, "ClassUtility.add: " + b, notAdded + b, ""), err);
        // Every jar URL of each built-in downloader must use HTTPS.
        for (ClassUtility.Downloader dl : new ClassUtility.Downloader[] {ClassUtility.xmlBeansLoader, ClassUtility.openXMLSchemaLoader,
                ClassUtility.poiOOXmlLoader, ClassUtility.poiMainLoader, ClassUtility.poiScratchPadLoader})
            for (String u : dl.jarURLs) assertTrue(u, u.startsWith("https://"));
    }
}

/*
 * Adds jar URLs to the system class loader at run time and derives serialVersionUID values for
 * classes. Each Downloader holds a list of jar URLs, the Downloaders it depends on, and a flag
 * that starts true when its probe class already loads. download() adds its own jars once, then
 * calls download() on each prerequisite, so one call walks the whole dependency graph. All jar
 * additions go through addDownloadableJar, which records each URL in a shared synchronized set so
 * that repeat requests are skipped.
 */
package jp.ac.ixteria.db.common;

import java.io.ObjectStreamClass;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class ClassUtility {
    /**
     * クラスオブジェクトからSerialVersionUIDを生成します。
     * 値のない場合は 0L が返ります。
     *
     * @param clas 対象クラスオブジェクト
     * @return SerialVersionUIDを返します。
     */
    public static long getSerialVersionUID(Class<?> clas) {
        // ObjectStreamClass.lookup returns null for a class that is not Serializable, so such a
        // class yields 0L.
        ObjectStreamClass osc = ObjectStreamClass.lookup(clas);
        return osc == null ? 0L : osc.getSerialVersionUID();
    }

    /**
     * クラスオブジェクトからSerialVersionUIDを生成し、Java Source Codeの形式で
     * 指定されたストリームに書き出します。
     * 出力は、\tprivate static final long serialVersionUID = (uid)L;// classname
     * という形式です。
     *
     * @param clas 対象クラスオブジェクト
     * @param out 出力先ストリーム
     */
    public static void makeSerialVersionUID(Class<?> clas, PrintStream out) {
        // For a class named a.B with UID 42, this prints a tab, then "private static final long
        // serialVersionUID = 42L;", then a tab and "// a.B".
        out.println("\tprivate static final long serialVersionUID = " + getSerialVersionUID(clas) + "L;\t// " + clas.getName());
    }

    /**
     * xmlbeansやPOIなど外部パッケージをMavenを使わずにインポートするためのクラス群
     */
    private static Set<String> s_downloadedNetworkJars = Collections.synchronizedSet(new HashSet<String>());
    static public void addDownloadableJar(String url) {
        // Locking the set itself, which is also the synchronizedSet wrapper's monitor, makes the
        // contains check, the class loader call and the add one atomic step across threads.
        synchronized (s_downloadedNetworkJars) {
            if (s_downloadedNetworkJars.contains(url))
                return;
            System.err.println("ClassUtility.add: " + url);
            ClassLoader cl = ClassLoader.getSystemClassLoader();
            // Only URLClassLoader has addURL; otherwise this returns before recording the URL, so
            // a later call for the same URL tries again.
            if (cl instanceof URLClassLoader) {
                try {
                    Method method = URLClassLoader.class.getDeclaredMethod("addURL", new Class[] { URL.class });
                    // addURL is protected, so it must be made accessible before it can be invoked
                    // reflectively.
                    method.setAccessible(true);
                    method.invoke(cl, new Object[] { new URL(url) });
                } catch (MalformedURLException | NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
                    // The exception is only printed, and the URL is still recorded below, so a
                    // failed URL is not attempted again.
                    System.err.println(ex);
                }
            } else {
                System.err.println("ClassUtility.add: not added, the system class loader is not a URLClassLoader: " + url);
                return;
            }
            s_downloadedNetworkJars.add(url);
        }
    }

    private static final String POI_Jar_BaseURL = "https://jars.example/poi/jar/";
    public static class Downloader {
        AtomicBoolean downloaded;
        String[] jarURLs;
        Downloader[] prerequisities;

        /**
         * Passing exist as true marks the jars as already present, and download() will then never
         * add them.
         */
        public Downloader(boolean exist, String[] jars, Downloader[] reqs) {
            downloaded = new AtomicBoolean(exist);
            jarURLs = jars;
            prerequisities = reqs;
        }
        public void download() {
            // getAndSet lets only the first caller add the jars, even when calls are concurrent;
            // prerequisites are still visited on every call, and each is guarded by its own flag.
            if (!downloaded.getAndSet(true) && jarURLs != null) {
                for (String u : jarURLs) {
                    addDownloadableJar(u);
                }
            }
            if (prerequisities != null) {
                for (Downloader dl : prerequisities) {
                    dl.download();
                }
            }
        }
    }

    /**
     * Class.forName succeeding means the classes are already loadable, so the Downloader starts
     * out marked as downloaded.
     */
    public static Downloader createDownloader(String expectedClass, String[] urls, Downloader[] reqs) {
        boolean found = false;
        try {
            Class.forName(expectedClass);
            found = true;
        } catch (ClassNotFoundException ex) {}

        return new Downloader(found, urls, reqs);
    }
    /**
     * A loader's initializer reads its prerequisites, so those fields must be declared before it.
     */
    public static Downloader xmlBeansLoader
            = createDownloader("org.apache.xmlbeans.XmlObject",
                    new String[] {POI_Jar_BaseURL + "xmlbeans.jar"},
                    null);
    public static Downloader openXMLSchemaLoader
            = createDownloader("org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDocument1",
                    new String[] {
                            POI_Jar_BaseURL + "ooxml-schemas.jar",
                            POI_Jar_BaseURL + "ooxml-security.jar",
                    },
                    new Downloader[] { xmlBeansLoader });
    public static Downloader poiOOXmlLoader
            = createDownloader("org.apache.poi.ooxml.POIXMLDocument",
                    new String[] {
                            POI_Jar_BaseURL + "poi-ooxml.jar",
                            POI_Jar_BaseURL + "SparseBitSet.jar",
                            POI_Jar_BaseURL + "commons-compress.jar",
                    },
                    null);
    public static Downloader poiMainLoader
            = createDownloader("org.apache.poi.POIDocument",
                    new String[] {
                            POI_Jar_BaseURL + "poi.jar",
                            POI_Jar_BaseURL + "commons-logging.jar",
                            POI_Jar_BaseURL + "commons-codec.jar",
                            POI_Jar_BaseURL + "commons-collections4.jar",
                            POI_Jar_BaseURL + "commons-math3.jar",
                            POI_Jar_BaseURL + "log4j.jar",
                            POI_Jar_BaseURL + "junit.jar",
                    },
                    new Downloader[] { poiOOXmlLoader });
    /**
     * If no probe class is found, download() here adds poi-scratchpad.jar, then poiMainLoader's
     * seven jars and poiOOXmlLoader's three, then openXMLSchemaLoader's two and xmlBeansLoader's
     * one, for 14 in all.
     */
    public static Downloader poiScratchPadLoader
            = createDownloader("org.apache.poi.hwpf.HWPFDocument",
                    new String[] {
                            POI_Jar_BaseURL + "poi-scratchpad.jar",
                    },
                    new Downloader[] { poiMainLoader, openXMLSchemaLoader });
    /**
     * These aliases share one instance, and with it one downloaded flag.
     */
    public static Downloader poiFSLoader = poiMainLoader;
    public static Downloader poiHSSFLoader = poiMainLoader;
    public static Downloader poiWPSFLoader = poiScratchPadLoader;
    /**
     * The jar array is empty, so download() only runs the two prerequisites.
     */
    public static Downloader poiXSSFLoader = createDownloader("org.apache.poi.POIDocument",
            new String[] {},
            new Downloader[] { poiMainLoader, openXMLSchemaLoader });
    public static Downloader poiXWPFLoader = createDownloader("org.apache.poi.POIDocument",
            new String[] {},
            new Downloader[] { poiMainLoader, openXMLSchemaLoader });
}

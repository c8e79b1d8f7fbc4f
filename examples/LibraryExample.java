// jp.ac.ixteria.db.common の使用例。mvn package の後、README のとおりに実行する:
//   java -cp target/classes:target/lib/javax.json-1.1.4.jar examples/LibraryExample.java
import java.io.File;
import java.io.PrintWriter;
import java.time.ZonedDateTime;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.JSONUtility.JSONContext;
import jp.ac.ixteria.db.common.JSONUtility.JSONObject;
import jp.ac.ixteria.db.common.JSONUtility.JSONPath;
import jp.ac.ixteria.db.common.JSONUtility.JSONText;
import jp.ac.ixteria.db.common.LRUCache;
import jp.ac.ixteria.db.common.MLText;

public class LibraryExample {
  public static void main(String[] args) throws Exception {
    // ChronoUtility: ISO 8601 文字列との相互変換
    String now = ChronoUtility.nowAsISO8601();
    ZonedDateTime dt = ChronoUtility.ISO8601toDateTime(now);
    System.out.println("ISO 8601: " + now + " -> " + dt + " -> " + ChronoUtility.dateTimeToISO8601(dt));

    // IOUtility: UTF-8 ファイルの書き込みと読み込み
    File file = File.createTempFile("example", ".txt");
    // deleteOnExit removes the temporary file only when the JVM ends normally.
    file.deleteOnExit();
    IOUtility.bufferToFile(file, "タマゴタイマ");
    System.out.println("File: " + IOUtility.fileToBuffer(file) + " (" + IOUtility.fileToByteArray(file).length + " bytes)");

    // JSONUtility: ノードを宣言し、JSON を解析し、JSONPath で取得・設定して書き戻す
    JSONObject root = new JSONObject();
    // Nodes are declared before parse, and each defineNode returns the new child, so the title and
    // room texts hang under talk; keys never declared are reported as errors.
    JSONObject talk = root.defineNode("talk", JSONObject::new);
    talk.defineNode("title", JSONText::new);
    talk.defineNode("room", JSONText::new);
    // Error lines go to standard output with autoflush, and "root" starts each reported path.
    JSONContext ctxt = new JSONContext(new PrintWriter(System.out, true), "root");
    root.parse("{\"talk\": {\"title\": \"Opening\", \"room\": \"A\"}}", ctxt);
    System.out.println("JSON get talk.title: " + root.get(new JSONPath("talk", "title")));
    // put takes the new value first and the path last, so room changes from A to B before the
    // object is written back.
    root.put("B", ctxt, new JSONPath("talk", "room"));
    System.out.println("JSON: " + root.createJsonValue(ctxt));

    // MLText: 日本語と英語
    MLText greeting = new MLText("こんにちは", "Hello");
    System.out.println("MLText: " + greeting.get(MLText.JA) + " / " + greeting.get(MLText.EN));

    // LRUCache: 容量を超えると最も古く使われたものが消える
    LRUCache<String, Integer> cache = new LRUCache<>(2);
    cache.put("a", 1);
    cache.put("b", 2);
    // With capacity 2 in access order, reading a leaves b least recently used, so putting c drops
    // b and keySet prints [a, c].
    cache.get("a");
    cache.put("c", 3);
    System.out.println("LRUCache: " + cache.keySet());
  }
}

/*
 * Builds a fresh declared node tree for each test: an inner object with a name limited to A or B
 * and a free note, plus an array of texts. The tests parse JSON into it, read and change values by
 * JSONPath, and write it back. Errors go through the context to a StringWriter, so the tests can
 * check that a good run prints nothing and that each bad input prints one line with its path.
 */
package jp.ac.ixteria.db.common;

import static org.junit.Assert.*;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Set;

import jp.ac.ixteria.db.common.JSONUtility.*;

import org.junit.Test;

public class JSONUtilityTest {
    StringWriter errors = new StringWriter();
    JSONContext ctxt = new JSONContext(new PrintWriter(errors, true), "root");
    JSONObject root = new JSONObject();
    JSONObject inner = root.defineNode("inner", JSONObject::new);
    /**
     * The set given to JSONText lists the only accepted values; any other value is reported as Not
     * in selection.
     */
    JSONText name = inner.defineNode("name", () -> new JSONText(Set.of("A", "B")));
    JSONText note = inner.defineNode("note", JSONText::new);
    JSONArray<JSONText> tags = root.defineArray("tags", JSONText::new);

    @Test
    public void parseGetPutAndWriteBack() throws Exception {
        root.parse("{\"inner\": {\"name\": \"A\"}, \"tags\": [\"x\", \"y\"]}", ctxt);
        assertEquals("A", root.get(new JSONPath("inner", "name")));
        // getValue returns the declared node object itself, while get returns its text.
        assertSame(name, root.getValue(new JSONPath("inner", "name")));
        assertEquals(2, tags.size());
        root.put("B", ctxt, new JSONPath("inner", "name"));
        // A put whose path ends at the array appends, so tags grows from [x, y] to [x, y, z].
        root.put("z", ctxt, new JSONPath("tags"));
        // 空の JSONText (note) は書き出されない
        assertEquals("{\"inner\":{\"name\":\"B\"},\"tags\":[\"x\",\"y\",\"z\"]}", root.createJsonValue(ctxt).toString());
        assertEquals("", errors.toString());

        JSONObject again = new JSONObject();
        again.defineNode("inner", JSONObject::new).defineNode("name", JSONText::new);
        again.parse(new StringReader("{\"inner\": {\"name\": \"C\"}}"), ctxt);
        assertEquals("C", again.get(new JSONPath("inner", "name")));
        // A JSONObject with nothing declared writes nothing and returns null.
        assertNull(new JSONObject().createJsonValue(ctxt));
    }

    @Test
    public void errorsCarryTheirPath() {
        root.parse("{\"inner\": {\"name\": \"Z\", \"note\": 1, \"unknown\": \"u\"}}", ctxt);
        root.put("Q", ctxt, new JSONPath("inner", "name"));
        root.put("v", ctxt, new JSONPath("missing"));
        String[] lines = errors.toString().split("\\R");
        // Five inputs fail: the refused Z, the number given for a text, the undeclared key, the
        // refused Q and the missing top-level node. Each line names the path down to the failing
        // node.
        assertEquals(5, lines.length);
        assertEquals("ERROR: root.inner.name : Not in selection: Z", lines[0]);
        assertEquals("ERROR: root.inner.note : 1 is NOT STRING", lines[1]);
        assertEquals("ERROR: root.inner : unknown=\"u\"", lines[2]);
        assertEquals("ERROR: root.inner.name : Not in selection: Q", lines[3]);
        assertEquals("ERROR: root : Node (missing) is not defined.", lines[4]);
        // Parsing an empty string adds no error line.
        root.parse("", ctxt);
        assertEquals(5, errors.toString().split("\\R").length);
    }
}

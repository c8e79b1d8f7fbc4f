/*
 * Binds JSON text to a tree of typed nodes declared up front. A JSONObject holds named child nodes
 * registered with defineNode or defineArray, a JSONArray makes one element per JSON entry through
 * its creator, and a JSONText holds one string, optionally limited to a set of allowed values.
 * Parsing walks the javax.json tree, hands each key to the child registered under it and calls
 * check after each parse; keys with no registered child are reported as errors. Writing goes back
 * through createJsonValue, which drops empty texts, so objects or arrays with nothing to write
 * yield null. A JSONContext travels along both directions, carrying the key path and the writer
 * that messages go to.
 */
package jp.ac.ixteria.db.common;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

/**
 * interface for JSON I/O
 */
public class JSONUtility {

    /**
     * Key used only inside JSONText.createJsonValue to wrap a text in a one-entry object, so the
     * JsonString can be taken back out of it.
     */
    private static String BUILDER_DUMMY = "@@@" ;

    public static class JSONPath {
	String[] names ;
	
	public JSONPath(String... name) { names = name ;}
	/**
	 * Builds a new key list from rmp's keys followed by name, e.g. rmp ("a") with name ("b","c")
	 * gives a, b, c.
	 */
	public JSONPath(JSONPath rmp, String... name) {
	    ArrayList<String> list = new ArrayList(Arrays.asList(rmp.names));
	    for(String n : name)
		list.add(n);
	    names = list.toArray(new String[0]);
	}
	
	public int depth() { return names != null ? names.length : 0 ;}
	public String car() { return names != null && names.length > 0 ? names[0] : "" ; }

	/**
	 * Returns null when one key or none is left, e.g. [a,b,c] gives [b,c] but [c] gives null, so
	 * callers stop descending at depth 1 before calling it.
	 */
	public JSONPath cdr() {
	    if (names != null && names.length > 1)
		return new JSONPath(Arrays.copyOfRange(names, 1, names.length));
	    else
		return null ;
	}
	
    }



    public static class JSONContext implements Cloneable {
	ArrayList<String> path = new ArrayList() ;
	PrintWriter err ;

	public JSONContext(PrintWriter e, String... paths)
	{
	    err = e ;
	    for(String p : paths)
		path.add(p);
	}

	public JSONContext duplicate()
	{
	    try {
		return (JSONContext) clone();
	    } catch (CloneNotSupportedException ex) {
		if (err == null)
		    ex.printStackTrace(System.err);
		else
		    ex.printStackTrace(err);
	    }
	    return null ;
	}
	/**
	 * Returns a copy whose path has name appended, leaving this context's path unchanged so
	 * sibling keys do not pile up; the err writer is shared. If cloning fails, this context is
	 * returned without the name.
	 */
	public JSONContext push(String name)
	{
	    JSONContext ctxt = duplicate();
	    if (ctxt == null) return this;
	    // clone() is shallow, so without a fresh list the copy would append to the parent's own
	    // list.
	    ctxt.path = new ArrayList(path);
	    ctxt.path.add(name);
	    return ctxt ;
	}
	public CharSequence pathToString () {
	    StringBuilder sb = new StringBuilder();
	    for(String s : path) {
		if (TextUtility.textIsValid(sb))
		    sb.append(".");
		sb.append(s);
	    }
	    return sb ;
	}

	/**
	 * Output looks like "ERROR: a.b : message", going to err, or to System.err when no writer was
	 * given.
	 */
	public void error (CharSequence s) {
	    s =   "ERROR: " + pathToString() + " : " + s ;
	    if (err == null)
		System.err.println(s);
	    else
		err.println(s);
	}
	public void warning (CharSequence s){
	    s = "Warning: " + pathToString() + " : " + s ;
	    if (err == null)
		System.err.println(s);
	    else
		err.println(s);
	}

	public void print (Exception ex) {
	    if (err == null)
		ex.printStackTrace(System.err);
	    else
		ex.printStackTrace(err);
	}
    }

    /**
     * interface to import/export JSON object
     */
    public static interface JSONValue {
	
	public void parse (JsonValue obj, JSONContext ctxt);
	public void check (JSONContext ctxt);
	public String get();
	public void put (String v, JSONContext ctxt);
	public JsonValue createJsonValue(JSONContext ctxt);
    }

    public static interface JSONValueCreator<T extends JSONValue> {
	public T createValue();
    }
    
    public static class JSONObject implements JSONValue {

	/**
	 * A LinkedHashMap keeps keys in definition order, so createJsonValue writes them in that
	 * order. A key may map to null (defineNode with a null creator); parse then accepts it
	 * silently and output skips it.
	 */
	protected HashMap<String, JSONValue> m_nodes = new LinkedHashMap() ;

	public JSONObject()
	{
	}
	@Override
	public void parse (JsonValue obj, JSONContext ctxt)
	{
	    // Only a JSON object is accepted at this level; any other value is reported whole as an
	    // error.
	    switch (obj.getValueType()) {
	    case OBJECT:
		{
		    for (Map.Entry<String,JsonValue> entry : ((JsonObject)obj).entrySet()) {
			String key = entry.getKey() ;
			JSONContext ctx2 = ctxt.push(key);
			JsonValue value = entry.getValue();
			// A key registered with a null node is ignored without error, while an unregistered
			// key is reported with its value.
			if (m_nodes.containsKey(key)) {
			    JSONValue parser = m_nodes.get(key);
			    if (parser != null) {
				parser.parse(value, ctx2);
				parser.check(ctx2);
			    }
			} else {
			    ctxt.error("" + entry);
			}
		    }
		}
		break;
	    default:
		ctxt.error("" + obj);
	    }
	}

	public void parse (CharSequence text, JSONContext ctxt)
	{
	    // Empty text leaves the tree untouched; readObject throws if the top-level JSON value is
	    // not an object.
	    if (!TextUtility.textIsValid(text)) return ;
	    try(JsonReader jsonReader = Json.createReader(new StringReader(text.toString()))) {
		parse(jsonReader.readObject(), ctxt);
	    }
	}
	public void parse (Reader src, JSONContext ctxt) throws IOException
	{
	    try(JsonReader jsonReader = Json.createReader(src)) {
		parse(jsonReader.readObject(), ctxt);
	    }
	}

	@Override
	public void check (JSONContext ctxt)
	{
	}
	
	
	/**
	 * Redefining a name warns and then replaces the earlier node. The created node is returned so
	 * the caller can keep a handle to read it after parsing.
	 */
	public <T extends JSONValue> T defineNode (String name, JSONValueCreator<T> creator)
	{
	    JSONValue parser = creator != null ? creator.createValue() : null ;
	    if (m_nodes.containsKey(name))
		System.err.println("defineNode: " + name + " is already defined.");
	    m_nodes.put(name, parser);
	    return (T) parser ;
	}
	public <T extends JSONValue> JSONArray<T> defineArray (String name, JSONValueCreator<T> creator)
	{
	    if (m_nodes.containsKey(name))
		System.err.println("defineArray: " + name + " is already defined.");
	    JSONArray<T> aparser = new JSONArray(creator);
	    m_nodes.put(name, aparser);
	    return aparser ;
	}
	
	@Override
	public JsonValue createJsonValue (JSONContext ctxt)
	{
	    JsonObjectBuilder builder = Json.createObjectBuilder();
	    // Counts written children so an object with none returns null, letting its parent leave
	    // the key out entirely.
	    int objs = 0 ;
	    for(Map.Entry<String, JSONValue> entry : m_nodes.entrySet()) {
		String name = entry.getKey();
		JSONValue obj = entry.getValue();
		if (obj != null) {
		    JsonValue value = obj.createJsonValue(ctxt.push(name));
		    if (value != null) {
			builder.add(name, value);
			objs ++ ;
		    }
		}
	    }
	    if (objs > 0)
		return builder.build();
	    else
		return null;
	}
	@Override
	public String get()
	{
	    System.err.println("JSONObject.get(): this is a object.");
	    return null ;
	}
	/**
	 * Returns text only when the last key names a JSONText, e.g. ("a","b") reads the text at a.b;
	 * an array or text in the middle of the path gives null.
	 */
	public String get (JSONPath path)
	{
	    if (path == null || path.depth() == 0) return null ;
	    String name = path.car();
	    JSONValue obj = m_nodes.get(name);
	    if (obj == null) {
		System.err.println("JSONObject.get(): " + name + " is not found") ;
		return null ;
	    } else if (path.depth() == 1) {
		if (obj instanceof JSONText)
		    return obj.get();
		else
		    return null ;
	    } else if (obj instanceof JSONObject) {
		return ((JSONObject)obj).get(path.cdr());
	    } else {
		return null ;
	    }
	}
	/**
	 * An empty or null path yields this object itself; otherwise the node at the end of the path,
	 * of any type.
	 */
	public JSONValue getValue (JSONPath path)
	{
	    if (path == null || path.depth() == 0) return this ;
	    String name = path.car();
	    JSONValue obj = m_nodes.get(name);
	    if (obj == null) {
		System.err.println("JSONObject.get(): " + name + " is not found") ;
		return null ;
	    } else if (path.depth() == 1) {
		return obj ;
	    } else if (obj instanceof JSONObject) {
		return ((JSONObject)obj).getValue(path.cdr());
	    } else {
		return null ;
	    }
	}
	@Override
	public void put (String value, JSONContext ctxt)
	{
	    ctxt.error("JSONObject.put() is called (" + value + ").");
	}
	/**
	 * At depth 1 the value goes to that node's own put; an array in the middle gets a new element
	 * built from the rest of the path.
	 */
	public void put (String value, JSONContext ctxt, JSONPath path)
	{
	    if (path == null || path.depth() == 0) {
		put(value, ctxt);
		return ;
	    }
	    String name = path.car();
	    JSONValue obj = m_nodes.get(name);
	    if (obj == null)
		ctxt.error("Node (" + name + ") is not defined.");
	    else if (path.depth() == 1)
		obj.put(value, ctxt.push(name));
	    else if (obj instanceof JSONObject)
		((JSONObject)obj).put(value, ctxt.push(name), path.cdr());
	    else if (obj instanceof JSONArray)
		((JSONArray)obj).add(value, ctxt.push(name), path.cdr());
	    else
		ctxt.error("Node (" + name + ") is not processed (" + value + ").");
	}
	/**
	 * Parses a ready JsonValue into the node at the end of path; unlike put, it does not descend
	 * through arrays.
	 */
	public void putValue (JsonValue value, JSONContext ctxt, JSONPath path)
	{
	    if (path == null
		|| path.depth() == 0
		|| value == null) {
		return ;
	    }
	    String name = path.car();
	    JSONValue obj = m_nodes.get(name);
	    if (obj == null)
		ctxt.error("Node (" + name + ") is not defined.");
	    else if (path.depth() == 1) {
		obj.parse(value, ctxt.push(name));
	    } else if (obj instanceof JSONObject)
		((JSONObject)obj).putValue(value, ctxt.push(name), path.cdr());
	    else
		ctxt.error("Node (" + name + ") is not processed (" + value + ").");
	}

    }
    
    public static class JSONArray<T extends JSONValue> implements JSONValue, Iterable<T> {
	ArrayList<T> l_values = new ArrayList() ;
	JSONValueCreator<? extends T> creator ;

	@Override
	public final Iterator<T> iterator() {
	    return l_values.iterator();
	}
	
	public int size() { return l_values.size() ; }
	
	public JSONArray(JSONValueCreator<? extends T> cr)
	{
	    creator = cr ;
	}
	
	@Override
	public void parse (JsonValue obj, JSONContext ctxt)
	{
	    switch (obj.getValueType()) {
	    case ARRAY:
		{
		    // With no creator the input is dropped without any message.
		    if (creator != null) {
			for(JsonValue value : (JsonArray)obj) {
			    T aObj = creator.createValue();
			    aObj.parse(value, ctxt);
			    aObj.check(ctxt);
			    l_values.add(aObj);
			}
		    }
		}
		break;
	    // A single non-array value is taken as a one-element array, so "x" and ["x"] parse alike.
	    // Elements share the array's context, so their errors show the array's path.
	    default:
		{
		    if (creator != null) {
			T aObj = creator.createValue();
			aObj.parse(obj, ctxt);
			aObj.check(ctxt);
			l_values.add(aObj);
		    }
		}
	    }
	}

	@Override
	public void check (JSONContext ctxt)
	{
	}

	@Override
	public JsonValue createJsonValue (JSONContext ctxt)
	{
	    JsonArrayBuilder builder = Json.createArrayBuilder();
	    int objs = 0 ;
	    for(T obj : this) {
		JsonValue value = obj.createJsonValue(ctxt);
		if (value != null) {
		    builder.add(value);
		    objs ++ ;
		}
	    }
	    // An array with no writable elements returns null and is left out of the output.
	    if (objs > 0)
		return builder.build();
	    else
		return null ;
	}
	@Override
	public String get()
	{
	    System.err.println("JSONArray.get(): this is array object.");
	    return null ;
	}
	@Override
	public void put (String value, JSONContext ctxt)
	{
	    if (creator == null) return ;
	    T aObj = creator.createValue();
	    aObj.put(value, ctxt);
	    l_values.add(aObj);
	}
	/**
	 * Every call appends one new element; if the element is a JSONObject and a path is given, the
	 * value is set inside it, so two calls with path ("name") give two elements, each with one
	 * name.
	 */
	public void add (String value, JSONContext ctxt, JSONPath path)
	{
	    if (creator == null) return ;
	    T aObj = creator.createValue();
	    if (path == null || path.depth() <= 0 || !(aObj instanceof JSONObject))
		aObj.put(value, ctxt);
	    else
		((JSONObject)aObj).put(value, ctxt, path);
	    l_values.add(aObj);
	}
	@SuppressWarnings("unchecked")
	public void add (JSONValue value, JSONContext ctxt)
	{
	    // The cast is unchecked, so the element's type is not verified here.
	    l_values.add((T) value);
	}
    }

    public static class JSONText implements JSONValue
    {
	protected String v_text ; 
	/**
	 * A null set allows any value.
	 */
	Set<String> s_selections ;

	public JSONText(Set<String> s_sels)
	{
	    s_selections = s_sels ; 
	}
	public JSONText()
	{
	    this(null) ;
	}

	public boolean isValid()
	{
	    return TextUtility.textIsValid(v_text);
	}

	public void set (String v)
	{
	    v_text = v ;
	}
	@Override
	public String get ()
	{
	    return v_text ;
	}

	@Override
	public void put (String v, JSONContext ctxt)
	{
	    // The value is stored before check runs, so it is kept even when check reports it outside
	    // the selection.
	    v_text = v;
	    check(ctxt);
	}
	
	@Override
	public void parse (JsonValue value, JSONContext ctxt)
	{
	    switch (value.getValueType()) {
	    case STRING:
		set(((JsonString)value).getString());
		break;
	    default:
		ctxt.error(value + " is NOT STRING");
	    }
	}
	
	@Override
	public void check (JSONContext ctxt)
	{
	    String s = get();
	    // An empty or unset text skips the selection check.
	    if (!TextUtility.textIsValid(s)) return ;
	    if (s_selections != null && !s_selections.contains(s))
		ctxt.error("Not in selection: " + s);
	}

	@Override
	public JsonValue createJsonValue (JSONContext ctxt)
	{
	    if (TextUtility.textIsValid(v_text)) {
		// Puts the text under BUILDER_DUMMY in a one-entry object and reads it back, which yields
		// a JsonString for the caller to add.
		return Json.createObjectBuilder().add(BUILDER_DUMMY, v_text).build().get(BUILDER_DUMMY);
	    } else
		return null ;
	}
    }


}

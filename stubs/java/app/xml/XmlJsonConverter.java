// Stand-in for the XML-to-JSON converter the app imports as app.xml.XmlJsonConverter (a small
// library that no registry here serves). It converts an XML text into a JSON object:
//  - an element becomes a key; an element with attributes or child elements becomes an object,
//    whose keys are its attributes, its child elements and, for its own text, "content";
//  - an element with only text becomes its text (a string); an empty one becomes "";
//  - elements of one name under one parent become an array, and so does a single one whose path
//    is given to forceList; the elements of an array keep the same rules;
//  - a tag or attribute whose path is given to skipTag is left out.
// Paths are "/"-joined names from the root, e.g. "/string/ESTACIONES_LISTADO_EMT/Peticiones" or,
// for an attribute, "/string/xmlns". Keys keep the document's order; text is trimmed.
package app.xml;

import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class XmlJsonConverter {
    private static final String CONTENT = "content";

    public static class Builder {
        private final String xml;
        private final Set<String> forcedLists = new HashSet<>();
        private final Set<String> skippedTags = new HashSet<>();

        public Builder(String xml) {
            this.xml = xml;
        }

        public Builder forceList(String path) {
            forcedLists.add(path);
            return this;
        }

        public Builder skipTag(String path) {
            skippedTags.add(path);
            return this;
        }

        public XmlJsonConverter build() {
            return new XmlJsonConverter(this);
        }
    }

    private static final class Node {
        final String name;
        final String path;
        final Map<String, String> attributes = new LinkedHashMap<>();
        final List<Node> children = new ArrayList<>();
        final StringBuilder text = new StringBuilder();

        Node(String name, String path) {
            this.name = name;
            this.path = path;
        }
    }

    private final Set<String> forcedLists;
    private final Set<String> skippedTags;
    private final JSONObject json;

    private XmlJsonConverter(Builder builder) {
        this.forcedLists = builder.forcedLists;
        this.skippedTags = builder.skippedTags;
        this.json = convert(builder.xml);
    }

    /** The JSON text, or null when the text is not well-formed XML. */
    @Override
    public String toString() {
        return json == null ? null : json.toString();
    }

    private JSONObject convert(String xml) {
        try {
            Node root = parse(xml);
            JSONObject result = new JSONObject();
            if (root != null && !skippedTags.contains(root.path)) result.put(root.name, value(root));
            return result;
        } catch (XmlPullParserException | IOException | JSONException e) {
            return null;
        }
    }

    private static Node parse(String xml) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        Node root = null;
        List<Node> open = new ArrayList<>();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                Node parent = open.isEmpty() ? null : open.get(open.size() - 1);
                Node node = new Node(parser.getName(), (parent == null ? "" : parent.path) + "/" + parser.getName());
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    node.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                if (parent == null) root = node;
                else parent.children.add(node);
                open.add(node);
            } else if (event == XmlPullParser.END_TAG) {
                open.remove(open.size() - 1);
            } else if (event == XmlPullParser.TEXT && !open.isEmpty()) {
                open.get(open.size() - 1).text.append(parser.getText());
            }
        }
        return root;
    }

    /** The JSON value of one element: its text, or an object. */
    private Object value(Node node) throws JSONException {
        String text = node.text.toString().trim();
        boolean hasAttributes = false;
        for (String attribute : node.attributes.keySet()) {
            if (!skippedTags.contains(node.path + "/" + attribute)) hasAttributes = true;
        }
        boolean hasChildren = false;
        for (Node child : node.children) {
            if (!skippedTags.contains(child.path)) hasChildren = true;
        }
        if (!hasAttributes && !hasChildren) return text;

        JSONObject object = new JSONObject();
        for (Map.Entry<String, String> attribute : node.attributes.entrySet()) {
            if (!skippedTags.contains(node.path + "/" + attribute.getKey())) object.put(attribute.getKey(), attribute.getValue());
        }
        if (!text.isEmpty()) object.put(CONTENT, text);
        // children grouped by name, in the order each name first appears
        Map<String, List<Node>> groups = new LinkedHashMap<>();
        for (Node child : node.children) {
            if (skippedTags.contains(child.path)) continue;
            List<Node> group = groups.get(child.name);
            if (group == null) {
                group = new ArrayList<>();
                groups.put(child.name, group);
            }
            group.add(child);
        }
        for (Map.Entry<String, List<Node>> group : groups.entrySet()) {
            List<Node> members = group.getValue();
            if (members.size() == 1 && !forcedLists.contains(members.get(0).path)) {
                object.put(group.getKey(), value(members.get(0)));
            } else {
                JSONArray array = new JSONArray();
                for (Node member : members) array.put(value(member));
                object.put(group.getKey(), array);
            }
        }
        return object;
    }
}

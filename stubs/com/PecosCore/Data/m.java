// Stand-in for the maker's data library (com.PecosCore): the parameter table, loaded from the
// child elements of an XML root (tag = key, text = value). A missing key gives the default, a
// numeric read is kept within its bounds, and an unreadable value throws.
package com.PecosCore.Data;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class m {

    private final Map<String, String> values = new HashMap<>();

    /** Loads every child element of root as a parameter. */
    public void a(Element root) {
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling())
            if (node instanceof Element)
                values.put(node.getNodeName(), node.getTextContent().trim());
    }

    public String getString(String key, String def) {
        return values.getOrDefault(key, def);
    }

    /** A boolean: true or false (any case), 1 or 0. */
    public boolean b(String key, boolean def) {
        String value = values.get(key);
        if (value == null)
            return def;
        if (value.equalsIgnoreCase("true") || value.equals("1"))
            return true;
        if (value.equalsIgnoreCase("false") || value.equals("0"))
            return false;
        throw new IllegalArgumentException("parameter " + key + " is not a boolean: " + value);
    }

    public int b(String key, int def) {
        String value = values.get(key);
        return value == null ? def : Integer.parseInt(value);
    }

    /** An int kept within min and max. */
    public int a(String key, int def, int min, int max) {
        return Math.min(Math.max(b(key, def), min), max);
    }

    /** A double kept within min and max. */
    public double a(String key, double def, double min, double max) {
        String value = values.get(key);
        double read = value == null ? def : Double.parseDouble(value);
        return Math.min(Math.max(read, min), max);
    }
}

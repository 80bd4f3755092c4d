/*
 * Turns script lists and maps into HTML markup strings through five native methods registered on
 * this structure. Each command reads its named arguments through the small get helpers and hands
 * off to one of three renderers: list, definition list or table. The renderers share escapeHtml,
 * renderAttributes and the nl/indent pretty-print helpers. They recurse: a map inside a list, a
 * cell or a definition becomes a nested <dl>, and a list inside a list becomes a nested <ul> or
 * <ol>. The map-table command first flattens each map into a row list by column order, then reuses
 * the table renderer.
 */
package solnotra.zpe.core.objects.statics;

import solnotra.generic.JBBinarySearchTree;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * An object to build HTML.
 */
public class HTMLBuilderObject extends ZPEStructure {

    private static final long serialVersionUID = 6815367120366638702L;

    /**
     * Each command object is registered under the name that script code calls, and each one's
     * getName returns that same text.
     */
    public HTMLBuilderObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper p) throws ZPERuntimeException {
        super(z, p, "HTMLBuilder");
        addNativeMethod("escape_html", new escape_html_Command());
        addNativeMethod("list_to_html_list", new list_to_html_list_Command());
        addNativeMethod("map_to_html_definition_list", new map_to_html_definition_list_Command());
        addNativeMethod("list_to_html_table", new list_to_html_table_Command());
        addNativeMethod("list_of_maps_to_html_table", new list_of_maps_to_html_table_Command());
    }

    // ----------------------------
    // Helpers
    // ----------------------------

    private static boolean getBool(final JBBinarySearchTree<String, ZPEType> parameters, final String key, final boolean def) {
        // A key that is absent or mapped to null yields def. A present value is trimmed and
        // lower-cased first, so " Yes " and "1" give true, while "0", "false" and any text not
        // recognised give false, even when def is true.
        if (!parameters.containsKey(key) || parameters.get(key) == null) {
            return def;
        }
        ZPEType v = parameters.get(key);
        String s = v.toString().trim().toLowerCase();
        return s.equals("true") || s.equals("1") || s.equals("yes") || s.equals("y");
    }

    /**
     * Returns the value's toString as it is, without trimming, so an indent of a tab or of spaces
     * keeps its whitespace; absent or null gives def.
     */
    private static String getStr(final JBBinarySearchTree<String, ZPEType> parameters, final String key, final String def) {
        if (!parameters.containsKey(key) || parameters.get(key) == null) {
            return def;
        }
        return parameters.get(key).toString();
    }

    /**
     * Returns null both when the key is missing and when the value is not a ZPEMap, so a wrong
     * type reads the same as an omitted argument; renderAttributes treats that null as having no
     * attributes.
     */
    private static ZPEMap getMap(final JBBinarySearchTree<String, ZPEType> parameters, final String key) {
        if (!parameters.containsKey(key)) {
            return null;
        }
        ZPEType v = parameters.get(key);
        if (v instanceof ZPEMap) {
            return (ZPEMap) v;
        }
        return null;
    }

    /**
     * As getMap, null covers both a missing key and a value that is not a ZPEList;
     * list_to_html_list turns that null into a false result.
     */
    private static ZPEList getList(final JBBinarySearchTree<String, ZPEType> parameters, final String key) {
        if (!parameters.containsKey(key)) {
            return null;
        }
        ZPEType v = parameters.get(key);
        if (v instanceof ZPEList) {
            return (ZPEList) v;
        }
        return null;
    }

    /**
     * Replaces the five characters that are special in HTML text and quoted attribute values with
     * entities, and copies every other character, non-ASCII included, unchanged; null gives an
     * empty string instead of failing.
     */
    private static String escapeHtml(final String s) {
        if (s == null) {
            return "";
        }

        // Each character is examined once, so text that is already escaped is escaped again:
        // "&amp;" becomes "&amp;amp;". Example: "a<b" becomes "a&lt;b". The extra 16 chars leave
        // room for a few entities before the builder grows.
        StringBuilder out = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                case '\'':
                    out.append("&#39;");
                    break;
                default:
                    out.append(c);
                    break;
            }
        }
        return out.toString();
    }

    /**
     * Builds the text that follows a tag name, one pair per entry, each with a leading space:
     * {class: "nav"} gives ` class="nav"`, so a null or empty map leaves a bare `<ul>`. Pairs
     * follow the map's own key order.
     */
    private static String renderAttributes(final ZPEMap attrs, final boolean escape) {
        if (attrs == null || attrs.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (Object k : attrs.keySet()) {
            // Entries with a null key, a null value or a key that is blank after trimming are
            // dropped and add nothing to the tag.
            if (k == null) {
                continue;
            }
            Object vObj = attrs.get(k);
            if (vObj == null) {
                continue;
            }

            // The key is trimmed before escaping, but the value keeps its surrounding whitespace.
            String key = k.toString().trim();
            if (key.isEmpty()) {
                continue;
            }

            String value = vObj.toString();
            if (escape) {
                key = escapeHtml(key);
                value = escapeHtml(value);
            }

            sb.append(' ').append(key).append("=\"").append(value).append('"');
        }
        return sb.toString();
    }

    /**
     * With pretty off, both layout helpers do nothing, so compact output has no whitespace at all
     * between tags.
     */
    private static void nl(final StringBuilder sb, final boolean pretty) {
        if (pretty) {
            sb.append('\n');
        }
    }

    /**
     * Writes depth copies of the indent string: depth 2 with two spaces gives four spaces, and
     * depth 0 writes nothing.
     */
    private static void indent(final StringBuilder sb, final boolean pretty, final String indent, final int depth) {
        if (!pretty) {
            return;
        }
        for (int i = 0; i < depth; i++) {
            sb.append(indent);
        }
    }

    /**
     * Applies the same truth rules as getBool to values read out of an options map rather than the
     * parameter tree; only null falls back to def.
     */
    private static boolean getBoolFromAny(final Object v, final boolean def) {
        if (v == null) {
            return def;
        }
        String s = v.toString().trim().toLowerCase();
        return s.equals("true") || s.equals("1") || s.equals("yes") || s.equals("y");
    }

    /**
     * Renders one item, cell, key or value. Null becomes empty text, and a ZPEMap becomes a nested
     * unsorted <dl> with no attributes at the given depth. Anything else, a ZPEList included, is
     * written from its toString and escaped when asked.
     */
    private String renderValue(final Object o, final boolean escape, final boolean pretty, final String indent, final int depth) {
        if (o == null) {
            return "";
        }

        if (o instanceof ZPEMap) {
            return renderDefinitionList((ZPEMap) o, null, false, escape, pretty, indent, depth);
        } else {
            String s = o.toString();
            return escape ? escapeHtml(s) : s;
        }
    }

    /**
     * Writes one <dt>/<dd> pair per key, with the pairs one level deeper than the <dl>. No newline
     * follows "</dl>", so each caller adds its own. Keys and values both go through renderValue,
     * so a map value nests another <dl> inside its <dd>.
     */
    private String renderDefinitionList(final ZPEMap map, final ZPEMap attributes, boolean sortKeys, final boolean escape, final boolean pretty, final String indent, final int depth) {
        StringBuilder out = new StringBuilder();
        indent(out, pretty, indent, depth);
        out.append("<dl").append(renderAttributes(attributes, escape)).append(">");
        nl(out, pretty);

        // Keys are copied into a new list, so sorting never reorders the map itself; unsorted
        // output follows the map's own iteration order.
        List<Object> keys = new ArrayList<>(map.keySet());
        if (sortKeys) {
            // The sort compares key text, with a null key counted as empty, so numeric keys sort
            // as strings: 10 comes before 9.
            keys.sort(Comparator.comparing(k -> k == null ? "" : k.toString()));
        }

        for (Object k : keys) {
            Object v = map.get(k);
            indent(out, pretty, indent, depth + 1);
            out.append("<dt>").append(renderValue(k, escape, pretty, indent, depth + 1)).append("</dt>");
            nl(out, pretty);

            indent(out, pretty, indent, depth + 1);
            out.append("<dd>").append(renderValue(v, escape, pretty, indent, depth + 1)).append("</dd>");
            nl(out, pretty);
        }

        indent(out, pretty, indent, depth);
        out.append("</dl>");
        return out.toString();
    }

    /**
     * Writes <ol> or <ul> with one <li> per element. A nested list takes this list's ordered flag
     * but none of its attributes. Like the definition list, it ends without a newline after the
     * closing tag.
     */
    private String renderHtmlList(final ZPEList list, final boolean ordered, final ZPEMap attributes, final boolean escape, final boolean pretty, final String indent, final int depth) {
        String tag = ordered ? "ol" : "ul";
        StringBuilder out = new StringBuilder();
        indent(out, pretty, indent, depth);
        out.append("<").append(tag).append(renderAttributes(attributes, escape)).append(">");
        nl(out, pretty);

        for (Object item : list) {
            indent(out, pretty, indent, depth + 1);
            out.append("<li>");
            if (item instanceof ZPEList) {
                nl(out, pretty);
                // Nested blocks start two levels below this list, one below their <li>, and the
                // nl/indent around them put the closing </li> back at the <li> level. Unpretty,
                // ["a", ["b"]] gives <ul><li>a</li><li><ul><li>b</li></ul></li></ul>.
                out.append(renderHtmlList((ZPEList) item, ordered, null, escape, pretty, indent, depth + 2));
                nl(out, pretty);
                indent(out, pretty, indent, depth + 1);
            } else if (item instanceof ZPEMap) {
                nl(out, pretty);
                out.append(renderDefinitionList((ZPEMap) item, null, false, escape, pretty, indent, depth + 2));
                nl(out, pretty);
                indent(out, pretty, indent, depth + 1);
            } else {
                // A plain value stays on the same line as its <li>, so in pretty mode each scalar
                // item takes one line.
                out.append(renderValue(item, escape, pretty, indent, depth + 1));
            }
            out.append("</li>");
            nl(out, pretty);
        }

        indent(out, pretty, indent, depth);
        out.append("</").append(tag).append(">");
        return out.toString();
    }

    /**
     * Shared by both table commands. The escape argument is the command's default, and an escape
     * option overrides it. Option keys not read below are ignored, and an attributes value that is
     * not a map or a headers value that is not a list counts as absent.
     */
    private String renderTable(final ZPEList rows, final ZPEMap options, boolean escape) {
        // options: escape, pretty, indent, attributes, headers, header_row, thead, tbody, caption
        boolean pretty = false;
        // The indent string only matters when pretty is on; the default gives two spaces per
        // level.
        String indent = "  ";

        ZPEMap tableAttrs = null;
        ZPEList headers = null;
        boolean headerRow = false;
        boolean useThead = true;
        boolean useTbody = true;
        String caption = null;

        if (options != null) {
            if (options.containsKey(new ZPEString("escape"))) {
                // Passing the current escape as the default means an escape option mapped to null
                // keeps the command's setting.
                escape = getBoolFromAny(options.get(new ZPEString("escape")), escape);
            }
            if (options.containsKey(new ZPEString("pretty"))) {
                pretty = getBoolFromAny(options.get(new ZPEString("pretty")), false);
            }
            if (options.containsKey(new ZPEString("indent"))) {
                Object v = options.get(new ZPEString("indent"));
                if (v != null) {
                    indent = v.toString();
                }
            }
            if (options.containsKey(new ZPEString("attributes"))) {
                Object v = options.get(new ZPEString("attributes"));
                if (v instanceof ZPEMap) {
                    tableAttrs = (ZPEMap) v;
                }
            }
            if (options.containsKey(new ZPEString("headers"))) {
                Object v = options.get(new ZPEString("headers"));
                if (v instanceof ZPEList) {
                    headers = (ZPEList) v;
                }
            }
            if (options.containsKey(new ZPEString("header_row"))) {
                headerRow = getBoolFromAny(options.get(new ZPEString("header_row")), false);
            }
            if (options.containsKey(new ZPEString("thead"))) {
                useThead = getBoolFromAny(options.get(new ZPEString("thead")), true);
            }
            if (options.containsKey(new ZPEString("tbody"))) {
                useTbody = getBoolFromAny(options.get(new ZPEString("tbody")), true);
            }
            if (options.containsKey(new ZPEString("caption"))) {
                Object v = options.get(new ZPEString("caption"));
                if (v != null) {
                    caption = v.toString();
                }
            }
        }

        int startRowIndex = 0;
        // The first row becomes the header only when no headers list was given, header_row is on
        // and that row is itself a list. It is then skipped as data by starting at index 1. An
        // empty headers list is not null, so it blocks this lift and the first row stays a data
        // row.
        if (headers == null && headerRow && rows != null && rows.size() > 0) {
            Object first = rows.get(0);
            if (first instanceof ZPEList) {
                headers = (ZPEList) first;
                startRowIndex = 1;
            }
        }

        StringBuilder out = new StringBuilder();
        // The table sits at depth 0, so its opening line has no indent; caption, head and body sit
        // at depth 1.
        indent(out, pretty, indent, 0);
        out.append("<table").append(renderAttributes(tableAttrs, escape)).append(">");
        nl(out, pretty);

        if (caption != null) {
            indent(out, pretty, indent, 1);
            // The caption is plain text, so it is escaped directly rather than going through
            // renderValue.
            out.append("<caption>").append(escape ? escapeHtml(caption) : caption).append("</caption>");
            nl(out, pretty);
        }

        // An empty header list writes nothing, so no empty <thead> or header <tr> appears.
        if (headers != null && headers.size() > 0) {
            if (useThead) {
                indent(out, pretty, indent, 1);
                out.append("<thead>");
                nl(out, pretty);

                indent(out, pretty, indent, 2);
                out.append("<tr>");
                nl(out, pretty);

                for (Object h : headers) {
                    indent(out, pretty, indent, 3);
                    out.append("<th>").append(renderValue(h, escape, pretty, indent, 3)).append("</th>");
                    nl(out, pretty);
                }

                indent(out, pretty, indent, 2);
                out.append("</tr>");
                nl(out, pretty);

                indent(out, pretty, indent, 1);
                out.append("</thead>");
                nl(out, pretty);
            } else {
                // With thead off, the header row goes straight inside <table>, before <tbody>, one
                // level shallower than under <thead>.
                indent(out, pretty, indent, 1);
                out.append("<tr>");
                nl(out, pretty);

                for (Object h : headers) {
                    indent(out, pretty, indent, 2);
                    out.append("<th>").append(renderValue(h, escape, pretty, indent, 2)).append("</th>");
                    nl(out, pretty);
                }

                indent(out, pretty, indent, 1);
                out.append("</tr>");
                nl(out, pretty);
            }
        }

        if (useTbody) {
            indent(out, pretty, indent, 1);
            out.append("<tbody>");
            nl(out, pretty);
        }

        if (rows != null) {
            for (int i = startRowIndex; i < rows.size(); i++) {
                Object r = rows.get(i);
                // Rows that are not lists are skipped without output. Rows may have different cell
                // counts, and short rows are never padded.
                if (!(r instanceof ZPEList)) {
                    continue;
                }
                ZPEList row = (ZPEList) r;

                // Row and cell depths drop by one when tbody is off, so the markup stays aligned
                // under <table> itself.
                indent(out, pretty, indent, useTbody ? 2 : 1);
                out.append("<tr>");
                nl(out, pretty);

                for (Object cell : row) {
                    indent(out, pretty, indent, useTbody ? 3 : 2);
                    out.append("<td>").append(renderValue(cell, escape, pretty, indent, useTbody ? 3 : 2)).append("</td>");
                    nl(out, pretty);
                }

                indent(out, pretty, indent, useTbody ? 2 : 1);
                out.append("</tr>");
                nl(out, pretty);
            }
        }

        if (useTbody) {
            indent(out, pretty, indent, 1);
            out.append("</tbody>");
            nl(out, pretty);
        }

        indent(out, pretty, indent, 0);
        out.append("</table>");
        return out.toString();
    }

    // ----------------------------
    // Commands
    // ----------------------------

    class escape_html_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"text"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public ZPEType MainMethod(JBBinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
            // Missing or null text gives an escaped empty string, not an error.
            String text = HTMLBuilderObject.getStr(parameters, "text", "");
            return new ZPEString(escapeHtml(text));
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "escape_html";
        }

        @Override
        public byte[] returnTypes() {
            // Every command here reports this same single return-type code.
            return new byte[]{119};
        }
    }

    /**
     * Renders a script list as an HTML list. Unset options fall back to an unordered, escaped,
     * compact layout with a two-space indent.
     */
    class list_to_html_list_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"array", "ordered", "attributes", "escape", "pretty", "indent"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"list", "boolean", "map", "boolean", "boolean", "string"};
        }

        @Override
        public ZPEType MainMethod(JBBinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
            // A missing array, or one that is not a list, makes the command return false instead
            // of markup.
            ZPEList l = HTMLBuilderObject.getList(parameters, "array");
            if (l == null) {
                return new ZPEBoolean(false);
            }

            boolean ordered = HTMLBuilderObject.getBool(parameters, "ordered", false);
            // Escaping is on unless the caller passes a value, and then only the recognised truth
            // words keep it on.
            boolean escape = HTMLBuilderObject.getBool(parameters, "escape", true);
            boolean pretty = HTMLBuilderObject.getBool(parameters, "pretty", false);
            String indent = HTMLBuilderObject.getStr(parameters, "indent", "  ");
            ZPEMap attributes = HTMLBuilderObject.getMap(parameters, "attributes");

            return new ZPEString(renderHtmlList(l, ordered, attributes, escape, pretty, indent, 0));
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "list_to_html_list";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{119};
        }
    }

    /**
     * Renders a script map as an HTML definition list. The map argument keeps the parameter name
     * "array".
     */
    class map_to_html_definition_list_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"array", "attributes", "sort_keys", "escape", "pretty", "indent"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"map", "map", "boolean", "boolean", "boolean", "string"};
        }

        @Override
        public ZPEType MainMethod(JBBinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
            // This reads the parameter directly rather than through getMap, but any value that is
            // not a ZPEMap likewise gives false.
            ZPEType input = parameters.get("array");
            if (!(input instanceof ZPEMap)) {
                return new ZPEBoolean(false);
            }

            ZPEMap map = (ZPEMap) input;
            ZPEMap attributes = HTMLBuilderObject.getMap(parameters, "attributes");
            // Sorting applies only to the top-level keys; maps nested in values are rendered
            // unsorted.
            boolean sortKeys = HTMLBuilderObject.getBool(parameters, "sort_keys", false);
            boolean escape = HTMLBuilderObject.getBool(parameters, "escape", true);
            boolean pretty = HTMLBuilderObject.getBool(parameters, "pretty", false);
            String indent = HTMLBuilderObject.getStr(parameters, "indent", "  ");

            return new ZPEString(renderDefinitionList(map, attributes, sortKeys, escape, pretty, indent, 0));
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "map_to_html_definition_list";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{119};
        }
    }

    /**
     * Renders a list of row lists as an HTML table, with all layout choices read from the one
     * options map.
     */
    class list_to_html_table_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            // Options is a map. Supported keys inside options:
            // headers, header_row, escape, pretty, indent, attributes, thead, tbody, caption
            return new String[]{"array", "options"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"list", "map"};
        }

        @Override
        public ZPEType MainMethod(JBBinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
            ZPEType input = parameters.get("array");
            if (!(input instanceof ZPEList)) {
                return new ZPEBoolean(false);
            }

            ZPEList rows = (ZPEList) input;
            ZPEMap options = null;
            // An options value that is not a map is ignored, and every table setting keeps its
            // default.
            if (parameters.containsKey("options") && parameters.get("options") instanceof ZPEMap) {
                options = (ZPEMap) parameters.get("options");
            }

            // Escaping starts on here, and an escape option in the map may turn it off.
            return new ZPEString(renderTable(rows, options, true));
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "list_to_html_table";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{119};
        }
    }

    /**
     * Renders a list of maps as a table. It picks a column order, turns each map into a row list
     * in that order, and passes the rows to renderTable.
     */
    class list_of_maps_to_html_table_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            // columns: optional list of keys/headers. If omitted derived from first row (respects sort_columns option)
            // options: map-based options that are passed down to table renderer
            // Supported options for this command:
            // sort_columns: bool (only applies when columns omitted)
            // header_from_columns: bool (if true, columns are used as headers)
            // escape, pretty, indent, attributes, headers, header_row, thead, tbody, caption
            return new String[]{"rows", "columns", "options"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"list", "list", "map"};
        }

        @Override
        public ZPEType MainMethod(JBBinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
            // A rows value that is not a list gives false, as in the other commands.
            ZPEType rowsIn = parameters.get("rows");
            if (!(rowsIn instanceof ZPEList)) {
                return new ZPEBoolean(false);
            }

            ZPEList rows = (ZPEList) rowsIn;

            ZPEList columns = null;
            if (parameters.containsKey("columns") && parameters.get("columns") instanceof ZPEList) {
                columns = (ZPEList) parameters.get("columns");
            }

            ZPEMap options = null;
            if (parameters.containsKey("options") && parameters.get("options") instanceof ZPEMap) {
                options = (ZPEMap) parameters.get("options");
            }

            // Determine columns if not provided
            if ((columns == null || columns.size() == 0) && rows.size() > 0) {
                Object first = rows.get(0);
                if (first instanceof ZPEMap) {
                    ZPEMap firstMap = (ZPEMap) first;
                    boolean sortCols = false;
                    if (options != null && options.containsKey(new ZPEString("sort_columns"))) {
                        sortCols = getBoolFromAny(options.get(new ZPEString("sort_columns")), false);
                    }

                    List<Object> keys = new ArrayList<>(firstMap.keySet());
                    if (sortCols) {
                        // Sorting compares key text, as in renderDefinitionList, so numeric keys
                        // order as strings.
                        keys.sort(Comparator.comparing(k -> k == null ? "" : k.toString()));
                    }

                    columns = new ZPEList();
                    for (Object k : keys) {
                        // Keys that are not script values are wrapped as ZPEString, so every
                        // column entry can be used as a header cell and a lookup key.
                        columns.add(k instanceof ZPEType ? (ZPEType) k : new ZPEString(k.toString()));
                    }
                }
            }

            // If header_from_columns is true, prepend a header row of column names
            ZPEList tableRows = new ZPEList();

            boolean headerFromColumns = false;
            if (options != null && options.containsKey(new ZPEString("header_from_columns"))) {
                headerFromColumns = getBoolFromAny(options.get(new ZPEString("header_from_columns")), false);
            }

            // Example: rows [{a:1,b:2},{a:3}] give columns [a,b]. With header_from_columns on,
            // tableRows begins with [a,b] and renderTable lifts it into <thead>.
            if (headerFromColumns && columns != null) {
                ZPEList headerRow = new ZPEList();
                for (Object c : columns) {
                    headerRow.add(c instanceof ZPEType ? (ZPEType) c : new ZPEString(c.toString()));
                }
                tableRows.add(headerRow);

                // Ensure table renderer knows it already has a header row
                ZPEMap callerOptions = options;
                options = new ZPEMap();
                if (callerOptions != null) {
                    options.putAll(callerOptions);
                }
                // Setting header_row makes renderTable lift the prepended row into the header and
                // skip it as data. It is set on a copy, so the options map the caller passed is
                // left as it was. An explicit headers list in options takes precedence, and the
                // prepended row is then rendered as an ordinary data row.
                options.put(new ZPEString("header_row"), new ZPEBoolean(true));
            }

            // Build rows as lists based on column ordering
            for (Object rowObj : rows) {
                if (!(rowObj instanceof ZPEMap)) {
                    continue;
                }
                ZPEMap row = (ZPEMap) rowObj;

                ZPEList rowOut = new ZPEList();
                // When there are no columns, for example because the first row is not a map and
                // none were passed, each map row becomes an empty list and renders as an empty
                // <tr>.
                if (columns != null) {
                    for (Object col : columns) {
                        Object key = (col instanceof ZPEType) ? col : new ZPEString(col.toString());
                        Object val = row.get(key);
                        // A key missing from a row fills its cell with empty text, so every row
                        // built here has exactly one cell per column.
                        if (val == null) {
                            rowOut.add(new ZPEString(""));
                        } else if (val instanceof ZPEType) {
                            rowOut.add((ZPEType) val);
                        } else {
                            rowOut.add(new ZPEString(val.toString()));
                        }
                    }
                }
                tableRows.add(rowOut);
            }

            // Without header_from_columns, a header_row option set by the caller lifts the first
            // data row, built from the first map's values, into the header.
            return new ZPEString(renderTable(tableRows, options, true));
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "list_of_maps_to_html_table";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{119};
        }
    }
}

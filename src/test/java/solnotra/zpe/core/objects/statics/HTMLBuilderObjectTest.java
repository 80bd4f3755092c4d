/*
 * Checks the HTML that each native method of HTMLBuilderObject returns, comparing its toString
 * with an expected string. Every call makes a new object and goes through callNativeMethod, which
 * binds arguments by position and fills missing trailing ones with null. A test therefore skips a
 * middle parameter by passing null. The helpers s, list and map build script strings, lists and
 * insertion-ordered maps. The tests cover escaping, flags given as strings, nested and pretty
 * output, table headers and sections, and the result for wrong input types.
 */
package solnotra.zpe.core.objects.statics;

import org.junit.jupiter.api.Test;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class HTMLBuilderObjectTest {

    /**
     * Each call starts from a fresh object.
     */
    private static ZPEType result(String method, ZPEType... arguments) throws Exception {
        return new HTMLBuilderObject(new ZPERuntimeEnvironment(), null).callNativeMethod(method, arguments);
    }

    private static String call(String method, ZPEType... arguments) throws Exception {
        return result(method, arguments).toString();
    }

    private static ZPEString s(String text) {
        return new ZPEString(text);
    }

    private static ZPEList list(ZPEType... items) {
        ZPEList l = new ZPEList();
        for (ZPEType item : items) {
            l.add(item);
        }
        return l;
    }

    /** Keys and values alternate. */
    private static ZPEMap map(ZPEType... keysAndValues) {
        ZPEMap m = new ZPEMap();
        // Steps by two over alternating keys and values; an odd count indexes past the end and
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    @Test
    void escapeHtml() throws Exception {
        // The input's &amp; is expected to become &amp;amp;, so existing entities are escaped
        // again.
        assertEquals("a &lt;b&gt; &amp;amp; &quot;c&quot; &#39;d&#39;", call("escape_html", s("a <b> &amp; \"c\" 'd'")));
    }

    @Test
    void listToHtmlList() throws Exception {
        // The null skips the second parameter; the map in the third is expected to become
        // attributes on the ul.
        assertEquals("<ul class=\"x\"><li>a</li><li>b&amp;c</li></ul>",
                call("list_to_html_list", list(s("a"), s("b&c")), null, map(s("class"), s("x"))));
    }

    @Test
    void mapToHtmlDefinitionList() throws Exception {
        // The expected order b then a follows the map's insertion order, not sorted keys.
        assertEquals("<dl><dt>b</dt><dd>2</dd><dt>a</dt><dd>&lt;1&gt;</dd></dl>",
                call("map_to_html_definition_list", map(s("b"), s("2"), s("a"), s("<1>"))));
    }

    @Test
    void listToHtmlTable() throws Exception {
        ZPEList rows = list(list(s("h1"), s("h2")), list(s("a"), s("<b>")));
        assertEquals("<table><thead><tr><th>h1</th><th>h2</th></tr></thead><tbody><tr><td>a</td><td>&lt;b&gt;</td></tr></tbody></table>",
                call("list_to_html_table", rows, map(s("header_row"), new ZPEBoolean(true))));
    }

    @Test
    void listOfMapsToHtmlTable() throws Exception {
        ZPEList rows = list(map(s("name"), s("Ada"), s("age"), s("36")), map(s("name"), s("Bob"), s("age"), s("7")));
        // With no column list or options, the cells follow each map's own key order and no thead
        // appears.
        assertEquals("<table><tbody><tr><td>Ada</td><td>36</td></tr><tr><td>Bob</td><td>7</td></tr></tbody></table>",
                call("list_of_maps_to_html_table", rows));
    }

    @Test
    void flags() throws Exception {
        ZPEList items = list(s("<"));
        // Each of these strings is expected to count as true, so case and surrounding spaces are
        // ignored.
        for (String yes : new String[]{"TRUE", " 1 ", "Yes", "y"}) {
            assertEquals("<ol><li>&lt;</li></ol>", call("list_to_html_list", items, s(yes)));
            assertEquals("<table><thead><tr><th>&lt;</th></tr></thead><tbody></tbody></table>",
                    call("list_to_html_table", list(items), map(s("header_row"), s(yes))));
        }
        // Any other value is false, even where the default is true.
        assertEquals("<ul><li><</li></ul>", call("list_to_html_list", items, null, null, s("on")));
        // A non-true escape string turns escaping off, although escaping is on by default.
        assertEquals("<table><tbody><tr><td><</td></tr></tbody></table>", call("list_to_html_table", list(items), map(s("escape"), s("on"))));
        // Null keeps the default.
        assertEquals("<ul>\n  <li>&lt;</li>\n</ul>", call("list_to_html_list", items, null, null, null, s("y"), null));
        assertEquals("<table><tbody><tr><td>&lt;</td></tr></tbody></table>", call("list_to_html_table", list(items), map(s("escape"), null)));
    }

    @Test
    void wrongInput() throws Exception {
        ZPEType[] results = {
                result("list_to_html_list", s("x")),
                result("list_to_html_table", map()),
                result("map_to_html_definition_list", list()),
                result("list_of_maps_to_html_table", s("x"))};
        for (ZPEType r : results) {
            // Each wrong main argument, a string or map where a list is needed or a list where a
            // map is, is expected to give ZPEBoolean false rather than throw.
            assertInstanceOf(ZPEBoolean.class, r);
            assertEquals("false", r.toString());
        }
        String table = "<table><tbody><tr><td>a</td></tr></tbody></table>";
        // An options argument that is not a map is expected to be ignored, giving the same table
        // as no options.
        assertEquals(table, call("list_to_html_table", list(list(s("a"))), s("x")));
        assertEquals(table, call("list_of_maps_to_html_table", list(map(s("k"), s("a"))), s("x"), s("x")));
    }

    @Test
    void escaping() throws Exception {
        // Expected output keeps only the trimmed " data-<x> " attribute: the blank name and the
        // null value each drop their attribute.
        ZPEMap attrs = map(s(" data-<x> "), s("\"&'"), s("  "), s("blank"), s("id"), null);
        assertEquals("<ul data-&lt;x&gt;=\"&quot;&amp;&#39;\"><li>&amp;</li></ul>", call("list_to_html_list", list(s("&")), null, attrs));
        // A false fourth argument also turns off escaping of attribute names and values.
        assertEquals("<ul data-<x>=\"\"&'\"><li>&</li></ul>", call("list_to_html_list", list(s("&")), null, attrs, s("false")));
        ZPEMap options = map(s("caption"), s("<&>"), s("attributes"), map(s("class"), s("a&b")));
        assertEquals("<table class=\"a&amp;b\"><caption>&lt;&amp;&gt;</caption><tbody></tbody></table>", call("list_to_html_table", list(), options));
        // Adds to the same options map, so the next call differs only in this flag; "0" counts as
        // false.
        options.put(s("escape"), s("0"));
        assertEquals("<table class=\"a&b\"><caption><&></caption><tbody></tbody></table>", call("list_to_html_table", list(), options));
    }

    @Test
    void nestedPrettyList() throws Exception {
        ZPEList items = list(s("a"), list(s("b")), map(s("k"), s("v")));
        // The sixth argument is the indent string; nested list and map items sit on their own
        // lines inside the li, one level deeper each time.
        assertEquals("<ol>\n--<li>a</li>\n--<li>\n----<ol>\n------<li>b</li>\n----</ol>\n--</li>\n"
                        + "--<li>\n----<dl>\n------<dt>k</dt>\n------<dd>v</dd>\n----</dl>\n--</li>\n</ol>",
                call("list_to_html_list", items, s("true"), null, null, s("true"), s("--")));
    }

    @Test
    void definitionListKeys() throws Exception {
        // Keys are in the order 9, b, 10; with sorting the expected order is 10, 9, b, so keys
        // compare as text, not numbers.
        ZPEMap m = map(s("9"), s("nine"), s("b"), map(s("k"), s("<v>")), s("10"), s("ten"));
        String nested = "<dl><dt>k</dt><dd>&lt;v&gt;</dd></dl>";
        assertEquals("<dl id=\"d\"><dt>10</dt><dd>ten</dd><dt>9</dt><dd>nine</dd><dt>b</dt><dd>" + nested + "</dd></dl>",
                call("map_to_html_definition_list", m, map(s("id"), s("d")), s("true")));
        assertEquals("<dl><dt>9</dt><dd>nine</dd><dt>b</dt><dd>" + nested + "</dd><dt>10</dt><dd>ten</dd></dl>",
                call("map_to_html_definition_list", m));
    }

    @Test
    void tableHeadersAndSections() throws Exception {
        // The string in the middle is not a row and is expected to be skipped, leaving two body
        // rows.
        ZPEList rows = list(list(s("a")), s("not a row"), list(s("b")));
        String body = "<tr><td>a</td></tr><tr><td>b</td></tr>";
        ZPEBoolean yes = new ZPEBoolean(true);
        ZPEBoolean no = new ZPEBoolean(false);
        assertEquals("<table><tbody><tr><td>b</td></tr></tbody></table>",
                call("list_to_html_table", list(s("h"), list(s("b"))), map(s("header_row"), yes)));
        assertEquals("<table><thead><tr><th>H</th></tr></thead><tbody>" + body + "</tbody></table>",
                call("list_to_html_table", rows, map(s("headers"), list(s("H")), s("header_row"), yes)));
        assertEquals("<table><tr><th>H</th></tr>" + body + "</table>",
                call("list_to_html_table", rows, map(s("headers"), list(s("H")), s("thead"), no, s("tbody"), no)));
        assertEquals("<table><tbody>" + body + "</tbody></table>",
                call("list_to_html_table", rows, map(s("headers"), list(), s("header_row"), yes)));
        assertEquals("<table>\n.<caption>c</caption>\n.<thead>\n..<tr>\n...<th>H</th>\n..</tr>\n.</thead>\n"
                        + ".<tbody>\n..<tr>\n...<td>a</td>\n..</tr>\n.</tbody>\n</table>",
                call("list_to_html_table", list(list(s("H")), list(s("a"))),
                        map(s("header_row"), yes, s("pretty"), yes, s("indent"), s("."), s("caption"), s("c"))));
    }

    @Test
    void listOfMapsColumns() throws Exception {
        ZPEList rows = list(map(s("b"), s("1"), s("a"), s("2")), s("not a map"), map(s("a"), s("3")));
        ZPEBoolean yes = new ZPEBoolean(true);
        // Sorted columns give a then b, the header comes from them, the string row is skipped and
        // the missing key b gives an empty cell.
        assertEquals("<table><thead><tr><th>a</th><th>b</th></tr></thead><tbody><tr><td>2</td><td>1</td></tr><tr><td>3</td><td></td></tr></tbody></table>",
                call("list_of_maps_to_html_table", rows, null, map(s("sort_columns"), yes, s("header_from_columns"), yes)));
        // The explicit column order b, a wins over sort_columns, and without header_from_columns
        // no header appears.
        assertEquals("<table><tbody><tr><td>1</td><td>2</td></tr><tr><td></td><td>3</td></tr></tbody></table>",
                call("list_of_maps_to_html_table", rows, list(s("b"), s("a")), map(s("sort_columns"), yes)));
    }
}

package solnotra.zpe.core.objects.statics;

import org.junit.jupiter.api.Test;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

import static org.junit.jupiter.api.Assertions.assertEquals;

class HTMLBuilderObjectTest {

    private static String call(String method, ZPEType... arguments) throws Exception {
        return new HTMLBuilderObject(new ZPERuntimeEnvironment(), null).callNativeMethod(method, arguments).toString();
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
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    @Test
    void escapeHtml() throws Exception {
        assertEquals("a &lt;b&gt; &amp;amp; &quot;c&quot; &#39;d&#39;", call("escape_html", s("a <b> &amp; \"c\" 'd'")));
    }

    @Test
    void listToHtmlList() throws Exception {
        assertEquals("<ul class=\"x\"><li>a</li><li>b&amp;c</li></ul>",
                call("list_to_html_list", list(s("a"), s("b&c")), null, map(s("class"), s("x"))));
    }

    @Test
    void mapToHtmlDefinitionList() throws Exception {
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
        assertEquals("<table><tbody><tr><td>Ada</td><td>36</td></tr><tr><td>Bob</td><td>7</td></tr></tbody></table>",
                call("list_of_maps_to_html_table", rows));
    }
}

/*
 * Builds a plain list, a map, a two-row table with a header row and a list holding one map, then
 * prints what each HTML method returns for them. Methods are called by name through
 * callNativeMethod, which binds the arguments by position.
 */
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.objects.statics.HTMLBuilderObject;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

/**
 * Plays the runtime's part: creates the HTMLBuilder object and calls each of its five methods
 * once, printing what comes back.
 */
public class HTMLBuilderExample {

    public static void main(String[] args) throws Exception {
        HTMLBuilderObject html = new HTMLBuilderObject(new ZPERuntimeEnvironment(), null);

        ZPEList fruit = new ZPEList();
        fruit.add(new ZPEString("apple"));
        // The ampersand gives the output something to escape.
        fruit.add(new ZPEString("pear & plum"));

        ZPEMap person = new ZPEMap();
        person.put(new ZPEString("name"), new ZPEString("Ada"));
        person.put(new ZPEString("role"), new ZPEString("<admin>"));

        ZPEList header = new ZPEList();
        header.add(new ZPEString("name"));
        header.add(new ZPEString("role"));
        ZPEList ada = new ZPEList();
        ada.add(new ZPEString("Ada"));
        ada.add(new ZPEString("<admin>"));
        ZPEList rows = new ZPEList();
        // The first row holds the column names; with header_row set, the tests expect this row to
        // become the thead.
        rows.add(header);
        rows.add(ada);
        ZPEMap options = new ZPEMap();
        options.put(new ZPEString("header_row"), new ZPEBoolean(true));
        options.put(new ZPEString("header_from_columns"), new ZPEBoolean(true));

        ZPEList people = new ZPEList();
        people.add(person);

        System.out.println(html.callNativeMethod("escape_html", new ZPEString("Tom & \"Jerry\" <3")));
        // True fills the second parameter; the tests expect a true second argument to give an ol
        // rather than a ul.
        System.out.println(html.callNativeMethod("list_to_html_list", fruit, new ZPEBoolean(true)));
        System.out.println(html.callNativeMethod("map_to_html_definition_list", person));
        System.out.println(html.callNativeMethod("list_to_html_table", rows, options));
        // The explicit null fills the second parameter, leaving the column list unset, so options
        // binds to the third.
        System.out.println(html.callNativeMethod("list_of_maps_to_html_table", people, null, options));
    }
}

package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

/**
 * A script string. Equal to any ZPEString with the same text.
 */
public class ZPEString implements ZPEType {

    private final String value;

    public ZPEString(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ZPEString && value.equals(((ZPEString) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}

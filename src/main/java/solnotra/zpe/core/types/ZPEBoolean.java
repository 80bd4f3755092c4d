package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

/**
 * A script boolean, written as true or false.
 */
public class ZPEBoolean implements ZPEType {

    private final boolean value;

    public ZPEBoolean(boolean value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}

package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

import java.util.ArrayList;

/**
 * A script list.
 */
public class ZPEList extends ArrayList<ZPEType> implements ZPEType {
}

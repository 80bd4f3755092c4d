package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

import java.util.LinkedHashMap;

/**
 * A script map. Keys keep the order in which they were put.
 */
public class ZPEMap extends LinkedHashMap<ZPEType, ZPEType> implements ZPEType {
}

package solnotra.zpe.core;

/**
 * An object of the runtime, handed to its native methods as their parent.
 */
public class ZPEObject {
}

package solnotra.zpe.core.interfaces;

/**
 * The type of every script value.
 */
public interface ZPEType {
}

// A plain stand-in for the part of the language runtime that this project does not hold.
package solnotra.zpe.core.interfaces;

public interface ZPEPropertyWrapper {
}

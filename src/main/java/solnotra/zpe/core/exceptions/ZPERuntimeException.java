package solnotra.zpe.core.exceptions;

/**
 * An error raised while the runtime runs a script.
 */
public class ZPERuntimeException extends Exception {
}

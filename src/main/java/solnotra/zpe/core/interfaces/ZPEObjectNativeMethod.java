package solnotra.zpe.core.interfaces;

import solnotra.generic.JBBinarySearchTree;
import solnotra.zpe.core.ZPEObject;

/**
 * A method of an object written in Java and called from a script.
 */
public interface ZPEObjectNativeMethod {

    String[] getParameterNames();

    String[] getParameterTypes();

    ZPEType MainMethod(JBBinarySearchTree<String, ZPEType> parameters, ZPEObject parent);

    int getRequiredPermissionLevel();

    String getName();

    byte[] returnTypes();
}

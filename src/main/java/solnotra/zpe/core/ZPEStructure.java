package solnotra.zpe.core;

import solnotra.generic.JBBinarySearchTree;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.HashMap;
import java.util.Map;

/**
 * A built-in object whose methods are written in Java.
 */
public class ZPEStructure extends ZPEObject {

    private final Map<String, ZPEObjectNativeMethod> nativeMethods = new HashMap<>();

    public ZPEStructure(ZPERuntimeEnvironment z, ZPEPropertyWrapper p, String name) {
    }

    protected void addNativeMethod(String name, ZPEObjectNativeMethod method) {
        nativeMethods.put(name, method);
    }

    /**
     * Binds the arguments by position to the method's parameter names, a parameter with no
     * argument to null, and runs the method with this object as its parent.
     */
    public ZPEType callNativeMethod(String name, ZPEType... arguments) {
        ZPEObjectNativeMethod method = nativeMethods.get(name);
        JBBinarySearchTree<String, ZPEType> parameters = new JBBinarySearchTree<>();
        String[] names = method.getParameterNames();
        for (int i = 0; i < names.length; i++) {
            parameters.put(names[i], i < arguments.length ? arguments[i] : null);
        }
        return method.MainMethod(parameters, this);
    }
}

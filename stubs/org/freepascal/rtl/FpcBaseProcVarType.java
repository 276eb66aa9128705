/* Stand-in for the Pascal runtime's procedural value (org.freepascal.rtl, absent here): binds an
   object, or a class for a class method, to a method found by name and parameter types through
   java.lang.reflect, and calls it. A class method receives the class as its first argument. */
package org.freepascal.rtl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FpcBaseProcVarType {
    public TMethod method = new TMethod();

    public FpcBaseProcVarType() {
    }

    public FpcBaseProcVarType(TMethod meth) {
        method = new TMethod(meth.code, meth.data);
    }

    public FpcBaseProcVarType(Object inst, String methodName, Class<?>[] argTypes) {
        Class<?> c = inst instanceof Class ? (Class<?>) inst : inst.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(methodName, argTypes);
                m.setAccessible(true);
                method = new TMethod(m, inst);
                return;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        for (Method m : (inst instanceof Class ? (Class<?>) inst : inst.getClass()).getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == argTypes.length) {
                m.setAccessible(true);
                method = new TMethod(m, inst);
                return;
            }
        }
        throw new IllegalArgumentException("No method " + methodName);
    }

    /** Copies this value's binding into Dest. */
    public void fpcDeepCopy(FpcBaseProcVarType Dest) {
        Dest.method = new TMethod(method.code, method.data);
    }

    public Object invokeObjectFunc(Object[] args) {
        Method m = (Method) method.code;
        if (m == null) {
            return null;
        }
        Object[] callArgs = args;
        Object target = method.data;
        if (method.data instanceof Class && java.lang.reflect.Modifier.isStatic(m.getModifiers())) {
            callArgs = new Object[args.length + 1];
            callArgs[0] = method.data;
            System.arraycopy(args, 0, callArgs, 1, args.length);
            target = null;
        }
        try {
            return m.invoke(target, callArgs);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            throw new RuntimeException(t);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}

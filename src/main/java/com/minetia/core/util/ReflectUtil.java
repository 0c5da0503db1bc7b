/*
 * Reads and writes fields and calls methods and constructors by name through reflection, turning
 * off access checks so private members work. Members are found with getDeclared*, so only those
 * declared on the given class itself are found, not inherited ones. The NoException variants
 * return null or do nothing on any failure.
 */
package com.minetia.core.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectUtil {
    /**
     * proxy is the instance to read from, and it may be null for a static field.
     */
    public static Object getField(Class object, Object proxy, String fieldName) throws Exception{
        Field field = object.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(proxy);
    }

    public static Object getFieldNoException(Class object, Object proxy, String fieldName){
        try{
            return getField(object,proxy,fieldName);
        }catch (Exception e){
            return null;
        }
    }

    public static void setField(Class object, Object proxy, String fieldName, Object value) throws Exception{
        Field field = object.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(proxy,value);
    }

    public static void setFieldNoException(Class object, Object proxy, String fieldName, Object value){
        try{
            setField(object,proxy,fieldName,value);
        }catch (Exception e){}
    }

    /**
     * Parameter types come from the arguments' runtime classes, so this only finds methods
     * declared with exactly those classes. A method with an int parameter needs Integer.TYPE
     * through the overload that takes argsclass, and a null argument fails.
     */
    public static Object invoke(Class object, Object proxy, String methodName, Object ... args) throws Exception{
        Class argsclass[] = null;
        if(args != null){
            argsclass = new Class[args.length];
            for(int i=0;i<args.length;i++){
                argsclass[i] = args[i].getClass();
            }
        }
        Method method = object.getDeclaredMethod(methodName,argsclass);
        method.setAccessible(true);
        return method.invoke(proxy,args);
    }

    public static Object invoke(Class object, Object proxy, String methodName, Class argsclass[], Object ... args) throws Exception{
        Method method = object.getDeclaredMethod(methodName,argsclass);
        method.setAccessible(true);
        return method.invoke(proxy,args);
    }

    /**
     * A null return can mean either that the method returned null or that the call failed.
     */
    public static Object invokeNoException(Class object, Object proxy, String methodName, Class argsclass[],Object ... args){
        try{
            return invoke(object,proxy,methodName,argsclass,args);
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Builds an instance through the constructor whose parameters are exactly argsclass, including
     * a private one.
     */
    public static Object invokeConstructor(Class object, Class argsclass[], Object ... args) throws Exception{
        Constructor constructor = object.getDeclaredConstructor(argsclass);
        constructor.setAccessible(true);
        return constructor.newInstance(args);
    }
}

package com.garlavo.android.sportsnet.util;

import java.lang.reflect.Field;

public class ResourceUtil {


    /**
     * Find id by type and name.
     *
     * @param packagePath The package that holds the R class.
     * @param type The type of resource you want to get, such as "id" or "drawable".
     * @param name The specific name of the resource.
     * @return The id of resource. If it is not found just return -1.
     */
    public static int getResourceIdByName(String packagePath, String type, String name){
        // Any failure gives -1 because every exception is swallowed. This covers a missing R
        // class, an unknown type or field, and null arguments.
        String rPath = packagePath + ".R";
        int r = -1;
        try{
            Class rClazz = Class.forName(rPath);
            Class clazz = getSubClass(rClazz, type);
            Object obj = clazz.newInstance();
            Field field =  clazz.getField(name);
            r = field.getInt(obj);
        }catch (Exception e) {
        }

        return r;
    }

    /**
     * Find sub class by type name.
     * @param clazz The superclass you want get child class.
     * @param subName The name of sub class.
     * @return If it is not found just return null.
     */
    private static Class<?> getSubClass(Class<?> clazz, String subName) {
        Class<?>[] classes = clazz.getDeclaredClasses();
        Class<?> c = null;
        for (int i = 0; i < classes.length; i++) {
            c = classes[i];
            String name = c.getName();
            if(name.endsWith(subName))
                return c;
        }
        return null;
    }
}

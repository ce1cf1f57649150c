/*
 * Resolves resource identifiers by type and name in the application's own package through
 * Resources.getIdentifier, returning a caller-given default when the lookup finds nothing. One
 * process-wide instance keeps the Resources and package name taken from the first Context it
 * receives. A nested helper can instead read every public static int field of a class found by
 * reflection into a name-to-value map and answer lookups from that map.
 */
package com.garlavo.common.assist;

import android.content.Context;
import android.content.res.Resources;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

public class ResourcesManager {
   private static final String TYPE_ID = "id";

   private static final String TYPE_STRING = "string";

   private static final String TYPE_DRAWABLE = "drawable";

   private static ResourcesManager sInstance;

   private final Resources mResources;
   private final String mPackageName;
   private HashMap<String, TypedResourcesManager> mTypedResourcesManagers;

   private ResourcesManager(Context context) {
      mResources = context.getResources();
      mPackageName = context.getPackageName();
   }

   /**
    * The check is not synchronized, and once the instance exists later calls ignore their context,
    * so the first context's resources and package name are used for good.
    */
   public static ResourcesManager getInstance(Context context) {
      if (sInstance == null) {
         sInstance = new ResourcesManager(context);
      }
      return sInstance;
   }

   /**
    * Looks the name up in this application's package. Resources.getIdentifier returns 0 when no
    * such resource exists, and then defaultResId comes back.
    */
   public int getResource(String type, String name, int defaultResId) {
      final int resId = mResources.getIdentifier(name, type, mPackageName);
      return resId != 0 ? resId : defaultResId;
   }

   public int getIdResource(String name) {
      // Returns -1 rather than 0 when no id with that name exists.
      return getResource(TYPE_ID, name, -1);
   }

   public int getStringResource(String name, int defaultResId) {
      return getResource(TYPE_STRING, name, defaultResId);
   }

   public int getDrawableResource(String name) {
      // Returns 0 when no drawable with that name exists.
      return getDrawableResource(name, 0);
   }

   public int getDrawableResource(String name, int defaultResId) {
      return getResource(TYPE_DRAWABLE, name, defaultResId);
   }

   private static class TypedResourcesManager {
      private HashMap<String, Integer> mMappedResources;

      /**
       * The class name is the prefix and the name joined with no separator; if no such class is
       * found the map stays null and every get returns its default.
       */
      TypedResourcesManager(String prefix, String name) {
         try {
            loadFields(Class.forName(prefix + name));
         } catch (ClassNotFoundException e) {
            e.printStackTrace();
         }
      }

      /**
       * A null key, a class with no mapped fields, or an unknown name all return defaultValue.
       */
      int get(String key, int defaultValue) {
         if (key != null && mMappedResources != null) {
            Integer value = mMappedResources.get(key);
            if (value != null) {
               return value;
            }
         }
         return defaultValue;
      }

      private void loadFields(Class<?> cls) {
         Field[] fields = cls.getDeclaredFields();
         if (fields != null) {
            int modifiers;
            for (Field field : fields) {
               // Only fields of primitive int type that are both public and static are mapped;
               // getInt(null) reads them without an instance, which only works for static fields.
               if (field.getType() == int.class) {
                  modifiers = field.getModifiers();
                  if ((modifiers & Modifier.PUBLIC) != 0 && (modifiers & Modifier.STATIC) != 0) {
                     // The map is created lazily, so a class with no matching fields leaves it
                     // null.
                     if (mMappedResources == null) {
                        mMappedResources = new HashMap<String, Integer>();
                     }

                     // Access failures are swallowed, so such a field is simply left out of the
                     // map.
                     try {
                        mMappedResources.put(field.getName(), field.getInt(null));
                     } catch (IllegalArgumentException e) {
                     } catch (IllegalAccessException e) {
                     }
                  }
               }
            }
         }
      }
   }
}

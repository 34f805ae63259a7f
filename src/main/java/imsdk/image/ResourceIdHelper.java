/*
 * Resolves resource IDs by type and name at runtime against the host app's package. Every public
 * getter funnels into getResourceId, which uses Resources.getIdentifier. The private reflection
 * helpers instead read the field from the matching nested class of the package's R class.
 */
package imsdk.image;

import android.content.Context;

/**
 * SDK资源ID管理辅助类。
 * SDK本身没有自己的R.java，通过资源名称来获取相关的资源ID。
 */
public final class ResourceIdHelper {
    
    public static int getLayoutId(Context context, String layoutResName) {
        return getResourceId(context, "layout", layoutResName);
    }

    @SuppressWarnings("unused")
    private static int getAnimId(Context context, String animResName) {
        return getResourceId(context, "anim", animResName);
    }
    
    public static int getStringId(Context context, String strResName) {
    	return getResourceId(context, "string", strResName);
    }
    
    public static int getDrawableId(Context context, String drawableResName) {
    	return getResourceId(context, "drawable", drawableResName);
    }
    
    public static int getStyleId(Context context, String styleResName) {
        return getResourceId(context, "style", styleResName);
    }
    
    public static int getStyleableId(Context context, String resName) {
        return getResourceId(context, "styleable", resName);
    }
    
    /**
     * Always looks up exactly five names: resNames must have at least five elements, and any
     * beyond the fifth are ignored.
     */
    public static int[] getStyleableIds(Context context, String[] resNames) {
        int[] ids = new int[5];
        
        for (int index = 0; index < 5; index++) {
            ids[index] = getResourceId(context, "styleable", resNames[index]);
        }
        
        return ids;
    }
    
    public static int getViewId(Context context, String strResName) {
    	return getResourceId(context, "id", strResName);
    }

    @SuppressWarnings("unused")
    private static int getColorId(Context context, String resName) {
    	return getResourceId(context, "color", resName);
    }
    
    @SuppressWarnings("unused")
    private static int getArrayId(Context context, String resName) {
    	return getResourceId(context, "array", resName);
    }
    
    @SuppressWarnings("unused")
    private static int getDimenId(Context context, String resName) {
    	return getResourceId(context, "dimen", resName);
    }
    
    public static int getResourceId(Context context, String type, String resName) {
        // getIdentifier returns 0 when no resource of that type and name exists in the package, so
        // callers must treat 0 as not found.
        return context.getResources().getIdentifier(resName, type, context.getPackageName());
    }
    
    @SuppressWarnings("unused")
    private static int findResourceIdByReflection(Context context, String type, String resName) {
        int resId = 0;
        String packageName = context.getPackageName();
        try {
            // Any caught reflection failure, such as a missing R class or field, leaves resId at
            // 0, matching getIdentifier's not-found value.
            Class<?> r = Class.forName(packageName + ".R");
        
            Class<?>[] classes = r.getClasses();
            Class<?> desireClass = null;

            for (int i = 0; i < classes.length; ++i) {
                // Nested class names look like pkg.R$drawable, so the part after $ is compared
                // with type.
                if (classes[i].getName().split("\\$")[1].equals(type))
                {
                    desireClass = classes[i];
                    break;
                }
            }

            if (desireClass != null) {
                // R fields are static, so the object passed to getInt is ignored.
                resId = desireClass.getField(resName).getInt(desireClass);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        return resId;
    }
    
    @SuppressWarnings("unused")
    private static int[] findResourceArrayByReflection(Context context, String type, String resName) {
        // Stays null when the class, the field or the array check fails.
        int[] array = null;

        String packageName = context.getPackageName();
        try {
            Class<?> r = Class.forName(packageName + ".R");
            Class<?>[] classes = r.getClasses();
            Class<?> cls = null;

            for (int i = 0; i < classes.length; ++i) {
                if (classes[i].getName().split("\\$")[1].equals(type)) {
                    cls = classes[i];
                    break;
                }
            }

            // The field is read up to three times; its value must be non-null and an array before
            // the int[] cast.
            if (cls != null && cls.getField(resName).get(cls) != null && cls.getField(resName).get(cls).getClass().isArray()) {
                array = (int[])cls.getField(resName).get(cls);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        
        return array;
    }

}

/*
 * Saves a subclass's instance fields as one JSON text in a file and reads them back onto the same
 * object by reflection. getLocalFullPath builds the path again on every call. saveFile and
 * readFromFile both go through that path. writeFields and readFields then walk the same field list
 * from fields(). Each value passes through encode and decode, which tag it with its type so the
 * same Java class comes back, and which nest lists, maps and other BaseLocalFile objects. Ignore
 * and rename entries apply only to saves and reads made after they are added.
 */
package am.sdk.io.file.base;

import am.a.a.b.io.AppDataStore;
import am.imsdk.t.DTLog;
import am.sdk.core.app.env.AppEnv;

import android.util.Base64;

import imsdk.data.IMMyself;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A local file holding the fields of the object that extends it, as JSON. The path is the SDK's
 * data folder, then the logged-in user's folder when mLevel is above 0, then the directory, then
 * mLocalFileName, which generateLocalFullPath sets. Fields of types it can't write (listeners,
 * bitmaps, runnables) and ignored fields are left out.
 */
public class BaseLocalFile {
    /**
     * Above 0, the file sits under the logged-in user's folder, so each user ID gets its own copy.
     */
    protected int mLevel = 0;
    protected String mLocalFileName = "";
    protected String mDecryptedLocalFileName = "";
    /**
     * Defaults to the runtime class's simple name, so each subclass gets its own folder.
     */
    private String mDirectory = getClass().getSimpleName();
    private String mDecryptedDirectory = "";
    /**
     * Matched by field name alone, across every class in the chain.
     */
    private ArrayList mIgnoreFields = new ArrayList();
    /**
     * Java field name to JSON key, filled only through addRenameField.
     */
    private HashMap mRenameFields = new HashMap();

    public BaseLocalFile() {
    }

    protected void setDirectory(String directory, int level) {
        // Takes effect on the next path lookup, since the path is never cached.
        mDirectory = directory;
        mLevel = level;
    }

    protected void setDecryptedDirectory(String directory, int level) {
        mDecryptedDirectory = directory;
    }

    protected void addIgnoreField(String fieldName) {
        mIgnoreFields.add(fieldName);
    }

    /**
     * The field is saved and read under savedName.
     */
    protected void addRenameField(String fieldName, String savedName) {
        // Writing and reading both look the key up here. A file saved under the old key is not
        // found under the new one, and the field keeps its value.
        mRenameFields.put(fieldName, savedName);
    }

    /**
     * Sets mLocalFileName; false when the object can't name its file.
     */
    public boolean generateLocalFullPath() {
        // Subclasses override this to set mLocalFileName. This base version only checks that a
        // name is already set.
        return mLocalFileName.length() > 0;
    }

    public String getLocalFullPath() {
        if (!generateLocalFullPath()) {
            return "";
        }
        String dir = AppEnv.getDataDir();
        if (mLevel > 0) {
            // The user ID and separator are appended straight onto the data folder string, e.g.
            // user "u1" gives dataDir + "u1/" + directory + "/" + name.
            dir += IMMyself.getCustomUserID() + File.separator;
        }
        return dir + mDirectory + File.separator + mLocalFileName;
    }

    public boolean isLocalFileExist() {
        String path = getLocalFullPath();
        // An empty path, meaning no name, counts as no file.
        return path.length() > 0 && new File(path).exists();
    }

    public void removeFile() {
        String path = getLocalFullPath();
        if (path.length() > 0) {
            new File(path).delete();
        }
    }

    public boolean saveFile() {
        String path = getLocalFullPath();
        if (path.length() == 0) {
            DTLog.e(getClass().getSimpleName() + " has no file name");
            return false;
        }
        try {
            JSONObject json = writeFields();
            // Creates any missing folders, including the user folder, before the write.
            new File(path).getParentFile().mkdirs();
            // Any exception from encoding, JSON or writing is logged and gives false.
            return AppDataStore.writeBytes(json.toString().getBytes("UTF8"), path);
        } catch (Exception e) {
            DTLog.e(getClass().getSimpleName() + " save error: " + e);
            return false;
        }
    }

    public boolean readFromFile() {
        String path = getLocalFullPath();
        // A missing file gives false and leaves every field as it was.
        if (path.length() == 0 || !new File(path).exists()) {
            return false;
        }
        try {
            // Read as UTF-8, the charset saveFile writes. A parse or decode exception gives false,
            // but fields set before it keep their new values.
            readFields(new JSONObject(new String(AppDataStore.readBytes(path), "UTF8")));
            return true;
        } catch (Exception e) {
            DTLog.e(getClass().getSimpleName() + " read error: " + e);
            return false;
        }
    }

    private JSONObject writeFields() throws Exception {
        JSONObject json = new JSONObject();
        for (Field field : fields()) {
            // A null field is written as JSONObject.NULL. A value encode can't write comes back
            // null, and its key is left out.
            Object value = encode(field.get(this));
            if (value != null) {
                json.put(savedName(field), value);
            }
        }
        return json;
    }

    private void readFields(JSONObject json) throws Exception {
        for (Field field : fields()) {
            String name = savedName(field);
            // A field with no saved key keeps its current value.
            if (json.has(name)) {
                Object value = decode(json.get(name));
                // A saved null can't go into a primitive field, so such a field keeps its value,
                // while object fields take the null.
                if (value != null || !field.getType().isPrimitive()) {
                    // Decoded lists are ArrayList and maps HashMap, so the field's type must
                    // accept them. A mismatch throws, and the read returns false.
                    field.set(this, value);
                }
            }
        }
    }

    private String savedName(Field field) {
        // For example, after addRenameField("mName", "n"), mName is stored as "n". Other fields
        // keep their Java names.
        String name = (String) mRenameFields.get(field.getName());
        return name == null ? field.getName() : name;
    }

    private List<Field> fields() {
        ArrayList<Field> list = new ArrayList<Field>();
        // Stops before BaseLocalFile, so this class's own fields are never saved. A plain
        // BaseLocalFile yields an empty list.
        for (Class c = getClass(); c != BaseLocalFile.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)
                        && !field.isSynthetic() && !mIgnoreFields.contains(field.getName())) {
                    // Lets get and set reach private fields of subclasses.
                    field.setAccessible(true);
                    list.add(field);
                }
            }
        }
        return list;
    }

    /**
     * A value as JSON that keeps its type: scalars as a type letter and text, lists as arrays,
     * maps as {"m":[[key,value]…]}, other objects as {"c":class,"f":{fields}}. Null for a value
     * that can't be written.
     */
    private static Object encode(Object value) throws Exception {
        // JSONObject.NULL rather than null, so writeFields still writes the key and decode returns
        // null.
        if (value == null) {
            return JSONObject.NULL;
        } else if (value instanceof String) {
            // Scalars become strings whose first letter names the type, e.g. Integer 42 → "I42",
            // "hi" → "Shi", true → "Ztrue". Short, Byte and Character match no branch.
            return "S" + value;
        } else if (value instanceof Long) {
            return "L" + value;
        } else if (value instanceof Integer) {
            return "I" + value;
        } else if (value instanceof Double) {
            return "D" + value;
        } else if (value instanceof Float) {
            return "F" + value;
        } else if (value instanceof Boolean) {
            return "Z" + value;
        } else if (value instanceof byte[]) {
            // decode uses the same NO_WRAP flag.
            return "B" + Base64.encodeToString((byte[]) value, Base64.NO_WRAP);
        } else if (value instanceof Enum) {
            // For example, "Ea.b.Kind#ON". decode splits this at the first '#'.
            return "E" + value.getClass().getName() + "#" + ((Enum) value).name();
        } else if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object element : (List) value) {
                array.put(encode(element));
            }
            return array;
        } else if (value instanceof Map) {
            // Pairs are used instead of JSON keys because map keys may be any supported type, e.g.
            // {1:"a"} → {"m":[["I1","Sa"]]}.
            JSONArray pairs = new JSONArray();
            for (Object entry : ((Map) value).entrySet()) {
                Map.Entry e = (Map.Entry) entry;
                pairs.put(new JSONArray().put(encode(e.getKey())).put(encode(e.getValue())));
            }
            return new JSONObject().put("m", pairs);
        } else if (value instanceof BaseLocalFile) {
            // The class name lets decode create the same subclass. Its fields go through its own
            // writeFields and ignore list.
            return new JSONObject().put("c", value.getClass().getName())
                    .put("f", ((BaseLocalFile) value).writeFields());
        }
        // For unsupported types, writeFields drops the field.
        return null;
    }

    private static Object decode(Object json) throws Exception {
        if (json == JSONObject.NULL) {
            return null;
        } else if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            // Arrays only ever come from lists; maps and nested objects are JSONObjects.
            ArrayList list = new ArrayList();
            for (int i = 0; i < array.length(); i++) {
                list.add(decode(array.get(i)));
            }
            return list;
        } else if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            // An "m" key marks a map; any other object is a nested BaseLocalFile.
            if (object.has("m")) {
                JSONArray pairs = object.getJSONArray("m");
                HashMap map = new HashMap();
                for (int i = 0; i < pairs.length(); i++) {
                    map.put(decode(pairs.getJSONArray(i).get(0)), decode(pairs.getJSONArray(i).get(1)));
                }
                return map;
            }
            // Needs a no-argument constructor, which may be private. A missing class or
            // constructor throws, and the read returns false.
            Constructor constructor = Class.forName(object.getString("c")).getDeclaredConstructor();
            constructor.setAccessible(true);
            BaseLocalFile file = (BaseLocalFile) constructor.newInstance();
            file.readFields(object.getJSONObject("f"));
            return file;
        }
        // Anything else is a tagged string: the first character gives the type, the rest the
        // value.
        String text = (String) json;
        String data = text.substring(1);
        switch (text.charAt(0)) {
            case 'S':
                return data;
            case 'L':
                return Long.valueOf(data);
            case 'I':
                return Integer.valueOf(data);
            case 'D':
                return Double.valueOf(data);
            case 'F':
                return Float.valueOf(data);
            case 'Z':
                return Boolean.valueOf(data);
            case 'B':
                return Base64.decode(data, Base64.NO_WRAP);
            // Only enums reach here, e.g. "a.b.Kind#ON" → constant ON of class a.b.Kind.
            default:
                int mark = data.indexOf('#');
                return Enum.valueOf((Class) Class.forName(data.substring(0, mark)),
                        data.substring(mark + 1));
        }
    }
}

package network.link.message;

import android.util.SparseArray;

import java.util.HashSet;
import java.util.Set;

import network.link.platform.Values;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Convenience methods related to manipulating JSON data.
 */
public final class Json {

    public static final Set<Class<?>> JSON_COMPLIANT_CLASSES = initJsonCompliantClasses();
    private static Set<Class<?>> initJsonCompliantClasses() {
        Set<Class<?>> jsonCompliantClasses = new HashSet<>();

        jsonCompliantClasses.add(JSONObject.class);
        jsonCompliantClasses.add(JSONArray.class);

        jsonCompliantClasses.add(String.class);
        jsonCompliantClasses.add(Boolean.class);
        jsonCompliantClasses.add(Character.class);
        jsonCompliantClasses.add(Byte.class);
        jsonCompliantClasses.add(Short.class);
        jsonCompliantClasses.add(Integer.class);
        jsonCompliantClasses.add(Long.class);
        jsonCompliantClasses.add(Float.class);
        jsonCompliantClasses.add(Double.class);

        jsonCompliantClasses.add(Void.class);

        jsonCompliantClasses.add(Enum.class);

        return jsonCompliantClasses;
    }

    /**
     * Converts a JsonArray to a SparseArray<String>.
     * @param jsonArray the JsonArray to convert
     * @return the converted SparseArray<String>
     */
    public static SparseArray<String> toSparseArray(JSONArray jsonArray) {
        SparseArray<String> sparseArray = new SparseArray<>();
        for (int i = 0; i < jsonArray.length(); i ++) {
            String element = jsonArray.optString(i);
            if (!jsonArray.isNull(i) && element.length() > 0) {
                sparseArray.put(i, element);
            }
        }
        return sparseArray;
    }

    /**
     * Converts a SparseArray<String> to a JSONArray<String>.
     * @param sparseArray the SparseArray to convert
     * @return the converted JSONArray
     */
    public static JSONArray toJsonArray(SparseArray<String> sparseArray) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < sparseArray.size(); i++) {
            int key = sparseArray.keyAt(i);
            put(jsonArray, key, sparseArray.get(key));
        }
        return jsonArray;
    }

    /**
     * Checks if a JSONObject contains a mapping for the name of an enum.
     * @param json the JSONObject
     * @param key contains the enum name
     * @param <K> the enum which serves as the key
     * @return <tt>true</tt> if the JSONObject contains a mapping for the specified enum name
     */
    public static <K extends Enum<K>> boolean has(JSONObject json, K key) {
        return json.has(key.name());
    }

    /**
     * Retrieves a member of a JSONObject whose key is the name of an enum.
     * @param cls the type of the member
     * @param json the JSONObject
     * @param key contains the enum name
     * @param <E> the type of the member
     * @param <K> the enum which serves as the key
     * @return the value to which the name of the enum is mapped by the JSONObject
     */
    public static <E, K extends Enum<K>> E get(Class<E> cls, JSONObject json, K key) {
        return get(cls, json, key.name());
    }

    /**
     * Retrieves a member of a JSONObject.
     * @param cls the type of the member
     * @param json the JSONObject
     * @param key the key of the member
     * @param <E> the type of the member
     * @return the value to which the key is mapped by the JSONObject
     */
    public static <E> E get(Class<E> cls, JSONObject json, String key) {
        try {
            Object object;

            if (cls == JSONObject.class) {
                object = json.getJSONObject(key);
            } else if (cls == JSONArray.class) {
                object = json.getJSONArray(key);
            } else if (cls == String.class) {
                object = json.getString(key);
            } else if (cls == Boolean.class) {
                object = json.getBoolean(key);
            } else if (cls == Character.class) {
                object = toChar(json.getString(key));
            } else if (cls == Byte.class) {
                object = toByte(json.getInt(key));
            } else if (cls == Short.class) {
                object = toShort(json.getInt(key));
            } else if (cls == Integer.class) {
                object = json.getInt(key);
            } else if (cls == Long.class) {
                object = json.getLong(key);
            } else if (cls == Float.class) {
                object = toFloat(json.getDouble(key));
            } else if (cls == Double.class) {
                object = json.getDouble(key);
            } else if (cls.isEnum()) {
                object = toEnum(cls, json.getString(key));
            } else {
                throw new IllegalArgumentException(cls.toString()
                        + Values.ERROR_NON_JSON_COMPLIANT_PARAMETER);
            }

            return cls.cast(object);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Retrieves a member of a JSONArray.
     * @param cls the type of the member
     * @param json the JSONArray
     * @param i the element to retrieve
     * @param <E> the type of the member
     * @return the element at the given index of the JSONArray
     */
    public static <E> E get(Class<E> cls, JSONArray json, int i) {
        try {
            Object object;

            if (cls == JSONObject.class) {
                object = json.getJSONObject(i);
            } else if (cls == JSONArray.class) {
                object = json.getJSONArray(i);
            } else if (cls == String.class) {
                object = json.getString(i);
            } else if (cls == Boolean.class) {
                object = json.getBoolean(i);
            } else if (cls == Character.class) {
                object = toChar(json.getString(i));
            } else if (cls == Byte.class) {
                object = toByte(json.getInt(i));
            } else if (cls == Short.class) {
                object = toShort(json.getInt(i));
            } else if (cls == Integer.class) {
                object = json.getInt(i);
            } else if (cls == Long.class) {
                object = json.getLong(i);
            } else if (cls == Float.class) {
                object = toFloat(json.getDouble(i));
            } else if (cls == Double.class) {
                object = json.getDouble(i);
            } else if (cls.isEnum()) {
                object = toEnum(cls, json.getString(i));
            } else {
                throw new IllegalArgumentException(cls.toString()
                        + Values.ERROR_NON_JSON_COMPLIANT_PARAMETER);
            }

            return cls.cast(object);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static char toChar(String string) throws JSONException {
        if (string.length() != 1) {
            throw new JSONException(string + Values.EXCEPTION_NOT_INSTANCE_OF + char.class.toString());
        }
        return string.charAt(0);
    }

    private static byte toByte(int value) throws JSONException {
        if (Byte.MIN_VALUE > value || value > Byte.MAX_VALUE) {
            throw new JSONException(value + Values.EXCEPTION_NOT_INSTANCE_OF + byte.class.toString());
        }
        return (byte) value;
    }

    private static short toShort(int value) throws JSONException {
        if (Short.MIN_VALUE > value || value > Short.MAX_VALUE) {
            throw new JSONException(value + Values.EXCEPTION_NOT_INSTANCE_OF + short.class.toString());
        }
        return (short) value;
    }

    private static float toFloat(double value) throws JSONException {
        if (!(-Float.MAX_VALUE <= value) || !(value <= Float.MAX_VALUE)) {
            throw new JSONException(value + Values.EXCEPTION_NOT_INSTANCE_OF + double.class.toString());
        }
        return (float) value;
    }

    private static Enum<?> toEnum(Class<?> cls, String value) {
        return Enum.valueOf((Class<? extends Enum>) cls, value);
    }

    /**
     * Variant of JSONObject.put method which accepts <tt>null</tt> as a value as well.
     * @param json the JSONObject
     * @param key the key of the member
     * @param value the value of the member
     * @return this
     */
    public static JSONObject put(JSONObject json, String key, Object value) {
        if (value == null) value = JSONObject.NULL;
        try {
            return json.put(key, value);
        } catch (JSONException e) {
            //this should never happen
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Variant of JSONArray.put method which accepts <tt>null</tt> as a value as well.
     * @param json the JSONArray
     * @param i the element to set
     * @param value the value to set
     * @return this
     */
    public static JSONArray put(JSONArray json, int i, Object value) {
        if (value == null) value = JSONObject.NULL;
        try {
            return json.put(i, value);
        } catch (JSONException e) {
            //this should never happen
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A convenience method for creating JSON objects
     * @param vars members of the created JSONObject
     * @return a JSONObject representing the parameters
     * @throws IllegalArgumentException if an argument is not json compliant or if
     * arguments can not be formed into key-value pairs
     */
    public static JSONObject createJsonObject(Object... vars) {
        if (vars.length % 2 == 1) {
            throw new IllegalArgumentException(Values.ERROR_ODD_PARAMETER_NUMBER);
        }

        JSONObject json = new JSONObject();
        for (int i = 0; i < vars.length; i+=2) {
            Object key = vars[i];
            Object value = vars[i+1];

            if (isJsonCompliant(key)) {
                if (isJsonCompliant(value)) {
                    json = Json.put(json, key.toString(), value);
                } else {
                    throw new IllegalArgumentException(value.toString()
                            + Values.ERROR_NON_JSON_COMPLIANT_PARAMETER);
                }
            } else {
                throw new IllegalArgumentException(key.toString()
                        + Values.ERROR_NON_JSON_COMPLIANT_PARAMETER);
            }
        }
        return json;
    }

    /**
     * A convenience method for creating JSON arrays
     * @param vars elements contained within the created JSONArray
     * @return a JSONArray representing the parameters
     * @throws IllegalArgumentException if a parameter is not json compliant
     */
    public static JSONArray createJsonArray(Object... vars) {
        JSONArray json = new JSONArray();
        for (int i = 0; i < vars.length; i++) {
            Object value = vars[i];

            if (isJsonCompliant(value)) {
                Json.put(json, i, value);
            } else {
                throw new IllegalArgumentException(value.toString()
                        + Values.ERROR_NON_JSON_COMPLIANT_PARAMETER);
            }
        }
        return json;
    }

    /**
     * Checks if an object is compliant to be contained within a JSONObject or JSONArray.
     * An object is compliant if it is of type <tt>null</tt>, <tt>JSONObject</tt>,
     * <tt>JSONArray</tt>, <tt>String</tt>, <tt>Boolean</tt>, <tt>Character</tt>, <tt>Byte</tt>,
     * <tt>Short</tt>, <tt>Integer</tt>, <tt>Long</tt>, <tt>Float</tt>, <tt>Double</tt>,
     * <tt>Void</tt> or <tt>Enum</tt>.
     * @param object the object which is to be checked
     * @return <tt>true</tt> if the object is JSON compliant
     */
    public static boolean isJsonCompliant(Object object) {
        if (object == null) { return true; }
        for (Class<?> jsonCompliantClass : JSON_COMPLIANT_CLASSES) {
            if (jsonCompliantClass.isInstance(object)) {
                return true;
            }
        }
        return false;
    }

}

/*
 * Turns bytes into a JSONObject and back through the single INSTANCE, decoding and encoding with
 * the platform default charset.
 */
package network.link.message;

import network.link.platform.Platform;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Provides methods to parse and serialize JSON objects.
 */
public enum JsonObjectParser implements MessageParser<JSONObject> {

    /**
     * An instance of JsonObjectParser.
     */
    INSTANCE;

    @Override
    public JSONObject parse(byte[] bytes) {
        String string = new String(bytes);
        // Parsing is tried only when the text starts with '{' and ends with '}', so surrounding
        // whitespace gives null, as does a JSONException, which is logged first.
        if (string.length() > 0 && string.charAt(0) == '{' &&
                string.charAt(string.length() - 1) == '}') {
            try {
                return new JSONObject(new JSONTokener(string));
            } catch (JSONException e) {
                Platform.log(e);
            }
        }
        return null;
    }

    @Override
    public byte[] serialize(JSONObject json) {
        return json.toString().getBytes();
    }

}

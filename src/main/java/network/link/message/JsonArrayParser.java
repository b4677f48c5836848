/*
 * Turns bytes into a JSONArray and back through the single INSTANCE, decoding and encoding with
 * the platform default charset.
 */
package network.link.message;

import network.link.platform.Platform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Provides methods to parse and serialize JSON arrays.
 */
public enum JsonArrayParser implements MessageParser<JSONArray> {

    /**
     * An instance of JsonArrayParser.
     */
    INSTANCE;

    @Override
    public JSONArray parse(byte[] bytes) {
        String string = new String(bytes);
        // Parsing is tried only when the first and last characters are brackets, so a leading
        // space or a trailing newline gives null, just as malformed JSON does after its
        // JSONException is logged.
        if (string.length() > 0 && string.charAt(0) == '[' &&
                string.charAt(string.length() - 1) == ']') {
            try {
                return new JSONArray(new JSONTokener(string));
            } catch (JSONException e) {
                Platform.log(e);
            }
        }
        return null;
    }

    @Override
    public byte[] serialize(JSONArray json) {
        return json.toString().getBytes();
    }

}

package json;

import com.google.gson.Gson;

/**
 * Reads JSON into plain objects through Gson.
 */
public class JsonMapper {
    private final Gson gson = new Gson();

    public <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}

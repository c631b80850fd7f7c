package cn.norvofen.at.api.response;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

public class JsonObjectDataResponse {
    private int code;
    private String message;
    private JsonElement data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public JsonElement getData() {
        return data == null ? JsonNull.INSTANCE : data;
    }
}

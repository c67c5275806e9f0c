/*
 * Wraps a Jackson ObjectMapper whose only varying setting is which empty values to leave out when
 * writing. The four factories pick that setting, and the constructor applies it together with
 * lenient reading. toJson and fromJson turn Jackson's errors into the checked JSONException.
 */
package com.ralvalor.platform.util.json;

import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 基于Jackson的JSON解析器，按配置决定输出时省略哪些空值
 */
public class JsonMapper {

    /**
     * Each instance has its own mapper, set up once in the constructor and never changed
     * afterwards, so one instance can serve many calls.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    private JsonMapper(Include include) {
        // Affects writing only; for example, NON_DEFAULT drops an int 0, while NON_EMPTY keeps it
        // but drops an empty list.
        mapper.setDefaultPropertyInclusion(include);
        // 忽略请求中Bean没有的属性，如客户端发来的jsonrpc
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

    /**
     * 省略null和空值
     */
    public static JsonMapper nonEmptyMapper() {
        return new JsonMapper(Include.NON_EMPTY);
    }

    /**
     * 只省略null
     */
    public static JsonMapper nonNullMapper() {
        return new JsonMapper(Include.NON_NULL);
    }

    /**
     * 省略null、空值和默认值
     */
    public static JsonMapper nonDefaultMapper() {
        return new JsonMapper(Include.NON_DEFAULT);
    }

    /**
     * 输出全部属性
     */
    public static JsonMapper alwaysMapper() {
        return new JsonMapper(Include.ALWAYS);
    }

    /**
     * 把对象转换为JSON字符串
     */
    public String toJson(Object object) throws JSONException {
        try {
            // JsonProcessingException is wrapped with the original kept as the cause, so callers
            // deal with one checked type.
            return mapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new JSONException("对象转换为JSON失败。", e);
        }
    }

    /**
     * 把JSON字符串转换为对象
     */
    public <T> T fromJson(String json, Class<T> clazz) throws JSONException {
        try {
            // Malformed or truncated JSON ends up here as a JSONException.
            return mapper.readValue(json, clazz);
        } catch (JsonProcessingException e) {
            throw new JSONException("JSON转换为对象失败。", e);
        }
    }

}

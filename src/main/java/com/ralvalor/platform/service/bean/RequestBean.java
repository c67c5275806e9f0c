/*
 * Holds a client request: id, method and params come from the JSON body, and the operator chosen
 * by method receives the whole bean. The servlet request is not part of the JSON and has to be set
 * separately.
 */
package com.ralvalor.platform.service.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.servlet.http.HttpServletRequest;

/**
 * 客户端的请求：id、方法名和参数
 */
public class RequestBean {

    private String id;

    private String method;

    private Object params;

    /**
     * JsonIgnore keeps it out of both reading and writing; the test's uri operator reads its
     * request URI through this field.
     */
    @JsonIgnore
    private HttpServletRequest servletRequest;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Object getParams() {
        return params;
    }

    public void setParams(Object params) {
        this.params = params;
    }

    public HttpServletRequest getServletRequest() {
        return servletRequest;
    }

    public void setServletRequest(HttpServletRequest servletRequest) {
        this.servletRequest = servletRequest;
    }

}

/*
 * Holds the reply to one request: operators set id and result on success, and create builds an
 * error reply that carries only an id and an ErrorBean.
 */
package com.ralvalor.platform.service.bean;

/**
 * 返回给客户端的响应：id和结果，或错误
 */
public class ResponseBean {

    private String id;

    /**
     * Left null by create, so an error reply has no result.
     */
    private Object result;

    /**
     * Only create sets it, and operators leave it null.
     */
    private ErrorBean error;

    /**
     * 创建错误响应
     */
    public static ResponseBean create(String id, ErrorBean error) {
        ResponseBean responseBean = new ResponseBean();
        responseBean.id = id;
        responseBean.error = error;
        return responseBean;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public ErrorBean getError() {
        return error;
    }

}

/*
 * Copies a ServiceException's code and message into a plain bean. It has no setters, so create is
 * the only way to fill it, and it is read back through its getters when serialized.
 */
package com.ralvalor.platform.service.bean;

import com.ralvalor.platform.core.ServiceException;

/**
 * 返回给客户端的错误：错误码和错误信息
 */
public class ErrorBean {

    private int code;

    private String message;

    /**
     * 由业务异常的错误码和信息创建错误
     */
    public static ErrorBean create(ServiceException e) {
        ErrorBean errorBean = new ErrorBean();
        errorBean.code = e.getCode();
        errorBean.message = e.getMessage();
        return errorBean;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

}

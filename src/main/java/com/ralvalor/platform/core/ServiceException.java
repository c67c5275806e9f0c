/*
 * An unchecked exception carrying an integer error code next to its message; the private
 * constructor leaves create as the only way to build one.
 */
package com.ralvalor.platform.core;

/**
 * 服务平台的业务异常，携带返回给客户端的错误码
 */
public class ServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Copied into ErrorBean.code, such as -32601 for an unknown method or 0 from the test's fail
     * operator.
     */
    private final int code;

    private ServiceException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    /**
     * 创建带错误码的业务异常
     */
    public static ServiceException create(int code, String message, Throwable cause) {
        return new ServiceException(code, message, cause);
    }

    public int getCode() {
        return code;
    }

}

/*
 * Maps method names to operators in one static map shared by the whole JVM. Callers register
 * before serving, and getOperator looks up each request's method, turning a miss into a
 * ServiceException.
 */
package com.ralvalor.platform.service.operator;

import com.ralvalor.platform.core.ServiceException;
import com.ralvalor.platform.service.bean.RequestBean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按方法名登记和查找业务操作
 */
public class OperatorFactory {

    /**
     * A ConcurrentHashMap, so registering the same name again replaces the earlier operator, and a
     * null name or operator is rejected with a NullPointerException.
     */
    private static final Map<String, Operator> OPERATORS = new ConcurrentHashMap<String, Operator>();

    /**
     * 登记方法名对应的业务操作
     */
    public static void register(String method, Operator operator) {
        OPERATORS.put(method, operator);
    }

    /**
     * 查找请求的方法对应的业务操作，没有时抛出错误码为-32601的ServiceException
     */
    public static Operator getOperator(RequestBean requestBean) throws ServiceException {
        String method = requestBean.getMethod();
        // The null check is needed because ConcurrentHashMap.get(null) would throw; a missing
        // method therefore reports -32601 with "null" in its message.
        Operator operator = null == method ? null : OPERATORS.get(method);
        if (null == operator) {
            throw ServiceException.create(-32601, "服务器找不到请求的方法：" + method, null);
        }
        return operator;
    }

}

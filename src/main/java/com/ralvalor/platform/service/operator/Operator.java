package com.ralvalor.platform.service.operator;

import com.ralvalor.platform.service.bean.RequestBean;
import com.ralvalor.platform.service.bean.ResponseBean;

/**
 * 处理一个方法的业务操作，由平台的调用方实现
 */
public interface Operator {

    /**
     * 执行业务操作，失败时抛出ServiceException
     */
    ResponseBean operate(RequestBean requestBean);

}

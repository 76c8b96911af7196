package cn.lanrolin.quickhttp.util;

import cn.lanrolin.quickhttp.connection.Connection;
import cn.lanrolin.quickhttp.response.Response;

/**
 * 拦截器
 */
public interface Interceptor {
    
    /**
     * 请求前处理
     * */
    void beforeConnect(Connection connection);
    
    /**
     * 请求后处理
     * */
    void afterConnect(Connection connection,Response response);
}

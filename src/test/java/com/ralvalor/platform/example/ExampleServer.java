/*
 * Registers an echo operator in the shared OperatorFactory and serves HttpServerImpl at /service
 * on embedded Jetty. Registration comes before start, so the operator exists before any request
 * can arrive.
 */
package com.ralvalor.platform.example;

import com.ralvalor.platform.service.bean.RequestBean;
import com.ralvalor.platform.service.bean.ResponseBean;
import com.ralvalor.platform.service.http.HttpServerImpl;
import com.ralvalor.platform.service.operator.OperatorFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * 示例：登记echo操作，并在嵌入式Jetty的/service上运行HttpServerImpl
 */
public class ExampleServer {

    public static void main(String[] args) throws Exception {
        // Echo copies the id and returns params unchanged as the result.
        OperatorFactory.register("echo", (RequestBean requestBean) -> {
            ResponseBean responseBean = new ResponseBean();
            responseBean.setId(requestBean.getId());
            responseBean.setResult(requestBean.getParams());
            return responseBean;
        });

        ServletContextHandler context = new ServletContextHandler();
        // The jsonMapper system property is passed on as the servlet's init parameter, naming the
        // empty-value setting.
        context.addServlet(HttpServerImpl.class, "/service").setInitParameter("jsonMapper", System.getProperty("jsonMapper"));
        // Integer.getInteger reads the port system property and falls back to 8080.
        Server server = new Server(Integer.getInteger("port", 8080));
        server.setHandler(context);
        server.start();
        // join blocks the main thread until the server stops.
        server.join();
    }

}

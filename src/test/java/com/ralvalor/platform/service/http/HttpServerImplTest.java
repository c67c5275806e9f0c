/*
 * Starts Jetty on a free port with HttpServerImpl at /service and at one path per jsonMapper
 * setting, and registers four operators in the shared OperatorFactory. Each test sends JSON over
 * HttpURLConnection through call and compares the raw reply text, so key order and omitted fields
 * matter. Operators are registered before the server starts, and all servlets share the same
 * static registry.
 */
package com.ralvalor.platform.service.http;

import static org.junit.Assert.assertEquals;

import com.ralvalor.platform.core.ServiceException;
import com.ralvalor.platform.service.bean.ResponseBean;
import com.ralvalor.platform.service.operator.OperatorFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 在Jetty中通过HTTP测试HttpServerImpl
 */
public class HttpServerImplTest {

    private static Server server;

    private static String base;

    private static ResponseBean answer(String id, Object result) {
        ResponseBean responseBean = new ResponseBean();
        responseBean.setId(id);
        responseBean.setResult(result);
        return responseBean;
    }

    @BeforeClass
    public static void start() throws Exception {
        // Echo returns params, and empty returns an empty list, which shows which mappers drop
        // empty values.
        OperatorFactory.register("echo", r -> answer(r.getId(), r.getParams()));
        OperatorFactory.register("empty", r -> answer(r.getId(), new ArrayList<Object>()));
        // Fail throws code 0, which NON_DEFAULT drops as an int default value.
        OperatorFactory.register("fail", r -> {
            throw ServiceException.create(0, "failed", null);
        });
        // Uri returns the path of the servlet request passed to the operator.
        OperatorFactory.register("uri", r -> answer(r.getId(), r.getServletRequest().getRequestURI()));

        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(HttpServerImpl.class, "/service");
        // With no init parameter, /service serves as the case for the setting that is not named.
        for (String mapper : new String[] {"NON_NULL", "NON_DEFAULT", "ALWAYS"}) {
            context.addServlet(HttpServerImpl.class, "/" + mapper).setInitParameter("jsonMapper", mapper);
        }
        // Port 0 lets the system pick a free port, and the real port is read back into base.
        server = new Server(0);
        server.setHandler(context);
        server.start();
        base = "http://localhost:" + server.getURI().getPort() + "/";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** 发送请求并返回响应，JSON中的单引号代替双引号；body为null时发送GET */
    private static String call(String path, String body, boolean chunked) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        if (body != null) {
            connection.setDoOutput(true);
            if (chunked) {
                // Forces the body into 16-byte chunks, so the server has to read across many
                // chunks.
                connection.setChunkedStreamingMode(16);
            }
            OutputStream os = connection.getOutputStream();
            // Single quotes become double quotes, so test bodies cannot contain a literal single
            // quote.
            os.write(body.replace('\'', '"').getBytes("UTF-8"));
            os.close();
        }
        Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8");
        // The \A delimiter makes next return the whole stream as one token, and double quotes are
        // turned back into single quotes for comparison.
        return scanner.useDelimiter("\\A").next().replace('"', '\'');
    }

    @Test
    public void callReachesOperatorAndReturnsIdAndResult() throws Exception {
        // 1000 three-byte characters make a 3000-byte UTF-8 body, which checks multi-byte text
        // both ways; the jsonrpc field is expected to be ignored.
        String text = StringUtils.repeat("好", 1000);
        assertEquals("{'id':'1','result':['" + text + "']}",
                call("service", "{'jsonrpc':'2.0','id':'1','method':'echo','params':['" + text + "']}", false));
    }

    @Test
    public void chunkedCallIsReadWhole() throws Exception {
        assertEquals("{'id':'2','result':{'text':'chunked request body'}}",
                call("service", "{'id':'2','method':'echo','params':{'text':'chunked request body'}}", true));
    }

    @Test
    public void getWithoutBodyIsAnsweredEmpty() throws Exception {
        // A GET with no body is expected to get -32600 and no id.
        assertEquals("{'error':{'code':-32600,'message':'客户端发送的请求信息为空'}}", call("service", null, false));
    }

    @Test
    public void errorsCarryCodeMessageAndId() throws Exception {
        // Truncated JSON yields -32700 with no id, because none could be read; the later cases
        // keep their ids.
        assertEquals("{'error':{'code':-32700,'message':'服务器收到不合法的JSON格式.'}}", call("service", "{'id':'3',", false));
        assertEquals("{'id':'4','error':{'code':-32601,'message':'服务器找不到请求的方法：nope'}}",
                call("service", "{'id':'4','method':'nope'}", false));
        assertEquals("{'id':'5','error':{'code':0,'message':'failed'}}", call("service", "{'id':'5','method':'fail'}", false));
    }

    @Test
    public void jsonMapperInitParameterPicksLeftOutValues() throws Exception {
        // Each row gives a path, the expected empty reply and the expected fail reply: /service
        // drops the empty list but keeps code 0, NON_NULL keeps the list, NON_DEFAULT also drops
        // code 0, and ALWAYS writes nulls too.
        String[][] cases = {
            {"service", "{'id':'6'}", "{'id':'7','error':{'code':0,'message':'failed'}}"},
            {"NON_NULL", "{'id':'6','result':[]}", "{'id':'7','error':{'code':0,'message':'failed'}}"},
            {"NON_DEFAULT", "{'id':'6'}", "{'id':'7','error':{'message':'failed'}}"},
            {"ALWAYS", "{'id':'6','result':[],'error':null}", "{'id':'7','result':null,'error':{'code':0,'message':'failed'}}"},
        };
        for (String[] c : cases) {
            // The path is passed as the assertion message, so a failure names the mapper.
            assertEquals(c[0], c[1], call(c[0], "{'id':'6','method':'empty'}", false));
            assertEquals(c[0], c[2], call(c[0], "{'id':'7','method':'fail'}", false));
        }
    }

    @Test
    public void operatorSeesServletRequest() throws Exception {
        // The URI is the servlet path, which shows the operator sees the live request.
        assertEquals("{'id':'8','result':'/NON_NULL'}", call("NON_NULL", "{'id':'8','method':'uri'}", false));
    }

}

/*
 * Reads the raw body of an HTTP request, decodes it as UTF-8 JSON into a RequestBean, runs the
 * operator that OperatorFactory picks for it, and writes the serialized result back as JSON. init
 * chooses the serialization mode from the servlet config before any request is served, and doGet
 * forwards to doPost so both methods behave the same. Input flows from getRequestDataString to
 * getRequestString, and every reply goes through renderJson to render. A failure at any stage
 * becomes a ResponseBean wrapping an ErrorBean, and the request id is only known once the body has
 * parsed.
 */
package com.ralvalor.platform.service.http;

import com.ralvalor.platform.core.ServiceException;
import com.ralvalor.platform.service.bean.ErrorBean;
import com.ralvalor.platform.service.bean.RequestBean;
import com.ralvalor.platform.service.bean.ResponseBean;
import com.ralvalor.platform.service.operator.OperatorFactory;
import com.ralvalor.platform.util.json.JSONException;
import com.ralvalor.platform.util.json.JsonMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务平台的HTTP协议支持
 */
public class HttpServerImpl extends HttpServlet {

    private static final long serialVersionUID = 5360012772865207427L;

    /**
     * The logger is created from getClass(), so a subclass logs under its own class name.
     */
    private Logger logger = LoggerFactory.getLogger(getClass());

    private static final String CONTENT_TYPE = "application/json; charset=UTF-8";

    /**
     * 在通信过程中使用的JSON解析器
     */
    private JsonMapper jsonMapper = JsonMapper.nonEmptyMapper();

    /**
     * 重载当前方法并根据配置文件中的jsonMapper的配置生成对应的jsonMapper
     * @throws javax.servlet.ServletException
     */
    public void init() throws ServletException {

        // If the parameter is absent (null) or unrecognised, all three null-safe comparisons fail
        // and the default nonEmptyMapper stays in use.
        String jsonMapperStr = this.getServletConfig().getInitParameter("jsonMapper");
        if(StringUtils.equals("NON_NULL", jsonMapperStr)) {
            jsonMapper = JsonMapper.nonNullMapper();
        } else if(StringUtils.equals("NON_DEFAULT", jsonMapperStr)) {
            jsonMapper = JsonMapper.nonDefaultMapper();
        } else if (StringUtils.equals("ALWAYS", jsonMapperStr)) {
            jsonMapper = JsonMapper.alwaysMapper();
        }

    }

    /**
     * 处理post方法
     * @param request
     * @param response
     * @throws javax.servlet.ServletException
     * @throws java.io.IOException
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        String requestDataString = null;
        // id stays null until the body parses, so replies to read or parse errors carry a null id.
        String id = null;

        try {

            requestDataString = getRequestDataString(request);

            logger.debug("{}的原始请求是：\n{}", request.getRemoteAddr(), requestDataString);

        } catch (ServiceException e) {

            logger.error("获取请求信息出错。", e);

            try {


                renderJson(request, response, jsonMapper.toJson(ResponseBean.create(id, ErrorBean.create(e))));

            } catch (ServiceException e1) {

                logger.error("向请求客户端发送错误信息失败", e1);

            } catch (JSONException e1) {
                logger.error(e1.getMessage(), e1);
            }

            // Returning here makes sure only one response is written for a request whose body
            // could not be read.
            return;

        }

        // An empty or whitespace-only body skips parsing and gets the -32600 reply below.
        if(StringUtils.isNotBlank(requestDataString)) {

            try {

                // A malformed body raises JSONException, which leads to the -32700 reply.
                RequestBean requestBean = jsonMapper.fromJson(requestDataString, RequestBean.class);

                // The servlet request is attached so the operator can reach it through the bean.
                requestBean.setServletRequest(request);

                // The id is captured before operate runs, so a ServiceException thrown by the
                // operator still echoes the client's id.
                id = requestBean.getId();

                String result = jsonMapper.toJson(OperatorFactory.getOperator(requestBean).operate(requestBean));

                logger.debug("系统给{}的响应：\n{}", request.getRemoteAddr(), result);

                renderJson(request, response, result);

            } catch (ServiceException e) {

                logger.error("业务操作失败。", e);

                try {

                    renderJson(request, response, jsonMapper.toJson(ResponseBean.create(id, ErrorBean.create(e))));

                } catch (ServiceException e1) {

                    logger.error("向请求客户端发送错误信息失败", e1);

                } catch (JSONException e1) {
                    logger.error(e1.getMessage(), e1);
                }

            } catch (JSONException e) {

                logger.error("业务操作失败。", e);

                try {

                    // If fromJson failed, id is still null in this reply; if the result could not
                    // be serialized, id is already set.
                    renderJson(request, response, jsonMapper.toJson(ResponseBean.create(id,
                            ErrorBean.create(ServiceException.create(-32700,
                                    "服务器收到不合法的JSON格式.", e)))));

                } catch (ServiceException e1) {

                    logger.error("向请求客户端发送错误信息失败", e1);

                } catch (JSONException e1) {
                    logger.error(e1.getMessage(), e1);
                }

            }

        } else {

            try {
                // This branch is reached only before any parsing, so id is always null here.
                renderJson(request, response, jsonMapper.toJson(ResponseBean.create(id,
                        ErrorBean.create(ServiceException.create(-32600, "客户端发送的请求信息为空", null)))));
            } catch (JSONException e) {
                logger.error(e.getMessage(), e);
            }

        }

    }

    /**
     * 处理get方法
     * @param request
     * @param response
     * @throws javax.servlet.ServletException
     * @throws java.io.IOException
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // GET requests are read and answered exactly like POST requests, body included.
        this.doPost(request, response);

    }

    /**
     * 获取客户端传过来的字符串
     *
     * @param request
     * @return 字符串数据
     * @throws com.ralvalor.platform.core.ServiceException
     */
    private String getRequestDataString(HttpServletRequest request) throws ServiceException {

        byte[] requestDataBytes = null;

        // getContentLength returns -1 when the length is unknown, so only a declared positive
        // length uses the bounded chunked read, and everything else reads byte by byte until the
        // stream ends.
        if(request.getContentLength() > 0) {

            int contentLength = request.getContentLength();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            ServletInputStream is = null;

            try {

                is = request.getInputStream();
                byte[] buffer = new byte[0x800];
            	int off = 0;
            	int lastReadCount = 1;
            	// 按块读取，直到读满请求长度或流结束
            	do {
            		
            		// The min bound keeps reads within the declared length. For example, a length
            		// of 5000 reads 2048, 2048, then 904 bytes, and the loop stops when off
            		// reaches 5000. A stream that ends early returns -1, and the loop stops with
            		// fewer bytes.
            		lastReadCount = is.read(buffer, 0, Math.min(buffer.length, contentLength - off));
            		if (lastReadCount > 0) {
            			os.write(buffer, 0, lastReadCount);
            			off += lastReadCount;
            		}
            		
            	} while(lastReadCount >= 0 && off < contentLength);

            	requestDataBytes = os.toByteArray();

			} catch (IOException e) {

				logger.error("获取请求原始数据出错。", e);
				// The IOException is not passed as the cause, so its details appear only in the
				// log line above.
				throw ServiceException.create(0, "获取请求原始数据出错。", null);

			} finally {
                if(null != is) {
                    try {
                        // The stream is closed in finally so it is released whether or not reading
                        // failed, and a close failure is only logged.
                        is.close();
                    } catch (IOException e) {
                        logger.error("关闭从request中获取到的输入流失败", e);
                    }
                }
            }

        } else {

        	ByteArrayOutputStream os = new ByteArrayOutputStream();
        	ServletInputStream is = null;
        	try {

        		is = request.getInputStream();
				int c;
				// For a body with no length and no bytes, this yields an empty array, which
				// becomes an empty string and leads to the -32600 reply.
				while ((c = is.read()) != -1) {
					os.write(c);
				}

				requestDataBytes = os.toByteArray();

			} catch (IOException e) {
				
				logger.error("获取请求原始数据出错。", e);
				throw ServiceException.create(0, "获取请求原始数据出错。", null);
				
			} finally {
                if(null != is) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        logger.error("关闭从request中获取到的输入流失败", e);
                    }
                }
            }

        }

        return getRequestString(request, requestDataBytes);
        

    }

    /**
     * 获取客户端传过来的字符串
     *
     * @param request
     * @param requestDataBytes 原始数据字节集合
     * @return 字符串数据
     * @throws com.ralvalor.platform.core.ServiceException
     */
    private String getRequestString(HttpServletRequest request, byte[] requestDataBytes) throws ServiceException {

        String result = null;

        try {

            // The body is always decoded as UTF-8, whatever charset the request declares.
            result = new String(requestDataBytes, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            logger.error("请求编码不是UTF-8。", e);
            throw ServiceException.create(0, "请求编码不是UTF-8。", null);
        }

        return result;

    }

    /**
     * 以JSON内容类型向客户端输出字符串
     *
     * @param request
     * @param response
     * @param text
     */
    private void renderJson(HttpServletRequest request, HttpServletResponse response,
                            String text){

        render(request, response, CONTENT_TYPE, text);

    }

    /**
     * 以指定内容类型向客户端输出字符串
     *
     * @param request
     * @param response
     * @param contentType
     * @param responseStr
     */
    private void render(HttpServletRequest request, HttpServletResponse response,
                        String contentType, String responseStr) {

        response.setContentType(contentType);
        // The length is counted in UTF-8 bytes rather than characters, so multibyte text is
        // measured correctly; for example, a single CJK character counts as 3.
        response.setContentLength(responseStr.getBytes(Charset.forName("UTF-8")).length);
        // The encoding is set before getWriter is first called, so the writer encodes the text as
        // UTF-8 and the bytes match the length declared above.
        response.setCharacterEncoding("UTF-8");

        try {
            
            response.getWriter().write(responseStr);
            response.getWriter().flush();
            // Closing the writer commits the response, so nothing written after render returns
            // reaches the client.
            response.getWriter().close();
            

        } catch (IOException e) {

            // Write failures are logged and swallowed, so callers never learn that the reply was
            // not delivered.
            logger.error("写入response失败，不再写入任何字符串。", e);

        } catch (ServiceException e) {

            logger.error(e.getMessage(), e);

        }

    }

}

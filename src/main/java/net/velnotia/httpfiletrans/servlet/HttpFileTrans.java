/*
 * Accepts GET, POST and PUT and sends each through one handler. The handler can mark the response
 * as a download, copies four request parameters into request attributes and hands the request to
 * HttpTransProvider. IOException and HttpTransException from that call are answered here rather
 * than thrown. I/O errors become either the raw message in the body or a 500 error, and
 * HttpTransException becomes the raw message in the body.
 */
package net.velnotia.httpfiletrans.servlet;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.velnotia.httpfiletrans.exception.HttpTransException;
import net.velnotia.httpfiletrans.service.HttpTransProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpFileTrans extends HttpServlet implements Servlet
{
	static final long serialVersionUID = 1L;

	private Logger log = LoggerFactory.getLogger(HttpFileTrans.class);

	/**
	 * 处理GET请求
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException
	{
		handleRequest(request, response);
	}

	/**
	 * 处理请求
	 * @param request
	 * @param response
	 */
	private void handleRequest(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			log.info("trans server received client request");

			String responseFileName = "";
			// Only the exact string "true" turns on the download header. URLEncoder turns spaces
			// into "+", so they are swapped for "%20": "my report.pdf" becomes "my%20report.pdf".
			// A missing FileName is encoded as the text "null".
			if ("true".equals(request.getParameter("SaveAsFlag")))
			{
				responseFileName = request.getParameter("FileName");
				response.addHeader("Content-Disposition", "attachment; filename=" + URLEncoder.encode(String.valueOf(responseFileName), StandardCharsets.UTF_8).replace("+", "%20"));
			}

			// The provider reads these values as attributes, so they are copied from the
			// parameters before the call; a missing parameter is stored as null.
			request.setAttribute("method",request.getParameter("method"));
			request.setAttribute("Directory",request.getParameter("Directory"));
			request.setAttribute("localFilePath",request.getParameter("localFilePath"));
			request.setAttribute("FilePath",request.getParameter("FilePath"));
			/** 调用POST或者GET解析器 */
			new HttpTransProvider().doGetAndPost(request, response);

			log.info("trans finished the client request");
		}
		catch (IOException e)
		{
			// Appending "" makes a null message read as "null", so indexOf cannot fail. A reset
			// connection still gets its message written, and a failure doing so is only logged.
			if ((e.getMessage() + "").indexOf("Connection reset by peer")!= -1)
			{
				log.error("doSomeThing Wrong!", e);
				try
				{
					response.getOutputStream().write(e.getMessage().getBytes());
				}
				catch(IOException e2)
				{
					log.error("请求的前端已经关闭了！", e2);
				}
			}
			else
			{
				log.error("doSomeThing Wrong!", e);
				// sendError cannot be used once the response is committed, so in that case the
				// error is only logged.
				if (!response.isCommitted())
				{
					try
					{
						response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
					}
					catch(IOException e2)
					{
						log.error("返回信息时出现IO异常!", e2);
					}
				}
			}
		}
		catch (HttpTransException e)
		{
			log.error("doSomeThing Wrong!", e);
			try
			{
				// getBytes uses the platform default charset.
				response.getOutputStream().write(e.getMessage().getBytes());
			}
			catch(IOException e2)
			{
				log.error("返回信息时出现IO异常!", e2);
			}
		}
	}
	static int count=0;
	/**
	 * 处理POST请求
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException
	{
		handleRequest(request, response);
	}

	/**
	 * 处理PUT请求
	 */
	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException
	{
		handleRequest(request, response);
	}
}

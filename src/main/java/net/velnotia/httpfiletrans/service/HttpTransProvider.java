/*
 * Dispatches one HTTP request to an operation chosen by the "method" request attribute: rotate,
 * delete, upload, hasFile, uploads or download, matched without regard to case. Buffer and flush
 * sizes come from request parameters and fall back to defaults. A download produces a crop, a
 * scaled copy, a bounded thumbnail or the whole file, from Bounds, Scale and ScaleBox in that
 * order of precedence. calScale and calBounds turn those parameter strings into numbers and fall
 * back to fixed values on bad input.
 */
package net.velnotia.httpfiletrans.service;

import java.awt.Rectangle;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.velnotia.httpfiletrans.constant.Constant;
import net.velnotia.httpfiletrans.exception.HttpTransException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpTransProvider {

	private static final Logger logger = LoggerFactory.getLogger(HttpTransProvider.class);

	public static final int FILE_SIZE_THRESHOLD = 20 * 1024 * 1024;
	private static final int BUFFERSIZE = 65536;
	private static final int FLUSHSIZE = 1024 * 1024;


	public void doGetAndPost(HttpServletRequest request, HttpServletResponse response) throws IOException,
			HttpTransException {
		NewHttpProxy.enterCluster(request);
		String method = (String) request.getAttribute("method");

		String strBufferSize = request.getParameter("BufferSize");
		String strFlushSize = request.getParameter("FlushSize");

		// The defaults are 65536 bytes and 1024 * 1024 = 1048576 bytes.
		int bufferSize = BUFFERSIZE;
		int flushSize = FLUSHSIZE;

		try {
			// A missing parameter also lands in the catch, since Integer.parseInt(null) throws
			// NumberFormatException. Zero or negative values are passed on unchanged.
			bufferSize = Integer.parseInt(strBufferSize);
		} catch (NumberFormatException t) {
			logger.info("客户端传送参数BufferSize无效,使用默认值："+bufferSize);
		}

		try {
			flushSize = Integer.parseInt(strFlushSize);
		} catch (NumberFormatException t) {
			logger.info("客户端传送参数 FlushSize 无效,使用默认值："+flushSize);
		}

		// Unlike the size parameters, a missing or non-numeric angle throws NumberFormatException
		// out of this method.
		if ("rotate".equalsIgnoreCase(method)) {
			// 旋转图片
			new RotateMethod().rotate(request.getParameter("filePaths"), Integer.parseInt(request
					.getParameter("angle")), response);
		} else if ("delete".equalsIgnoreCase(method)) {
			//删除图片
			new DeleteMethod().delete((String) request.getAttribute("FilePath"), response, logger);
		} else if ("upload".equalsIgnoreCase(method)) {
			//上传单个文件
			new UploadMethod().putHttpFile((String) request.getAttribute("FilePath"),
					(String) request.getAttribute("localFilePath"), request, response, bufferSize, flushSize,logger);
		} else if ("hasFile".equalsIgnoreCase(method)) {
			//查询文件是否存在
			new HasFileMethod().hasFile((String) request.getAttribute("FilePath"),
					response);
		} else if ("uploads".equalsIgnoreCase(method)) {
			//上传文件夹
			new UploadMethod().putHttpFiles((String) request.getAttribute("FilePath"), request,
					response, bufferSize,logger);
		} else if ("download".equalsIgnoreCase(method)) {
			//下载文件
			logger.info("{} request FilePath: {}", request.getRemoteAddr(),request.getAttribute("FilePath"));
			String bounds = request.getParameter("Bounds");
			// Bounds wins even when Scale or ScaleBox is also sent. The sizing arguments that do
			// not apply go down as null, -1.0 or -1.
			if (bounds != null) {
				Rectangle rectBounds = calBounds(bounds);
				new DownloadMethod().getSubimageOrThumbnail((String) request.getAttribute("FilePath"), request,
						response, bufferSize, flushSize, rectBounds, -1.0, -1, -1,logger);
			} else {
				String scale = request.getParameter("Scale");
				if (scale != null) {
					double d = calScale(scale);
					new DownloadMethod().getSubimageOrThumbnail((String) request.getAttribute("FilePath"), request,
							response, bufferSize, flushSize, null, d, -1, -1,logger);
				} else {
					String scaleBox = request.getParameter("ScaleBox");
					if (scaleBox != null) {
						int sw = 0;
						int sh = 0;
						String[] sizes = scaleBox.split(",");
						// "200,150" gives 200 by 150, and a single value such as "200" leaves both
						// at 0. "abc,150" gives 0 by 150.
						if (sizes.length == 2) {
							try {
								sw = Integer.parseInt(sizes[0].trim());
							} catch (Exception e) {
								sw = 0;
							}
							try {
								sh = Integer.parseInt(sizes[1].trim());
							} catch (Exception e) {
								sh = 0;
							}
						}
						new DownloadMethod().getSubimageOrThumbnail((String) request.getAttribute("FilePath"), request,
								response, bufferSize, flushSize, null, -1.0, sw, sh,logger);
					} else {
						new DownloadMethod().getHttpFile((String) request.getAttribute("FilePath"), request, response,
								bufferSize, flushSize,logger);
					}
				}
			}
		} else {
			// Any method value that matched nothing, including none at all, ends here.
			logger.info("客户端传送参数无效,没有method参数");
			try {
				response.setHeader("Content-type", "text/html;charset=UTF-8");
				response.getOutputStream().write("Exception: 客户端传送参数无效,没有method参数. \r\nFinished\r\n\r\n".getBytes("UTF-8"));
				response.getOutputStream().flush();
			} catch (IOException te) {
				logger.warn("Exception: 向客户端写：客户端传送参数无效,没有method参数", te);
			}
		}
	}

	public static double calScale(String scale) {
		// Null or blank text gives 0 and text that is not a number gives 1. Any value at or below
		// Constant.SMALL is also raised to 1.
		if (scale == null || scale.trim().length() < 1) {
			return 0;
		}
		double d = 0d;
		try {
			d = Double.parseDouble(scale.trim());
		} catch (Exception e) {
			d = 1;
		}
		if (d <= Constant.SMALL) {
			d = 1;
		}
		return d;
	}

	public static Rectangle calBounds(String bounds) {
		if (bounds == null) {
			return null;
		}

		int x = 0;
		int y = 0;
		int w = 0;
		int h = 0;
		String[] ss = bounds.split(",");
		// Exactly four comma-separated fields are needed, otherwise all four values stay 0.
		// "10,20,300,200" gives x 10, y 20, width 300 and height 200, while "10,x,300,200" gives y
		// 0. "1,2,3," splits into only three fields, since split drops trailing empty strings, so
		// all values stay 0.
		if (ss.length == 4) {
			try {
				x = Integer.parseInt(ss[0].trim());
			} catch (Exception e) {
				x = 0;
			}
			try {
				y = Integer.parseInt(ss[1].trim());
			} catch (Exception e) {
				y = 0;
			}
			try {
				w = Integer.parseInt(ss[2].trim());
			} catch (Exception e) {
				w = 0;
			}
			try {
				h = Integer.parseInt(ss[3].trim());
			} catch (Exception e) {
				h = 0;
			}

		}

		return new Rectangle(x, y, w, h);
	}
}

/*
 * Rotates each image in a comma-separated list by the given angle, resolving each name under
 * ROOTPATH and skipping blank entries. It then writes "ok" to the response.
 */
package net.velnotia.httpfiletrans.service;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import net.velnotia.httpfiletrans.util.ImageTransUtil;

public class RotateMethod {

	/**
	 * 旋转文件
	 * 
	 * @throws IOException
	 */
	public void rotate(String filePaths, int angle, HttpServletResponse response)
			throws IOException {
		if (filePaths != null && filePaths.trim().length() > 0) {
			String[] split = filePaths.split(",");

			for (String filePath : split) {
				if (filePath != null && filePath.trim().length() > 0) {
					File file = new File(NewHttpProxy.ROOTPATH, filePath);
					// A path outside ROOTPATH throws, so files earlier in the list stay rotated
					// and "ok" is not written.
					if (!NewHttpProxy.isInside(NewHttpProxy.ROOTPATH, file)) {
						throw new IOException("Invalid file path: " + filePath);
					}
					ImageTransUtil.rotate(file.getAbsolutePath(), angle, null);
				}

			}

		}
		// 返回成功
		response.getOutputStream().write("ok".getBytes());
	}
}

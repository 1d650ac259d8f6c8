/*
 * Answers whether a path under NewHttpProxy.ROOTPATH exists by writing "true" or "false" as UTF-8
 * plain text. The answer is true only when NewHttpProxy.isInside accepts the file and the file
 * exists.
 */
package net.velnotia.httpfiletrans.service;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class HasFileMethod {
	
	//查询集群下是否存在该资源
	public void hasFile(String filePath ,HttpServletResponse response) throws IOException {		
		String srcImgPath= NewHttpProxy.ROOTPATH.getAbsolutePath() + File.separator
				+ filePath;
		File f = new File(srcImgPath);
		response.setContentType("text/plain; charset=utf-8");
		response.getWriter().write(Boolean.toString(isUnderRoot(f) && f.exists()));
	}

	private static boolean isUnderRoot(File file) {
		try {
			// An IOException from the check counts as outside, so the reply is "false".
			return NewHttpProxy.isInside(NewHttpProxy.ROOTPATH, file);
		} catch (IOException e) {
			return false;
		}
	}
}

/*
 * Handles a delete request for a path relative to NewHttpProxy.ROOTPATH. The path is resolved
 * under the root and rejected unless its canonical form lies strictly inside the root; otherwise
 * it is deleted through FileOperator. A short status text is written back as UTF-8.
 */
package net.velnotia.httpfiletrans.service;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import net.velnotia.httpfiletrans.io.FileOperator;

import org.slf4j.Logger;

public class DeleteMethod {
	
	//删除集群下的文件
	public void delete(String filePath ,HttpServletResponse response,Logger logger) {
		String filePathInner = filePath;

		String responseText="";
		if (filePathInner!=null) {
			// Backslashes become the platform separator, so on Unix "a\b.jpg" turns into "a/b.jpg"
			// before it is resolved.
			filePathInner = filePathInner.replace("\\", File.separator);
			File file = new File(NewHttpProxy.ROOTPATH,filePathInner);
			if(!isUnderRoot(file)){
				responseText="failure:\r\n"+filePathInner+" wrong path!";
			}else if(file.exists()){
				boolean b=new FileOperator(NewHttpProxy.ROOTPATH.getAbsolutePath()+File.separator+filePathInner).delete();
				if(b){
					responseText="OK-delete\r\n"+"Directory="+filePathInner;
				}else{
					responseText="Fail to delete file \r\nFilePath="+file.getAbsolutePath();
				}
			}else{
				responseText="failure:\r\n"+filePathInner+" not exist!";
			}
			
		}else{
			responseText="failure:\r\n"+filePathInner+" wrong path!";
		}
		
		try {
			response.getOutputStream().write(responseText.getBytes("utf-8"));
		} catch (IOException e) {
			// A failed write is only logged, so the caller sees no exception.
			logger.warn("向客户端写："+ responseText, e);
		}
	}

	/**
	 * Canonical paths resolve ".." and links. The appended separator keeps a sibling such as
	 * "/data/rootx" from matching the root "/data/root", and a path that cannot be resolved counts
	 * as outside.
	 */
	private static boolean isUnderRoot(File file) {
		try {
			String root = NewHttpProxy.ROOTPATH.getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = root.endsWith(File.separator) ? root : root + File.separator;
			// the root itself is no file or folder to delete
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
}

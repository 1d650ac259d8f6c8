/*
 * Serves stored files over HTTP, either as raw bytes or as cropped, scaled or thumbnailed images,
 * and can pack files into a zip archive. A request path is resolved in order: the local root, each
 * slave path, an optional injected hook, then HDFS or HBase when configured, then a SunDM
 * redirect. If none of these has the file, it is looked for in the directory's "scanfiles.nkz"
 * archive. On a master, that archive is extracted into the cache under file locks, and the request
 * may be redirected to or fetched from a slave. Bytes reach the client through copyStream, which
 * applies contrast or speed limiting.
 */
package net.velnotia.httpfiletrans.service;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.velnotia.acms.dayfinish.service.SunDMClient;
import net.velnotia.httpfiletrans.config.Config;
import net.velnotia.httpfiletrans.constant.Constant;
import net.velnotia.httpfiletrans.exception.HttpTransException;
import net.velnotia.httpfiletrans.fileextractor.nkz.NkzExtractor;
import net.velnotia.httpfiletrans.inject.InjectBiz;
import net.velnotia.httpfiletrans.util.FileLocker;
import net.velnotia.httpfiletrans.util.ImageCutter;
import net.velnotia.httpfiletrans.util.ImageTransUtil;

import org.slf4j.Logger;

public class DownloadMethod {
	public static final String NK_ENCRYPTED = "nkEncrypted";
	private static final long LOCKTIMEOUT = 5000;
	/**
	 * Formats the start and end times logged around HBase reads; one instance is shared by all
	 * calls on this object.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	private static final String HEADTYPE = "My-Filetype";// 文件类型信息
	private static final String LOCK_TIME_OUT = "Lock timeout! FilePath= {}";
	/**
	 * Each file becomes one entry named only by its base name, so two inputs with the same name in
	 * different folders make ZipOutputStream throw a duplicate-entry ZipException. Each input
	 * stream is closed before the next file is opened.
	 */
	public void zip(File[] fs, File zipFile) throws IOException{
		byte[] buf = new byte[Constant.B1024];
		try (FileOutputStream fos = new FileOutputStream(zipFile); ZipOutputStream out = new ZipOutputStream(fos);)
		{
		    for (int i = 0; i < fs.length; i++) {
		        try (FileInputStream in = new FileInputStream(fs[i]); )
		        {
		            out.putNextEntry(new ZipEntry(fs[i].getName()));
		            int len;
		            while ((len = in.read(buf)) > 0) {
		                out.write(buf, 0, len);
		            }
		            out.closeEntry();
		        }
		    }
		    // 写入zip目录，使文件完整
		    out.finish();
		}
	}
	/**
	 * Writes the file at filePath (relative to ROOTPATH) to the response, or sends 403/404, a
	 * redirect, or an "Exception:" text body. Locks taken on cache paths are always released in
	 * finally, and streams are closed there too.
	 */
	public void getHttpFile(String filePath, HttpServletRequest request,
			HttpServletResponse response, int bufferSize, int flushSize,Logger logger)
			throws IOException, HttpTransException {
		OutputStream out = response.getOutputStream();
		InputStream in = null;
		String errDes = "";
		// Used only to prefix the error text written when an exception is caught.
		String traceId = (String) request.getAttribute("TraceId");
		FileLocker fileLocker = null;
		FileLocker nkzFileLocker = null;
		if(filePath!=null){
			filePath = filePath.replace("\\", "/");
		}
		File file = new File(NewHttpProxy.ROOTPATH, filePath);
		// The same relative path under CACHEPATH, where extracted members of an nkz archive are
		// kept.
		File tmpFile = new File(NewHttpProxy.CACHEPATH, filePath);
		// The archive sits beside the requested file: for "a/b/1.jpg" it is "a/b/scanfiles.nkz",
		// and the cached copy sits at the same place under CACHEPATH.
		File nkzFile = new File(file.getParent(), "scanfiles.nkz");
		File tmpNkzFile = new File(tmpFile.getParent(), "scanfiles.nkz");
		// Holds the single source that was found: a local File, an HDFS path or an HBase key.
		// Later code checks them in that order of preference.
		FileCommon foundFile = new FileCommon();
		HDFSReadAndWrite hdfsReadAndWrite=null;

		// Extension after the last dot, e.g. "x/scan.JPG" gives "JPG"; a path with no dot yields
		// the whole path, because lastIndexOf returns -1.
		String fileType = filePath.substring(filePath.lastIndexOf('.') + 1);

		try {
			// Paths whose ".." segments climb above the root are refused with 403 before any
			// filesystem lookup.
			if (!isInsideBase(filePath)) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN, filePath);
				response.getOutputStream().flush();
				logger.warn("请求的资源不允许访问！ FilePath= {}", filePath);
				return;
			}
			// Throws after sending 403 for nkz requests, so control goes to the catch block below,
			// which still writes an "Exception:" body.
			assertNotGetNKZ(filePath, response, logger, fileType);				

			// 使用本地文件
			foundFile.setLocalFile( findValidFile(file));

			// The hook may place the file on disk, so the lookup is repeated once after it runs; a
			// null hook just skips this step.
			if (foundFile.getLocalFile() == null && getInjectBiz() != null) {
				// 通知注入的业务实现后重新查找
				getInjectBiz().onNoLocalFile(file, filePath);
				foundFile.setLocalFile(findValidFile(file));
			}
			// 文件读取的工具类
			hdfsReadAndWrite=new HDFSReadAndWrite();
			//如果上面本地或者cache都没有读取到文件,开启允许从hdfs读的话
			if(foundFile.getLocalFile() == null && (Config.getBooleanValue("useHdfs", false) || Config.getBooleanValue("useHdfsDownload", false))){
				//查看该文件是否在HBase中
				if (hdfsReadAndWrite.existHbase(filePath)) {
					foundFile.sethBaseFilePath(filePath);
				}
				else if(hdfsReadAndWrite.exist(filePath)){
					foundFile.setHdfsFilePath(filePath);
				}
			
			}
			
			// 如果本地存在，就从本地读取，如果hdfs上存在则从hdfs上读取文件
			if (foundFile.getLocalFile() != null || foundFile.getHdfsFilePath() != null || foundFile.gethBaseFilePath() != null) {
				boolean ifEncrypt = false;
				// When encryption is enabled, a separate stream is opened only to peek at the
				// first NK_ENCRYPTED.length() bytes (11). If they start with "nkEncrypted", the
				// marker is later skipped on the real stream. For HBase the record is therefore
				// fetched twice.
				if(Config.getBooleanValue("if_encrypt", false)){
					InputStream tempIn=foundFile.getHdfsFilePath() != null?hdfsReadAndWrite.open(foundFile.getHdfsFilePath()):null;
					InputStream markerIn=foundFile.getLocalFile()!=null?new FileInputStream(foundFile.getLocalFile()):tempIn;
//					判断是否加密
					if(markerIn==null&&foundFile.gethBaseFilePath()!=null){
						byte[] filebytes =hdfsReadAndWrite.getRecord(Config.getValue("tablename", ""), foundFile.gethBaseFilePath());
						markerIn=new ByteArrayInputStream(filebytes);
					}
					try{
						byte[] b = new byte[NK_ENCRYPTED.length()];
						int len;
						len=markerIn.read(b);
						String s=new String(b,0,len);
					    if(s.indexOf(NK_ENCRYPTED)==0){
					    	ifEncrypt=true;
					    }

					}finally{
						markerIn.close();
					}
				}
				if(foundFile.gethBaseFilePath() != null)
				{
					String start="到Hbase下载文件开始时间："+simpleDateFormat.format(new Date());
					logger.info(start);
					byte[] filebytes =hdfsReadAndWrite.getRecord(Config.getValue("tablename", ""), foundFile.gethBaseFilePath());
					String end="到Hbase下载文件结束时间："+simpleDateFormat.format(new Date());
					logger.info(end);
					in = new ByteArrayInputStream(filebytes);
				}else{
					InputStream temp=foundFile.getHdfsFilePath() != null?hdfsReadAndWrite.open(foundFile.getHdfsFilePath()):null;
					in=foundFile.getLocalFile()!=null?new FileInputStream(foundFile.getLocalFile()):temp;
				}
				// Drops the 11-byte marker so the client receives only the payload; the
				// Content-Length taken below from available() then excludes it.
				if(ifEncrypt){
					byte[] b = new byte[NK_ENCRYPTED.length()];
					in.read(b, 0, NK_ENCRYPTED.length());
				}
				
				response.setHeader(HEADTYPE, fileType);// 在response头部放入自定义的文件类型属性
				// Length comes from what the stream reports as available; for the
				// ByteArrayInputStream built from an HBase record this is the record size.
				response.setHeader("Content-Length", Integer.toString(in.available()));
				
				copyStream(request, out, in, bufferSize, flushSize, fileType,
						response, true, false);
				logger.info(filePath+" Trans OK!");
				return;
			} else if (Config.getBooleanValue("archive.flag.ifSunDm", false)) {
				// 当本地及HDFS均没有取到文件的时候，从SunDM获取
				response.sendRedirect(SunDMClient.getInst().getSunDMURL(filePath));
				return;
		 	} else if (!NewHttpProxy.IS_MASTER_SERVER) {
				// 使用本地文件
				foundFile.setLocalFile(findValidFile(nkzFile));
				if (foundFile.getLocalFile() == null && getInjectBiz() != null) {
					// 通知注入的业务实现后重新查找
					getInjectBiz().onNoLocalNKZFile(nkzFile,file, filePath);
					foundFile.setLocalFile(findValidFile(nkzFile));
				}

				if (foundFile.getLocalFile() != null) {
					in = new FileInputStream(foundFile.getLocalFile());
					response.setHeader(HEADTYPE, "nkz");// 在response头部放入自定义的文件类型属性
					response.setHeader("Content-Length", Integer.toString(in.available()));
					copyStream(request, out, in, bufferSize, flushSize, "nkz",
							response, true, false);
					logger.info(nkzFile.getAbsolutePath().substring(NewHttpProxy.ROOTPATH.getAbsolutePath().length())+" trans from SLAVE OK!");
					return;
				} else {
					response.sendError(HttpServletResponse.SC_NOT_FOUND, filePath);
					response.getOutputStream().flush();
					logger.warn(" FileNotFoundException!FilePath" + filePath);
					return;
				}
			} else {

				// A master that cannot extract hands the request to a slave unchanged; the -1
				// values mean no bounds, scale or box.
				if (!NewHttpProxy.IS_EXTRACTOR_SERVER) {
					NewHttpProxy.sendRedirectToSlave(filePath, request, response,
							null, -1, -1, -1);
					return;
				}
				// 在Master上也检查缓存，有的话就直接用
				foundFile.setLocalFile( findValidFile(nkzFile));
				if (foundFile.getLocalFile() != null) {
					if (!tmpFile.getParentFile().exists()) {
						tmpFile.getParentFile().mkdirs();
					}
					fileLocker = new FileLocker(new File(tmpFile.getAbsolutePath()
							+ ".lck"));
					if (!fileLocker.lockFile(LOCKTIMEOUT)) {
						response.sendError(HttpServletResponse.SC_NOT_FOUND, filePath);
						response.getOutputStream().flush();
						logger.warn(LOCK_TIME_OUT, filePath);
						return;
					}

					if (!isValidFile(tmpFile)) {
						NkzExtractor.getInstance().extractFileByNameShell(foundFile.getLocalFile(),
								tmpFile);
					}
					// Released right after extraction and nulled, so the finally block does not
					// unlock it a second time.
					fileLocker.unlock();
					fileLocker=null;
					if (isValidFile(tmpFile)) {
						in = new FileInputStream(tmpFile);
						response.setHeader(HEADTYPE, fileType);// 在response头部放入自定义的文件类型属性
						response.setHeader("Content-Length", Integer.toString(in.available()));
						copyStream(request, out, in, bufferSize, flushSize, fileType,
								response, true, false);
						return;
					}
				}
				
				
				// With no usable local archive, an extracting slave is preferred over fetching the
				// archive here.
				if (NewHttpProxy.SLAVE_IS_EXTRACTOR_SERVER) {
					NewHttpProxy.sendRedirectToSlave(filePath, request, response, null, -1,
							-1, -1);
					return;
				}
				if (!tmpFile.getParentFile().exists()) {
					tmpFile.getParentFile().mkdirs();
				}
				// This lock stays held until finally, covering the cache check, the nkz lock and
				// the extraction. Both methods take the tmpFile lock before the nkz lock.
				fileLocker = new FileLocker(new File(tmpFile.getAbsolutePath()
						+ ".lck"));
				if (!fileLocker.lockFile(LOCKTIMEOUT)) {
					response.sendError(HttpServletResponse.SC_NOT_FOUND, filePath);
					response.getOutputStream().flush();
					logger.warn(LOCK_TIME_OUT, filePath);
					return;
				}
				// 直接获取缓存中的文件
				if (isValidFile(tmpFile)) {
					in = new FileInputStream(tmpFile);
					response.setHeader(HEADTYPE, fileType);// 在response头部放入自定义的文件类型属性
					response.setHeader("Content-Length", Integer.toString(in.available()));
					copyStream(request, out, in, bufferSize, flushSize, fileType,
							response, true, false);
					return;
				}
				// Guards the cached archive copy while it is fetched from a slave, so only one
				// request downloads it.
				nkzFileLocker = new FileLocker(new File(
						tmpNkzFile.getAbsolutePath() + ".lck"));
				if (!nkzFileLocker.lockFile(LOCKTIMEOUT)) {
					response.sendError(HttpServletResponse.SC_NOT_FOUND, filePath);
					response.getOutputStream().flush();
					logger.warn(LOCK_TIME_OUT, filePath);
					return;
				}
				// 已经加锁，再次确认一下
				if (isValidFile(tmpNkzFile)
					|| 0 != NewHttpProxy.getFileByPathFromSlave(filePath, response, null, -1, -1, -1)) {

					// 解包
					nkzFileLocker.unlock();
					nkzFileLocker=null;
					// Extraction runs only if another request has not already produced tmpFile and
					// the archive really landed in the cache.
					if (!isValidFile(tmpFile) && isValidFile(tmpNkzFile)) {
						NkzExtractor.getInstance().extractFileByNameShell(tmpNkzFile,
								tmpFile);
					}
					// 直接获取缓存中的文件
					if (isValidFile(tmpFile)) {
						in = new FileInputStream(tmpFile);
						response.setHeader(HEADTYPE, fileType);// 在response头部放入自定义的文件类型属性
						response.setHeader("Content-Length", Integer.toString(in.available()));
						copyStream(request, out, in, bufferSize, flushSize, fileType,
								response, true, false);
						return;
					}
				} 
			 	else {
					// Last resort before 404. ScaleBox is "first,second", with the first value
					// taken as the height and the second as the width, e.g. "300,200" gives
					// sw=200, sh=300. A part that does not parse becomes 0.
					if (NewHttpProxy.ifFindByHazelCast()) {
						boolean imagereplace = false;
						String para = null;
						int sw = 0;
						int sh = 0;
						para = request.getParameter("ScaleBox");
						if (para != null) {
							String[] sizes = para.split(",");
						    if (sizes.length == 2) {
								sw = parseIntAt(1, sizes);
						        sh = parseIntAt(0, sizes);
						    }
						}
						imagereplace = NewHttpProxy.findByHazelCast(filePath, response,
								HttpTransProvider.calBounds(request.getParameter("Bounds")), HttpTransProvider.calScale(request.getParameter("Scale")),sw,sh);
						// A true result means the file was already written to the response.
						if (imagereplace)
							return;
					}
					response.sendError(HttpServletResponse.SC_NOT_FOUND, filePath);
					response.getOutputStream().flush();
					logger.warn(" FileNotFoundException!FilePath" + filePath);
					return;
				}
			
			}

			// Reached only when the master extraction yielded no tmpFile; without the flag, the
			// response is just flushed with no error status.
			if (NewHttpProxy.IS_CACHE_SLAVE_FILE) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND, filePath);
				logger.warn(" FileNotFoundException!FilePath" + filePath);
			}

			response.getOutputStream().flush();
			

		} 

		catch (Exception t) {
			// Every exception, including those thrown after a response was started, ends with an
			// "Exception:" header and a body naming the file id or path plus the message.
			if (traceId != null) {
				errDes = traceId + " " + "Get " + request.getAttribute("FileId")
					+ t.getMessage();
			} else {
				errDes = "Get " + filePath + t.getMessage();
			}
			// Only client disconnects are logged here; other failures are reported to the client
			// alone.
			if((""+t.getMessage()).indexOf("Connection reset by peer")!=-1){
				logger.warn("Get "+filePath+t.getMessage());
			}
			byte[] bytes = ("Exception:"+errDes).getBytes();
			response.addHeader("Exception:", errDes);
			response.addHeader("Content-Length", Integer.toString(bytes.length));
			response.getOutputStream().write(bytes);
			response.getOutputStream().flush();
			return;
		}finally {
			if (nkzFileLocker != null) {
				nkzFileLocker.unlock();
			}
			if (fileLocker != null) {
				fileLocker.unlock();
				
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.warn(e.getMessage());
				}
			}
			if(hdfsReadAndWrite!=null){
				hdfsReadAndWrite.close();	
			}
			}


		}

   /**
    * Returns the trimmed integer at index, or 0 when the index is out of range, the element is
    * null or the text is not a number.
    */
   public int parseIntAt(int index,String[] values)
   {
       int value=0;
       try{
        value = Integer.parseInt(values[index].trim());
           }
       catch(Exception e)
       {
           value=0;
       }

       return value;
   }


	/**
	 * 禁止访问未解包的nkz文件。
	 * 
	 * @throws HttpTransException
	 *             请求的是nkz文件时抛出
	 */
	public void assertNotGetNKZ(final String filePath,
			HttpServletResponse response, Logger logger, String fileType)
			throws IOException, HttpTransException {
		// Case-insensitive, so "NKZ" and "Nkz" are refused as well.
		if ("nkz".equalsIgnoreCase(fileType)) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, filePath);
			response.getOutputStream().flush();
			logger.warn("请求的资源不允许访问！ FilePath= {}", filePath);
			throw new HttpTransException("不允许直接访问NKZ文件");
		}
	}

	/**
	 * Same lookup order as getHttpFile, but without the HDFS, HBase, SunDM and Hazelcast sources.
	 * Every image it serves is transformed fully in memory first, so Content-Length is the exact
	 * size of the result.
	 */
	public void getSubimageOrThumbnail(String filePath,
			HttpServletRequest request, HttpServletResponse response,
			int bufferSize, int flushSize, Rectangle bounds, double scale,int scaleBoxWidth, int scaleBoxHeight,
			Logger logger) throws IOException, HttpTransException {
		OutputStream out = response.getOutputStream();
		InputStream in = null;
		InputStream bin = null;
		String errDes = "";
		String traceId = (String) request.getAttribute("TraceId");
		FileLocker fileLocker = null;
		FileLocker nkzFileLocker = null;
		if(filePath!=null){
			filePath = filePath.replace("\\", "/");
		}
		File file = new File(NewHttpProxy.ROOTPATH, filePath);
		File tmpFile = new File(NewHttpProxy.CACHEPATH, filePath);
		File nkzFile = new File(file.getParent(), "scanfiles.nkz");
		File tmpNkzFile = new File(tmpFile.getParent(), "scanfiles.nkz");
		File foundFile = null;

		String fileType = filePath.substring(filePath.lastIndexOf('.') + 1);

		try {
			// Unlike getHttpFile, an nkz request here returns after the 403 instead of throwing.
			if ("nkz".equalsIgnoreCase(fileType) || !isInsideBase(filePath)) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN, filePath);
				response.getOutputStream().flush();
				logger.warn("请求的资源不允许访问！ FilePath= {}", filePath);
				return;
			}

			byte[] buf=null;

			response.setHeader(HEADTYPE, fileType);// 在response头部放入自定义的文件类型属性

			foundFile =  findValidFile(file);

			if (foundFile == null && getInjectBiz() != null) {

				// 通知注入的业务实现后重新查找
				getInjectBiz().onNoLocalFile(file, filePath);
				foundFile =  findValidFile(file);
			}
			if(foundFile!=null){
				in = new FileInputStream(foundFile);
				
				// The whole cropped or scaled image is built before any byte is sent, so a
				// decoding failure reaches the catch block with nothing written yet.
				buf=getImageBuffer(in, bounds, scale,scaleBoxWidth, scaleBoxHeight );
				bin=new ByteArrayInputStream(buf);
				response.setHeader("Content-Length", Integer.toString(buf.length));
				copyStream(request, out, bin, bufferSize, flushSize, fileType,
						response, true, false);
				logger.info(" {} Trans OK!",filePath);
				return;
				
			}

			// A slave sends the raw archive with no cropping or scaling; the image parameters are
			// not applied on this path.
			if (!NewHttpProxy.IS_MASTER_SERVER) {

				// 使用本地文件
				foundFile = findValidFile(nkzFile);

				if (foundFile == null && getInjectBiz() != null) {

					// 通知注入的业务实现后重新查找
					getInjectBiz().onNoLocalNKZFile(nkzFile,file, filePath);
					foundFile = findValidFile(nkzFile);
				}
				
				if (foundFile != null) {
					in = new FileInputStream(foundFile);
					response.setHeader(HEADTYPE, "nkz");// 在response头部放入自定义的文件类型属性
					response.setHeader("Content-Length", Integer.toString(in.available()));

					copyStream(request, out, in, bufferSize, flushSize, "nkz",
							response, true, false);
					logger.info("{} trans from SLAVE OK!",
							nkzFile.getAbsolutePath().substring(
									NewHttpProxy.ROOTPATH.getAbsolutePath().length()));
					return;
				} else {
					response.sendError(HttpServletResponse.SC_NOT_FOUND, filePath);
					response.getOutputStream().flush();
					logger.warn(" FileNotFoundException!FilePath" + filePath);
					return;
				}
			} else {

				if (!NewHttpProxy.IS_EXTRACTOR_SERVER) {
					// The redirect carries bounds, scale and box size, so the slave can produce
					// the same derived image.
					NewHttpProxy.sendRedirectToSlave(filePath, request, response,
							bounds, scale,scaleBoxWidth, scaleBoxHeight);
					return;
				}
				// 在Master上也检查缓存，有的话就直接用
				foundFile = findValidFile(nkzFile);
				if (foundFile != null) {
					if (!tmpFile.getParentFile().exists()) {
						tmpFile.getParentFile().mkdirs();
					}
					fileLocker = new FileLocker(new File(tmpFile.getAbsolutePath()
							+ ".lck"));
					if (!fileLocker.lockFile(LOCKTIMEOUT)) {
						response.sendError(HttpServletResponse.SC_NOT_FOUND, filePath);
						response.getOutputStream().flush();
						logger.warn(LOCK_TIME_OUT, filePath);
						return;
					}
					if (!isValidFile(tmpFile)) {
						NkzExtractor.getInstance().extractFileByNameShell(foundFile,
								tmpFile);
					}
					fileLocker.unlock();
					fileLocker=null;

					if (isValidFile(tmpFile)) {

						in = new FileInputStream(tmpFile);
						
						buf=getImageBuffer(in, bounds, scale,scaleBoxWidth, scaleBoxHeight );
						bin=new ByteArrayInputStream(buf);

						response.setHeader(HEADTYPE, fileType);// 在response头部放入自定义的文件类型属性
						response.setHeader("Content-Length", Integer.toString(buf.length));
						copyStream(request, out, bin, bufferSize, flushSize, fileType,
								response, true, false);
						logger.info("{} trans OK!",filePath);

						return;
					}
				}
				
				if (NewHttpProxy.SLAVE_IS_EXTRACTOR_SERVER) {
					NewHttpProxy.sendRedirectToSlave(filePath, request, response,
							bounds, scale,scaleBoxWidth, scaleBoxHeight);
					return;
				}
			
				if (!tmpFile.getParentFile().exists()) {
					tmpFile.getParentFile().mkdirs();
				}

				fileLocker = new FileLocker(new File(tmpFile.getAbsolutePath()
						+ ".lck"));
				if (!fileLocker.lockFile(LOCKTIMEOUT)) {
					response.sendError(HttpServletResponse.SC_NOT_FOUND, filePath);
					response.getOutputStream().flush();
					logger.warn(LOCK_TIME_OUT, filePath);
					return;
				}
				// 直接获取缓存中的文件
				if (isValidFile(tmpFile)) {
					in = new FileInputStream(tmpFile);

					response.setHeader(HEADTYPE, fileType);// 在response头部放入自定义的文件类型属性
					buf=getImageBuffer(in, bounds, scale,scaleBoxWidth, scaleBoxHeight );
					bin=new ByteArrayInputStream(buf);
					response.setHeader("Content-Length", Integer.toString(buf.length));

					copyStream(request, out, bin, bufferSize, flushSize, fileType,
							response, true, false);
					return;
				}

				nkzFileLocker = new FileLocker(new File(
						tmpNkzFile.getAbsolutePath() + ".lck"));
				if (!nkzFileLocker.lockFile(LOCKTIMEOUT)) {
					response.sendError(HttpServletResponse.SC_NOT_FOUND, filePath);
					response.getOutputStream().flush();
					logger.warn(LOCK_TIME_OUT, filePath);
					return;
				}
				// 已经加锁，再次确认一下
				if (isValidFile(tmpNkzFile)
						|| 0 != NewHttpProxy.getFileByPathFromSlave(filePath, response,
								bounds, scale,scaleBoxWidth, scaleBoxHeight)) {

					// 解包
					nkzFileLocker.unlock();
					nkzFileLocker=null;

					if (!isValidFile(tmpFile) && isValidFile(tmpNkzFile)) {
						NkzExtractor.getInstance().extractFileByNameShell(tmpNkzFile,
								tmpFile);
					}
					// 直接获取缓存中的文件
					if (isValidFile(tmpFile)) {
						in = new FileInputStream(tmpFile);
						
						buf=getImageBuffer(in, bounds, scale,scaleBoxWidth, scaleBoxHeight );
						bin=new ByteArrayInputStream(buf);

						response.setHeader(HEADTYPE, fileType);// 在response头部放入自定义的文件类型属性
						response.setHeader("Content-Length", Integer.toString(buf.length));
						copyStream(request, out, bin, bufferSize, flushSize, fileType,
								response, true, false);
						return;
					}
					
				}else{
					// Here a zero return from the slave fetch means no file, answered with 404.
					response.sendError(HttpServletResponse.SC_NOT_FOUND, filePath);
					response.getOutputStream().flush();
					logger.warn(" FileNotFoundException!FilePath" + filePath);
					return;
				}				
			}
			// a slave's image went out above; else extraction gave no file
			if (!response.isCommitted()) {
				// sendError on a committed response would throw IllegalStateException, so it is
				// only attempted when nothing has been sent.
				response.sendError(HttpServletResponse.SC_NOT_FOUND, filePath);
				logger.warn(" FileNotFoundException!FilePath" + filePath);
			}
			response.getOutputStream().flush();

			
		} catch (Exception t) {
			if (traceId != null) {
				errDes = traceId + " " + "Get "
						+ request.getAttribute("FileId")
						+ t.getMessage();
			} else {
				errDes = "Get " + filePath + t.getMessage();
			}
			// Unlike getHttpFile, every failure is logged here, not only client disconnects.
			logger.warn("Get "+filePath+t.getMessage());
			byte[] bytes = ("Exception:"+errDes).getBytes();
			response.addHeader("Exception:", errDes);
			response.addHeader("Content-Length", Integer.toString(bytes.length));
			response.getOutputStream().write(bytes);
			response.getOutputStream().flush();
			return;
		}finally {
			if (nkzFileLocker != null) {
				nkzFileLocker.unlock();
			}
			if (fileLocker != null) {
				fileLocker.unlock();
			}			

			try {
				if(bin!=null)
					bin.close();
				if (in != null)
					in.close();
			} catch (IOException e) {
				logger.warn(e.getMessage());
			}
		}
	}

	/**
	 * 根据原始图片流和定位尺寸，获取子图或者缩略图的字节数据。
	 * 
	 * @param in
	 *            原始图片流
	 * @param bounds
	 *            定位尺寸（坐标与宽高）
	 * @param scale
	 *            缩放
	 * @param scaleBoxHeight,
	 *            scaleBoxWidth 缩放框尺寸
	 * @return 图片字节数据
	 * @throws IOException
	 */
	private static byte[] getImageBuffer(InputStream in, Rectangle bounds,
			double scale, int scaleBoxWidth, int scaleBoxHeight) throws IOException {
		// Bounds take precedence; otherwise a positive scale gives a proportional thumbnail, and a
		// scale of 0 or less falls back to fitting the scaleBoxWidth by scaleBoxHeight box.
		if (bounds != null)
			return ImageCutter.getSubimageBytes(in, bounds);
		else if (0 < scale)
			return ImageCutter.getThumbnailBytes(in, scale);
		else
			return ImageCutter.getThumbnailBytes(in, scaleBoxWidth,
					scaleBoxHeight);
	}

	/**
	 * Tracks how deep the path goes while walking its segments, ignoring empty and "." parts.
	 * "a/b/../c" never drops below 0 and passes; "a/../../etc" reaches -1 and fails.
	 */
	private static boolean isInsideBase(String path) {
		int depth = 0;
		for (String part : path.split("/")) {
			if ("..".equals(part)) {
				if (--depth < 0)
					return false;
			} else if (!part.isEmpty() && !".".equals(part)) {
				depth++;
			}
		}
		return true;
	}

	/**
	 * Treats blank text and the literal strings "null" and "undefined" as absent, the way request
	 * parameters can arrive from scripts.
	 */
	private static boolean notNull(String s) {
		if (s == null || s.trim().length() <= 0 || s.equals("null")
				|| s.equals("undefined"))
			return false;
		return true;
	}

	/**
	 * Trimmed and lower-cased, so " PNG" matches; only these seven extensions count as images.
	 */
	private static boolean isImage(String format) {
		if (format == null)
			return false;
		String aformat = format.trim().toLowerCase();
		if (!aformat.equals("jpg") && !aformat.equals("jpeg")
				&& !aformat.equals("bmp") && !aformat.equals("gif")
				&& !aformat.equals("tiff") && !aformat.equals("tif")
				&& !aformat.equals("png"))
			return false;

		return true;
	}

	/**
	 * 输入流到输出流的数据复制。
	 * <p>
	 * 依据参数控制输出图片对比度。
	 * 
	 * @param in
	 *            输入字节流
	 * @param out
	 *            输出字节流
	 * @param readBufferSize
	 *            每次读取的bytes
	 * @param flushBufferSize
	 *            每次flush 的bytes
	 * @return 复制的字节数，调整对比度时返回-1
	 * @throws IOException
	 */
	private static long copyStream(HttpServletRequest request, OutputStream out,
			InputStream in, int readBufferSize, int flushBufferSize,
			String format, HttpServletResponse response, boolean isDownload,
			boolean isUpload) throws IOException {
		// 输出图片对比度控制
		String contrast = (request == null) ? null : request
				.getParameter("contrast");
		// With a usable contrast value on an image, ImageTransUtil writes the adjusted image
		// itself and -1 is returned. A non-numeric contrast makes Float.valueOf throw
		// NumberFormatException to the caller.
		if (notNull(contrast) && isImage(format)) {
			ImageTransUtil.contrast(in, Float.valueOf(contrast), out, format,
					response);
			return -1;
		}

		return copy(out, in, readBufferSize, flushBufferSize, isDownload);

	}

	/**
	 * readBufferSize must be positive, and copying stops at the first read that returns 0 or less.
	 * With 4096-byte reads and flushBufferSize 10000, the first flush comes after the third chunk
	 * (12288 bytes written). Returns the total bytes copied.
	 */
	public static long copy(OutputStream out, InputStream in,
			int readBufferSize, int flushBufferSize, boolean isDownload)
			throws IOException {
		byte[] bytes = new byte[readBufferSize];
		int readLen = 0;
		int writeLen = 0;
		long fileLen = 0;

		while ((readLen = in.read(bytes, 0, readBufferSize)) > 0) {

			if (isDownload) {
				// Throttling is applied per chunk read and before it is written, so the download
				// rate is limited in readBufferSize steps.
				SpeedLimit.downloadSpeedLimitKBytePerSec(readLen);
			}

			out.write(bytes, 0, readLen);
			writeLen += readLen;
			fileLen += readLen;
			if (writeLen >= flushBufferSize) {
				writeLen = 0;
				out.flush();
			}
		}
		// Flushes whatever remains below the flush threshold.
		out.flush();
		return fileLen;
	}

	/**
	 * 文件定位算法。
	 * <p>
	 * 1.优先查找file对应的本地文件，
	 * <p>
	 * 2.其次查找文件在多级路径下是否存在，有就直接返回
	 * 
	 * @param file
	 *            目标文件
	 * @return 查找到的文件实例，未找到时返回null
	 */
	private static File findValidFile(File file) {
		File tmp = null;
		// 优先查找本地是否存在
		if (isValidFile(file))
			return file;
		// 多级查找
		for (File slavePath : NewHttpProxy.SLAVE_PATH_LIST) {
			// Moves the path from ROOTPATH onto each slave root: with ROOTPATH "/data/root", the
			// file "/data/root/a/1.jpg" and slave "/mnt/s1", it checks "/mnt/s1/a/1.jpg". The
			// first valid hit in list order wins.
			tmp = new File(slavePath, file.getAbsolutePath().replace(
					NewHttpProxy.ROOTPATH.getAbsolutePath(), ""));
			if (isValidFile(tmp))
				return tmp;
		}
		return null;
	}
	private static boolean isValidFile(File file) {
		// A zero-length file counts as missing, so an empty cache entry is fetched or extracted
		// again.
		if (file.exists() && file.isFile() && file.length() > 0){
			return true;
		}
		return false;
	}

	private InjectBiz injectBiz;

	/**
	 * Loads the class by reflection on first use. Any failure leaves the field null and is retried
	 * on the next call, and callers then skip the hook; a value given through setInjectBiz is used
	 * instead.
	 */
	public InjectBiz getInjectBiz() {
		if (injectBiz == null) {
			try {
				injectBiz = (InjectBiz) Class
						.forName("net.velnotia.httpfiletrans.inject.InjectBizImpl")
						.newInstance();
			} catch (Exception e) {
			}
		}

		return injectBiz;
	}

	public void setInjectBiz(InjectBiz injectBiz) {
		this.injectBiz = injectBiz;
	}

}

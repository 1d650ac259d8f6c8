/*
 * A filesystem helper bound to one path, which is set in the constructor or through setFilePath.
 * It can copy, delete recursively, rename, extract an extension and total a directory's size.
 * Directory operations recurse by building each child path as filePath + separator + name and
 * handling it with a new FileOperator, so the stored path never changes during a walk. Copies can
 * append to existing destination files to resume an interrupted copy.
 */
package net.velnotia.httpfiletrans.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileOperator {
    private String filePath;

    public FileOperator(String filePath){
		this.filePath=filePath;
	}

	public FileOperator(){
		this.filePath="";
	}
	
	public void setFilePath(String filePath){
		this.filePath=filePath;
	}
	
	public String getFilePath(){
		return this.filePath;
	}

    /**
     * 拷贝文件 若文件父级目录不存在，则创建相应目录
     * 备注：在JAVA 7环境下，对象交由JAVA运行时管理
     *
     * @param destFilePath    目标文件路径
     * @param interruptContinue 是否支持断点续传模式
     * @throws IOException
     */
    public void copyFileTo(String destFilePath, boolean interruptContinue) throws IOException {
        File srcFile = new File(filePath);
        File destFile = new File(destFilePath);
        // The parent is taken from the absolute form, so a bare name like a.txt gives the working
        // directory instead of null.
        String destPath = new File(destFilePath).getAbsoluteFile().getParent();
        File destDir = new File(destPath);
        // && binds tighter than ||, so the copy proceeds if the directory exists or mkdirs
        // succeeds. A parent that exists as a regular file fails both checks and throws.
        if (destDir.exists() && destDir.isDirectory() || destDir.mkdirs()) {
            // When interruptContinue is true, the output opens in append mode; when false, it is
            // truncated to zero length.
            try (FileInputStream inFile = new FileInputStream(srcFile); FileOutputStream outFile = new FileOutputStream(destFile, interruptContinue); FileChannel inChannel = inFile.getChannel(); FileChannel outChannel = outFile.getChannel();) {
                // The resume offset is the current destination size. For example, with a 1000-byte
                // source and a 400-byte destination, copying starts at source offset 400 and moves
                // 600 bytes. If the destination is already at least as large as the source,
                // nothing is copied.
                long bytesWritten = outChannel.size();
                outChannel.position(bytesWritten);
                long byteCount = inChannel.size();
                while (bytesWritten < byteCount) {
                    // transferTo can move fewer bytes than asked, so the loop repeats until
                    // reaching the source size measured at open. Bytes added to the source later
                    // are not copied.
                    bytesWritten += inChannel.transferTo(bytesWritten, byteCount - bytesWritten, outChannel);
                }
            } catch (IOException e) {
                throw e;
            }
        } else {
            throw new IOException("目的目录创建失败！");
        }
    }


    //将filepath文件夹下的文件和文件夹拷贝到指定目录下
   /*
    * filePath下的内容会被拷贝到destFolder下
    * eg. test/1/bcd.txt copyTo("test2") 
    * 会拷贝到 test2/1/bcd.txt
    * 备注：在JAVA 7环境下，对象交由JAVA运行时管理
     */
	public void copyFolderTo(String destFolder ,boolean interruptContinue) throws IOException{
		File filesrc =  new File(filePath);
		// A missing source, or a source that is a regular file, raises FileNotFoundException.
		if(filesrc.exists()==false||filesrc.isDirectory()==false) throw new FileNotFoundException("copy failed: "+filePath+" 不存在");
		File filedest = new File(destFolder); 
        // Missing parent directories of the destination are created too.
        if (!filedest.exists()) {		//目标目录不存在
            if (!filedest.mkdirs()) {	//目标不存在，则创建
                //目标目录新建失败
                throw new IOException("copy failed: 创建目录"+destFolder+"失败！");
            }
        }
        String[] aryFileList = filesrc.list();
        // list returns null on an I/O error
        if(aryFileList==null) throw new IOException("copy failed: "+filePath+" can not be listed");
        String tempSrcFilePath, tempDestFilePath;
        File tempSrcFile;
        for (int i = 0; i < aryFileList.length; i++) {
            tempSrcFilePath = filePath + File.separator + aryFileList[i];
            tempDestFilePath = destFolder + File.separator + aryFileList[i];
            tempSrcFile = new File(tempSrcFilePath);
            // Subdirectories recurse with the same mode, so each file resumes on its own. The
            // first failure propagates and leaves the children copied so far in place.
            if(tempSrcFile.isDirectory()){
				new FileOperator(tempSrcFilePath).copyFolderTo(tempDestFilePath,interruptContinue);
            }else {
				new FileOperator(tempSrcFilePath).copyFileTo(tempDestFilePath,interruptContinue);
			}
        }
	}

	//备注：在JAVA 7环境下，对象交由JAVA运行时管理
	public void copyTo(String destPath,boolean interruptContinue) throws IOException{
		File file = new File(filePath);
		if(file.exists()==false) throw new FileNotFoundException("copy failed: "+filePath+" does not exist");
		// Chooses a folder or file copy based on what the path is now.
		if(file.isDirectory()) copyFolderTo(destPath,interruptContinue);
		else copyFileTo(destPath,interruptContinue);
	}
	
    //deleteRoot为true时filepath本身也会被删除
    //Attention: 删除后无法回收
	public boolean deleteDir(boolean deleteRoot){
		File file = new File(filePath);
		// A missing path or a regular file returns true without deleting anything; use delete for
		// plain files.
		if(file.exists()==false||file.isDirectory()==false) return true;
		String[] subFiles = file.list();
		String tempFilePath;
		File subFile;
		// If listing fails, the children are skipped and only the root delete below is tried,
		// which fails on a non-empty directory.
		if(subFiles!=null){
			for(int i=0;i<subFiles.length;++i){
				tempFilePath = this.filePath+File.separator+subFiles[i];
				subFile = new File(tempFilePath);
				if(subFile.isDirectory()){
					// Stops at the first failure and returns false; entries already deleted stay
					// deleted.
					if(new FileOperator(tempFilePath).deleteDir(true) == false) return false;
				}else {
					if(subFile.delete()==false) return false;
				}
			}
		}
		// When deleteRoot is false, the emptied directory itself is kept.
		if(deleteRoot)	return file.delete();
		return true;
	}
	
	/**
	 * 删除文件或夹
	 * @return boolean  是否删除成功
	 */
	public boolean delete(){
		File file = new File(filePath);
		// A target that is already missing counts as a successful delete.
		if(file.exists()==false){
			return true;
		}
		if(file.isDirectory()){
			return this.deleteDir(true);
		}else{
			return file.delete();
		}
	}
	
	//文件夹/文件重命名
	public boolean renameTo(String destPath){
		// An empty or null target, or a target equal to the source, is treated as success without
		// touching the file.
		if(destPath==null||destPath.length()==0) return true;
		// The comparison is on strings, so a/b and a/./b are treated as different and go on to the
		// rename.
		if(destPath.equals(filePath)) return true;
		File fileSrc = new File(filePath);
		File fileDest = new File(destPath);
		// File.renameTo reports failure as false instead of throwing.
		return fileSrc.renameTo(fileDest);
	}
	

	public String getExtension(){
	    String fileType = null;
		if (filePath == null || filePath.length() == 0) {
			return null;
		}
		// Only the platform separator is searched when splitting off the file name.
		int index = filePath.lastIndexOf(File.separator);
		String temp = "";
		if(index!=-1){
			// A trailing separator means the path names a directory, so there is no extension.
			if(index == filePath.length()-1){	//pathName即为目录名，不包含文件名
				return null;
			}else{
				temp = filePath.substring(index + 1);
			}
		}else{
			temp = filePath;
		}
		// The first dot is used, not the last: archive.tar.gz gives tar.gz, README gives null, and
		// .bashrc gives bashrc.
		index = temp.indexOf('.');
		if(index != -1){
			fileType = temp.substring(index+1);
		}
		return fileType;
	}

	//获取文件夹大小
	public long getDirSize(){
		File file = new File(filePath);
		// A missing path or a regular file gives 0, not the file's length.
		if(file.exists()==false||file.isDirectory()==false) return 0;
		long size = 0;
		String[] subFiles = file.list();
		if(subFiles==null) return size;
		String tempFilePath;
		File subFile;
		for(int i=0;i<subFiles.length;++i){
			tempFilePath = this.filePath+File.separator+subFiles[i];
			subFile = new File(tempFilePath);
			if(subFile.isDirectory()){
				// Recurses into subdirectories, so the total covers the whole tree. Only file
				// lengths are summed; directory entries add nothing.
				size += new FileOperator(tempFilePath).getDirSize();
			}else{
				size += subFile.length();
			}
		}
		return size;
    }
}

/*
 * Gathers shared literals for the transfer code: buffer sizes, timeouts in milliseconds, HTTP
 * header fragments, request parameter names and response texts. Within these files, K64 supplies
 * UploadsWrapper's default buffer and flush sizes, and ENCODING becomes Config's default fileCode.
 * Sizes are byte counts, for example LITTLE_FILE_SIZE 10485760 = 10 * 1024 * 1024. TIMEOUT2
 * 86400000 ms is 24 hours. Each member is a static final primitive or String, so it is a
 * compile-time constant copied into the classes that use it, and changing one means recompiling
 * those classes too.
 */
package net.velnotia.httpfiletrans.constant;

public class Constant {

	//文件名数组，保存文件名的name属性
	public static final String NKZ_FILE_NAME = "scanfiles.nkz";
	//扩展名
	public static final String NKZ = "nkz";
	//文件小于10M为小文件，大于10M为大文件
	public static final int LITTLE_FILE_SIZE=10485760;//10M
	//超时时长：用于等待外系统超时时长
	public static final int TIMEOUT = 60000;//60秒
	//IP地址字符后面带有http://的前置字符串
	public static final String HTTPHEAD = "http://";
	//失败类型
	public static final String ERROR = "Error";
	//返回状态
	public static final String RESPCODE = "Response Code:";
	//返回描述
	public static final String DESCRIPTION = " Description:";
	//设置http协议头参数字符
	public static final String HTTPACCEPT = "\r\nAccept: */*;\r\nAccept-Encoding: gzip,deflate\r\n";
	/**
	 * Ends with CRLF CRLF, the blank line that terminates an HTTP header block. HTTPACCEPT above
	 * begins and ends with CRLF, so it can sit on the request line with this one following
	 * directly.
	 */
	public static final String HTTPKEEPALIVE = "Keep-Alive: 30000\r\nConnection: keep-alive\r\n\r\n" ;
	//格式解析字节流
	public static final String ENCODING = "UTF-8";
	// 日志文件的最大size，达到此值之后，进行日志文件回卷
	public static final int MAXLOGFILESIZE = 5 * 1024 * 1024;
	//时间超时时间，用于同步
	public static final int TIMEOUT2=86400000;//24小时
	//高频4K缓存字节
	public static final int B4096=4096;
	//低频64K缓存字节
	public static final int K64=65536;
	//连接超时时间
	public static final int TIMEOUT4=4000;
	//初始值
	public static final int INIT=200;
	//端口号
	public static final int PORT=80;
	//1K缓存字节
	public static final int B1024 = 1024;
	//千值
	public static final int B1000 = 1000;
	//2K缓存字节
	public static final int B2048 = 2048;
	//配置长度值
	public static final int B512 = 512;
	//浮点比较精度值
	public static final double SMALL = 0.00001;
	/**
	 * 海量值
	 */
	public static final int BIGINIT=10000;
	/**
	 * 系统田间间隔等待时间
	 */
	public static final int SLEEPTIME=30000;
	// 高频计数器23
	public static final int HOURS = 23;
	// 高频计数器1
	public static final int N1 = 1;
	// 高频计数器2
	public static final int N2 = 2;
	// 高频计数器3
	public static final int N3 = 3;
	// 高频计数器4
	public static final int N4 = 4;
	// 高频计数器5
	public static final int N5 = 5;
	// 高频计数器6
	public static final int N6 = 6;
	// 高频计数器7
	public static final int N7 = 7;
	// 高频计数器8
	public static final int N8 = 8;
	// 高频计数器9
	public static final int N9 = 9;
	// 高频计数器10
	public static final int N10 = 10;
	//标准时间格式
	public static final String TIMEFORMAT="yyyy-MM-dd";
	/**
	 * From here on come parameter, header, method and message literals; several messages carry
	 * their own CRLF line endings.
	 */
	public static final String SAVE_AS_FLAG = "SaveAsFlag";
	public static final String FILE_NAME = "FileName";
	public static final String METHOD = "method";
	public static final String DIRECTORY = "Directory";
	public static final String LOCAL_FILE_PATH = "localFilePath";
	public static final String FILE_PATH = "FilePath";
	public static final String DO_SMTH_ERROR = "doSomeThing Wrong!";
	public static final String RESPONSE_HEADER = "Content-Disposition";
	/**
	 * Ends at filename=, so a file name is appended directly to form a Content-Disposition value
	 * such as attachment; filename=a.txt.
	 */
	public static final String RESPONSE_ATTACHMENT = "attachment; filename=";
	public static final String BUFFER_SIZE = "BufferSize";
	public static final String FLUSH_SIZE = "FlushSize";
	public static final String FILE_PATHS = "filePaths";
	public static final String ANGLE = "angle";
	public static final String METHOD_UPLOAD = "upload";
	public static final String METHOD_DELETE = "delete";
	public static final String METHOD_ROTATE = "rotate";
	public static final String METHOD_HAS_FILE = "hasFile";
	public static final String METHOD_UPLOADS = "uploads";
	public static final String METHOD_DOWNLOAD = "download";
	public static final String BOUNDS = "Bounds";
	public static final String SCALE = "Scale";
	public static final String SCALE_BOX = "ScaleBox";
	public static final String RESPONSE_CONTENT = "Content-type";
	public static final String RESPONSE_CHARSET = "text/html;charset=UTF-8";
	public static final String TRACE_ID = "TraceId";
	public static final String NO_UPLOAD = "NO-upload\r\n";
	public static final String FILE_NOT_FOUND_EXCEPTION = " FileNotFoundException!";
	public static final String EXCEPTION = "Exception:";
	public static final String FILE_ID = "FileId";
	/**
	 * The same CRLF, Finished, CRLF CRLF tail also closes NEED_FILE_COUNT, so both messages end
	 * identically.
	 */
	public static final String RESPONSE_FINISHED = "\r\nFinished\r\n\r\n";
	public static final String CONTENT_LENGTH = "Content-Length";
	public static final String LOCK_SUFFIX = ".lck";
	public static final String DELETE_FILE_FAIL = "delete file fail";
	public static final String FILE_COUNT = "FileCount";
	public static final String EXCEPTION_NUM_FORMAT = "Exception:NumberFormatException:";
	/**
	 * Names the FileCount and Content-Length parameters, matching FILE_COUNT and CONTENT_LENGTH
	 * above.
	 */
	public static final String NEED_FILE_COUNT = " Need FileCount and Content-Length parameters\r\nFinished\r\n\r\n";
	public static final String UNKOWN_EXCEPTION = "UnknowException:";
	public static final String SECURITY_EXCEPTION = "SecurityException:";
	/**
	 * The private constructor keeps the class from being instantiated; it only holds static
	 * members.
	 */
	private Constant() {
		super();
	}
}

/*
 * A servlet filter that writes one log line per request. The line records the method, FilePath and
 * FileId parameters, the start time, and the time the rest of the chain took. Because the line is
 * logged in finally, it still appears when the chain throws, but then without the timings.
 */
package net.velnotia.httpfiletrans.filter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogTraceFilter implements Filter{
    private static final Logger logger = LoggerFactory.getLogger("LogTraceFilter");
    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest srequest, ServletResponse sresponse, FilterChain chain)
            throws IOException, ServletException {
    	// Wall-clock time gives the printed timestamp and the millisecond cost. nanoTime is
    	// monotonic and gives a separate microsecond cost.
    	long start = System.currentTimeMillis();
    	long startN = System.nanoTime();
    	
        StringBuilder sb = new StringBuilder(1024);
    	try{
	        sb.append("method:").append(srequest.getParameter("method"));
	        String filepath = srequest.getParameter("FilePath");
	        String fileId = srequest.getParameter("FileId");
	        // Each parameter is added only when present, so absent ones leave no empty label.
	        if(filepath!=null) sb.append(" FilePath:").append(srequest.getParameter("FilePath"));
	        if(fileId!=null) sb.append(" FileId:").append(srequest.getParameter("FileId"));
	        sb.append(" request at:").append(sdf.get().format(new Date(start)));
            chain.doFilter(srequest, sresponse);
            sb.append(" cost time:").append(System.currentTimeMillis()-start);
            // The second figure is in microseconds. For example, 2,500,000 ns elapsed logs 2500,
            // while the first figure logs 2 ms.
            sb.append(" cost time:").append((System.nanoTime()-startN)/1000);
    	}finally{
    		logger.info(sb.toString());
    	}
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }
    /**
     * SimpleDateFormat is not thread-safe, so each request thread has its own.
     */
    private final ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS"));
}

/*
 * Starts a background thread at servlet init that kills leftover decompression processes during
 * one configured hour of the day, waking once per sleep interval, and registers the servlet with
 * NewHttpProxy's cluster. GET and POST requests also call enterCluster with the request. destroy
 * interrupts the thread and leaves the cluster, so the thread lives from init until destroy.
 */
package net.velnotia.httpfiletrans.servlet;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Calendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.velnotia.httpfiletrans.config.Config;
import net.velnotia.httpfiletrans.constant.Constant;
import net.velnotia.httpfiletrans.service.NewHttpProxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private Logger log = LoggerFactory.getLogger(InitServlet.class);

	// stopped at destroy
	private Thread decompressKiller;
	
	@Override
	public void init() throws ServletException {
		super.init();
		/**
		 * 该段代码完成僵尸清理工作.
		 */
		decompressKiller = new Thread(){
			public void run(){
				Thread.currentThread().setName("僵尸解压进程杀手线程");
				// The switch is read once when the thread starts; if it is false the thread ends
				// at once and never reads it again.
				if(Config.getBooleanValue("if_kill_decompress", false)){
					while(true){
						try {
							//加了try catch，防止僵尸进程查杀线程因发生异常而结束。
							while(true){
								//当前时间的小时数
								int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
								/**
								 * 如果当前时间达到僵尸进程查杀时间则执行查杀任务,
								 * 否则休息半分钟.
								 */
								int decompressKillerBeginHour = Config.getIntValue("decompress_killer_begin_hour", Constant.HOURS);
								// The start hour is reread on each pass, so a config change
								// applies without a restart. With a start hour of 3 the kill runs
								// on every pass from 03:00 to 03:59.
								if( h >= decompressKillerBeginHour && h < decompressKillerBeginHour + 1){
									killDecompress();
								}
								Thread.sleep(Constant.SLEEPTIME);
							}
						} catch (InterruptedException e) {
							// Interruption, as sent by destroy, ends the thread; any other
							// Exception is logged and the outer loop starts the inner one again.
							return;
						} catch (Exception e) {
							log.error(e.getMessage(), e);
						}
					}
				}
			}
		};
		decompressKiller.start();
		try {
			NewHttpProxy.enterCluster(this);
		} catch (UnknownHostException e) {
			log.error(e.getMessage(), e);
		}

	}

	protected void killDecompress(){
		/**
		 * 以下代码用于杀掉僵尸压缩进程
		 */
		try {
			// The configured command runs first, then a fixed set of Windows and Unix commands.
			// Each sits in its own try, so a command the platform lacks only logs an IOException
			// and the rest still run. Processes are started and not waited for.
			String cmd = Config.getValue("decompress_killer_cmd","Taskkill /IM DecompressByName.exe");
			Runtime.getRuntime().exec(cmd);
			
		} catch (IOException ex) {
			log.error(ex.getMessage(), ex);
		}
		//强制终止压缩进程
		try {
			Runtime.getRuntime().exec("Taskkill /IM DecompressByName.exe");
		} catch (IOException ex) {
			log.error(ex.getMessage(), ex);
		}

		try {
			Runtime.getRuntime().exec("ntsd -c q -pn DecompressByName.exe");

		} catch (IOException ex) {
			
			log.error(ex.getMessage(), ex);
		}
		
		try{
			Runtime.getRuntime().exec("killall -9 DecompressByName");
		} catch (IOException ex) {
			log.error(ex.getMessage(), ex);
		}
		
		try{
			Runtime.getRuntime().exec("pkill -9 DecompressByName");
		} catch (IOException ex) {
			log.error(ex.getMessage(), ex);
		}
		
		
	}
	 
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Writes nothing to the response; the request is only passed to enterCluster.
		NewHttpProxy.enterCluster(request);		
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		NewHttpProxy.enterCluster(request);
	}

	public void destroy() {
		decompressKiller.interrupt();
		NewHttpProxy.exitCluster();
		super.destroy();
	}


}

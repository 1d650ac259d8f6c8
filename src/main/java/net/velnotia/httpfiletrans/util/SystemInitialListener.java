/*
 * Context listener that only logs through Log when the web application starts; its shutdown
 * callback does nothing.
 */
package net.velnotia.httpfiletrans.util;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServlet;

import net.velnotia.httpfiletrans.logger.Log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemInitialListener extends HttpServlet implements ServletContextListener {
	private static final long serialVersionUID = 100000L;
	private Logger log = LoggerFactory.getLogger(SystemInitialListener.class);
	public SystemInitialListener() {
		
		super();
		
	}

	/**
	 * Gets called upon context creation. Logs that the context has been
	 * initialized.
	 * 
	 * @param sce
	 *                the context event
	 */
	public void contextInitialized(ServletContextEvent sce) {
		try {
			// A failure while logging is caught and reported through slf4j, so contextInitialized
			// itself does not throw.
			Log.getLogger(getClass().getName()).info("SystemInitialListener contextInitialized OK!");
		} catch (Exception t) {
			log.error(t.getMessage(), t);				
		}
	}

	public void contextDestroyed(ServletContextEvent arg0) {
		
	}
}

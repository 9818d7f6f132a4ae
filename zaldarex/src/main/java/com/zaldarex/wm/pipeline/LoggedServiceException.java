package com.zaldarex.wm.pipeline;

import com.wm.app.b2b.server.ServiceException;

/**
 * {@link ServiceException} implementation which logs the exception at error 
 * level when created.
 *
 */
public class LoggedServiceException extends ServiceException {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Logging happens in the constructor, so merely creating the exception writes an error log
	 * entry even if it is never thrown.
	 */
	public LoggedServiceException(String function, String message) {
		super(function + " : " + message);
		GHTUtil.error(function, message);
	}
	
	public LoggedServiceException(String function, String message, Throwable t) {
		this(
			function, 
			message + " : " + t.toString());
	}
}

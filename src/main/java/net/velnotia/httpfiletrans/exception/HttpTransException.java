/*
 * Checked exception that carries only a message for file transfer failures.
 */
package net.velnotia.httpfiletrans.exception;

public class HttpTransException extends Exception{
	private static final long serialVersionUID = 6029805614974735212L;

	public HttpTransException(String str){
		super(str);
	}
}

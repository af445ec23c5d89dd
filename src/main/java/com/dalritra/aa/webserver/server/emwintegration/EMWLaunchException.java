/*
 * Checked exception for launcher failures that keeps the underlying exception and a readable
 * message, and also passes both on as the standard cause and message.
 */
package com.dalritra.aa.webserver.server.emwintegration;

@SuppressWarnings("serial")
public class EMWLaunchException extends Exception{
	private Exception source;
	private String message;
	public EMWLaunchException(Exception source, String message){
		super(message, source);
		this.source = source;
		this.message = message;
	}

	public Exception getSource() {
		return source;
	}
	public void setSource(Exception source) {
		this.source = source;
	}
	public String getExtendedMessage() {
		return message;
	}
}

package com.renmetia.ws.ar.xml.exception;

/**
 * A utility business exception that can be thrown to indicate an error during 
 * generation of a xml request file.
 */
public class XMLRequestException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Main constructor, uses a null (unknown) cause
	 */
	public XMLRequestException()
	{
		// Goes through the cause constructor, so the message is "ERR_XML_BUILD:" with nothing
		// after it.
		this((Throwable)null);
	}

	/**
	 * Value constructor.
	 * @param msg Error message.
	 */
	public XMLRequestException(String msg)
	{
		super(msg);
	}

	/**
	 * Value constructor, with cause argument.
	 * @param msg Error message.
	 * @param e Exception cause for the error.
	 */
	public XMLRequestException(String msg, Throwable e)
	{
		super(msg, e);
	}

	/**
	 * Value constructor, with cause argument.
	 * @param e Exception cause for the error.
	 */
	public XMLRequestException(final Throwable e)
	{
		// The prefix is always added. A cause with a null message yields "ERR_XML_BUILD:null".
		super("ERR_XML_BUILD:" + (e != null ? e.getMessage() : ""), e);
	}
}

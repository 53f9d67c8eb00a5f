package org.dmfs.utils;

/**
 * An exception for invalid encodings, used by the Quoted-Printable decoding.
 *
 */
public class InvalidEncodingException extends Exception
{
	/**
	 * A fixed serialVersionUID keeps the serialized form stable when the class is recompiled.
	 */
	private final static long serialVersionUID = -8685092923559319622L;


	public InvalidEncodingException()
	{
		super();
	}


	public InvalidEncodingException(String msg)
	{
		super(msg);
	}
}

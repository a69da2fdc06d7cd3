/*
 * Encodes a password against a session id byte by byte. Each password byte yields two output
 * bytes, so the result is twice the password's byte length. A null password or session id yields
 * null.
 */
package com.nortedor.enpass.client.auxil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class DefaultPasswordEncoder
{
	protected Log log = LogFactory.getLog( getClass() );

	public String encode(String password, String epSid)
	{
		if( password == null ) return null;
		if( epSid == null ) return null;

		log.debug("algorithm=[Default]::password from browser=[****],epSid=["+epSid+"]");

		byte[] bPass = password.getBytes();
		byte[] bSid = epSid.getBytes();
		byte[] bRslt = new byte[bPass.length*2];
		int tmp;

		for ( int i=0; i< bPass.length; i++ )
		{
			// The session byte for position i is taken three places ahead, wrapping round. An odd
			// session byte is lowered by one in tmp. For password byte 97 with session byte 50 or
			// 51, tmp is 294, so the output pair is 73 and then 2 plus the session byte (52 or
			// 53). An empty epSid with a non-empty password makes this modulo divide by zero and
			// throw ArithmeticException.
			if( (bSid[(i+3) % bSid.length] %2) == 0 )
			{
				tmp = bPass[i] * 2 + bSid[(i+3) % bSid.length] * 2;
				bRslt[i*2] = (byte)(tmp / 4);
				bRslt[i*2+1] = (byte)((tmp % 4) + bSid[(i+3) % bSid.length]);
			}
			else
			{
				tmp = bPass[i] * 2 + (bSid[(i+3) % bSid.length]-1) * 2;
				bRslt[i*2] = (byte)(tmp / 4);
				bRslt[i*2+1] = (byte)((tmp % 4) + bSid[(i+3) % bSid.length]);
			}
		}

		// Both getBytes and this String constructor use the platform default charset, so the
		// output depends on it.
		String rslt = new String(bRslt, 0, (bPass.length*2) );

		log.debug("algorithm=[Default]::password encodeed=[****]");

		return rslt;
	}
}

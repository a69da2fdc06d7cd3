/*
 * Registers a locally authenticated user with the enPass server. A lazily created singleton reads
 * a key from configuration. registInfo Java-serializes the caller's attribute map, encrypts it
 * with DESede under that key, and POSTs it to the S2S idPRegister endpoint with this application's
 * base URL as a header. A reply starting with "TGT" is kept as the ticket id: the user id, the
 * attributes and an assertion go into the session. The ticket then reaches the browser either as a
 * parent-domain ENPASSTGC cookie or through a redirect to the C2S login or changeUser page.
 */
package com.nortedor.enpass.client.auxil;

import com.nortedor.enpass.client.EnpassClient;
import com.nortedor.enpass.client.util.HttpClient3Factory;
import com.nortedor.enpass.client.util.PropMngr;
import com.nortedor.enpass.client.validation.AssertionImpl;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IdPRegister
{
	private static IdPRegister m_singleton = null;

	/**
	 * UTF-8 bytes of the configured key, used directly as DESede key material; null when the
	 * property is absent, which makes registInfo fail with "900".
	 */
	private byte[] keyData=null;

	private static Log logger = LogFactory.getLog(IdPRegister.class);

	public IdPRegister()
	{
		String key = PropMngr.getInst().getProp("enpass.client.IdP.key");

		if( key != null )
		{
			try
			{
				keyData = key.getBytes("UTF-8");
			}
			catch(UnsupportedEncodingException uee)
			{
				logger.error("Error 801 : key encoding is not supported.", uee);
				throw new RuntimeException("801", uee);
			}
		}
	}

    /**
     * If the constructor throws, the exception is printed and null is returned, and the next call
     * tries to build the instance again.
     */
    public static IdPRegister getInst()
	{
        try
		{
            synchronized (IdPRegister.class) {
	        	if( m_singleton == null)
				{
					m_singleton = new IdPRegister();
		        }
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return m_singleton;
	}

	public void registInfo(HttpServletRequest request,
											HttpServletResponse response,
											Map infoMap) throws Exception
	{
		if( keyData == null)
		{
logger.error("Error 900 : IdP key is not registered");
			throw new Exception("900");
		}

		if( infoMap.get("_enpass_id_") == null )
		{
logger.error("Error 901 : _enpass_id_ not exists infoMap");
			throw new Exception("901");
		}

logger.debug("idP url=["+PropMngr.getInst().getProp("enpass.server.url.s2s")+
						 "idPRegister"+"]");
		PostMethod method = new PostMethod(PropMngr.getInst().getProp("enpass.server.url.s2s")+
																			 "idPRegister");
		// The flag is removed before serialization, so it only chooses the redirect target and is
		// never sent to the server; changeInfo sets it.
		boolean isChangeUser = (infoMap.get("isChangeUser") != null );
		infoMap.remove("isChangeUser");

		boolean useDomainCookie=true;
		String propUseDomainCookie =
					PropMngr.getInst().getProp("enpass.client.IdP.domainCookie");
		// Domain cookies are off when the property is missing or equals "false" (case and
		// surrounding spaces ignored); any other value, such as "yes", turns them on.
		if( propUseDomainCookie==null ||
				propUseDomainCookie.trim().toLowerCase().equals("false"))
		{
			useDomainCookie = false;
		}
		
		String rtn = null;
		String idPCtxtPathURL = null;
		String ctxtPath = request.getContextPath();
		try
		{
logger.debug("request url="+request.getRequestURL());

			if( "".equals(ctxtPath) )
			{
				idPCtxtPathURL = request.getRequestURL().toString();
				if( idPCtxtPathURL.indexOf("/", 8) >= 0 )
				{
					idPCtxtPathURL = idPCtxtPathURL.substring(0, idPCtxtPathURL.indexOf("/", 8));
				}
			}
			else
			{
				idPCtxtPathURL =
					request.getRequestURL().substring(
						0, request.getRequestURL().indexOf(ctxtPath) + ctxtPath.length() );
			}

logger.debug("idP ctxtPathURL.1=["+idPCtxtPathURL+"]");

			int pos=0;

			//------------------------------------------------------------
			// 인증서버에서 URL에 포함된 ctxtPathURL이 port를 표시하는 경우
			// 80(http) 또는 443(https)가 붙어 있는 경우가 있어
			// 표준 port번호를 제거(map기능)
			//------------------------------------------------------------
			if( request.isSecure() )
			{
				if( (pos=(idPCtxtPathURL+"/").indexOf(":443/")) > -1 )
				{
					idPCtxtPathURL = idPCtxtPathURL.substring(0,pos) +
													 idPCtxtPathURL.substring(pos+4);
				}
			}
			else
			{
				if( (pos=(idPCtxtPathURL+"/").indexOf(":80/")) > -1 )
				{
					idPCtxtPathURL = idPCtxtPathURL.substring(0,pos) +
													 idPCtxtPathURL.substring(pos+3);
				}
			}

			// A reply starting with "001" is logged below as this URL not being registered on the
			// server.
			method.setRequestHeader("idPCtxtPathURL", idPCtxtPathURL);

logger.debug("idP ctxtPathURL.2=["+idPCtxtPathURL+"]");

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			// The map and every value in it must be Serializable, or writeObject throws, which
			// surfaces as error "980".
			oos.writeObject( infoMap );

			byte[] inputData = baos.toByteArray();

			String algorithm = "DESede";
			SecretKey key = new SecretKeySpec( keyData, algorithm );

			// With only the algorithm name, the cipher uses the provider's default mode and
			// padding.
			Cipher cipher = Cipher.getInstance(algorithm);

			cipher.init( Cipher.ENCRYPT_MODE, key );
			byte[] encBytes = cipher.doFinal( inputData );

			method.setRequestEntity( new ByteArrayRequestEntity( encBytes ) );

			HttpClient3Factory.getInst().executeMethod(method);
			rtn = method.getResponseBodyAsString().trim();

logger.debug("idP status=["+method.getStatusText()+"]");
logger.debug("idP response=["+rtn+"]");
		}
		catch(Exception e)
		{
logger.error("Error 980 : enpass client error",e);
			throw new Exception("980",e);
		}
		finally
		{
			method.releaseConnection();
		}

		// A reply not starting with "TGT" throws an Exception whose message is the raw reply,
		// before any session attribute, cookie or redirect is set.
		if(!rtn.startsWith("TGT"))
		{
			if( rtn.startsWith("001") )
			{
logger.error("Error 001 : idPCtxtPathURL is not registered in server ("+
							idPCtxtPathURL+")");
			}
			else
			{
logger.error("Unknown Packet Error : response=["+rtn+"]");
			}
			throw new Exception(rtn);
		}

		// These three attributes are the ones EnpassLogoutServlet removes; the assertion carries
		// the id and the same attribute map.
		request.getSession().setAttribute( "_enpass_assertion_",
				new AssertionImpl(
						(String)infoMap.get("_enpass_id_"), infoMap, null, null ));

		request.getSession().setAttribute( "_enpass_id_", infoMap.get("_enpass_id_") );
		request.getSession().setAttribute( "_enpass_attr_", infoMap);

		if( useDomainCookie )
		{
			String tgtCookieName = "ENPASSTGC";

			logger.debug("** creating tgt cookie "+tgtCookieName+":"+rtn);
			Cookie tgtCookie = new Cookie(
																		tgtCookieName, rtn);

			String host = request.getServerName();
			logger.debug("** host="+host);

			if( host.indexOf(".") != -1 )
			{
				String domain = host.substring( host.indexOf(".") );
				logger.debug("** domain="+domain);
				tgtCookie.setDomain(domain);
			}

			// A negative max age keeps the cookie only for the browser session.
			int maxAge = -1;

			logger.debug("** maxAge="+maxAge);
			tgtCookie.setMaxAge( maxAge );
			response.addCookie( tgtCookie );
		}
		else
		{
			// The service URL is URL-encoded so it stays a single query parameter; the ticket id
			// is appended as it is.
			String serviceUrl = URLEncoder.encode(EnpassClient.constructServiceUrl(request, response, null), "UTF-8");

			if( isChangeUser )
				response.sendRedirect(PropMngr.getInst().getProp("enpass.server.url.c2s")+
															 "changeUser?tgtId="+rtn+
															 "&service="+serviceUrl);
			else
				response.sendRedirect(PropMngr.getInst().getProp("enpass.server.url.c2s")+
															 "login?tgtId="+rtn+
															 "&service="+serviceUrl);
		}
	}

	public void changeInfo(HttpServletRequest request,
											HttpServletResponse response,
											Map infoMap) throws Exception
	{
		// The caller's map is changed in place; registInfo reads and removes the flag and, when
		// domain cookies are off, redirects to changeUser instead of login.
		infoMap.put("isChangeUser", "true");
		registInfo( request, response, infoMap );
	}
}

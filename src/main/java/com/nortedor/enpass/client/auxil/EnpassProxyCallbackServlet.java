/*
 * Handles the enPass server's proxy callback. A GET that carries both pgtIou and pgtId stores the
 * ticket under its IOU in the application-wide PgtStorage, and nothing is written to the response.
 */
package com.nortedor.enpass.client.auxil;

import com.nortedor.enpass.client.util.PgtStorageFactory;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Receives the proxy granting tickets that the enPass server calls back with; map it at the path of
 * enpass.client.proxyCallbackUrl.
 */
public class EnpassProxyCallbackServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	protected final Log logger = LogFactory.getLog(getClass());

	protected void doGet(HttpServletRequest request,
											 HttpServletResponse response)
		throws ServletException
	{
		String pgtIou = request.getParameter("pgtIou");
		String pgtId = request.getParameter("pgtId");

		// A callback missing either parameter stores nothing, but it is still logged and answered
		// with the default status.
		if( pgtIou != null && pgtId != null )
		{
			PgtStorageFactory.getInst().addProxyGrantingTicket(pgtIou, pgtId);
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("PGT received. pgtIou=["+pgtIou+"]"+
									 "["+request.getContextPath()+"]");
		}
	}
}

/*
 * Logs out on GET by removing only the three session attributes that IdPRegister.registInfo
 * stores, keeping the session and any other attributes in it.
 */
package com.nortedor.enpass.client.auxil;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EnpassLogoutServlet extends HttpServlet
{
	private static final long serialVersionUID = -2362319936546637545L;
	protected final Log logger = LogFactory.getLog(getClass());

	protected void doGet(HttpServletRequest request,
											 HttpServletResponse response)
		throws ServletException
	{
		// These names must stay identical to the ones registInfo sets, or that value would outlive
		// the logout.
		request.getSession().removeAttribute("_enpass_id_");
		request.getSession().removeAttribute("_enpass_attr_");
		request.getSession().removeAttribute("_enpass_assertion_");

		if (logger.isInfoEnabled())
		{
			logger.debug("Logout-ed."+
									 "["+request.getContextPath()+"]");
		}
	}
}

package org.callavik.HIPIE.ws;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.callavik.HIPIE.HIPIEFactory;

/**
 * The web start of WsHipie: builds the HIPIEService from the repositories.cfg that the web application's
 * context parameter HIPIEConfigFile names (a system property of the same name takes its place), hands each GET
 * to WsHipie.get and writes the response's result with its mime type.
 */
public class WsHipieServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	public static String CONFIG_FILE = "HIPIEConfigFile";

	WsHipie wsHipie = null;

	@Override
	public void init() throws ServletException
	{
		String cfgfile = System.getProperty(CONFIG_FILE, getServletContext().getInitParameter(CONFIG_FILE));
		try
		{
			wsHipie = new WsHipie(HIPIEFactory.getInstance().getService(cfgfile));
		}
		catch (Exception e)
		{
			throw new ServletException("Unable to start HIPIE from " + cfgfile + ":" + e.getMessage(), e);
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		try
		{
			IWsResponse response = wsHipie.get(req.getRequestURI(), req.getParameterMap());
			resp.setContentType(response.getMimeType());
			resp.setCharacterEncoding("UTF-8");
			resp.getWriter().write(response.getResult());
		}
		catch (Exception e)
		{
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
		}
	}
}

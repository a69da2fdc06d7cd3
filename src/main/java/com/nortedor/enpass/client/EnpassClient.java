/*
 * Decides, for one servlet request and response pair, whether the caller may go on, using a single
 * sign-on server. The constructor runs init, which loads the properties file once per process
 * through PropMngr, reads the settings and builds two ticket validators. doLogin then checks a
 * series of bypass rules. If none applies, it either redirects to the server's login URL when
 * there is no ticket, or validates the ticket and stores the resulting assertion, id and
 * attributes in the session. POST data is saved in the session before a redirect and later
 * replayed by an auto-submitting form, which the next doLogin call recognises by its marker field.
 * The outcome of each doLogin is kept in returnCode and returnMessage for the caller to read
 * afterwards.
 */
package com.nortedor.enpass.client;

import com.nortedor.enpass.client.auxil.MaskProvider;
import com.nortedor.enpass.client.proxy.Enpass20ProxyRetriever;
import com.nortedor.enpass.client.proxy.PgtStorage;
import com.nortedor.enpass.client.util.CommonUtils;
import com.nortedor.enpass.client.util.HttpClient3Factory;
import com.nortedor.enpass.client.util.PgtStorageFactory;
import com.nortedor.enpass.client.util.PropMngr;
import com.nortedor.enpass.client.validation.Assertion;
import com.nortedor.enpass.client.validation.Ep20SimpleTicketValidator;
import com.nortedor.enpass.client.validation.Ep20TicketValidator;
import com.nortedor.enpass.client.validation.TicketValidator;
import com.nortedor.enpass.client.validation.ValidationException;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * enPass SSO API
 */
public class EnpassClient {
    /**
     * Shared by the static constructServiceUrl and by the instance methods, so it is static.
     */
    protected final static Log log = LogFactory.getLog(EnpassClient.class);
    public static boolean consoleLog = false;

    protected FilterConfig filterConfig = null;
    /**
     * Created in init and consulted by doLogin for extension, URI and POST masks; it stays null
     * until init gets that far, which is why doLogin first checks inited.
     */
    private MaskProvider maskProvider = null;
    private ServletContext servletContext = null;

    /**
     * request parameter for the enPass ticket
     */
    public static final String PARAM_TICKET = "epTicket";
    /**
     * Cookie read for a ticket only when the epTicket parameter is absent; when a cookie ticket
     * fails with TICKET_ERROR, doLogin expires this cookie.
     */
    public static final String COOKIE_TICKET = "ENPASSTGC";
    /**
     * request attribute parameter for enPass ID
     */
    public static final String CONST_ID = "_enpass_id_";
    /**
     * request attribute parameter for enPass Attributes
     */
    public static final String CONST_ATTR = "_enpass_attr_";
    /**
     * request attribute parameter for enPass Assertion
     */
    public static final String CONST_ASSERTION = "_enpass_assertion_";
    /**
     * session attribute parameter for the IdP check flag
     */
    public static final String CONST_IDP_CHECK = "_enpass_IdP_check_";
    /**
     * No Error
     */
    public static final int RETURN_OK = 0;
    /**
     * Bypass
     */
    public static final int RETURN_PASS = 1;
    /**
     * One time auth
     */
    public static final int RETURN_ONTIME = 2;
    /**
     * SSO init failed
     */
    public static final int RETURN_INIT_ERROR = -1;
    /**
     * Ticket validation failed
     */
    public static final int RETURN_TICKET_ERROR = -2;
    /**
     * Set to true only as the last step of init, after both validators are built; while it is
     * false, doLogin returns false with RETURN_INIT_ERROR.
     */
    private boolean inited = false;

    /**
     * The value "client" on this parameter adds gateway=client to the login redirect;
     * keepFormParameters drops it so it is not replayed.
     */
    public static final String PARAM_LOGIN_FLAG = "gateway";

    /**
     * Filled by init from properties on every construction; each boolean is true only when its
     * property is exactly "true".
     */
    private boolean oneTimeAuth;
    private boolean loginFormClient;
    private String appId;
    private boolean isProxy;
    /**
     * authKey and authVal are null when their property is missing or empty; only when both are set
     * can a matching request parameter or session attribute skip login.
     */
    private String authKey;
    private String authVal;
    /**
     * When true, doLogin drops the first path segment before mask matching, e.g. "/ctx/img/a.gif"
     * becomes "/img/a.gif".
     */
    private boolean existContextPath;
    private boolean portalOnly;
    private boolean isIdP;

    /**
     * Reset to RETURN_OK at the start of each doLogin, then overwritten by whichever branch
     * decides the outcome.
     */
    private int returnCode = RETURN_OK;
    private String returnMessage = null;
    /**
     * Used when isProxy is true; simpleTicketValidator handles every other case.
     */
    private TicketValidator ticketValidator;
    private TicketValidator simpleTicketValidator;
    /**
     * Held for the lifetime of the instance, so one instance serves exactly one request.
     */
    private HttpServletRequest request;
    private HttpServletResponse response;

    /**
     * The casts require HTTP request and response objects. A ServletException from init is logged
     * and swallowed, leaving inited false so a later doLogin reports RETURN_INIT_ERROR.
     */
    public EnpassClient(ServletRequest servletRequest, ServletResponse servletResponse) {
        request = (HttpServletRequest) servletRequest;
        response = (HttpServletResponse) servletResponse;
        try {
            init(request, response);
        } catch (ServletException e) {
            log.error(e, e);
        }
    }

    /**
     * With a null service, the service URL is rebuilt from the current request by
     * constructServiceUrl.
     */
    public boolean doLogin() {
        return doLogin(null);
    }

    /**
     * Returns the value of the first cookie with that name, or null when the request has no
     * cookies or none matches.
     */
    private String getCookieValue(String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return null;
        }
        for (int i = 0; i < cookies.length; i++) {
            if (cookies[i].getName().equals(name)) {
                return cookies[i].getValue();
            }
        }
        return null;
    }

    /**
     * Expires every cookie with the given name by sending it back with max age 0 and an empty
     * value.
     */
    private void removeCookie(HttpServletRequest request, HttpServletResponse response,
                              String name) {
        Cookie[] cookies = request.getCookies();
        for (int i = 0; i < cookies.length; i++) {
            if (cookies[i].getName().equals(name)) {
                cookies[i].setMaxAge(0);
                cookies[i].setValue("");
                response.addCookie(cookies[i]);
            }
        }
    }

    /**
     * Returns true when the request may go on: already authenticated, bypassed, or ticket handled.
     * Returns false when the response has been taken over by a redirect or a self-redirect form,
     * or on an init or validation error. The caller tells these apart with getReturnCode.
     */
    public boolean doLogin(String service) {
        // Cleared first so an earlier call's outcome never shows through.
        returnCode = RETURN_OK;
        returnMessage = null;
        if (!inited) {
            setReturnCode(RETURN_INIT_ERROR);
            return false;
        }
        if (log.isDebugEnabled())
            log.debug("****************************************");
        if (log.isDebugEnabled())
            log.debug(new StringBuffer("requestURL=[").append(request.getRequestURL()).append("]").toString());
        if (log.isDebugEnabled())
            log.debug(new StringBuffer("queryString=[").append(request.getQueryString()).append("]").toString());

        // An id already set as a request attribute, as the ticket-validation branch below does,
        // means this request was handled before.
        String enpassId = (String) request.getAttribute(CONST_ID);
        if ((enpassId != null) && (!enpassId.equals(""))) {
            setReturnCode(RETURN_OK);
            return true;
        }

        String ticket = request.getParameter(PARAM_TICKET);
        // getSession() creates a session when none exists, so every path below has one.
        enpassId = (String) request.getSession().getAttribute(CONST_ID);
        Assertion assertion = (Assertion) request.getSession().getAttribute(CONST_ASSERTION);
        boolean useDomainCookie = true;
        // Domain cookies are off only when the property is missing or equals "false" after
        // trimming and lowercasing; " TRUE " or "no" both turn them on.
        String propUseDomainCookie = PropMngr.getInst().getProp("enpass.client.IdP.domainCookie");
        if (propUseDomainCookie == null || propUseDomainCookie.trim().toLowerCase().equals("false")) {
            useDomainCookie = false;
        }

        // The cookie is a fallback only when no ticket parameter was sent; isCookieTicket records
        // where the ticket came from so a bad cookie can be expired later.
        boolean isCookieTicket = false;
        if (ticket == null) {
            ticket = this.getCookieValue(COOKIE_TICKET);
            isCookieTicket = ticket != null;
        }

        // In IdP mode, a session holding an id that matches its assertion clears the check flag
        // that a LOG or INV marker sets further down.
        if (isIdP && enpassId != null && enpassId.length() > 0 && assertion != null && enpassId.equals(assertion.getId())) {
            request.getSession().removeAttribute(CONST_IDP_CHECK);
        }

        // With one-time auth, a session that already holds a matching id and assertion skips every
        // later check and validation and reports RETURN_ONTIME.
        if (oneTimeAuth && enpassId != null && enpassId.length() > 0 && assertion != null && enpassId.equals(assertion.getId())) {
            if (log.isDebugEnabled())
                log.debug("Bypass! - OneTimeAuth");
            setReturnCode(RETURN_ONTIME);
            return true;
        }

        // Only requests carrying _portal_call_=YES go through login; every other request passes as
        // "Portal Call".
        if (portalOnly) {
            if ("YES".equals(request.getParameter("_portal_call_")) == false) {
                if (log.isDebugEnabled())
                    log.debug("Bypass! - Request is not from portal");
                setReturnCode(RETURN_PASS, "Portal Call");
                return true;
            }
        }

        // Skips login when authVal equals either the request parameter or the session attribute
        // named authKey.
        if ((authKey != null) && (authVal != null)) {
            if (authVal.equals(request.getParameter(authKey)) || authVal.equals(request.getSession().getAttribute(authKey))) { // 로그인 우회
                if (log.isDebugEnabled())
                    log.debug(new StringBuffer("Bypass! - authKey=[").append(authKey).append("]").toString());
                setReturnCode(RETURN_PASS, "Auth Key");
                return true;
            }
        }

        // The session flag is set to "true" when a LOG or INV marker arrives in IdP mode, so later
        // requests pass without another redirect.
        if (isIdP == true) {
            if ("true".equals(request.getSession().getAttribute(CONST_IDP_CHECK))) {
                if (log.isDebugEnabled())
                    log.debug("Bypass! - 'client.app.IdP.role' is set 'true' and already checked login by another IdP.");
                setReturnCode(RETURN_PASS, "Idp Role");
                return true;
            }
        }

        // The form from makeRedirectForm posts back with this parameter; it is accepted only while
        // the session holds a matching id and assertion.
        if (request.getParameter("_enpass_self_redirect_") != null
                && (enpassId != null) && (enpassId.length() > 0) && (assertion != null) && (enpassId.equals(assertion.getId()))) {
            if (log.isDebugEnabled())
                log.debug("Bypass! - Self redirect form");
            setReturnCode(RETURN_PASS, "Self Redirect");
            return true;
        }

        // For example, "/ctx/js/a.js" becomes "/js/a.js" when existContextPath is set.
        String uriStr = request.getRequestURI();
        if (existContextPath) {
            uriStr = uriStr.substring(uriStr.indexOf('/', 1));
        }
        // The text after the last dot; with no dot, lastIndexOf gives -1 and the whole URI is
        // used, e.g. "/home" yields "/home".
        String extension = uriStr.substring(uriStr.lastIndexOf('.') + 1);
        // masked extensions and URIs are passed through
        if (maskProvider.isMaskExtension(extension) || maskProvider.isMaskUri(uriStr)) {
            if (log.isDebugEnabled())
                log.debug("Bypass! - logout is requested");
            setReturnCode(RETURN_PASS, "Mask");
            return true;
        }

        if ((enpassId != null) && (enpassId.length() > 0) && (assertion != null) && (enpassId.equals(assertion.getId()))) {
            log.debug("enpassId already in current session");
        } else {
            log.debug("No enpassId in current session");
        }

        // A non-GET request passes if it is logged in or its URI is a masked POST URI; otherwise
        // its parameters are saved so they can be replayed after login.
        if (!"GET".equals(request.getMethod())) {

            if ((enpassId != null) && (enpassId.length() > 0) && (assertion != null) && (enpassId.equals(assertion.getId()))) { // 로그인된 경우
                if (log.isDebugEnabled())
                    log.debug("Bypass! - Request method is not 'GET' and enpassId is not null");
                setReturnCode(RETURN_PASS, "POST & logged in");
                return true;
            }
            // 필터링된 URL은 통과시킴
            else if (maskProvider.isTransPostUri(uriStr)) {
                if (log.isDebugEnabled())
                    log.debug("Bypass! - Request method is not 'GET' and assertion is null but is masked");
                setReturnCode(RETURN_PASS, "POST & masked");
                return true;
            }
            this.keepFormParameters(request);
        }
        // 쿠키에 티켓이 존재하지 않고 domainCookie 옵션이 false일때는 티켓없음
        if (CommonUtils.isBlank(ticket) && useDomainCookie == false) {
            if (log.isDebugEnabled())
                log.debug("URL parameter epTicket is not exist");

            // The client-side login form is chosen either by configuration or by gateway=client on
            // this request.
            boolean isClientLoginForm = false;
            String epLogin = request.getParameter(PARAM_LOGIN_FLAG);
            if (loginFormClient == true || "client".equals(epLogin)) {
                isClientLoginForm = true;
            }

            // The current URL without epTicket; the server later returns here with a ticket.
            String serviceUrl = constructServiceUrl(request, response, service);
            StringBuffer redirectUrl = new StringBuffer();

            // Each optional parameter uses "?" if it is the first one and "&" otherwise.
            boolean isFirstParam = true;
            // enPass C2S URL
            redirectUrl.append(PropMngr.getInst().getProp("enpass.server.url.c2s"));
            // "login" is appended directly to the configured base, so a base ending in "/ep/"
            // gives "/ep/login".
            redirectUrl.append("login");
            if (isClientLoginForm) {
                redirectUrl.append((isFirstParam) ? "?" : "&");
                redirectUrl.append("gateway=client");
                isFirstParam = false;
            }
            // A logged-in session sends its id, plus "@" and the ticket-granting ticket when one
            // exists; id "u1" with ticket "T9" gives "assertion=u1@T9".
            if ((enpassId != null) && (enpassId.length() > 0) && (assertion != null) && (enpassId.equals(assertion.getId()))) {
                redirectUrl.append((isFirstParam) ? "?" : "&");
                redirectUrl.append(new StringBuffer("assertion=").append(enpassId).toString());
                if (assertion != null) {
                    redirectUrl.append((assertion.getTicketGrantingTicket() == null) ? "" : new StringBuffer("@").append(assertion.getTicketGrantingTicket()).toString());
                }
                isFirstParam = false;
            }
            if ((appId != null) && (appId.length() > 0)) {
                redirectUrl.append((isFirstParam) ? "?" : "&");
                redirectUrl.append(new StringBuffer("epAppId=").append(appId).toString());
                isFirstParam = false;
            }
            // service is always the last parameter, e.g. "login?gateway=client&epAppId=A&service="
            // followed by the URL-encoded service URL.
            redirectUrl.append((isFirstParam) ? "?" : "&");
            redirectUrl.append(new StringBuffer("service=").append(encodeService(serviceUrl)).toString());
            if (log.isDebugEnabled())
                log.debug("=====================================");
            if (log.isDebugEnabled())
                log.debug(new StringBuffer("serviceUrl=").append(serviceUrl).toString());
            if (log.isDebugEnabled())
                log.debug(new StringBuffer("redirectUrl=").append(redirectUrl.toString()).toString());
            if (log.isDebugEnabled())
                log.debug(new StringBuffer("Redirect! URL=[").append(response.encodeURL(redirectUrl.toString())).append("]").toString());
            try {
                // encodeURL may add the session id to the URL; a failed redirect is only logged
                // and the method still returns false.
                response.sendRedirect(response.encodeURL(redirectUrl.toString()));
            } catch (Exception e) {
                log.error(e, e);
            }
            return false;
        }
        // a real ticket (not an IDP/AUT/LOG/INV marker) is validated against the server
        else if (CommonUtils.isNotBlank(ticket) && ticket.startsWith("IDP") == false && ticket.startsWith("AUT") == false && ticket.startsWith("LOG") == false
                && ticket.startsWith("INV") == false) {
            // The ticket is checked against the same service URL the login redirect used, rebuilt
            // by constructServiceUrl without epTicket.
            try {
                if (this.isProxy) {
                    if (log.isDebugEnabled())
                        log.debug(new StringBuffer("Trying to 'serviceValidate' the ticket=[").append(ticket).append("]").toString());
                    assertion = ticketValidator.validate(ticket, constructServiceUrl(request, response, service));
                } else {
                    if (log.isDebugEnabled())
                        log.debug(new StringBuffer("Trying to 'simpleValidate' the ticket=[").append(ticket).append("]").toString());
                    assertion = simpleTicketValidator.validate(ticket, constructServiceUrl(request, response, service));
                }

                // The id goes into a request attribute so a repeated doLogin in the same request
                // returns early, and into the session for getSsoId; getValue reads the attributes
                // map.
                request.getSession().setAttribute(CONST_ASSERTION, assertion);
                request.setAttribute(CONST_ID, assertion.getId());
                request.getSession().setAttribute(CONST_ID, assertion.getId());
                request.getSession().setAttribute(CONST_ATTR, assertion.getAttributes());

                if (log.isDebugEnabled())
                    log.debug("----------------------------------");
                if (log.isDebugEnabled())
                    log.debug(new StringBuffer("Successfully authenticated user=[").append(assertion.getId()).append("]").toString());
                if (log.isDebugEnabled())
                    log.debug("----------------------------------");
            } catch (ValidationException ex) {
                // The cookie is expired only when the ticket came from it and the error code is
                // TICKET_ERROR; other errors leave the cookie in place.
                if (isCookieTicket) {
                    if (ex.getErrorCode() == ValidationException.TICKET_ERROR) {
                        removeCookie(request, response, COOKIE_TICKET);
                    }
                }
                setReturnCode(RETURN_TICKET_ERROR, ex.getMessage());
                log.error(new StringBuffer("enPass Error : ").append(ex.getMessage()).toString(), ex);
                return false;
            }
            // If a POST was saved before the login redirect, it is replayed once: the form is
            // written, the saved data is dropped, and false tells the caller the response is done.
            if (request.getSession().getAttribute("_enpass_keep_form_params_") != null) {
                String html = makeRedirectForm(request, response, service);
                if (log.isDebugEnabled())
                    log.debug(new StringBuffer("1.Response Self redirect form=[").append(html).append("]").toString());
                request.getSession().removeAttribute("_enpass_keep_form_params_");
                this.writeHtml(request, response, html);
                return false;
            }
        }
        // logged out or invalid ticket
        if (CommonUtils.isNotBlank(ticket) && (ticket.startsWith("INV") || ticket.startsWith("LOG"))) {
            if (request.getSession().getAttribute("_enpass_keep_form_params_") != null) {
                String html = this.makeRedirectForm(request, response, service);
                if (log.isDebugEnabled())
                    log.debug(new StringBuffer("2.Response Self redirect form=[").append(html).append("]").toString());
                request.getSession(true).removeAttribute(CONST_ID);
                request.getSession(true).removeAttribute(CONST_ATTR);
                request.getSession().removeAttribute("_enpass_keep_form_params_");
                this.writeHtml(request, response, html);
                return false;
            } else {
                if (log.isDebugEnabled())
                    log.debug("Invalidate Session!!");
                request.getSession().removeAttribute(CONST_ASSERTION);
                request.getSession().removeAttribute(CONST_ID);
                request.getSession().removeAttribute(CONST_ATTR);
                if (isIdP) {
                    request.getSession().setAttribute(CONST_IDP_CHECK, "true");
                }
            }
        }
        // Also reached for IDP and AUT markers, for a validated ticket with no saved form, and for
        // a blank ticket while domain cookies are on; in each case returnCode stays RETURN_OK.
        if (log.isDebugEnabled())
            log.debug("Finish enPassClientFilter!!");
        return true;
    }

    /**
     * Copies the parameter map, whose values are String arrays, into a HashMap without the gateway
     * flag; makeRedirectForm later reads it back and casts it to HashMap.
     */
    protected final void keepFormParameters(HttpServletRequest request) {
        if (log.isDebugEnabled())
            log.debug("Store form data!!");
        Map paramsMap = new HashMap();
        paramsMap.putAll(request.getParameterMap());
        paramsMap.remove(PARAM_LOGIN_FLAG);
        request.getSession().setAttribute("_enpass_keep_form_params_", paramsMap);
    }

    public static String constructServiceUrl(HttpServletRequest req, HttpServletResponse res, String service) {

        StringBuffer buffer = new StringBuffer();

        synchronized (buffer) {
            if (service != null) {
                buffer.append(service);
            } else {
                // a proxy may report https through a request header
                boolean isSecure = req.isSecure();
                log.debug(new StringBuffer("request.isSecure=").append(isSecure).toString());
                if (isSecure == false) {
                    // The header name comes from a property, defaulting to REQ_PROTOCOL; its value
                    // is compared with "https" ignoring case.
                    String protocolHeader = PropMngr.getInst().getProp("enpass.request.header.protocol");
                    if (protocolHeader == null)
                        protocolHeader = "REQ_PROTOCOL";
                    log.debug(new StringBuffer("request.protocolHeader=").append(protocolHeader).toString());
                    String value = req.getHeader(protocolHeader);
                    log.debug(new StringBuffer("request.protocolHeader.value=").append(value).toString());
                    if (value != null && "https".equals(value.toLowerCase())) {
                        isSecure = true;
                    }
                }
                log.debug(new StringBuffer("** isSecure=").append(isSecure).toString());

                // The scheme chosen here replaces the request's own scheme, because the part
                // before "://" is cut off below.
                buffer.append((isSecure) ? "https://" : "http://");
                String requestUrl = req.getRequestURL().toString();
                log.debug(new StringBuffer("requestUrl=").append(requestUrl).toString());
                int pos = 0;
                if ((pos = requestUrl.indexOf(":443/")) > -1) {
                    requestUrl = new StringBuffer(requestUrl.substring(0, pos)).append(requestUrl.substring(pos+4)).toString();
                }
                log.debug(new StringBuffer("remove :443  requestUrl=").append(requestUrl).toString());
                // Same as above for ":80/", where pos+3 skips the three characters ":80" and keeps
                // the slash.
                if ((pos = requestUrl.indexOf(":80/")) > -1) {
                    requestUrl = new StringBuffer(requestUrl.substring(0, pos)).append(requestUrl.substring(pos+3)).toString();
                }
                log.debug(new StringBuffer("remove :80  requestUrl=").append(requestUrl).toString());

                buffer.append(requestUrl.substring(requestUrl.indexOf("://") + 3));
                log.debug(new StringBuffer("serviceUrl=").append(buffer.toString()).toString());
            }
            if (CommonUtils.isNotBlank(req.getQueryString())) {
                int location = req.getQueryString().indexOf("epTicket=");
                // When the query starts with epTicket, the whole query is dropped and no "?" is
                // added.
                if (location == 0) {
                    String rtnVal = buffer.toString();
                    log.debug(new StringBuffer("serviceUrl=[").append(rtnVal).append("]").toString());
                    return rtnVal;
                } else {
                    buffer.append("?");
                    if (location == -1) {
                        buffer.append(req.getQueryString());
                    } else if (location > 0) {
                        // "epTicket=" found later might be part of another name such as
                        // "myepTicket=1"; in that case there is no "&epTicket=", so the whole
                        // query is kept.
                        int actualLocation = req.getQueryString().indexOf("&epTicket=");
                        if (actualLocation == -1) {
                            buffer.append(req.getQueryString());
                        } else if (actualLocation > 0) {
                            buffer.append(req.getQueryString().substring(0, actualLocation));
                        }
                    }
                }
            }
        }
        String rtnVal = buffer.toString();
        log.debug(new StringBuffer("serviceUrl=[").append(rtnVal).append("]").toString());
        return rtnVal;
    }

    // URL-encodes a service URL for use as the value of a query parameter; null stays null
    private static String encodeService(String service) {
        if (service == null) {
            return null;
        }
        try {
            // UTF-8 support is required of every Java platform, so the catch branch should not run
            // in practice.
            return URLEncoder.encode(service, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    // Escapes text for use inside a quoted HTML attribute
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuffer out = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // For example a"b<c becomes a&quot;b&lt;c.
            switch (c) {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                case '\'':
                    out.append("&#39;");
                    break;
                default:
                    out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Builds a page that posts the saved parameters back to the current URL as soon as it loads.
     * Each value of a multi-valued parameter becomes its own hidden input. The callers only invoke
     * it when the saved map is in the session.
     */
    private String makeRedirectForm(HttpServletRequest request, HttpServletResponse response, String service) {
        Map formParams = (HashMap) request.getSession().getAttribute("_enpass_keep_form_params_");
        StringBuffer sb = new StringBuffer();
        try {
            sb.append("<html>");
            sb.append("  <head>");
            sb.append("    <meta http-equiv=Content-Type content=text/html;charset=euc-kr>");
            sb.append("  </head>");
            sb.append("  <body onload='document.f.submit()'>");
            String actionUrl = constructServiceUrl(request, response, service);
            // The query is removed because the values now travel in the POST body.
            int pos = actionUrl.indexOf('?');
            if (pos > 0) {
                actionUrl = actionUrl.substring(0, pos);
            }
            sb.append(new StringBuffer("    <form name=f method=post action=\"").append(escapeHtml(actionUrl)).append("\" >").toString());
            for (Iterator it = formParams.keySet().iterator(); it.hasNext(); ) {
                String key = (String) it.next();
                String[] val = (String[]) formParams.get(key);
                for (int i = 0; i < val.length; i++) {
                    sb.append(new StringBuffer("  <input type=hidden name=\"").append(escapeHtml(key)).append("\" value=\"").append(escapeHtml(val[i])).append("\" >").toString());
                    if (log.isDebugEnabled())
                        log.debug(new StringBuffer("makeRedirectForm!! [").append(key).append("=").append(val[i]).append("]").toString());
                }
            }
            // Marker field checked by doLogin's self-redirect bypass on the resubmitted POST.
            sb.append("<input type=hidden name=_enpass_self_redirect_ value=YES >");
            sb.append("    </form>");
            sb.append("  </body>");
            sb.append("</html>");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Properties are loaded only while PropMngr holds none, so the file is read by the first
     * instance in the process and reused after that. The flags and validators are rebuilt on every
     * call. A failure while building the validators becomes a ServletException and leaves inited
     * false.
     */
    public void init(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        servletContext = request.getSession().getServletContext();
        if (PropMngr.getInst().getProps().size() == 0) {
            PropMngr.getInst().load(servletContext.getResourceAsStream("/WEB-INF/enpass-client.properties"));
        }
        if ("true".equals(PropMngr.getInst().getProp("enpass.client.oneTimeAuth")) == true) {
            oneTimeAuth = true;
        } else {
            oneTimeAuth = false;
        }
        // client-side login form
        if ("true".equals(PropMngr.getInst().getProp("enpass.client.loginFormClient")) == true) {
            loginFormClient = true;
        } else {
            loginFormClient = false;
        }
        appId = PropMngr.getInst().getProp("enpass.client.appId");
        if ("true".equals(PropMngr.getInst().getProp("enpass.client.isProxy")) == true) {
            isProxy = true;
        } else {
            isProxy = false;
        }
        // 테스트 및 백오피스등 바이패스할 키값
        authKey = PropMngr.getInst().getProp("client.app.authKey");
        // Empty values are treated like missing ones, so the bypass needs both settings to be
        // non-empty.
        if ("".equals(authKey)) {
            authKey = null;
        }
        authVal = PropMngr.getInst().getProp("client.app.authVal");
        if ("".equals(authVal)) {
            authVal = null;
        }
        // context path 존재여부
        if ("true".equals(PropMngr.getInst().getProp("client.app.exist.contextPath")) == true) {
            existContextPath = true;
        } else {
            existContextPath = false;
        }
        // portal-only call setting option
        if ("true".equals(PropMngr.getInst().getProp("client.app.portal.only")) == true) {
            portalOnly = true;
        } else {
            portalOnly = false;
        }
        // IdP role
        if ("true".equals(PropMngr.getInst().getProp("client.app.IdP.role")) == true) {
            isIdP = true;
        } else {
            isIdP = false;
        }
        try {
            maskProvider = new MaskProvider();
            String metaDataNameList = PropMngr.getInst().getProp("enpass.client.metaDataNameList");
            String proxyCallbackUrl = PropMngr.getInst().getProp("enpass.client.proxyCallbackUrl");
            PgtStorage pgtStorage = PgtStorageFactory.getInst();
            Enpass20ProxyRetriever proxyRetriever = new Enpass20ProxyRetriever(HttpClient3Factory.getInst(), servletContext);
            simpleTicketValidator = new Ep20SimpleTicketValidator(HttpClient3Factory.getInst(), metaDataNameList, appId, servletContext);
            // The proxy validator shares the HttpClient3Factory instance, metadata name list, app
            // id and servlet context with the simple validator.
            ticketValidator = new Ep20TicketValidator(HttpClient3Factory.getInst(), proxyCallbackUrl, new ArrayList(), true, pgtStorage, proxyRetriever, metaDataNameList, appId, servletContext);
            inited = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ServletException(ex);
        }
    }

    /**
     * The charset follows the request encoding, defaulting to UTF-8; closing the writer ends the
     * response, and errors are only printed.
     */
    private void writeHtml(HttpServletRequest request, HttpServletResponse response, String html) {
        String encoding = request.getCharacterEncoding();
        if (encoding == null) {
            encoding = "UTF-8";
        }
        response.setContentType(new StringBuffer("text/html;charset=").append(encoding).toString());
        PrintWriter p = null;
        try {
            p = response.getWriter();
            p.print(html);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (p != null) {
                try {
                    p.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    public int getReturnCode() {
        return returnCode;
    }

    /**
     * Unknown codes give text like "Unknown Code 7".
     */
    public String getMessage(int code) {
        switch (code) {
            case RETURN_TICKET_ERROR:
                return "Ticket Validation Error!";
            case RETURN_INIT_ERROR:
                return "SSO init failed!";
            case RETURN_OK:
                return "No Error!";
            case RETURN_PASS:
                return "SSO Passed!";
            case RETURN_ONTIME:
                return "Onetime auth!";
            default:
                return new StringBuffer("Unknown Code ").append(code).toString();
        }
    }

    private void setReturnCode(int code) {
        setReturnCode(code, null);
    }

    /**
     * A message is appended after a colon, e.g. "SSO Passed!:Mask".
     */
    private void setReturnCode(int code, String msg) {
        this.returnCode = code;
        if (msg == null) {
            returnMessage = getMessage(code);
        } else {
            returnMessage = new StringBuffer(getMessage(code)).append(":").append(msg).toString();
        }
    }

    public String getReturnMessage() {
        return returnMessage;
    }

    /**
     * Reads the id that doLogin stored; getSession() creates an empty session if none exists,
     * giving null.
     */
    public String getSsoId() {
        return (String) request.getSession().getAttribute(EnpassClient.CONST_ID);
    }

    /**
     * Returns null before login; otherwise the value from the attributes map stored at validation,
     * cast to String.
     */
    public String getValue(String key) {
        Map ssoMap = (Map) request.getSession().getAttribute(EnpassClient.CONST_ATTR);
        if (ssoMap == null) {
            return null;
        }
        return (String) ssoMap.get(key);
    }

    /**
     * A missing base property becomes "null" through String.valueOf, and a null returnUrl appends
     * "service=null" because encodeService returns null.
     */
    public String getLogoutUrl(String returnUrl) {
        return new StringBuffer(String.valueOf(PropMngr.getInst().getProp("enpass.server.url.c2s"))).append("logout?service=").append(encodeService(returnUrl)).toString();
    }
}

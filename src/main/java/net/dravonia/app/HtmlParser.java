/*
 * Classifies a start page's HTML by testing patterns in a fixed order: meta refresh, login form,
 * webvisu.js script, applet. It returns the type of the first check that matches, so a page that
 * fits several gets only the earliest type. Besides the type, it writes what it found into the
 * shared parameter block: the refresh target, the login form action, an error text or the visu
 * flag.
 */
package net.dravonia.app;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tells the type of a loaded start page, which Target.onURLJump branches on.
 */
public class HtmlParser {

    public static final int TYPE_NONE = 0;
    public static final int TYPE_APPLET = 1;
    public static final int TYPE_XML_VISU = 2;
    public static final int TYPE_WEBVISU3 = 3;
    public static final int TYPE_REFRESH = 9;
    public static final int TYPE_LOGIN_FORM = 12;

    private static final Pattern META_REFRESH = Pattern.compile(
            "<meta[^>]*http-equiv\\s*=\\s*[\"']?refresh[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern REFRESH_URL = Pattern.compile(
            "url\\s*=\\s*['\"]?([^'\">\\s]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern FORM_ACTION = Pattern.compile(
            "<form[^>]*action\\s*=\\s*[\"']?([^\"'>\\s]*login\\.cgi[^\"'>\\s]*)", Pattern.CASE_INSENSITIVE);
    private static final Pattern WEBVISU3 = Pattern.compile(
            "<script[^>]*src\\s*=\\s*[\"']?[^\"'>]*webvisu\\.js", Pattern.CASE_INSENSITIVE);
    private static final Pattern STARTVISU = Pattern.compile(
            "<param[^>]*name\\s*=\\s*[\"']?startvisu", Pattern.CASE_INSENSITIVE);

    private final MBUpdParam mbp;

    public HtmlParser(MBUpdParam mbp) {
        this.mbp = mbp;
    }

    /**
     * Null gives TYPE_NONE. Example: <meta http-equiv="refresh" content="0; url=start.htm"> sets
     * location to start.htm and returns TYPE_REFRESH. A refresh tag without url= falls through to
     * the later checks.
     */
    public int checkHtmlFileContent(String html) {
        if (html == null)
            return TYPE_NONE;

        Matcher meta = META_REFRESH.matcher(html);
        if (meta.find()) {
            Matcher url = REFRESH_URL.matcher(meta.group());
            if (url.find()) {
                mbp.location = url.group(1);
                return TYPE_REFRESH;
            }
        }

        // A form whose action contains login.cgi, e.g. action="/cgi/login.cgi?x", stores
        // /cgi/login.cgi?x as auth.
        Matcher form = FORM_ACTION.matcher(html);
        if (form.find()) {
            mbp.auth = form.group(1);
            return TYPE_LOGIN_FORM;
        }

        if (WEBVISU3.matcher(html).find()) {
            mbp.errMessage = HttpReq.errorIs + " " + HttpReq.errWebVisu3NotSupported;
            return TYPE_WEBVISU3;
        }

        // The applet tag is found without regard to case. The startvisu param is then searched
        // only from the applet's position on. isWebVisu is set to 1 whether or not the param is
        // found.
        String lower = html.toLowerCase(Locale.US);
        int applet = lower.indexOf("<applet");
        if (applet >= 0) {
            mbp.isWebVisu = 1;
            return STARTVISU.matcher(html.substring(applet)).find() ? TYPE_XML_VISU : TYPE_APPLET;
        }
        return TYPE_NONE;
    }
}

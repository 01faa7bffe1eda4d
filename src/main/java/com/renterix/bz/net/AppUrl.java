package com.renterix.bz.net;

import android.net.Uri;

/**
 * Addresses of the app's backend. Here the backend is the stand-in server of stubs/server, which
 * listens on this machine at PORT.
 */
public class AppUrl {

    /** Host of the backend; also the domain of the xz_bz_appkey cookie. */
    public static final String DOMAN = "localhost";

    public static final int PORT = 18765;

    public static final String HOST = "http://" + DOMAN + ":" + PORT;

    /** The API: POST with opttype and jdata. */
    public static final String APP_LOG_URL = HOST + "/app/api";

    /** Page of the 收徒 tab. */
    public static final String ST_URL = HOST + "/page/st.html";

    /** Page of the 分享 tab. */
    public static final String FX_URL = HOST + "/page/fx.html";

    /** Page of the 我的 tab. */
    public static final String WD_URL = HOST + "/page/wd.html";

    /** Whether url is a page of the backend, the only pages whose script the app's web bridge ("mobile") answers. */
    public static boolean isAppPage(String url) {
        return url != null && DOMAN.equals(Uri.parse(url).getHost());
    }
}

package com.garratro.billet.commonlib.network.queue.toolbox;

import com.android.volley.toolbox.HurlStack;

/**
 * The HttpURLConnection stack (Volley's HurlStack).
 */
public class HttpStack extends HurlStack {
}

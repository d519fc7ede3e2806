package xyz.quaverex.picturejam;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The install referrer: campaign parameters ("utm_source=...&utm_content=...") that the store gave
 * at install time, passed on in links to the store.
 */
class Referrer {

    private static final String UTM_CONTENT = "utm_content";
    private static final String ENCODING = "UTF-8";

    private final Map<String, String> parameters = new LinkedHashMap<>();

    /**
     * Parses a referrer string of name=value pairs joined by "&" (values URL-encoded).
     */
    Referrer(String referralString) {
        for (String pair : referralString.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                parameters.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        }
    }

    void setUtmContent(String content) {
        parameters.put(UTM_CONTENT, content);
    }

    /**
     * @return the "referrer" query parameter of a store link carrying all the parameters
     */
    String createReferralString() {
        StringBuilder referrer = new StringBuilder();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            if (referrer.length() > 0) {
                referrer.append('&');
            }
            referrer.append(parameter.getKey()).append('=').append(encode(parameter.getValue()));
        }
        return "referrer=" + encode(referrer.toString());
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, ENCODING);
        }
        catch (UnsupportedEncodingException | IllegalArgumentException ex) {
            return text;
        }
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, ENCODING);
        }
        catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }
}

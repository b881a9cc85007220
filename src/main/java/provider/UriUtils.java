/*
 * Static helpers that turn a provider URI's distinct and notify query parameters into booleans,
 * each by an exact, case-sensitive string match.
 */
package provider;

import android.net.Uri;

/**
 * Reads the provider's options from a URI's query parameters.
 */
public class UriUtils {
    /**
     * True only for distinct=true.
     */
    public static boolean isDistinct(Uri uri) {
        return "true".equals(uri.getQueryParameter("distinct"));
    }

    /**
     * True only for notify=false; without the parameter changes are notified.
     */
    public static boolean isNotifyDisabled(Uri uri) {
        return "false".equals(uri.getQueryParameter("notify"));
    }
}

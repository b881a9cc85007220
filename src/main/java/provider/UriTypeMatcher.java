/*
 * Maps content URIs to UriPattern constants. The constructor registers every pattern's path and
 * code under the contract's authority in one UriMatcher. matchUri asks that matcher for a code,
 * and matchCode turns the code back into its pattern.
 */
package provider;

import android.content.UriMatcher;
import android.net.Uri;

import io.seldatra.android.database.DatabaseContract;
import io.seldatra.android.database.UriPattern;

/**
 * Matches URIs under the contract's authority to their UriPattern. UriMatcher takes the first
 * child that matches a segment, so the patterns are added in enum order, where every literal path
 * comes before the wildcard next to it (unit/subunits_total before unit/*).
 */
public class UriTypeMatcher {
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    public UriTypeMatcher() {
        String authority = DatabaseContract.contentUri.getAuthority();
        for (UriPattern pattern : UriPattern.values()) {
            uriMatcher.addURI(authority, pattern.path, pattern.code);
        }
    }

    /**
     * Null when no pattern matches.
     */
    public UriPattern matchUri(Uri uri) {
        return matchCode(uriMatcher.match(uri));
    }

    /**
     * Null for an unknown code, UriMatcher.NO_MATCH included.
     */
    public UriPattern matchCode(int code) {
        // Scans every pattern in order, so if two patterns share a code, the one earlier in the
        // enum wins.
        for (UriPattern pattern : UriPattern.values()) {
            if (pattern.code == code) {
                return pattern;
            }
        }
        return null;
    }
}

/* Stand-in for Play Games services' GamesStatusCodes (the real library is an AAR not served as a jar). */
package com.google.android.gms.games;

public final class GamesStatusCodes {
    private GamesStatusCodes() {
    }

    public static String getStatusString(int statusCode) {
        switch (statusCode) {
            case 0:
                return "STATUS_OK";
            case 1:
                return "STATUS_INTERNAL_ERROR";
            case 4000:
                return "STATUS_SNAPSHOT_NOT_FOUND";
            case 4004:
                return "STATUS_SNAPSHOT_CONFLICT";
            case 4006:
                return "STATUS_SNAPSHOT_CONFLICT_MISSING";
            default:
                return "unknown status: " + statusCode;
        }
    }
}

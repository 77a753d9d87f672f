// Stand-in for the host browser's user-log action ids: only the constants this project uses,
// with distinct values of its own.
package org.chromium.userlog;

public class UserLog {
    public static final int USER_ACTION_DEBUG_INFO = 1;
    public static final int USER_ACTION_TV_SERVICE_CLIENT_START = 2;
    public static final int USER_ACTION_TV_SERVICE_CLIENT_END = 3;
    public static final int USER_ACTION_TV_SERVICE_CLIENT_CRASH = 4;
}

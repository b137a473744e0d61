package com.yb.loc.data;

/**
 * Request and result codes of the friend and point pickers. The result codes stay clear of
 * RESULT_OK (-1) and RESULT_CANCELED (0).
 */
public class AppConstants {
    public static final int requestCodeFriend = 101;
    public static final int requestCodePoint = 102;
    public static final int resultCodePoint = 103;
    public static final int resultCodeFriend = 104;
}

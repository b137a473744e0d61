package com.yb.loc.data;

/**
 * Request codes. Contacts and Storage also serve as result codes, so they stay clear of
 * RESULT_OK (-1) and RESULT_CANCELED (0).
 */
public class AppConstants {
    public static final int requestCodeCamera = 101;
    public static final int requestCodeLocation = 102;
    public static final int requestCodeContacts = 103;
    public static final int requestCodeStorage = 104;
}

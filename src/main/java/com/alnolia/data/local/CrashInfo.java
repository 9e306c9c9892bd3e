package com.alnolia.data.local;

/**
 * A crash row: only its id and time, from BaseInfo.
 */
public class CrashInfo extends BaseInfo {
}

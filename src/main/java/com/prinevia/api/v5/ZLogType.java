package com.prinevia.api.v5;

/** The logs ZDefendTroubleshoot hands out. */
public enum ZLogType {
    ZLOG_NORMAL,
    ZLOG_VPN,
    ZLOG_ALL
}

package com.prinevia.zdetection.api.v1.enums;

/** Kind of malware scan; its values are known only to the native scanner. */
public enum ScanType {
}

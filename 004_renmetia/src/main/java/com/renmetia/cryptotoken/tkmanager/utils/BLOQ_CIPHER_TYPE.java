/*
 * Names block cipher modes; UtilsPki places name() into "AES/<mode>/NoPadding" transformation
 * strings.
 */
package com.renmetia.cryptotoken.tkmanager.utils;

public enum BLOQ_CIPHER_TYPE {
    ECB,
    CBC,
    CFB,
    OFB,
    CTR
}

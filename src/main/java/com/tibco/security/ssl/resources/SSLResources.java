/*
 * Maps integer ids, written as decimal strings, to JSSE cipher suite names. ListResourceBundle
 * reads the table from getContents into its lookup map, so getString("5") returns
 * "SSL_RSA_WITH_RC4_128_SHA". A key that is not in the table, such as "10", throws
 * MissingResourceException unless a parent bundle supplies it.
 */
package com.tibco.security.ssl.resources;

import java.util.ListResourceBundle;

public class SSLResources extends ListResourceBundle {
    /**
     * Each row is a key followed by a value. Keys come from String.valueOf, so lookups must use
     * the unpadded decimal form, for example "49188" and not "0xC024". Row order has no effect on
     * lookup, except that ListResourceBundle stores the rows in array order and a later row with
     * the same key replaces an earlier one. Keys "100", "101" and "102" each appear twice: "100"
     * therefore resolves to "SSL_DHE_DSS_EXPORT_WITH_DES_40_CBC_SHA", while the values for "101"
     * and "102" are the same both times.
     */
    public static final String resources[][] = {
        {String.valueOf(0),"SSL_NULL_WITH_NULL_NULL"},
        {String.valueOf(3), "SSL_RSA_EXPORT_WITH_RC4_40_MD5"},
        {String.valueOf(4), "SSL_RSA_WITH_RC4_128_MD5"},
        {String.valueOf(5), "SSL_RSA_WITH_RC4_128_SHA"},
        {String.valueOf(6), "SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5"},
        {String.valueOf(7), "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA"},
        {String.valueOf(8), "SSL_RSA_WITH_DES_CBC_SHA"},
        {String.valueOf(9), "SSL_RSA_WITH_3DES_EDE_CBC_SHA"},
        {String.valueOf(20), "TLS_RSA_WITH_AES_128_CBC_SHA"},
        {String.valueOf(21), "TLS_RSA_WITH_AES_256_CBC_SHA"},
        {String.valueOf(100), "SSL_DSS_EXPORT_WITH_DES_40_CBC_SHA"},
        {String.valueOf(101), "SSL_DHE_DSS_WITH_DES_CBC_SHA"},
        {String.valueOf(102), "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA"},

		{String.valueOf(100), "SSL_DHE_DSS_EXPORT_WITH_DES_40_CBC_SHA"},
		{String.valueOf(101), "SSL_DHE_DSS_WITH_DES_CBC_SHA"},
		{String.valueOf(102), "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA"},
		{String.valueOf(120), "TLS_DHE_DSS_WITH_AES_128_CBC_SHA"},
		{String.valueOf(64), "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256"},

		{String.valueOf(103), "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256"},
		{String.valueOf(106), "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256"},
		{String.valueOf(107), "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256"},
		{String.valueOf(60), "TLS_RSA_WITH_AES_128_CBC_SHA256"},
		{String.valueOf(61), "TLS_RSA_WITH_AES_256_CBC_SHA256"},
		{String.valueOf(121), "TLS_DHE_DSS_WITH_AES_256_CBC_SHA"},
		{String.valueOf(210), "SSL_DHE_RSA_EXPORT_WITH_DES_40_CBC_SHA"},
		{String.valueOf(211), "SSL_DHE_RSA_WITH_DES_CBC_SHA"},
		{String.valueOf(212), "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA"},
		{String.valueOf(220), "TLS_DHE_RSA_WITH_AES_128_CBC_SHA"},
		{String.valueOf(221), "TLS_DHE_RSA_WITH_AES_256_CBC_SHA"},
		{String.valueOf(1), "SSL_RSA_WITH_NULL_MD5"},
		{String.valueOf(2), "SSL_RSA_WITH_NULL_SHA"},
		{String.valueOf(49188), "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384"},
		{String.valueOf(49192), "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384"},
		{String.valueOf(49190), "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384"},
		{String.valueOf(49194), "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384"},
		{String.valueOf(49162), "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA"},
		{String.valueOf(49172), "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA"},
		{String.valueOf(49157), "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA"},
		{String.valueOf(49167), "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA"},
		{String.valueOf(49187), "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256"},
		{String.valueOf(49191), "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256"},
		{String.valueOf(49189), "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256"},
		{String.valueOf(49193), "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256"},
		{String.valueOf(49161), "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA"},
		{String.valueOf(49171), "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA"},
		{String.valueOf(49156), "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA"},
		{String.valueOf(49166), "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA"},
		{String.valueOf(49196), "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384"},
		{String.valueOf(49195), "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256"},
		{String.valueOf(49200), "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"},
		{String.valueOf(157), "TLS_RSA_WITH_AES_256_GCM_SHA384"},
		{String.valueOf(49198), "TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384"},
		{String.valueOf(49202), "TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384"},
		{String.valueOf(159), "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384"},
		{String.valueOf(163), "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384"},
		{String.valueOf(49199), "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"},
		{String.valueOf(156), "TLS_RSA_WITH_AES_128_GCM_SHA256"},
		{String.valueOf(49197), "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256"},
		{String.valueOf(49201), "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256"},
		{String.valueOf(158), "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256"},
		{String.valueOf(162), "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256"},
		{String.valueOf(4865), "TLS_AES_128_GCM_SHA256"},
		{String.valueOf(4866), "TLS_AES_256_GCM_SHA384"},
		{String.valueOf(4867), "TLS_CHACHA20_POLY1305_SHA256"},

		{String.valueOf(49160), "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA"},
		{String.valueOf(49170), "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA"},
		{String.valueOf(49155), "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA"},
		{String.valueOf(49165), "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA"},
		{String.valueOf(49159), "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA"},
		{String.valueOf(49169), "TLS_ECDHE_RSA_WITH_RC4_128_SHA"},
		{String.valueOf(49154), "TLS_ECDH_ECDSA_WITH_RC4_128_SHA"},
		{String.valueOf(49164), "TLS_ECDH_RSA_WITH_RC4_128_SHA"},
		{String.valueOf(255), "TLS_EMPTY_RENEGOTIATION_INFO_SCSV"},


    };

    /**
     * Returns the public static array itself, not a copy. ListResourceBundle loads it on the first
     * lookup and then uses its own map, so changes to the array after that point are not seen by
     * an already loaded bundle.
     */
    @Override
    public Object[][] getContents() {return resources;}
}

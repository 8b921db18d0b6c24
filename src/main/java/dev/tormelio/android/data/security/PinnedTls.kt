/*
 * Copies a covariant certificate array for delegates that need Array<X509Certificate>.
 */
package dev.tormelio.android.data.security

import java.security.cert.X509Certificate

internal fun Array<out X509Certificate>.toCertificateArray(): Array<X509Certificate> =
    toList().toTypedArray()

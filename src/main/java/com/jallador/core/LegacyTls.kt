package com.jallador.core

import android.content.Context
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * HTTPS trust material built on the system trust manager.
 *
 *   - The system trust manager is wrapped, not replaced; it is always asked
 *     first.
 *   - ISRG Root X1 (bundled at res/raw/isrg_root_x1, SHA-256-pinned below) is
 *     put into an additional trust set that is only consulted when the system
 *     check fails.
 *   - If the bundled root is itself out of its validity window, or the chain
 *     does not verify against it either, the ORIGINAL system error is thrown.
 */
object LegacyTls {

  private var cached: Pair<SSLSocketFactory, X509TrustManager>? = null

  @Synchronized
  private fun material(context: Context): Pair<SSLSocketFactory, X509TrustManager> {
    // On a cache hit, the raw resource is not reread and the trust managers are not rebuilt.
    cached?.let { return it }

    val systemFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    systemFactory.init(null as KeyStore?)
    // single() throws unless the factory yields exactly one X509TrustManager.
    val systemTm = systemFactory.trustManagers.filterIsInstance<X509TrustManager>().single()

    val bundledRoot = context.resources.openRawResource(R.raw.isrg_root_x1).use { stream ->
      CertificateFactory.getInstance("X.509").generateCertificate(stream)
    } as X509Certificate

    val fingerprint = MessageDigest.getInstance("SHA-256").digest(bundledRoot.encoded)
      .joinToString("") { "%02x".format(it) }
    // If the bundled file's bytes change at all, this fails with IllegalStateException before the
    // certificate reaches any trust store.
    check(fingerprint == "96bcec06264976f37460779acf28c5a7cfe8a3c0aae11a8ffcee05c0bddf08c6")

    val localTrust = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
      // Loading with a null stream and null password creates an empty in-memory store.
      load(null, null)
      setCertificateEntry("isrg-root-x1", bundledRoot)
    }
    val localFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    localFactory.init(localTrust)
    val localTm = localFactory.trustManagers.filterIsInstance<X509TrustManager>().single()

    val combined = object : X509TrustManager {
      override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) =
        systemTm.checkClientTrusted(chain, authType)

      override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
        try {
          systemTm.checkServerTrusted(chain, authType)
        } catch (systemError: CertificateException) {
          // Retry against the bundled root only; rethrow the ORIGINAL error if
          // that fails too.
          try {
            // Expired and not-yet-valid errors subclass CertificateException, so a root outside
            // its window falls through to the rethrow below.
            bundledRoot.checkValidity() // the bundled root must itself still be valid
            localTm.checkServerTrusted(chain, authType)
          } catch (localError: CertificateException) {
            // The caller sees the system error, never the local one.
            throw systemError
          }
        }
      }

      // System issuers come first, so distinctBy keeps the system entry when subjects clash.
      override fun getAcceptedIssuers(): Array<X509Certificate> =
        // Deduplicate by subject.
        (systemTm.acceptedIssuers.toList() + localTm.acceptedIssuers.toList())
          .distinctBy { it.subjectX500Principal }
          .toTypedArray()
    }

    val sslContext = SSLContext.getInstance("TLS").apply {
      init(null, arrayOf<TrustManager>(combined), null)
    }
    // Both are returned because OkHttp's sslSocketFactory overload takes the factory together with
    // its trust manager.
    return (sslContext.socketFactory to combined).also { cached = it }
  }

  /**
   * Single hook every client in the app goes through; the builder is
   * currently returned unchanged.
   */
  fun configure(
    context: Context,
    builder: OkHttpClient.Builder,
  ): OkHttpClient.Builder {
    return builder
  }
}

/**
 * The app's OkHttp builder, passed through [LegacyTls.configure].
 */
fun androidHttpClientBuilder(
  context: Context,
): OkHttpClient.Builder = LegacyTls.configure(context, OkHttpClient.Builder())

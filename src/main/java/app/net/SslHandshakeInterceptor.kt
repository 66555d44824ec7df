package app.net

import android.content.Context
import android.os.Build
import app.core.AppLog
import app.core.PreferencesStore
import java.io.IOException
import javax.net.ssl.SSLHandshakeException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Servicio responsable de detectar errores de SSL y forzar los cambios de configuración
 * necesarios.
 */
internal class SslHandshakeInterceptor(private var context: Context) : Interceptor {
    private val tag = SslHandshakeInterceptor::class.java.simpleName

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        try {
            return chain.proceed(chain.request())
        } catch (e: SSLHandshakeException) {
            // Only this exact message text matches. Any other wording leaves the
            // custom-certificate setting unchanged.
            when (e.message) {
                "java.security.cert.CertPathValidatorException: Trust anchor for certification path not found." -> {
                    // Forzamos la configuración que permite el uso de certificados específicos
                    AppLog.logWarningDetails(tag, "intercept", "java.security.cert.CertPathValidatorException")
                    PreferencesStore.getInstance(context).setUseAppCertForCustomSslSocketFactory(true)
                }
            }

            // Substring match, so wrapped or extended messages still match.
            if (e.message?.contains("javax.net.ssl.SSLProtocolException: SSL handshake aborted") == true) {
                // En versiones anteriores a Lollipop MR1 se procede a forzar el TLSV1.2
                AppLog.logWarningDetails(tag, "intercept", "javax.net.ssl.SSLProtocolException")
                // TLS 1.2 is forced only below API 22.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                    PreferencesStore.getInstance(context).setForceTlsV12(true)
                }
            }
            // The exception is always rethrown, so the current request still fails; the stored
            // settings do not retry it.
            throw e
        }
    }
}

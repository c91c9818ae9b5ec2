package app.xapk.network

import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import java.util.ArrayDeque
import java.util.Collections
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the conversion server's API. The system property `converter.baseUrl` points it at
 * another server than the default.
 */
class ApiClient {
    companion object {
        private val instance = ApiClient()

        /**
         * The client, Retrofit and proxy are built once, on first access to api, and then reused.
         */
        val api = lazy {
            instance.run {
                remoteOperation(retrofit(client()))
            }
        }
    }

    private fun client(): OkHttpClient {
        // BASIC logging records request and response lines without headers or bodies.
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }
        return OkHttpClient.Builder().apply {
            // Both timeouts are five minutes, so large uploads and conversions can finish.
            readTimeout(5L, TimeUnit.MINUTES)
            writeTimeout(5L, TimeUnit.MINUTES)
            addInterceptor(logging)
        }.build()
    }

    private fun retrofit(client: OkHttpClient): Retrofit {
        val baseUrl = System.getProperty("converter.baseUrl", "https://converter.example/").toHttpUrl()
        val pathSegments = baseUrl.pathSegments
        // The base URL has to end with a slash
        if ("" != pathSegments[pathSegments.size - 1]) {
            throw IllegalArgumentException("baseUrl must end in /: $baseUrl")
        }
        // Lenient Gson with default settings otherwise
        val gson = GsonBuilder().setLenient().create()
        // This adapter factory is added first, so it is consulted before the platform defaults.
        // Converter order matters: the built-in converter comes first and Gson is the fallback for
        // other types.
        return Retrofit.Builder()
            .client(client)
            .baseUrl(baseUrl)
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }

    private fun remoteOperation(retrofit: Retrofit): ConvertApi {
        val service = ConvertApi::class.java
        if (!service.isInterface) {
            throw IllegalArgumentException("API declarations must be interfaces.")
        }
        // Generic service interfaces, including inherited ones, are rejected
        val check = ArrayDeque<Class<*>>(1)
        check.add(service)
        while (!check.isEmpty()) {
            val candidate = check.removeFirst()
            if (candidate.typeParameters.isNotEmpty()) {
                val message = StringBuilder("Type parameters are unsupported on ")
                message.append(candidate.name)
                if (candidate != service) {
                    message.append(" which is an interface of ")
                    message.append(service.name)
                }
                throw IllegalArgumentException(message.toString())
            }
            Collections.addAll(check, *candidate.interfaces)
        }
        return retrofit.create(service)
    }
}

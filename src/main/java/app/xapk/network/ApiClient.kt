package app.xapk.network

import f.g.e.u_2
import f.g.e.x
import f.g.e.z.o_2
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy
import java.util.ArrayDeque
import java.util.Arrays
import java.util.Collections
import java.util.concurrent.TimeUnit
import r.c0
import u.d0
import u.e
import u.h
import u.y

class ApiClient {
    companion object {
        private val instance = ApiClient()

        /**
         * The client, Retrofit and proxy are built once, on first access to api, and then reused.
         */
        val api by lazy {
            instance.run {
                remoteOperation(retrofit(client()))
            }
        }
    }

    private fun client(): c0 {
        // BASIC logging records request and response lines without headers or bodies.
        val logging = r.p0.a(null, 1).apply {
            b_3 = r.p0.a.a_2.BASIC
        }
        return c0(c0.a().apply {
            // Both timeouts are five minutes, so large uploads and conversions can finish.
            y = r.o0.c.b("timeout", 5L, TimeUnit.MINUTES)
            z = r.o0.c.b("timeout", 5L, TimeUnit.MINUTES)
            c_3.add(logging)
        })
    }

    private fun retrofit(client: c0): d0 {
        val platform = y.c
        val urlBuilder = r.y.a()
        urlBuilder.e(null, "https://converter.example/")
        val baseUrl = urlBuilder.b()
        val pathSegments = baseUrl.g
        // The base URL has to end with a slash
        if ("" != pathSegments[pathSegments.size - 1]) {
            throw IllegalArgumentException("baseUrl must end in /: $baseUrl")
        }
        // Lenient Gson with default settings otherwise
        val gson = f.g.e.j_2(
            o_2.i, f.g.e.c.IDENTITY, HashMap(), false, false, false, true, false, true, false,
            u_2.DEFAULT, null, 2, 2, ArrayList<x>(), ArrayList<x>(), ArrayList<x>()
        )
        val executor = platform.a()
        val defaultCallAdapter = u.k(executor)
        val callAdapterFactories = ArrayList<e.a>()
        // This adapter factory is added first, so it is consulted before the platform defaults.
        callAdapterFactories.add(f.h.a.a.a.a.c(null))
        callAdapterFactories.addAll(
            if (platform.a) Arrays.asList<e.a>(h.a, defaultCallAdapter)
            else Collections.singletonList<e.a>(defaultCallAdapter)
        )
        // Converter order matters: the built-in converter comes first and Gson is the fallback for
        // other types.
        val converterFactories = ArrayList(listOf(u.c(), u.i0.a.a(gson)))
        if (platform.a) {
            converterFactories.add(u.u_2.a)
        }
        return d0(
            client,
            baseUrl,
            Collections.unmodifiableList(converterFactories),
            Collections.unmodifiableList(callAdapterFactories),
            executor,
            false
        )
    }

    private fun remoteOperation(retrofit: d0): ConvertApi {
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
        // Eager validation loads every non-default, non-static method up front
        if (retrofit.g) {
            val platform = y.c
            for (method in service.declaredMethods) {
                // Default and static methods are skipped because they are not HTTP endpoints.
                if (!(platform.a && method.isDefault) && !Modifier.isStatic(method.modifiers)) {
                    retrofit.b(method)
                }
            }
        }
        // Each interface call goes through the u.c0 handler, which dispatches it to retrofit.
        return Proxy.newProxyInstance(
            service.classLoader,
            arrayOf<Class<*>>(service),
            u.c0(retrofit, service)
        ) as ConvertApi
    }
}

/*
 * Adds an Authorization header to each request passing through this OkHttp interceptor. The header
 * holds the API key from GeneralHelper.commonSettings.
 */
package com.milenia.farmsimple.paddockActivities.spraylog

import com.milenia.farmsimple.utils.GeneralHelper

import okhttp3.Interceptor
import okhttp3.Response

/*
Add custom header to all API requests
 */
internal class QueryAuthInterceptor (val context: SprayApplicationFragment? = null): Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {

        val request = chain.request().newBuilder()
                .addHeader("Authorization", GeneralHelper.commonSettings.goannaAgApiKey)
                .build()
        return chain.proceed(request)
    }
}

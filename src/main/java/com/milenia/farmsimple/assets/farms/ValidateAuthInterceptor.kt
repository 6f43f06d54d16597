package com.milenia.farmsimple.assets.farms

import com.milenia.farmsimple.utils.GeneralHelper

import okhttp3.Interceptor
import okhttp3.Response

/*
Add custom header to all API requests
 */
internal class ValidateAuthInterceptor (val context: WeatherStationDetailActivity): Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
                .addHeader("Authorization", GeneralHelper.commonSettings.goannaAgApiKey)
                .build()
        return chain.proceed(request)
    }
}

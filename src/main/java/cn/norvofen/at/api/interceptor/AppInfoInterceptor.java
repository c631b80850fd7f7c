/*
 * OkHttp interceptor that adds the "app-package" and "app-version" headers to each request before
 * passing it down the chain.
 */
package cn.norvofen.at.api.interceptor;

import android.content.Context;

import cn.norvofen.at.util.AppVersion;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class AppInfoInterceptor implements Interceptor {
    private final Context context;

    public AppInfoInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any existing value with the same name. The version is "" when
        // AppVersion cannot find the package.
        return chain.proceed(chain.request().newBuilder()
                .header("app-package", context.getPackageName())
                .header("app-version", AppVersion.getVersionName())
                .build());
    }
}

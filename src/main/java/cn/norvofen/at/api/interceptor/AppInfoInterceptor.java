package cn.norvofen.at.api.interceptor;

import android.content.Context;
import android.content.pm.PackageManager;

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
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException(e);
        }
        return chain.proceed(chain.request().newBuilder()
                .header("app-package", context.getPackageName())
                .header("app-version", versionName)
                .build());
    }
}

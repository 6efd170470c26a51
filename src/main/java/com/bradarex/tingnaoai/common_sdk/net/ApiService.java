/*
 * Builds one shared OkHttp client and one Retrofit instance in a static initializer, then hands
 * out Retrofit service proxies that are cached per interface class. Every request goes through a
 * disk response cache in the app cache directory, two logging interceptors and
 * AddHeaderInterceptor, over a direct connection with no proxy. Loading the class needs
 * Utils.getApp() to return the application, because the cache directory is read from it.
 */
package com.bradarex.tingnaoai.common_sdk.net;

import com.blankj.utilcode.util.Utils;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSOkHttp3Instrumentation;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 网络
 */
@NBSInstrumented
public class ApiService {

    private static final String TAG = "ApiService";
    /** 服务端地址，可用系统属性 tn.api.base_url 指向其他服务器（需以 / 结尾） */
    public static final String BASE_URL = System.getProperty("tn.api.base_url", "https://app-api.example/");
    /**
     * Cache of created service proxies, keyed by interface class. getApiService fills it lazily.
     */
    private static final Map<Class, Object> mServices = new HashMap<>();
    /**
     * Public so other code can send requests through the same cache, timeouts and interceptors
     * that Retrofit uses.
     */
    public static final OkHttpClient mClient;
    private static final Retrofit mRetrofit;
    private ApiService() {
    }

    static {
        // Runs once, when ApiService is first used, so the application must already be available
        // from Utils.getApp() by then.
        File file=new File(Utils.getApp().getCacheDir(), "tn_cacheData");
        //设置缓存路径
        //设置缓存 14M
        Cache cache = new Cache(file, 14 * 1024 * 1024);
        // 14 * 1024 * 1024 = 14,680,064 bytes of cache. Connect, read and write timeouts are 20 s
        // each. Application interceptors run in the order they are added, so debug body logging
        // comes first.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .connectTimeout(20, TimeUnit.SECONDS)
                .cache(cache)
                .addInterceptor(new HttpLoggingInterceptor().setLevel(TnLogUtil.isAppDebuggable()
                        ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE))
                .addInterceptor(new AddHeaderInterceptor())
                .addInterceptor(LogInterceptor())
                .proxy(Proxy.NO_PROXY);
        // 禁用代理
        mClient = NBSOkHttp3Instrumentation.builderInit(builder);
        // Every service shares mClient. The Rx adapter subscribes each call on Schedulers.io(), so
        // the returned observables don't do network work on the subscriber's thread.
        mRetrofit = new Retrofit.Builder()
                .client(mClient)
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .build();
    }

    /**
     * Unlike the first logging interceptor, this one is always at BODY level and sends each line
     * to TnLogUtil.iDebug with a fixed prefix. Whether anything is printed is up to TnLogUtil.
     */
    public static HttpLoggingInterceptor LogInterceptor() {
        HttpLoggingInterceptor.Level lvl = HttpLoggingInterceptor.Level.BODY;
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(message -> TnLogUtil.iDebug(TAG, "请求信息: " + message));
        logging.setLevel(lvl);
        return logging;
    }

    public static class AddHeaderInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            request.body();
            request.newBuilder();
            request.url().toString();
            return chain.proceed(request);
        }
    }

    /**
     * The first call for an interface creates its proxy with mRetrofit.create and stores it. Later
     * calls with the same class return that same object.
     */
    public static <T> T getApiService(Class<T> service) {
        T mapi = (T) mServices.get(service);
        if (mapi != null) {
            return mapi;
        }
        mapi = mRetrofit.create(service);
        mServices.put(service, mapi);
        return mapi;
    }

}

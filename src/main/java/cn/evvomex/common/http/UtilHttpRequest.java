/*
 * Holds one Retrofit instance for the whole app and hands out service proxies for each API
 * interface from it. Each getter calls create on that instance, so every call returns a new proxy.
 * All proxies share one OkHttp client, the Cmd.HttpUrl base address and Gson conversion. Callbacks
 * of enqueued calls are posted to the main thread.
 */
package cn.evvomex.common.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.evvomex.interfaces.IContactsResource;
import cn.evvomex.interfaces.IEntrepreneurResource;
import cn.evvomex.interfaces.IGroupResource;
import cn.evvomex.interfaces.IMyGold;
import cn.evvomex.interfaces.IMyWealth;
import cn.evvomex.interfaces.INewIMainPage;
import cn.evvomex.interfaces.INewsResource;
import cn.evvomex.interfaces.IRedbagResource;
import cn.evvomex.interfaces.IServerResource;
import cn.evvomex.interfaces.ITechnologyResource;
import cn.evvomex.interfaces.IToDoResource;
import cn.evvomex.interfaces.ITrainingResource;
import cn.evvomex.interfaces.IUserResource;
import cn.evvomex.utils.Cmd;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 各业务接口的 Retrofit 实例; 结果回调在主线程
 */
public class UtilHttpRequest {

    /**
     * Main-looper handler used as the callback executor, so onResponse and onFailure run on the UI
     * thread and can touch views.
     */
    private static final Handler m_handler = new Handler(Looper.getMainLooper());

    /**
     * Built once when the class loads; m_handler is declared first, so it is already initialized
     * when this builder refers to it.
     */
    private static final Retrofit m_retrofit = new Retrofit.Builder()
            .baseUrl(Cmd.HttpUrl)
            .client(new OkHttpClient.Builder().build())
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor(m_handler::post)
            .build();

    public static IContactsResource getIContactsResource() {
        // create builds a dynamic proxy for the interface; callers can keep it or ask again.
        return m_retrofit.create(IContactsResource.class);
    }

    public static IEntrepreneurResource getIEntrepreneurResource() {
        return m_retrofit.create(IEntrepreneurResource.class);
    }

    public static IGroupResource getIGroupResource() {
        return m_retrofit.create(IGroupResource.class);
    }

    public static IMyGold getIMyGoldWeb() {
        return m_retrofit.create(IMyGold.class);
    }

    public static IMyWealth getIMyWealth() {
        return m_retrofit.create(IMyWealth.class);
    }

    public static INewIMainPage getINewIMainPage(Context context) {
        return m_retrofit.create(INewIMainPage.class);
    }

    public static INewsResource getINewsResource() {
        return m_retrofit.create(INewsResource.class);
    }

    public static IRedbagResource getIRedbagResource() {
        return m_retrofit.create(IRedbagResource.class);
    }

    public static IServerResource getIServerResources() {
        return m_retrofit.create(IServerResource.class);
    }

    public static ITechnologyResource getITechnologyResource() {
        return m_retrofit.create(ITechnologyResource.class);
    }

    public static IToDoResource getIToDoResource() {
        return m_retrofit.create(IToDoResource.class);
    }

    public static ITrainingResource getITrainingResource() {
        return m_retrofit.create(ITrainingResource.class);
    }

    public static IUserResource getIUserResource() {
        return m_retrofit.create(IUserResource.class);
    }
}

package com.dalvorio.sdk.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalvorio.sdk.config.HttpBaseConfig;
import com.dalvorio.sdk.http.body.BaseRequest;
import com.dalvorio.sdk.http.callback.RequestCallBack;
import com.dalvorio.sdk.http.service.StoreRequestService;
import com.dalvorio.sdk.javabean.BookContent;
import com.dalvorio.sdk.javabean.DetailBookInfo;
import com.dalvorio.sdk.javabean.DetailCatalogDetail;
import com.dalvorio.sdk.javabean.account.UserInfo;
import com.dalvorio.sdk.widget.user.AccountData;

import java.util.List;
import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * The one client of the store service (HttpBaseConfig.HOST), made when the application starts
 * and shared by the store pages and the online books (CN, CNpub).
 */
public class MRManager {
	/**
	 * The store service's address: HttpBaseConfig.HOST, or the system property store.host when it is
	 * given (the tests and the start point it at the local StoreServer on this machine).
	 */
	public static String host = System.getProperty("store.host", "").length() > 0
			? System.getProperty("store.host") : HttpBaseConfig.HOST;

	/**
	 * Made on the first getInstance call and kept for the life of the process.
	 */
	private static MRManager instance;
	/** The application context, so the client never holds on to an activity. */
	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** Callbacks are delivered on the main thread, as the screens that get them need. */
	private final Scheduler mainThread = Schedulers.from(new Executor() {
		@Override
		public void execute(Runnable r) {
			mainHandler.post(r);
		}
	});
	private StoreRequestService service;
	private String serviceHost;

	private MRManager(Context context) {
		// Falls back to the given context when it has no application context.
		Context app = context.getApplicationContext();
		this.context = app != null ? app : context;
	}

	/**
	 * Synchronized so that two first calls on different threads cannot make two clients. The
	 * context passed on later calls is not used.
	 */
	public static synchronized MRManager getInstance(Context context) {
		if (instance == null) instance = new MRManager(context);
		return instance;
	}

	/** The chapter's text, or an error code (BaseRequest.ERROR_...) for a chapter that can not be read. */
	public void getContent(String bookId, int chapterId, String flag, RequestCallBack<BaseRequest<BookContent>> callBack) {
		// This call skips data(): the caller gets the whole envelope and reads the error code
		// (e.g. ERROR_UNPAID) itself, instead of getting a failure.
		send(service().getContent(bookId, chapterId, flag, userId()), callBack);
	}

	/** Buys a chapter for the signed-in user: its text, or an error code when it was not paid. */
	public void buyChapter(String bookId, int chapterId, RequestCallBack<BaseRequest<BookContent>> callBack) {
		// Like getContent, the envelope is passed on whole so the caller can tell sign-in and
		// unpaid apart.
		send(service().buyChapter(bookId, chapterId, userId()), callBack);
	}

	/** count catalogue entries from index start (the service's chapter id start + 1). */
	public void getDetailCategoryBooks(String bookId, int start, int count, RequestCallBack<List<DetailCatalogDetail>> callBack) {
		send(data(service().getCatalog(bookId, start, count)), callBack);
	}

	public void getBookDetail(String bookId, RequestCallBack<DetailBookInfo> callBack) {
		send(data(service().getBookDetail(bookId)), callBack);
	}

	/** The books whose name or author holds the key. */
	public void searchBooks(String key, RequestCallBack<List<DetailBookInfo>> callBack) {
		send(data(service().search(key)), callBack);
	}

	/** The signed-in user's books on the store (the cloud shelf). */
	public void getUserBooks(RequestCallBack<List<DetailBookInfo>> callBack) {
		send(data(service().getUserBooks(userId())), callBack);
	}

	private String userId() {
		UserInfo user = AccountData.getInstance(context).getmUserInfo();
		return user == null ? null : user.getUserId();
	}

	/** Made again when the host setting changed. */
	private synchronized StoreRequestService service() {
		// Compared with the host the client was built for, so a change of MRManager.host takes
		// effect at the next call.
		if (service == null || !host.equals(serviceHost)) {
			serviceHost = host;
			service = new Retrofit.Builder()
					.baseUrl(host.endsWith("/") ? host : host + "/")
					.addConverterFactory(GsonConverterFactory.create())
					.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
					.build().create(StoreRequestService.class);
		}
		return service;
	}

	/** The answer's data; a nonzero error code or a missing data becomes a failure. */
	private <T> Observable<T> data(Observable<BaseRequest<T>> request) {
		return request.map(new Func1<BaseRequest<T>, T>() {
			@Override
			public T call(BaseRequest<T> response) {
				// The message carries the code to onFailure, e.g. "errorCode 3" for
				// ERROR_NOT_FOUND. A zero code with no data gives "errorCode 0".
				if (response.getErrorCode() != 0 || response.getData() == null)
					throw new IllegalStateException("errorCode " + response.getErrorCode());
				return response.getData();
			}
		});
	}

	/** Runs the request off the main thread and calls back on it. */
	private <T> void send(Observable<T> request, final RequestCallBack<T> callBack) {
		// onStart runs at once on the calling thread, not through mainThread.
		callBack.onStart();
		// The network call runs on an io thread, and the results are posted to the main looper.
		request.subscribeOn(Schedulers.io()).observeOn(mainThread).subscribe(new Subscriber<T>() {
			@Override
			public void onNext(T t) {
				callBack.onSuccess(t);
			}

			@Override
			public void onError(Throwable e) {
				// A throwable with no message is passed on as the text "null", not as null.
				callBack.onFailure(String.valueOf(e.getMessage()));
			}

			@Override
			public void onCompleted() {
			}
		});
	}
}

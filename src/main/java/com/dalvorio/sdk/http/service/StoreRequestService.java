package com.dalvorio.sdk.http.service;

import com.dalvorio.sdk.http.body.BaseRequest;
import com.dalvorio.sdk.javabean.BookContent;
import com.dalvorio.sdk.javabean.DetailBookInfo;
import com.dalvorio.sdk.javabean.DetailCatalogDetail;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

/**
 * The store service's calls, relative to its host (MRManager.host). userId is left out (null) when
 * nobody is signed in.
 */
public interface StoreRequestService {
    /**
     * The paths have no leading '/', so they resolve under the base URL's path rather than at the
     * host's root.
     */
    @GET("book/detail")
    Observable<BaseRequest<DetailBookInfo>> getBookDetail(@Query("bookId") String bookId);

    /** count chapters of the catalogue from index start (chapter id start + 1). */
    @GET("book/catalog")
    Observable<BaseRequest<List<DetailCatalogDetail>>> getCatalog(@Query("bookId") String bookId,
            @Query("start") int start, @Query("count") int count);

    /**
     * A null flag or userId is left out of the query string.
     */
    @GET("book/content")
    Observable<BaseRequest<BookContent>> getContent(@Query("bookId") String bookId,
            @Query("chapterId") int chapterId, @Query("flag") String flag, @Query("userId") String userId);

    /** Buys a chapter for the user; the answer is the chapter's text. */
    @GET("book/buy")
    Observable<BaseRequest<BookContent>> buyChapter(@Query("bookId") String bookId,
            @Query("chapterId") int chapterId, @Query("userId") String userId);

    /**
     * Retrofit URL-encodes the key, so spaces and non-ASCII words pass as they are.
     */
    @GET("book/search")
    Observable<BaseRequest<List<DetailBookInfo>>> search(@Query("key") String key);

    /**
     * With nobody signed in, userId is null and the parameter is dropped.
     */
    @GET("user/books")
    Observable<BaseRequest<List<DetailBookInfo>>> getUserBooks(@Query("userId") String userId);
}

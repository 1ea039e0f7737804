/*
 * Singleton entry point for face certification. init stores the app id and application context and
 * sets up the scanner, and compare and search pass mAppId to MNRequest, so they should run after
 * init (mAppId stays null until then). preloadResource asks the scanner to prepare resources and
 * retries on failure. The start methods launch CertificationActivity in mode 0 (silent) or 1
 * (interactive), and fetchResult reads the outcome back from the returned Intent. The compare and
 * search methods wrap MNRequest calls and turn the response beans into CompareResult or
 * SearchResult for the caller's callback.
 */
package com.talvetra.mncertification;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import com.talvetra.cvcenter.CVCenter;
import com.talvetra.cvcenter.interfaces.DetectorListener;
import com.talvetra.mncertification.callback.OnCompareResultCallback;
import com.talvetra.mncertification.callback.OnSearchResultCallback;
import com.talvetra.mncertification.network.MNRequest;
import com.talvetra.mncertification.network.bean.CompareResultBean;
import com.talvetra.mncertification.network.bean.MatchNResultBean;
import com.talvetra.mncertification.resultbean.CertificationResult;
import com.talvetra.mncertification.resultbean.CompareResult;
import com.talvetra.mncertification.resultbean.SearchResult;
import com.talvetra.mncertification.util.MMLogger;
import com.talvetra.resdownloader.log.MLog;
import com.talvetra.resdownloader.utils.errorlog.ModelErrorProxy;
import com.momo.xscan.MNScanner;
import com.momo.xscan.net.http.callback.OnResultCallback;
import com.momo.xscan.utils.keepflag.KeepAllFlagInterface;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One instance lives for the process, held by the nested Holder class, so mContext and mAppId are
 * shared by every caller.
 */
@Keep
public class MNFCService {

    private static final String TAG = "MNFCService";

    public static final int VERSION = 10004;

    /**
     * Options handed to CertificationActivity.start; a fresh object has a null title and an
     * actionCount of 4. It is Serializable, so it can travel inside an Intent.
     */
    public static class Config implements Serializable , KeepAllFlagInterface {
        public String title;
        public int actionCount = 4;

        public static Config obtain() {
            return new Config();
        }
    }

    private Context mContext;
    private String mAppId;

    private MNFCService() {

    }

    /**
     * sMNFCService is created once, when getInstance first touches Holder, because the JVM
     * initializes a class only on first use.
     */
    private static class Holder {
        private static MNFCService sMNFCService = new MNFCService();
    }

    public static MNFCService getInstance() {
        return Holder.sMNFCService;
    }

    /**
     * @param context 请传入 application context
     */
    public void init(Context context, String appId) {
        mAppId = appId;
        // Keeps the application context rather than the argument, so an Activity passed in is not
        // held by the singleton.
        mContext = context.getApplicationContext();
        MNScanner.getInstance().init(context, appId);
        // Sends CV model download error logs from CVCenter on to MMLogger.logCVDownload.
        CVCenter.getInstance().registerErrorLogProxy(new ModelErrorProxy() {
            @Override
            public void onLog(String modelName, int errorCode, String log) {
                MMLogger.logCVDownload(modelName, errorCode, log);
            }
        });
    }

    /**
     * 获取当前 SDK 的 appId
     */
    public String getAppId() {
        return mAppId;
    }

    /**
     * 获取用户认证的Context 上下文
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * 预下载所有资源
     */
    public void preloadResource() {
        preloadResource(null);
    }

    public void preloadResource(DetectorListener.OnDetectorPreparedListener listener) {
        // A one-element array serves as a mutable counter that the anonymous listener and Runnable
        // can capture and share across retries.
        int[] count = {0};
        executePrepare(listener, count);
    }

    /**
     * 准备资源，失败时每隔2秒重试，最多重试2次
     */
    private void executePrepare(DetectorListener.OnDetectorPreparedListener listener, int[] count) {
        MLog.d(TAG, "preloadResource: " + count[0]);
        MNScanner.getInstance().prepareResource(new DetectorListener.OnDetectorPreparedListener() {
            @Override
            public void onPrepared(Map<Integer, Boolean> result) {

                Set<Map.Entry<Integer, Boolean>> entrySet = result.entrySet();
                for (Map.Entry<Integer, Boolean> entry : entrySet) {
                    Boolean value = entry.getValue();
                    // A null value counts as failure just like false.
                    if (value != null && value) {
                        continue;
                    }

                    // Count 2 means both retries have already run, so the current failing result
                    // is reported instead of retrying again.
                    if (count[0] == 2) {
                        MLog.d(TAG, " onPrepared: failed:::: " + count[0]);
                        if (listener != null) {
                            listener.onPrepared(result);
                        }
                        return;
                    }

                    // The retry is posted to the main looper, so later attempts start on the main
                    // thread whatever thread onPrepared came in on.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            count[0]++;
                            executePrepare(listener, count);
                        }
                    }, 2000);
                    // Returning on the first failed entry schedules exactly one retry per attempt,
                    // even when several resources failed.
                    return;
                }

                if (listener != null) {
                    listener.onPrepared(result);
                }

                MLog.d(TAG, " onPrepared: 成功" + count[0]);
            }
        });
    }

    /**
     * 开始静默认证
     */
    public void startSilentCertification(Activity activity, int requestCode) {
        // Mode 0 is the silent flow and 1 the interactive one; a null config is passed when the
        // caller supplies none.
        CertificationActivity.start(activity, requestCode, 0, null);
    }

    public void startSilentCertification(Activity activity, int requestCode, Config config) {
        CertificationActivity.start(activity, requestCode, 0, config);
    }

    /**
     * 开始静默认证
     */
    public void startSilentCertification(Fragment fragment, int requestCode) {
        CertificationActivity.start(fragment, requestCode, 0, null);
    }

    public void startSilentCertification(Fragment fragment, int requestCode, Config config) {
        CertificationActivity.start(fragment, requestCode, 0, config);
    }

    /**
     * 开始交互认证
     */
    public void startInteractiveCertification(Activity activity, int requestCode) {
        CertificationActivity.start(activity, requestCode, 1, null);
    }

    public void startInteractiveCertification(Activity activity, int requestCode, Config config) {
        CertificationActivity.start(activity, requestCode, 1, config);
    }

    /**
     * 开始交互认证
     */
    public void startInteractiveCertification(Fragment fragment, int requestCode) {
        CertificationActivity.start(fragment, requestCode, 1, null);
    }

    public void startInteractiveCertification(Fragment fragment, int requestCode, Config config) {
        CertificationActivity.start(fragment, requestCode, 1, config);
    }

    /**
     * 提取认证结果
     *
     * @param intent onActivityResult(requestCode,resultCode,intent)中的intent
     */
    public CertificationResult fetchResult(Intent intent) {
        // With a null intent the result keeps the defaults of a new CertificationResult; with
        // missing extras personId is null and resultCode is -1.
        CertificationResult result = new CertificationResult();
        if (intent != null) {
            result.personId = intent.getStringExtra("certification_result_person_id");
            result.resultCode = intent.getIntExtra("certification_result_code", -1);
        }
        return result;
    }

    /**
     * 单张与图片比对
     *
     * @param imgUrl          校验图的网络地址
     * @param personId        personId
     * @param callback        结果回调
     */
    public void comparePersonWithUrl(String imgUrl, String personId, OnCompareResultCallback callback) {
        MNRequest.comparePersonWithImgUrl(mAppId, imgUrl, personId, new OnResultCallback<CompareResultBean>() {
            @Override
            public void onSuccess(CompareResultBean compareResultBean) {
                // Only code 10000 reaches onSuccess; MNRequest hands any other code to onError.
                if (callback != null && compareResultBean.getCode() == MNRequest.CODE_SUCCESS) {
                    // personId is copied from the argument, not from the response, and the three
                    // scores come from the response data object.
                    CompareResult compareResult = new CompareResult();
                    compareResult.personId = personId;
                    compareResult.score = compareResultBean.getData().getScore();
                    compareResult.beautyScore = compareResultBean.getData().getBeautyScore();
                    compareResult.qualityCode = compareResultBean.getData().getQualityCode();
                    callback.onSuccess(compareResult);
                }
            }

            @Override
            public void onError(int code, String msg) {
                if (callback != null) {
                    callback.onFailure(code, msg);
                }
            }
        });
    }

    /**
     * 单张与图片比对
     *
     * @param imgFile         图片文件
     * @param personId        personId
     * @param callback        结果回调
     */
    public void comparePersonWithImg(File imgFile, String personId, OnCompareResultCallback callback) {
        MNRequest.comparePersonWithImgFile(mAppId, imgFile, personId, new OnResultCallback<CompareResultBean>() {
            @Override
            public void onSuccess(CompareResultBean compareResultBean) {
                // Unlike comparePersonWithUrl, no response code is checked here before the data is
                // read. A null callback drops the result silently.
                if(callback != null){
                    CompareResult compareResult = new CompareResult();
                    compareResult.personId = personId;
                    compareResult.score = compareResultBean.getData().getScore();
                    compareResult.beautyScore = compareResultBean.getData().getBeautyScore();
                    compareResult.qualityCode = compareResultBean.getData().getQualityCode();
                    callback.onSuccess(compareResult);
                }
            }

            @Override
            public void onError(int code, String msg) {
                if(callback != null){
                    callback.onFailure(code, msg);
                }
            }
        });
    }

    /**
     * @param setId           Set的id
     * @param personId        personId
     * @param returnTopN      返回结果的数量TopN
     * @param threshold       分数门限threshold
     * @param callback        结果回调
     */
    public void searchPersonByPersonId(String setId, String personId, int returnTopN, float threshold,
                                      OnSearchResultCallback callback) {
        // The other sources stay null.
        searchPerson(setId , MNRequest.IMG_PERSONID, null, null , null, personId, returnTopN, threshold, callback);
    }

    /**
     * @param setId           Set的id
     * @param imgUrl          校验图的网络地址
     * @param returnTopN      返回结果的数量TopN
     * @param threshold       分数门限threshold
     * @param callback        结果回调
     */
    public void searchPersonByUrl(String setId, String imgUrl, int returnTopN, float threshold,
                                  OnSearchResultCallback callback) {
        // Only imgUrl is set, and IMG_URL tells matchN which source to read.
        searchPerson(setId , MNRequest.IMG_URL, null, null , imgUrl, null, returnTopN, threshold, callback);
    }

    /**
     * @param setId           Set的id
     * @param imgFile         比对图片
     * @param returnTopN      返回结果的数量TopN
     * @param threshold       分数门限threshold
     * @param callback        结果回调
     */
    public void searchPersonByImg(String setId, File imgFile, int returnTopN, float threshold,
                                  OnSearchResultCallback callback) {
        // Only imgFile is set, so the image bytes are sent with IMG_BYTE.
        searchPerson(setId , MNRequest.IMG_BYTE, null, imgFile , null, null, returnTopN, threshold, callback);
    }

    private boolean hasSDCardPermission() {
        return PackageManager.PERMISSION_GRANTED ==
                ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Exactly one of imgFile, imageUrl and personId is non-null in the shown callers. filePath is
     * always null.
     */
    private void searchPerson(String setId, int loadType, String filePath, File imgFile ,String imageUrl, String personId, int topN, float threshold, OnSearchResultCallback callback){
        // matchN takes its arguments in a different order from this method (imageUrl, filePath,
        // imgFile, personId), so check the positions when changing either signature.
        MNRequest.matchN(mAppId, loadType, setId, threshold, topN, imageUrl , filePath ,imgFile, personId , new OnResultCallback<MatchNResultBean>() {
            @Override
            public void onSuccess(MatchNResultBean matchNResultBean) {
                if(callback != null){
                    MatchNResultBean.DataBean dataBean = matchNResultBean.getData();
                    List<MatchNResultBean.DataBean.ResultsBean> resultsBeanList = dataBean.getResults();
                    SearchResult searchResult = new SearchResult();
                    List<SearchResult.Person> persons = new ArrayList<>();
                    // One Person per result entry, in the order the response lists them; an empty
                    // list gives an empty persons list.
                    for(MatchNResultBean.DataBean.ResultsBean resultsBean : resultsBeanList){
                        SearchResult.Person person = new SearchResult.Person();
                        person.personId = resultsBean.getPersonId();
                        person.score = resultsBean.getScore();
                        persons.add(person);
                    }
                    // resultCode is the response's code and qualityCode comes from its data
                    // object, not from any single person.
                    searchResult.resultCode = matchNResultBean.getCode();
                    searchResult.qualityCode = dataBean.getQualityCode();
                    searchResult.persons = persons;
                    callback.onSuccess(searchResult);
                }
            }

            @Override
            public void onError(int code, String msg) {
                if(callback != null){
                    callback.onFailure(code, msg);
                }
            }
        });
    }
}

/*
 * Drives one splash audio ad. start() starts the report log sender and posts a request for ads.
 * From the reply, the first ad whose time window is open and whose audio and image are both cached
 * is played through AdAudioCtrl, and its image is shown through AdImgCtrl. Resources of ads that
 * have not ended are downloaded into a cache directory for later runs. Failures are reported
 * through AdserviceLogMgr with a reason tag and to IAdCallback.onAdFailed. Frequency control and a
 * monthly cache purge keep their state in ConfMgr under SEC_AD.
 */
package cn.zenrevik.tingshucar.ad;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.zenrevik.tingshucar.ad.entity.AdEntity;
import cn.zenrevik.tingshucar.ad.entity.AdImgEntity;

import com.zenrevik.tskit.config.ConfMgr;
import com.zenrevik.tskit.core.play.download.DownCacheMgr;
import com.zenrevik.tskit.http.HttpNotify;
import com.zenrevik.tskit.http.HttpResult;
import com.zenrevik.tskit.http.HttpSession;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.utils.DirUtils;
import com.zenrevik.tskit.utils.KwDate;
import com.zenrevik.tskit.utils.KwFileUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 腾讯广告引擎总控制模块
 */
public class TencentAdController {

	private final IAdCallback callback;
	private AdImgCtrl imgCtrl;
	private final AdAudioCtrl audioCtrl;
	private List<AdEntity> adEntities;
	/**
	 * Last Error string from the server. logAction falls back to it when an ad id is empty.
	 */
	private String lastError = "";
	/**
	 * Id of the ad chosen for playback, read later by the image error callback.
	 */
	private String currentAdId = "";

	public TencentAdController(Activity act, IAdCallback callback) {
		this.callback = callback;
		// The error callback reads currentAdId when the error fires, so the report names whichever
		// ad was chosen by then.
		imgCtrl = AdImgCtrl.create(act, callback, new IAdCallbackError() {
			@Override
			public void onError() {
				logAction(currentAdId, "ImgDownFailed"); // 图片下载失败
			}
		});
		audioCtrl = AdAudioCtrl.getInstance();
	}


	/**
	 * 获取广告资源的缓存路径
	 *
	 * @param cacheUrl 资源地址
	 * @return 缓存文件路径
	 */
	public static String getCachePath(String cacheUrl) {
		String fileName = KwFileUtils.getFileName(cacheUrl);
		// Only the url's file name is used, so two urls ending in the same file name share one
		// cache path.
		String path = DirUtils.getDirPath(20) + fileName;
		return path;
	}


	/**
	 * 缓存广告资源(下载)
	 */
	private void cacheAdResources(AdEntity adEntity) {
		// Called for every ad that has not ended, including ones not yet started, so their
		// resources can be ready before their window opens.
		AdImgEntity imgEntity = adEntity.clickImg;
		// 音频资源
		if (adEntity.mediaFiles != null)
			downloadAdRes(adEntity.mediaFiles.url);
		// 图片资源
		if (imgEntity != null)
			downloadAdRes(imgEntity.imageUrl);
	}

	/**
	 * 清除过期的广告资源缓存
	 */
	private void clearExpiredCache(KwDate now) {
		// 每隔一个月清理广告缓存
		if (null == now)
			return;
		// On the first run the stored date is empty: nothing is cleared and only the date is
		// stored at the end.
		String lastChkTimeDate = ConfMgr.getString("SEC_AD", "last_check_ad_cache", "");
		if (!TextUtils.isEmpty(lastChkTimeDate)) {
			KwDate lastChkTime = new KwDate(lastChkTimeDate);
			// 30*24*60*60 is 2,592,000 seconds, or thirty days. If that point is not yet before
			// now, the method returns without updating the stored date.
			lastChkTime.addScaledSeconds(30 * 24 * 60 * 60, 1);
			if (!lastChkTime.before(now)) {
				return;
			}
			// 距上次检查超过一个月则清空
			ThreadPoolExecutor log = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
				@Override
				public Thread newThread(@NonNull Runnable r) {
					return new Thread(r, "clearAdCacheRes");
				}
			});
			// After a 300,000 ms (five minute) wait on its own thread, the whole resource
			// directory is deleted, including files of the ad being played.
			log.execute(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(300000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					KwFileUtils.deleteRecursively(DirUtils.getDirPath(20));
				}
			});
			// shutdown lets the queued task finish and then ends the single thread.
			log.shutdown();
		}
		// Stored on the first run and after each purge is scheduled.
		ConfMgr.putString("SEC_AD", "last_check_ad_cache", now.formatDate(), false);
	}

	private void onAdFailed(String adId, String failReason) {
		logAction(adId, failReason);
		if (callback != null)
			callback.onAdFailed();
	}

	/**
	 * 若设置频控，在频控时间内不展示开屏
	 * @param timePeriod 频控周期
	 * @param now 当前时间
	 * @return 是否处于频控时间内
	 */
	private boolean isInFrequencyPeriod(int timePeriod, KwDate now) {
		// A stored 0 means no ad has passed this check before, so the check passes.
		long lastShowLong = ConfMgr.getLong("SEC_AD", "last_show_ad_period", 0);
		boolean inFrequencyPeriod = false;
		if (lastShowLong != 0) {
			KwDate lastShow = new KwDate(lastShowLong);
			lastShow.addScaledSeconds(1, timePeriod);
			if (now.before(lastShow))
				inFrequencyPeriod = true;
		}
		if (!inFrequencyPeriod) {
			// The time is stored when the check passes, before the ad is loaded, so an ad that
			// later fails to play still starts a new period.
			ConfMgr.putLong("SEC_AD", "last_show_ad_period", now.getTime(), false);
		}
		return inFrequencyPeriod;
	}



	/**************  核心请求方法     *********************/


	private void requestAds() {
		// 拼接Json
		String json = AdJsonParse.buildRequest();
		LogMgr.e("json", json);
		// 加上表头
		String request = "Request=" + json;
		// The body is the text Request= followed by the JSON. It is never empty, so RequestUtils
		// always sends it as a POST.
		byte[] byteContent = request.getBytes();
		// 向服务器发出请求(与服务器交互，返回的是Json字符串)
		RequestUtils.request(AdUrlUtils.buildAccessUrl(), byteContent, new RequestUtils.TSNetworkCallBack() {
			@Override
			public void onFail(String errorMsg) {
				// 请求失败
				onAdFailed(lastError, "Request");
			}
			// An exception thrown in this method is caught in RequestUtils and turned into onFail,
			// so it is reported here as Request.
			@Override
			public void onSuccess(JSONObject data) throws JSONException {
				lastError = data.optString("Error"); // 错误
				// CurrentTime is in seconds. A missing value gives 0, and then the local clock is
				// used.
				long currTimeLong = data.optLong("CurrentTime") * 1000;
				KwDate now = new KwDate();
				KwDate serverNow = null;
				// For example, a local clock one hour behind the server uses server time, and a
				// clock ahead uses local time, so the later of the two decides the end and start
				// checks.
				if (now.getTime() < currTimeLong && currTimeLong > 0) { // 服务器时间晚于系统时间时使用服务器时间，否则使用系统时间
					serverNow = new KwDate(currTimeLong);
				} else {
					serverNow = now;
				}
				// 广告json数组
				JSONArray adJsonArray = data.optJSONArray("Ad");
				if (adJsonArray == null || adJsonArray.length() == 0) {
					onAdFailed(lastError, "JsonFailed");
					return;
				}
				// 核心方法(解析返回的Json字符串为AdEntity)
				adEntities = AdJsonParse.parseAds(adJsonArray, new IAdCallbackError() {
					@Override
					public void onError() {
						// json解析失败
						logAction(lastError, "JsonFailed");
					}
				});
				boolean adEvent = false;
				boolean adNullCacheFailed = false;
				boolean noStartAd = false;
				boolean hasOutOfDate = false;
				// Ads are tried in reply order, and the first one that passes every check is
				// played.
				for (AdEntity adEntity : adEntities) {
					KwDate endDay = new KwDate(adEntity.endTime);
					// 广告已过终止时间
					if (endDay.before(serverNow)) {
						hasOutOfDate = true;
						continue;
					}
					// 核心方法,缓存广告资源(若已缓存则跳过)
					cacheAdResources(adEntity);

					KwDate startDay = new KwDate(adEntity.startTime);

					// 在广告时间之外的过滤掉
					if (startDay.before(serverNow)) {
						// 判断音频和图片缓存资源是否存在,若不存在跳过该广告，播放下一广告
						if (adEntity.mediaFiles != null && adEntity.clickImg != null) {
							// Only files already finished at the cache path count, so an ad whose
							// downloads were only just requested by cacheAdResources can be
							// skipped as NullCache.
							boolean cacheAudioFailed = isNotCached(adEntity.mediaFiles.url);
							boolean cacheImgFailed = isNotCached(adEntity.clickImg.imageUrl);
							if (cacheAudioFailed || cacheImgFailed) {
								adNullCacheFailed = true;
								continue;
							}
						} else {
							// An ad lacking either audio or image is skipped without setting any
							// flag, so if every ad is like this the result is AdNull.
							continue;
						}
					} else {
						noStartAd = true;
						continue;
					}
					// Checked only for the first otherwise playable ad. Being inside the period
					// ends the whole reply and also skips clearExpiredCache.
					int freqTimePeriod = data.optInt("FrequencyControlPeriod");
					// 若设置频控，在频控时间内不展示开屏
					if (isInFrequencyPeriod(freqTimePeriod, serverNow)) {
						onAdFailed(lastError, "Frequency");
						return;
					}
					currentAdId = adEntity.adId;
					audioCtrl.setLogTag(currentAdId);
					// 播放音频
					audioCtrl.load(adEntity, adEntity.mediaFiles);
					// 显示图片
					if (imgCtrl != null)
						imgCtrl.show(adEntity.clickImg);
					adEvent = true;
					break;
				}
				// Only one reason is reported, in the order NullCache, NoStart, Overdue, AdNull,
				// even when several ads failed for different reasons.
				if (!adEvent) {// 广告过期或缓存失败
					if (adNullCacheFailed)
						onAdFailed(lastError, "NullCache");		// 资源未缓存
					else if (noStartAd)
						onAdFailed(lastError, "NoStart");		// 未到开始时间
					else if (hasOutOfDate)
						onAdFailed(lastError, "Overdue");		// 媒体过期
					else
						onAdFailed(lastError, "AdNull");		// 无广告
				}
				// Runs after playback and after the failure branch above, but not after a
				// Frequency return.
				clearExpiredCache(serverNow);
			}
			// 不使用缓存
		}, false, false);
	}

	/**
	 * A finished file is reused. A partial download lives at path plus .dat and resumes from its
	 * length. A temp file already at its total length is finished without any request.
	 */
	private void downloadAdRes(String resUrl) {
		String path = getCachePath(resUrl);
		if (new File(path).exists()) {
			return;
		}
		final HttpSession httpSession = new HttpSession();
		httpSession.setTimeout(10000);
		int start = 0;
		final String tmpPath = path + ".dat";
		File file = DownCacheMgr.getTempFile(tmpPath);
		if (file != null) {
			start = DownCacheMgr.getFileLength(file);
			if (start > 0) {
				int total = DownCacheMgr.getTotalLength(tmpPath);
				if (start == total) {
					DownCacheMgr.finishFile(tmpPath, path);
					return;
				}
			}
		}
		final String finalPath = path;
		// 下载音频/图片到缓存区
		httpSession.download(resUrl, start, tmpPath, new HttpNotify() {
			@Override
			public void onSuccess(HttpSession httpSession, HttpResult result) {
				// The temp file is moved to the final path only on success; otherwise the partial
				// .dat stays to be resumed next time.
				DownCacheMgr.finishFile(tmpPath, finalPath);
			}
		});
	}


	/**
	 * log记录(上报服务器)
	 * @param adId 广告id,为空时使用最近的错误信息
	 * @param action 上报的动作
	 */
	private void logAction(String adId, String action) {
		// Example: an empty adId with lastError E gives addLog(E, action=splashAd:Request). If
		// both are empty, addLog rejects the empty url and nothing is reported.
		String content = TextUtils.isEmpty(adId) ? lastError : adId;
		AdserviceLogMgr.addLog(content, "action=" + "splashAd" + ":" + action);
	}

	private boolean isNotCached(String url) {
		String path = getCachePath(url);
		File file = new File(path);
		return !file.exists();
	}


	// ************************** 控制层调用方法 ****************************
	public void start() {
		// The log sender has to be running before requestAds, otherwise addLog returns false and
		// failure reports are dropped.
		AdserviceLogMgr.start();
		requestAds();
	}

	/**
	 * Afterwards imgCtrl is null, so a reply that arrives later still loads the audio but shows no
	 * image.
	 */
	public void onDestroy() {
		if (imgCtrl != null) {
			imgCtrl.onDestroy();
			imgCtrl = null;
		}
		AdJsonParse.setErrorCallback(null);
	}


	// 错误回调
	public interface IAdCallbackError {
		void onError();
	}
	// 响应UI层的方法
	public interface IAdCallback {
		void onAdReady();
		void onAdProgress(int restSeconds);
		void onAdError(String type, String arg);
		void onAdFailed();
	}
}

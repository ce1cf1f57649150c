/*
 * Reports playback quality for one player by turning player lifecycle callbacks into HTTP reports.
 * Each callback first updates a QoSMediaCollector, and some also drive a QoSTimer whose onInterval
 * callback sends periodic reports. Every report copies the collector's parameter map, adds the
 * network type, session id and tracking params, runs it through a script module, sorts the
 * returned string map and sends it to the configured server if it passes validation. The flag
 * mHasTrackStopEvent is cleared by open and prepare and set by completion and error, so only one
 * of those two sends its stop report, and release reports only if neither did.
 */
package com.garlavo.android.tracking.qos;

import android.content.Context;

import com.garlavo.android.tracking.core.NLTracking;
import com.garlavo.android.tracking.core.bean.Epg;
import com.garlavo.android.tracking.core.bean.EpgHelper;
import com.garlavo.android.tracking.core.param.NLTrackingBasicParams;
import com.garlavo.android.tracking.core.tracker.NLTrackMediaAnalytics;
import com.garlavo.android.tracking.core.tracker.NLTrackerLog;
import com.garlavo.android.tracking.js.JSTrackingEngine;
import com.garlavo.android.tracking.js.JSTrackingModule;
import com.garlavo.media.control.MediaAnalytics;
import com.garlavo.media.control.MediaControl;
import com.garlavo.media.control.MediaRequest;
import com.garlavo.media.core.DataType;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

class QosMediaTracker extends MediaAnalytics.SimpleMediaTracker implements
		NLTrackMediaAnalytics, QoSTimer.EventsListener {

	private static final String TAG = "QoS_MediaTracker";

	private static final String JS_PATH = "js/qos.js";

	private final Context mApplicationContext;

	private String mServerUrl;
	private NLTrackingBasicParams mTrackingParams;

	private JSTrackingModule mJSTrackingModule;

	private QoSTimer mQoSTimer;
	private QoSMediaCollector mMediaCollector;

	private EpgHelper mEpgHelper;

	/**
	 * The script module is loaded once here; if loading fails it stays null and all three report
	 * helpers silently send nothing for the life of this tracker.
	 */
	public QosMediaTracker(Context context, MediaControl player,
			QoSConfig config) {
		super(player);

		mApplicationContext = context;
		mServerUrl = config.getServerUrl();
		mJSTrackingModule = requireJSModule(mApplicationContext);
		mTrackingParams = getTrackingParamsInRequest(mApplicationContext,
				player, config.getTrackingBasicParams());
		mQoSTimer = new QoSTimer(this, config.getUpdateInterval());
		mMediaCollector = new QoSMediaCollector(player);

		mEpgHelper = new EpgHelper(player);

		final String LINE = "-------------------------------------------------------------------";
		NLTrackerLog.v(TAG, LINE);
		NLTrackerLog.v(TAG, "server:" + mServerUrl);
		NLTrackerLog.v(TAG, "updateInterval:" + config.getUpdateInterval());
		NLTrackerLog.v(TAG, LINE);
	}

	@Override
	public void updateMediaParams(NLTrackingBasicParams params) {
		if (mTrackingParams != null) {
			mTrackingParams.putAll(params);
		}

		if (mEpgHelper != null) {
			mEpgHelper.updateMediaParams(params);
		}
	}

	@Override
	public void stopUpdatePosition() {
		if (mQoSTimer != null) {
			mQoSTimer.release();
			mQoSTimer = null;
		}
		super.stopUpdatePosition();
	}

	@Override
	public void trackOpen() {
		// Clearing the flag lets the next completion, error or release send a stop report again.
		mHasTrackStopEvent = false;
		mMediaCollector.mediaOpened();

		if (mQoSTimer != null) {
			mQoSTimer.initState();
		}
	}

	@Override
	public void trackPrepared(long timeToStart) {
		mHasTrackStopEvent = false;
		mMediaCollector.mediaPrepared();

		if (mQoSTimer != null) {
			// The start, metadata and media reports are skipped while the timer is paused, as it
			// is after trackReset; the timer is started either way.
			if (!mQoSTimer.isPaused()) {
				HashMap<String, Object> params = mMediaCollector.getHashMap();
				HashMap<String, Object> paramsVideoStart = new HashMap<String, Object>(
						params);

				trackVideoStart(paramsVideoStart);
				trackVideoMetadata(paramsVideoStart);
				trackMediaEvent(params);
			}
			mQoSTimer.start();
		}
	}

	@Override
	public void trackCompletion() {
		if (mQoSTimer != null) {
			mQoSTimer.stop();
		}

		mMediaCollector.mediaComplete();

		if (!mHasTrackStopEvent) {
			mHasTrackStopEvent = true;

			HashMap<String, Object> params = mMediaCollector.getHashMap();
			trackMediaEvent(params);

			// also report a 100 percent event
			HashMap<String, Object> paramsPct = new HashMap<String, Object>(
					params);
			// Completion sends two reports: the collector's own, then a copy tagged as a 100
			// percent progress event.
			paramsPct.put("_mediaAction", "PCT");
			paramsPct.put("_pctValue", "100");
			trackMediaEvent(paramsPct);
		}
	}

	@Override
	public void trackReset(boolean playRestart) {
		if (mQoSTimer != null) {
			mQoSTimer.pause();
		}

		mMediaCollector.mediaReset();
	}

	@Override
	public void trackRelease(boolean playRestart) {
		if (mQoSTimer != null) {
			mQoSTimer.stop();
		}

		mMediaCollector.mediaRelease();

		// Unlike completion and error, release does not set the flag, so a release after either of
		// them sends nothing more, while a plain release reports once.
		if (!mHasTrackStopEvent) {
			// if not calling completion() or performing error before
			trackMediaEvent(mMediaCollector.getHashMap());
		}
	}

	@Override
	public void trackError(boolean forMediaPlayer) {
		if (mQoSTimer != null) {
			mQoSTimer.stop();
		}

		mMediaCollector.mediaError();

		if (!mHasTrackStopEvent) {
			mHasTrackStopEvent = true;

			trackMediaEvent(mMediaCollector.getHashMap());
		}
	}

	@Override
	public void trackBitrateSwitched(DataType.IdBitrate bitrate) {
		mMediaCollector.switchBitrate(bitrate);
	}

	@Override
	public void trackOnBufferTime(long bufferTime) {
		mMediaCollector.trackOnBufferTime(bufferTime);
	}

	@Override
	public void trackResume(boolean firstPlay) {
		super.trackResume(firstPlay);

		if (firstPlay) {
			mMediaCollector.mediaResume();
		}
	}

	@Override
	public void trackPause(boolean firstPause) {
		super.trackPause(firstPause);

		if (firstPause) {
			mMediaCollector.mediaPaused();
		}
	}

	@Override
	public void onInterval(int progress) {
		// Nothing is sent on ticks where the player is not playing.
		if (mPlayer.isPlaying()) {
			trackMediaEvent(mMediaCollector.getHashMap());
		}
	}

	private boolean mHasTrackStopEvent = false;

	/**
	 * Sends a VIDEO/START report; the category and media action keys are set to null explicitly. A
	 * null result from the script means no request, and the TreeMap orders the parameters by key
	 * before validation and sending.
	 */
	private void trackVideoStart(HashMap<String, Object> params) {
		if (mJSTrackingModule != null) {
			Map<String, Object> p = new HashMap<String, Object>(params);
			p.put("_networkType",
					QoSUtil.getNetworkType(mApplicationContext));
			p.put("_sessionID",
					QoSUtil.getSessionID(mApplicationContext, false));
			p.put("_trackType", "VIDEO");
			p.put("_trackCategory", null);
			p.put("_trackAction", "START");
			p.put("_mediaAction", null);

			mTrackingParams.merge(p);

			Map<String, String> paramsMap;
			paramsMap = mJSTrackingModule.track(p);
			if (paramsMap != null) {
				Map<String, String> sortedParamsMap = new TreeMap<String, String>(
						paramsMap);
				if (QoSUtil.QoSParamUtil.checkParamsMapValid(sortedParamsMap, p)) {
					QoSHttpConnection.connect(mServerUrl, sortedParamsMap);
				}
			}
		}
	}

	/**
	 * Same pipeline as trackVideoStart, but tagged VIDEO with category METADATA and a null track
	 * action.
	 */
	private void trackVideoMetadata(HashMap<String, Object> params) {
		if (mJSTrackingModule != null) {
			Map<String, Object> p = new HashMap<String, Object>(params);
			p.put("_networkType",
					QoSUtil.getNetworkType(mApplicationContext));
			p.put("_sessionID",
					QoSUtil.getSessionID(mApplicationContext, false));
			p.put("_trackType", "VIDEO");
			p.put("_trackCategory", "METADATA");
			p.put("_trackAction", null);
			p.put("_mediaAction", null);

			mTrackingParams.merge(p);

			Map<String, String> paramsMap;
			paramsMap = mJSTrackingModule.track(p);
			if (paramsMap != null) {
				Map<String, String> sortedParamsMap = new TreeMap<String, String>(
						paramsMap);
				if (QoSUtil.QoSParamUtil.checkParamsMapValid(sortedParamsMap, p)) {
					QoSHttpConnection.connect(mServerUrl, sortedParamsMap);
				}
			}

		}
	}

	/**
	 * Keeps the collector's own action keys, adds EPG fields after the merge so they overwrite
	 * keys of the same name, uses trackMedia rather than track, and adds the collector's CDN byte
	 * data to the script's result before sorting.
	 */
	private void trackMediaEvent(HashMap<String, Object> params) {
		if (mJSTrackingModule != null) {
			Map<String, Object> p = new HashMap<String, Object>(params);
			p.put("_networkType",
					QoSUtil.getNetworkType(mApplicationContext));
			p.put("_sessionID",
					QoSUtil.getSessionID(mApplicationContext, false));

			mTrackingParams.merge(p);

			Epg epg = mEpgHelper.getEpg();
			if (epg != null) {
				p.putAll(epg.toMap());
			}

			Map<String, String> paramsMap;
			paramsMap = mJSTrackingModule.trackMedia(p);
			if (paramsMap != null) {
				paramsMap.putAll(mMediaCollector.getCNDBytes()); // add cdn data
				Map<String, String> sortedParamsMap = new TreeMap<String, String>(
						paramsMap);
				if (QoSUtil.QoSParamUtil.checkParamsMapValid(sortedParamsMap, p)) {
					QoSHttpConnection.connect(mServerUrl, sortedParamsMap);
				}
			}

		}
	}

	/**
	 * Any exception while loading the script is printed and yields null instead of failing
	 * construction.
	 */
	private synchronized JSTrackingModule requireJSModule(Context context) {
		JSTrackingModule jsTrackingModule = null;
		try {
			jsTrackingModule = JSTrackingEngine.getInstance(context).require(
					JS_PATH);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsTrackingModule;
	}

	/**
	 * Builds a fresh params object from the config's params, then adds the stream URL and the
	 * request's own tracking params; request values are put last, so they override config values
	 * with the same key. With no media request only the config params remain.
	 */
	private static NLTrackingBasicParams getTrackingParamsInRequest(
			final Context context, final MediaControl mediaControl,
			NLTrackingBasicParams trackingParams) {
		trackingParams = new NLTrackingBasicParams(trackingParams);

		MediaRequest mediaRequest = mediaControl.getMediaRequest();
		if (mediaRequest != null) {
			trackingParams.put("_streamURL", mediaRequest.getDataSource());
			NLTrackingBasicParams trackingParamsInRequest = NLTracking
					.getInstance().getMediaTrackingParams(mediaRequest);
			if (trackingParamsInRequest != null) {
				QoSUtil.initTrackingParameters(context,
						trackingParamsInRequest);
				trackingParams.putAll(trackingParamsInRequest);
			}
		}

		return trackingParams;
	}
}

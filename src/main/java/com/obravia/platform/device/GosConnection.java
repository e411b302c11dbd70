/*
 * Manages one remote device session per instance on top of a native session object: it connects
 * over the chosen transport, opens and closes audio, video and playback streams, and forwards
 * native events and stream frames to weakly held listeners and players. InitSDK sets process-wide
 * state, loads the native layer and registers a network receiver; it must run before any instance
 * is built, because the constructor adds the instance to the shared session queue. Nearly every
 * command is queued with submit and runs on a task thread through DevApiRunnable. Results come
 * back through onEventCallback and postResult, which deliver them on the main thread. Connect
 * results drive the retry logic.
 */
package com.obravia.platform.device;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.obravia.platform.api.ConfigManager;
import com.obravia.platform.device.base.Connection;
import com.obravia.platform.device.contact.ConnType;
import com.obravia.platform.device.domain.AvFrame;
import com.obravia.platform.device.domain.DevAlarmInfo;
import com.obravia.platform.device.inter.IVideoPlay;
import com.obravia.platform.device.inter.OnDevEventCallback;
import com.obravia.platform.device.jni.DevSession;
import com.obravia.platform.device.result.ConnectResult;
import com.obravia.platform.device.result.DevResult;
import com.obravia.platform.device.result.DevResult.DevCmd;
import com.obravia.platform.device.result.GetAlarmResult;
import com.obravia.platform.device.result.SetLocalStoreCfgResult;
import com.obravia.platform.device.task.DevApiRunnable;
import com.obravia.platform.device.tutk.parser.TutkResultParser;
import com.obravia.platform.device.util.LogPrint;
import com.obravia.platform.device.util.LogUtil;
import com.obravia.platform.device.util.Util;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class GosConnection extends Connection implements DevSession.OnEventCallback, DevSession.OnStreamCallback {

  /**
   * Logging tag; the constructor appends the device ID so that log lines from different devices
   * can be told apart.
   */
  private String TAG = "DEV_CONN";
  /**
   * Timeout handed to NativeConnect for the TYPE_TUTK and TYPE_TCP branches; the P2P branch passes
   * 0 instead.
   */
  protected final int TIME_OUT = 2000;
  protected static int platformType;
  protected static int projectType;
  private static int mUserType;

  /**
   * Gates TransportProtype and, in connect, whether the P2P and TCP types may connect at all.
   */
  private static boolean isUse4_0;//是否使用GOS4.0网络架构
  private static int transportProType = 0;


  /**
   * Set by InitSDK and nulled by UnInitSDK; the receiver registration and the alarm push broadcast
   * both depend on it.
   */
  protected static Context context;
  /**
   * Every constructed connection adds itself here and release removes it; the network receiver
   * walks this queue to force each live session to reconnect.
   */
  protected static ConcurrentLinkedQueue<GosConnection> devSessionList;
  protected DevSession session;

  protected String userName;
  protected String pswWord;

  /**
   * Set once by release; after that, connect returns at once and no retry can restart the session.
   */
  protected boolean isRelease;
  protected boolean isPushEnable = true;
  protected boolean isStopAudio = true;
  /**
   * Volatile because connect sets it on the caller thread while the queued connect task clears it
   * on the task thread.
   */
  protected volatile boolean isConnecting;

  protected int CONN_RETRY_COUNT = 10;
  /**
   * Retry budget that postResult spends one unit at a time after a failed connect; a non-retry
   * connect call or a successful connect restores it to CONN_RETRY_COUNT.
   */
  protected int connRetry = CONN_RETRY_COUNT;
  /**
   * Static, so close-then-connect sequences of all devices run one at a time, never interleaved
   * across sessions.
   */
  private static Object connLock = new Object();
  private Object connWaitResultLock = new Object();
  /**
   * One-slot handoff guarded by connWaitResultLock: onEventCallback stores the latest connect
   * result here and the waiting connect task takes it and nulls it.
   */
  private ConnectResult CONN_RESULT = null;
  final int RETRY_VIDEO_COUNT = 5;
  /**
   * Remaining NativeOpenStream attempts for the current startVideo; while it is above zero,
   * onEventCallback swallows failed startVideo events, and stopVideo and release zero it to end
   * the loop early.
   */
  int retryStartVideoCount = RETRY_VIDEO_COUNT;

  /**
   * Weak references keep listeners from being pinned by this connection; entries whose referent is
   * cleared are skipped on dispatch and purged on removal.
   */
  protected ConcurrentLinkedQueue<WeakReference<OnDevEventCallback>> eventCallbacks = new ConcurrentLinkedQueue<>();
  protected ConcurrentLinkedQueue<WeakReference<IVideoPlay>> videoPlayList = new ConcurrentLinkedQueue<>();

  /**
   * Only read here to build a log line.
   */
  protected static int netType = -1;


  /**
   * Stores the configuration statics and creates the shared session queue before any instance
   * exists, then initialises the native layer before registering the receiver, so that a network
   * event never reaches an uninitialised native session.
   */
  public static void InitSDK(Context context, int platformType, int transportProType, int projectType, int mUserType, boolean isUse4_0, int initFlag) {
    GosConnection.context = context;
    GosConnection.platformType = platformType;
    GosConnection.projectType = projectType;
    GosConnection.mUserType = mUserType;
    GosConnection.isUse4_0 = isUse4_0;
    GosConnection.transportProType = transportProType;
    GosConnection.devSessionList = new ConcurrentLinkedQueue<>();

    if (LogUtil.isPrint) {
      logPrint = new LogPrint(mUserType);
    }
    DevSession.NativeInit(initFlag);
    IntentFilter mWifiFilter;
    mWifiFilter = new IntentFilter();
    mWifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    mWifiFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    GosConnection.context.registerReceiver(mReceiver, mWifiFilter);
  }


  /**
   * Picks the transport address list from the current server key and hands it to the native layer
   * with transportProType; unknown keys fall through to the last default list. Does nothing unless
   * isUse4_0 was set by InitSDK.
   */
  public static void TransportProtype() {
    if (isUse4_0) {
      LogUtil.d("DEV_JNI", "TransportProtype:" + ConfigManager.getInstance().getCurServer());
      String addrs = "";
      if (TextUtils.equals(ConfigManager.getInstance().getCurServer(), "CN_URL")) {
        addrs = "203.0.113.1:6001";
      } else if (TextUtils.equals(ConfigManager.getInstance().getCurServer(), "EN_URL")) {
        addrs = "203.0.113.2:6001";
      } else if (TextUtils.equals(ConfigManager.getInstance().getCurServer(), "TEST_URL_NET_CN")) {
        addrs = "203.0.113.1:6001";
      } else if (TextUtils.equals(ConfigManager.getInstance().getCurServer(), "HEMU_URL")) {
        addrs = "203.0.113.3:6001";
      } else if (TextUtils.equals(ConfigManager.getInstance().getCurServer(), "TRAGA_URL")) {
        addrs = "p2p-eu1.example:6001;203.0.113.4:6001;p2p-eu2.example:6001";
      } else if (TextUtils.equals(ConfigManager.getInstance().getCurServer(), "S_Bulgaria_URL")) {
        addrs = "203.0.113.5:6001";
      } else if (TextUtils.equals(ConfigManager.getInstance().getCurServer(), "S_India_URL")) {
        addrs = "p2p-in.example:6001";
      } else {
        addrs = "203.0.113.6:6001";
      }
      staticLogPrint("", "CurServer=" + ConfigManager.getInstance().getCurServer() + ",addrs=" + addrs);
      DevSession.NativeSetTransportProType(transportProType, addrs);
    }
  }


  /**
   * Unregisters the network receiver and tears down the native layer; the context is nulled last,
   * so InitSDK must run again before the receiver or alarm push can work.
   */
  public static void UnInitSDK() {
    if (mReceiver != null) {
      context.unregisterReceiver(mReceiver);
    }
    DevSession.NativeUnInit();
    context = null;
  }

  /**
   * Watches Wi-Fi state and general connectivity changes and pushes every registered session back
   * through connect.
   */
  static BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      LogUtil.e("onReceive", "NET_ACTION::" + intent.getAction());
      if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {//wifi
        Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (null != parcelableExtra) {
          NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
          String logCont = "NET_ACTION::" + intent.getAction() + "::type=" + networkInfo.getType() + "::state=" + networkInfo.getState();
          staticLogPrint("", logCont);
          NetworkInfo.State state = networkInfo.getState();
          LogUtil.e("DEV_JNI", "NETWORK_STATE_CHANGED_ACTION:" + state);
          // A Wi-Fi change to any state other than CONNECTED only marks sessions with status 11
          // and does not reconnect; a CONNECTED Wi-Fi event does nothing further here.
          if (state != NetworkInfo.State.CONNECTED) {
            for (GosConnection dev : devSessionList) {
              dev.setConnectStatus(11);
            }
            return;
          }
        }
      } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {//有网无网切换
        final ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfoTemp = manager.getActiveNetworkInfo();
        String logHead = "NET_ACTION::" + intent.getAction() + "::type=" + (mNetworkInfoTemp != null ? mNetworkInfoTemp.getType() : "null");
        staticLogPrint("", logHead);
        // Both branches mark each session with status 11 and then call connect(0); they differ
        // only in what they log. Setting the status first makes isConnected false, so connect
        // cannot return early on the already-connected check.
        if (mNetworkInfoTemp == null
                || !mNetworkInfoTemp.isConnected()
                || !mNetworkInfoTemp.isAvailable()
                || (mNetworkInfoTemp.getType() != ConnectivityManager.TYPE_WIFI && mNetworkInfoTemp.getType() != ConnectivityManager.TYPE_MOBILE)) {
          for (GosConnection dev : devSessionList) {
            dev.setConnectStatus(11);
            dev.connect(0);
          }
        } else {

          String log = "NET_STATUS::" + mNetworkInfoTemp.getType() + "::" + DevSession.severConnectStatus + "::netType=" + netType;
          LogUtil.e("DEV_JNI", log);
          staticLogPrint("", log);


          for (GosConnection dev : devSessionList) {
            String devLog = "NET_STATUS::" + dev.toString();
            LogUtil.e("DEV_JNI", devLog);
            staticLogPrint("", devLog);
            dev.setConnectStatus(11);
            dev.connect(0);
          }
        }
      }
    }
  };


  public DevSession getSession() {
    return session;
  }

  /**
   * Creates the native session with this object as both its event and stream callback, then
   * registers in devSessionList; a NullPointerException results if InitSDK has not created that
   * list.
   */
  public GosConnection(String deviceID, String userName, String pswWord, ConnType connType, boolean isPush) {
    session = new DevSession(deviceID, this, this);
    devSessionList.add(this);
    TAG += deviceID;
    CONN_TYPE = connType;
    this.deviceID = deviceID;
    this.userName = userName;
    this.pswWord = pswWord;
    this.isPushEnable = isPush;
  }

  @Override
  public void init() {
  }

  /**
   * Flags and counters are cleared before the close is queued, so a connect result arriving
   * meanwhile finds isRelease set and no retry budget left. The native close and session release
   * run on the task thread, and listener lists are cleared on the caller thread.
   */
  public void release() {
    isRelease = true;
    isPushEnable = false;
    devSessionList.remove(this);
    connRetry = 0;
    retryStartVideoCount = 0;
    submit(new DevApiRunnable(DevCmd.closeConnect) {
      public void doRequest() {
        String logCont = deviceID + "::" + "RELEASE closeConnect start";
        staticLogPrint("", logCont);
        int ret = session.NativeCloseConnect();
        session.ReleaseSession();
        logCont = deviceID + "::" + "RELEASE closeConnect end,ret=" + ret;
        staticLogPrint("", logCont);
      }
    });
    eventCallbacks.clear();
    videoPlayList.clear();
    releaseTaskThread();
  }


  /**
   * Duplicates are detected by reference identity, so adding the same listener twice keeps one
   * entry; null is ignored.
   */
  public void addOnEventCallbackListener(OnDevEventCallback onDevEventCallback) {
    boolean has = false;
    for (WeakReference<OnDevEventCallback> wr : eventCallbacks) {
      OnDevEventCallback old = wr.get();
      if (onDevEventCallback == old) {
        has = true;
        break;
      }
    }
    if (!has && onDevEventCallback != null) {
      eventCallbacks.add(new WeakReference<>(onDevEventCallback));
    }
  }

  /**
   * Besides the given listener, this also drops every entry whose referent has been garbage
   * collected.
   */
  public void removeOnEventCallbackListener(OnDevEventCallback onDevEventCallback) {
    for (WeakReference<OnDevEventCallback> wr : eventCallbacks) {
      OnDevEventCallback callback = wr.get();
      if (onDevEventCallback == callback || callback == null) {
        eventCallbacks.remove(wr);
      }
    }
  }


  @Override
  public void setConnType(ConnType type) {
    super.setConnType(type);
    LogUtil.d(TAG, "connect-setConnType,type1=" + type + ":type2=" + CONN_TYPE);
    if (type != null && type != CONN_TYPE) {
      CONN_TYPE = type;

      session.connectStatus = 11;
      for (WeakReference<OnDevEventCallback> wr : eventCallbacks) {
        OnDevEventCallback callback = wr.get();
        if (callback != null) {
          callback.onDevEvent(deviceID, new ConnectResult(0, 11, -1, CONN_TYPE.getValue(), null));
        }
      }
      connect(0);
    }
  }

  /**
   * 连接设备
   */
  @Override
  public boolean connect(int timeout) {
    return connect(timeout, false);
  }

  /**
   * Returns true in every case; the real outcome arrives later as a connect DevResult. It is a
   * no-op after release, when isConnEnable is false, or, without isUse4_0, for the P2P and TCP
   * types. A non-retry call refills connRetry before the busy check, so even a call ignored
   * because a connect is running still resets the budget.
   */
  private synchronized boolean connect(int timeout, final boolean isRetry) {
    if (isRelease || !isConnEnable || (!isUse4_0 && (CONN_TYPE == ConnType.TYPE_P2P || CONN_TYPE == ConnType.TYPE_TCP || CONN_TYPE == ConnType.TYPE_P2P_TCP))) {
      return true;
    }
    connRetry = isRetry ? connRetry : CONN_RETRY_COUNT;
    LogUtil.d(TAG, "connect-1::START CONN::" + deviceID + ",isConnecting=" + isConnecting + ",connRetry=" + connRetry + ",isRetry=" + isRetry + ",isPlatDevOnline=" + isPlatDevOnline);
    // Only one connect task may be in flight, and none starts while the platform reports the
    // device offline.
    if (isConnecting || !isPlatDevOnline) {
      return true;
    }
    LogUtil.d(TAG, "connect-2::" + deviceID + ",isConnecting=" + isConnecting + ",connRetry=" + connRetry);

    if (isConnected()) {
      connRetry = CONN_RETRY_COUNT;
      LogUtil.d(TAG, "connect-3 conn success::" + deviceID + ",isConnecting=" + isConnecting);
      return true;
    }

    // Set before submit so that calls arriving before the task runs see it busy and do not queue a
    // second connect.
    isConnecting = true;
    LogUtil.d(TAG, "connect-2-1::" + deviceID + ",isConnecting=" + isConnecting);
    submit(new DevApiRunnable(DevCmd.connect, CONN_TYPE) {
      @Override
      public void doRequest() {
        LogUtil.d(TAG, "connect-4-doRequest-##########-CONNECT START-##########-::" + deviceID);

        // Retries after a status of 1 or 11 pause for retryConnWaitTime first, so a retry loop
        // does not hammer a device that just failed.
        if (isRetry && (session.connectStatus == 1 || session.connectStatus == 11)) {
          if (retryConnWaitTime > 0) {
            SystemClock.sleep(retryConnWaitTime);
          }
        }
        boolean isWaitCallback = true;
        ConnectResult connectResult = null;
        int ret = -1;

        staticLogPrint("", deviceID + "::" + "conn will get lock");

        // Each branch closes the old native connection and clears CONN_RESULT before connecting,
        // so a result left over from the previous attempt cannot be mistaken for this attempt's
        // answer.
        synchronized (connLock) {
          LogUtil.d(TAG, "connect-4-1-doRequest::" + deviceID);
          if (connType == ConnType.TYPE_TUTK) {
            staticLogPrint("", deviceID + "::" + "TUTK conn get lock,start closeConnect");
            int closeRet = session.NativeCloseConnect();
            synchronized (connWaitResultLock) {
              CONN_RESULT = null;
            }
            staticLogPrint("", deviceID + "::" + "TUTK,end closeConnect ret=" + closeRet + ",start conn");
            // Only this branch drops the first 8 characters of the device ID before connecting; an
            // ID shorter than 8 characters throws here on the task thread.
            ret = session.NativeConnect(deviceID.substring(8), userName, pswWord, TIME_OUT, projectType, connType.getValue());
            staticLogPrint("", deviceID + "::" + "TUTK,end conn,ret=" + ret);
          } else if (connType == ConnType.TYPE_P2P || connType == ConnType.TYPE_P2P_TCP) {
            staticLogPrint("", deviceID + "::" + "P2P conn get lock,start closeConnect,connType="+connType.getValue());
            int closeRet = session.NativeCloseConnect();
            synchronized (connWaitResultLock) {
              CONN_RESULT = null;
            }
            staticLogPrint("", deviceID + "::" + "P2P,end closeConnect ret=" + -1 + ",start conn");
            ret = session.NativeConnect(deviceID, userName, pswWord, 0, projectType, connType.getValue());
            staticLogPrint("", deviceID + "::" + "P2P,end conn,ret=" + ret);
          } else if (connType == ConnType.TYPE_TCP) {
            staticLogPrint("", deviceID + "::" + "TCP conn get lock,start closeConnect");
            int closeRet = session.NativeCloseConnect();
            synchronized (connWaitResultLock) {
              CONN_RESULT = null;
            }
            staticLogPrint("", deviceID + "::" + "TCP,end closeConnect ret=" + -1 + ",start conn");
            ret = session.NativeConnect(deviceID, userName, pswWord, TIME_OUT, projectType, connType.getValue());
            staticLogPrint("", deviceID + "::" + "TCP,end conn,ret=" + ret);
          }
          LogUtil.d(TAG, "connect-4-2-::" + deviceID);
        }

        // A non-negative native return means the outcome comes asynchronously: the loop checks the
        // handoff slot once per second and stops only when a result with a status other than 11
        // arrives. Each read also empties the slot.
        if (ret >= 0) {
          while (isWaitCallback) {
            synchronized (connWaitResultLock) {
              connectResult = CONN_RESULT;
              CONN_RESULT = null;
            }
            if ((connectResult != null) && (connectResult.getConnectStatus() != 11)) {
              isWaitCallback = false;
            } else {
              SystemClock.sleep(1000);
            }
            LogUtil.d(TAG, "connect-5--CONNECT WAIT result::" + deviceID + "::isConnecting=" + isConnecting + "::isWaitCallback=" + isWaitCallback+ "::connectResult="+connectResult);
          }
          isConnecting = false;
          postResult(connectResult);
        } else {
          isConnecting = false;
          // When the native connect call fails outright, a connect result is built through the
          // parser so that listeners and the retry logic in postResult follow the same path as an
          // asynchronous failure.
          postResult(TutkResultParser.parser(0, 1, -1, connType.getValue(), null));
        }
        staticLogPrint("", deviceID + "::" + "conn release lock,ret=" + ret);
        LogUtil.d(TAG, "connect-5--CONNECT END--------------::" + deviceID + "::ret=" + ret);
      }
    });
    return true;
  }


  @Override
  public boolean onEventCallback(int eventType, int cmd, int retVal, int connType, String json) {
    DevResult devResult = TutkResultParser.parser(eventType, cmd, retVal, connType, json);

    if (devResult == null && session != null) {
      String devLog1 = deviceID + "::" + "onEventCallback,NULL=" + cmd
              + ",retVal=" + retVal + ",connType=" + connType + ",json=" + json;
      staticLogPrint("", devLog1);
      return false;
    } else {
      String devLog1 = deviceID + "::" + "onEventCallback,DevCmd=" + devResult.getDevCmd()
              + ",eventType=" + devResult.getEventType()
              + ",retVal=" + devResult.getResponseCode()
              + ",connType=" + connType;
      staticLogPrint("", devLog1);
    }

    DevCmd devCmd = devResult.getDevCmd();

    switch (devCmd) {
      // Not posted here: the connect task waiting on connWaitResultLock picks this up and calls
      // postResult itself, so listeners see each connect outcome once.
      case connect: {
        synchronized (connWaitResultLock) {
          CONN_RESULT = (ConnectResult) devResult;
        }
      }
      break;
      // Tags the alarm with this device's ID and sends an explicit broadcast to a fixed receiver
      // class in the app's own package; nothing is sent when push is disabled or the alarm is
      // empty.
      case getAlarm: {
        GetAlarmResult getAlarmResult = (GetAlarmResult) devResult;
        DevAlarmInfo alarmInfo = getAlarmResult.getDevAlarmInfo();
        if (alarmInfo != null) alarmInfo.deviceId = deviceID;
        LogUtil.d("DEV_JNI", "JAVA PUSH devId=" + deviceID + ",isPushEnable=" + isPushEnable + ",alarmInfo=" + alarmInfo);
        String devLog = "JAVA PUSH devId=" + deviceID + ",isPushEnable=" + isPushEnable + ",alarmInfo=" + alarmInfo;
        staticLogPrint("", devLog);
        if (!isPushEnable || alarmInfo == null) {
          return true;
        }
        Intent intent = new Intent();
        intent.setAction("com.goscam.pushmsg.action");
        intent.putExtra("EXTRA_PUSH_MSG", alarmInfo);
        intent.setComponent(new ComponentName(context.getPackageName(), "com.goscam.ulifeplus.receiver.UlifePushMsgBroadReceiver"));
        context.sendBroadcast(intent);
        return true;
      }
      // A failed startVideo is swallowed while the open loop still has attempts left, because that
      // loop will try again. Code -1029 instead zeroes the budget and is posted at once; for
      // example, with 3 attempts left a -1029 result ends the loop after its current attempt.
      case startVideo: {
        LogUtil.d(TAG, "START_VIDEO_2---," + deviceID + "::code=" + devResult.getResponseCode());
        if (devResult.getResponseCode() != 0) {
          if (devResult.getResponseCode() != -1029) {
            if (retryStartVideoCount > 0) {
              return true;
            }
          } else {
            retryStartVideoCount = 0;
          }
        }
      }
      break;

    }

    return postResult(devResult);
  }

  /**
   * Always returns true. Runs the delivery inline on the main thread, or posts it to handler from
   * any other thread, so listeners are always called on the main thread.
   */
  protected boolean postResult(final DevResult devResult) {

    EventCallRunnable eventCallRunnable = new EventCallRunnable(devResult) {
      @Override
      public void run() {
        if (devResult.getDevCmd() == DevCmd.connect) {

          ConnectResult cResult = (ConnectResult) devResult;
          LogUtil.d(TAG, "connect-postResult-0::" + deviceID + ",status=" + cResult.getConnectStatus() + ",type1=" + cResult.getConnType() + ",type2=" + CONN_TYPE);
          // A success reported for a connect type other than the current CONN_TYPE is downgraded
          // to status 1, so an answer from an outdated attempt does not count the session as
          // connected.
          if (cResult.getConnectStatus() == 0 && CONN_TYPE != cResult.getConnType()) {
            session.connectStatus = 1;
            cResult.setConnectStatus(1);
          } else {
            session.connectStatus = cResult.getConnectStatus();
          }
          // After a successful TYPE_TUTK connect, the client type is reported to the device with
          // arguments 0 and 1.
          if (GosConnection.this.isConnected() && CONN_TYPE == ConnType.TYPE_TUTK) {
            setClientType(0, 1);
          }
        }
        for (WeakReference<OnDevEventCallback> wr : eventCallbacks) {
          OnDevEventCallback callback = wr.get();
          if (callback != null) {
            callback.onDevEvent(deviceID, devResult);
          }
        }


        // Any connect result that leaves the session not connected starts another attempt as a
        // retry while connRetry lasts. Each retry takes one from it and may sleep
        // retryConnWaitTime first; a fresh connect() or a success restores the full count.
        if (devResult.getDevCmd() == DevCmd.connect && !isConnected() && connRetry-- > 0) {
          LogUtil.d(TAG, "conn-postResult-2::LOST start RETRY::" + deviceID + ",isConnecting=" + isConnecting);
          connect(0, true);
        }
      }
    };
    if (Util.isMainThread()) {
      eventCallRunnable.run();
    } else {
      handler.post(eventCallRunnable);
    }
    return true;
  }


  /**
   * 需要在设备联网成功后，调用此接口
   */
  @Override
  public boolean setClientType(final int device_status, final int exception_code) {
    submit(new DevApiRunnable(DevCmd.setClientType) {
      @Override
      public void doRequest() {
        session.NativeSetClientType(device_status, exception_code);
      }
    });

    return true;
  }

  /**
   * Same identity-based de-duplication as addOnEventCallbackListener; null is ignored.
   */
  private void addIVideoPlay(IVideoPlay videoPlay) {
    boolean has = false;
    for (WeakReference<IVideoPlay> wr : videoPlayList) {
      IVideoPlay iVideoPlay = wr.get();
      if (videoPlay == iVideoPlay) {
        has = true;
        break;
      }
    }
    if (!has && videoPlay != null) {
      videoPlayList.add(new WeakReference<>(videoPlay));
    }
  }

  @Override
  public void removeIVideoPlay(IVideoPlay videoPlay) {
    for (WeakReference<IVideoPlay> wr : videoPlayList) {
      IVideoPlay iVideoPlay = wr.get();
      if (videoPlay == iVideoPlay || iVideoPlay == null) {
        videoPlayList.remove(wr);
      }
    }
  }

  @Override
  public boolean startVideo(final int chn, final int streamType, final String verifyCode, final int lTimeSeconds, final int lTimeZone, final IVideoPlay videoPlay) {

    if (!isConnected() && !isStartVideo) {
      retryStartVideoCount = 0;
      onEventCallback(0, 2, -1, CONN_TYPE.getValue(), null);
      return true;
    }
    addIVideoPlay(videoPlay);
    LogUtil.d(TAG, "START_VIDEO_00---," + deviceID + "::isStartVideo=" + isStartVideo);
    if (isStartVideo) {
      retryStartVideoCount = RETRY_VIDEO_COUNT;
      return true;
    }
    isStartVideo = true;
    retryStartVideoCount = RETRY_VIDEO_COUNT;
    submit(new DevApiRunnable(DevCmd.startVideo, CONN_TYPE) {
      @Override
      public void doRequest() {
        int retVal = -1;
        LogUtil.d(TAG, "START_VIDEO_1---," + deviceID + "::retVal=" + retVal + ",retryStartVideoCount=" + retryStartVideoCount);

        // Up to RETRY_VIDEO_COUNT attempts with a 500 ms pause after each failed attempt except
        // the last: with a budget of 5 and five failures, that is 4 pauses, or 2000 ms of sleep.
        // Losing the connection ends the loop at once.
        while (retVal != 0 && retryStartVideoCount > 0) {
          retryStartVideoCount--;

          if (!isConnected()) {
            retryStartVideoCount = 0;
            break;
          }
          if (streamType == 2 && ConnType.TYPE_TCP == connType) {
            retVal = session.NativeOpenStream(chn, verifyCode, STREAM_DATA, streamType, lTimeSeconds, lTimeZone);
          } else {
            retVal = session.NativeOpenStream(chn, verifyCode, STREAM_DATA, streamType, lTimeSeconds, lTimeZone);
          }

          LogUtil.d(TAG, "START_VIDEO_2---," + deviceID + "::retVal=" + retVal + ",retryStartVideoCount=" + retryStartVideoCount);
          if (retVal != 0 && retryStartVideoCount > 0) {
            SystemClock.sleep(500);
            LogUtil.d(TAG, "START_VIDEO_---," + deviceID + "::sleep()----");
          }
        }

        isStartVideo = false;
        LogUtil.d(TAG, "START_VIDEO_3---," + deviceID + "::retVal=" + retVal + ",retryStartVideoCount=" + retryStartVideoCount);
        // On this path the budget is already zero, so the failure event passes the suppression
        // check in onEventCallback and reaches the listeners.
        if (retVal != 0) {
          onEventCallback(0, 2, -1, connType.getValue(), null);
        }
      }
    });

    return true;
  }

  @Override
  public boolean startVideo(final int chn, final String verifyCode, final int lTimeSeconds, final int lTimeZone, final IVideoPlay videoPlay) {
    // Uses stream type 2 by default; the stopVideo overload without a stream type uses the same
    // value.
    return startVideo(chn, 2, verifyCode, lTimeSeconds, lTimeZone, videoPlay);
  }

  @Override
  public boolean stopVideo(final int chn, final IVideoPlay videoPlay) {
    return stopVideo(chn, 2, videoPlay);
  }

  @Override
  public boolean stopVideo(final int chn, final int streamType, final IVideoPlay videoPlay) {

    // The player is removed first, and the stream is closed only when no players are left, so the
    // other viewers of the same stream keep receiving frames. Zeroing the budget stops any
    // startVideo loop that is still running after its current attempt.
    removeIVideoPlay(videoPlay);
    LogUtil.d("stopVideo", "stopVideo___::size=" + videoPlayList.size() + "::" + videoPlay);
    retryStartVideoCount = 0;

    if (videoPlayList.size() == 0) {
      submit(new DevApiRunnable(DevCmd.stopVideo, CONN_TYPE) {
        @Override
        public void doRequest() {
          if (streamType == 2 && ConnType.TYPE_TCP == connType) {
            session.NativeCloseStream(chn, STREAM_DATA, streamType);
          } else {
            session.NativeCloseStream(chn, STREAM_DATA, streamType);
          }
        }
      });
    }
    return true;
  }

  @Override
  public boolean startNvrVideo(final int chn, final int lTimeSeconds, final int lTimeZone, final IVideoPlay videoPlay) {
    addIVideoPlay(videoPlay);
    submit(new DevApiRunnable(DevCmd.startNvrVideo) {
      @Override
      public void doRequest() {
        session.NativeOpenStream(chn, "<STREAM_PASSWORD>", STREAM_DATA, 0, lTimeSeconds, lTimeZone);
      }
    });
    return true;
  }

  @Override
  public boolean startVideo(final int[] chn, final int lTimeSeconds, final int lTimeZone, final IVideoPlay videoPlay) {
    addIVideoPlay(videoPlay);
    submit(new DevApiRunnable(DevCmd.startVideo) {
      @Override
      public void doRequest() {
        if (chn != null) {
          for (int i = 0; i < chn.length; i++) {
            session.NativeOpenStream(chn[i], "<STREAM_PASSWORD>", STREAM_DATA, 2, lTimeSeconds, lTimeZone);
          }
        }
      }
    });
    return true;
  }

  @Override
  public boolean stopVideo(final int[] chn) {
    submit(new DevApiRunnable(DevCmd.stopVideo) {
      @Override
      public void doRequest() {
        if (chn != null) {
          for (int i = 0; i < chn.length; i++) {
            session.NativeCloseStream(chn[i], STREAM_DATA, 2);
          }
        }
      }
    });
    return true;
  }

  @Override
  public boolean stopNvrVideo(final int chn, final IVideoPlay videoPlay) {
    removeIVideoPlay(videoPlay);
    submit(new DevApiRunnable(DevCmd.stopNvrVideo) {
      @Override
      public void doRequest() {
        session.NativeCloseStream(chn, STREAM_DATA, 0);
      }
    });
    return true;
  }

  @Override
  public boolean startAudio(final int chn) {
    isStopAudio = false;
    return true;
  }

  @Override
  public boolean stopAudio(final int chn) {
    isStopAudio = true;
    return true;
  }

  @Override
  public boolean startAudio(final int chn,final String verifyCode) {
    isStopAudio = false;
    submit(new DevApiRunnable(DevCmd.startAudio) {
      @Override
      public void doRequest() {
        session.NativeOpenStream(chn, verifyCode,STREAM_DATA, 1, 0, 0);
      }
    });
    return true;
  }

  @Override
  public boolean stopAudio(final int chn,final String verifyCode) {
    isStopAudio = true;
    submit(new DevApiRunnable(DevCmd.stopAudio) {
      @Override
      public void doRequest() {
        session.NativeCloseStream(chn, STREAM_DATA, 1);
      }
    });
    return true;
  }

  @Override
  public boolean sendSpeakFile(final int chn, final String fbsFile, final int times) {
    if (!isConnected()) {
      onEventCallback(0, 10, -1, CONN_TYPE.getValue(), null);//把失败回调上去
      return true;
    }
    submit(new DevApiRunnable(DevCmd.sendSpeakFile, CONN_TYPE) {
      @Override
      public void doRequest() {
        long ret = -1;
        if (isConnected()) {
          ret = session.NativeSendTalkFile(chn, fbsFile, times);
        }
        if (ret < 0) {
          onEventCallback(0, 10, (int) ret, connType.getValue(), null);//把失败回调上去
        }
      }
    });
    return true;
  }

  @Override
  public boolean sendSpeakFile(final int chn, final String fbsFile) {
    return sendSpeakFile(chn, fbsFile, 0);
  }

  @Override
  public boolean startTalk(final int chn, final String verifyCode) {
    if (!isConnected()) {
      onEventCallback(0, 9, -1, CONN_TYPE.getValue(), null);
      return true;
    }
    submit(new DevApiRunnable(DevCmd.startTalk, CONN_TYPE) {
      @Override
      public void doRequest() {
        long ret = -1;
        if (isConnected()) {
          ret = session.NativeStartTalk(chn, verifyCode);
        }
        if (ret < 0) {
          onEventCallback(0, 9, (int) ret, connType.getValue(), null);
        }
      }
    });
    return true;
  }

  @Override
  public boolean startTalk(final int chn) {
    return startTalk(chn, "");
  }


  @Override
  public boolean sendTalkData(final int chn, final int nCodeType, final int nSample, final int nFullduplex, final byte[] buffer, final int buffer_size) {
    submit(new DevApiRunnable(DevCmd.sendTalkData) {
      @Override
      public void doRequest() {
        session.NativeSendTalkData(chn, nCodeType, nSample, nFullduplex, buffer, buffer_size);
      }
    });
    return true;
  }

  @Override
  public boolean sendTalkDataSyn(int chn, int nCodeType, int nSample, int nFullduplex, byte[] buffer, int buffer_size) {
    session.NativeSendTalkData(chn, nCodeType, nSample, nFullduplex, buffer, buffer_size);
    return true;
  }

  @Override
  public boolean stopTalk(final int chn) {
    submit(new DevApiRunnable(DevCmd.stopTalk) {
      @Override
      public void doRequest() {
        session.NativeStopTalk(chn);
      }
    });
    return true;
  }

  @Override
  public boolean isConnected() {
    return session.connectStatus == 0;
  }

  @Override
  public void setConnectStatus(int connectStatus) {
    session.connectStatus = connectStatus;
  }

  @Override
  public void onStreamCallback(int chn, byte[] data, int size) {
    AvFrame avFrame = new AvFrame();
    avFrame.channel = chn;
    avFrame.data = new byte[size];
    avFrame.dataLen = size;
    System.arraycopy(data, 0, avFrame.data, 0, size);
    for (WeakReference<IVideoPlay> wr : videoPlayList) {
      IVideoPlay videoPlay = wr.get();
      if (videoPlay != null) {
        videoPlay.onVideoStream(deviceID, avFrame);
      }
    }
  }

  @Override
  public void setPushEnable(final boolean isPush) {
    this.isPushEnable = isPush;
  }

  @Override
  public boolean startDownloadFile(final int chn, final String path, final String fileName) {
    submit(new DevApiRunnable(DevCmd.download) {
      @Override
      public void doRequest() {
        session.NativeDownloadFile(chn, path, fileName);
      }
    });
    return true;
  }

  @Override
  public boolean cancelDownloadFile(final int chn) {
    submit(new DevApiRunnable(DevCmd.cancelDownloadFile) {
      @Override
      public void doRequest() {
        session.NativeCancelDownloadFile(chn);
      }
    });
    return true;
  }

  @Override
  public boolean getStreamQuailty(final int chn) {
    submit(new DevApiRunnable(DevCmd.getStreamQuailty) {
      @Override
      public void doRequest() {
        session.NativeGetStreamQuailty(chn);
      }
    });
    return true;
  }

  @Override
  public boolean setStreamQuality(final int chn, final int quailty) {
    submit(new DevApiRunnable(DevCmd.setStreamQuality) {
      @Override
      public void doRequest() {
        session.NativeSetStreamQuailty(chn, quailty);
      }
    });
    return true;
  }

  @Override
  public boolean setLightSwitch(final int chn, final int lightSwitch) {
    submit(new DevApiRunnable(DevCmd.setLightSwitch) {
      @Override
      public void doRequest() {
        session.NativeSetLightSwitch(chn, lightSwitch);
      }
    });
    return true;
  }

  @Override
  public boolean getLightTime(final int chn) {
    submit(new DevApiRunnable(DevCmd.getLightTime) {
      @Override
      public void doRequest() {
        session.NativeGetLightTime(chn);
      }
    });
    return true;
  }

  @Override
  public boolean setLightTime(final int chn, final int levelMax, final int levelMin) {
    submit(new DevApiRunnable(DevCmd.setLightTime) {
      @Override
      public void doRequest() {
        session.NativeSetLightTime(chn, levelMax, levelMin);
      }
    });
    return true;
  }

  @Override
  public boolean devReset(final int chn) {
    submit(new DevApiRunnable(DevCmd.devReset) {
      @Override
      public void doRequest() {
        session.NativeDevReset(chn);
      }
    });
    return true;
  }

  @Override
  public boolean getDevChnNum() {
    submit(new DevApiRunnable(DevCmd.getDevChnNum) {
      @Override
      public void doRequest() {
        session.NativeGetDevChnNum();
      }
    });
    return true;
  }

  @Override
  public int createDevChn(final int num) {
    submit(new DevApiRunnable(DevCmd.createDevChn) {
      public void doRequest() {
        int ret = session.NativeCreateDevChn(num);
        DevResult devResult = new DevResult(0, DevCmd.createDevChn, 0, ret, null);
        postResult(devResult);
      }
    });
    return 0;
  }

  @Override
  public boolean startRecPlay(final String recFileName, final IVideoPlay videoPlay) {
    if (TextUtils.isEmpty(recFileName)) {
      return false;
    }
    addIVideoPlay(videoPlay);
    submit(new DevApiRunnable(DevCmd.startRecPlay) {
      public void doRequest() {
        int ret = session.NativeRecStreamPlay(recFileName, recFileName.length());
        DevResult devResult = new DevResult(0, DevCmd.startRecPlay, 0, ret, null);
        postResult(devResult);
      }
    });
    return true;
  }

  @Override
  public boolean recStreamCtrl(final int chn, final int ctrType, final int data) {
    submit(new DevApiRunnable(DevCmd.recStreamCtrl) {
      @Override
      public void doRequest() {
        session.NativeRecStreamCtrl(chn, ctrType, data);
      }
    });
    return true;
  }

  @Override
  public boolean getNvrRecFile(final int chn, final int type, final String startTime, final String endTime) {
    submit(new DevApiRunnable(DevCmd.getNvrRecFile) {
      @Override
      public void doRequest() {
        int startYear = Integer.parseInt(startTime.substring(0, 4));
        int startMon = Integer.parseInt(startTime.substring(4, 6));
        int startDay = Integer.parseInt(startTime.substring(6, 8));
        int startHour = Integer.parseInt(startTime.substring(8, 10));
        int startMin = Integer.parseInt(startTime.substring(10, 12));
        int startSec = Integer.parseInt(startTime.substring(12, 14));

        int endYear = Integer.parseInt(endTime.substring(0, 4));
        int endMon = Integer.parseInt(endTime.substring(4, 6));
        int endDay = Integer.parseInt(endTime.substring(6, 8));
        int endHour = Integer.parseInt(endTime.substring(8, 10));
        int endMin = Integer.parseInt(endTime.substring(10, 12));
        int endSec = Integer.parseInt(endTime.substring(12, 14));
        session.NativeGetNvrRecFile(chn, type, startYear, startMon, startDay, startHour, startMin, startSec,
                endYear, endMon, endDay, endHour, endMin, endSec);
      }
    });
    return true;
  }

  @Override
  public boolean setLocalStoreCfg(final int action, final int nPort, final int nConType, final int nDurationTime, final String strSubDevId, final String password) {
    if (!isConnected()) {
      SetLocalStoreCfgResult.Response response = new SetLocalStoreCfgResult.Response();
      response.c_type = nConType;
      response.utctime = 0;
      Gson gson = new Gson();
      String jsonStr = gson.toJson(response);
      onEventCallback(0, 135, -1, CONN_TYPE.getValue(), jsonStr);
      return true;
    }
    submit(new DevApiRunnable(DevCmd.setLocalStoreCfg, CONN_TYPE) {
      @Override
      public void doRequest() {
        int ret = -1;
        if (isConnected()) {
          ret = session.NativeSetLocalStoreCfg(action, nPort, nConType, nDurationTime, strSubDevId, password);
        }
        if (ret < 0) {
          SetLocalStoreCfgResult.Response response = new SetLocalStoreCfgResult.Response();
          response.c_type = nConType;
          response.utctime = 0;
          Gson gson = new Gson();
          String jsonStr = gson.toJson(response);
          onEventCallback(0, 135, ret, connType.getValue(), jsonStr);
        }
      }
    });
    return true;
  }

  @Override
  public boolean setLocalStoreCfg(final int action, final int nPort, final int nConType, final int nDurationTime, final String strSubDevId) {
    return setLocalStoreCfg(action, nPort, nConType, nDurationTime, strSubDevId, "");
  }

  @Override
  public boolean setLocalStoreStop(final int chn) {
    submit(new DevApiRunnable(DevCmd.setLocalStoreStop) {
      @Override
      public void doRequest() {
        session.NativeSetLocalStoreStop(chn);
      }
    });
    return true;
  }

  @Override
  public boolean pasueRecvStream(final int chn, final boolean isPause) {
    session.NativePasueRecvStream(chn, isPause ? 1 : 0);
    return true;
  }

  @Override
  public boolean getRecDayList(final int startUtcTime, final int endUtcTime) {
    if (!isConnected()) {
      onEventCallback(0, 139, -1, CONN_TYPE.getValue(), null);
      return true;
    }
    submit(new DevApiRunnable(DevCmd.getRecDayList, CONN_TYPE) {
      @Override
      public void doRequest() {
        long ret = -1;
        if (isConnected()) {
          ret = session.NativeGetRecDayList(startUtcTime, endUtcTime);
        }
        if (ret < 0) {
          onEventCallback(0, 139, (int) ret, connType.getValue(), null);
        }
      }
    });
    return true;
  }

  @Override
  public boolean getRecDayEventList(final int chn, final int startUtcTime, final int endUtcTime) {
    if (!isConnected()) {
      onEventCallback(0, 140, -1, CONN_TYPE.getValue(), null);
      return true;
    }
    submit(new DevApiRunnable(DevCmd.getRecDayEventList, CONN_TYPE) {
      @Override
      public void doRequest() {
        long ret = -1;
        if (isConnected()) {
          ret = session.NativeGetRecDayEventList(chn, startUtcTime, endUtcTime);
        }
        if (ret < 0) {
          onEventCallback(0, 140, (int) ret, connType.getValue(), null);
        }
      }
    });
    return true;
  }

  @Override
  public boolean getRecDayEventRefresh(final int chn, final int utcTime, final int dir, final int EventNum) {
    if (!isConnected()) {
      onEventCallback(0, 141, -1, CONN_TYPE.getValue(), null);
      return true;
    }
    submit(new DevApiRunnable(DevCmd.getRecDayEventRefresh, CONN_TYPE) {
      @Override
      public void doRequest() {
        long ret = -1;
        if (isConnected()) {
          ret = session.NativeGetRecDayEventRefresh(chn, utcTime, dir, EventNum);
        }
        if (ret < 0) {
          onEventCallback(0, 141, (int) ret, connType.getValue(), null);
        }
      }
    });
    return true;
  }

  @Override
  public boolean openRecJpeg(final int utcTime, final String verifyCode, final int width, final int height, final IVideoPlay videoPlay) {
    addIVideoPlay(videoPlay);
    submit(new DevApiRunnable(DevCmd.openRecJpeg) {
      @Override
      public void doRequest() {
        if (isConnected()) {
          session.NativeOpenRecJpeg(utcTime, verifyCode, STREAM_DATA, 5, width, height);
        }
      }
    });
    return true;
  }

  @Override
  public boolean closeRecJpeg(final int utcTime, final IVideoPlay videoPlay) {
    removeIVideoPlay(videoPlay);
    submit(new DevApiRunnable(DevCmd.closeRecJpeg) {
      @Override
      public void doRequest() {
        if (isConnected()) {
          session.NativeCloseRecJpeg(utcTime, STREAM_DATA, 5);
        }
      }
    });
    return true;
  }

  @Override
  public boolean getRecJpeg(final int chn, final int[] utcTimes, final int size) {
    if (!isConnected()) {
      onEventCallback(0, 142, -1, CONN_TYPE.getValue(), null);
      return true;
    }
    submit(new DevApiRunnable(DevCmd.getRecJpeg, CONN_TYPE) {
      @Override
      public void doRequest() {
        long ret = -1;
        if (isConnected()) {
          ret = session.NativeGetRecJpeg(chn, utcTimes, size);
        }
        if (ret < 0) {
          onEventCallback(0, 142, (int) ret, connType.getValue(), null);
        }
      }
    });
    return true;
  }


}

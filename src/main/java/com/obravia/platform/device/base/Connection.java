/*
 * Base class for one device connection. It owns a worker thread that runs queued DevApiRunnable
 * tasks one at a time, first in, first out, and it declares the full abstract command set that
 * each transport subclass must implement. Subclasses queue work through submit, which wakes the
 * worker through the thread's monitor. releaseTaskThread stops new work; the worker then drains
 * what is still queued, clears this connection's handler and exits. The setters only store flags
 * and timings, which this class never reads, for subclasses to act on.
 */
package com.obravia.platform.device.base;

import android.os.Handler;
import android.os.Looper;

import com.obravia.platform.api.domain.DetectionArea;
import com.obravia.platform.device.contact.ConnType;
import com.obravia.platform.device.domain.AutoFeedPlan;
import com.obravia.platform.device.domain.DevTimeInfo;
import com.obravia.platform.device.domain.HumInfo;
import com.obravia.platform.device.domain.TempInfo;
import com.obravia.platform.device.domain.WbgtInfo;
import com.obravia.platform.device.inter.IVideoPlay;
import com.obravia.platform.device.inter.OnDevEventCallback;
import com.obravia.platform.device.manager.ThreadManager;
import com.obravia.platform.device.result.DevResult;
import com.obravia.platform.device.task.DevApiRunnable;
import com.obravia.platform.device.util.LogPrint;
import com.obravia.platform.device.util.LogUtil;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The thread starts in the constructor, so every subclass instance has a live worker from
 * creation. Only releaseTaskThread lets that worker end.
 */
public abstract class Connection implements Runnable{
    /**
     * Posts to the main thread. Each connection has its own, so clearing it touches no other
     * connection's callbacks.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());    
    /**
     * Worker thread that runs queued tasks. Its object is also the monitor that submit and run
     * share: the poll-then-wait in run and the add-then-notify in submit both happen under it, so
     * a task added between the poll and the wait cannot be missed.
     */
    private Thread thread;
    /**
     * Static, so one sink is shared by every connection. While it is null, staticLogPrint discards
     * all messages.
     */
    protected static LogPrint logPrint = null;
    /**
     * Command of the task now running, or null when idle or between tasks. It is used only to
     * build log lines.
     */
    private DevResult.DevCmd currRunCmd;
    /**
     * Stored by setPlatDevOnline. This class never reads it.
     */
    protected boolean isPlatDevOnline;
    protected int STREAM_DATA = 0;
    protected int REC_DATA = 1;
    protected String deviceID;
    protected ConnType CONN_TYPE = ConnType.TYPE_TUTK;
    protected ThreadManager.ThreadPoolProxy manager = ThreadManager.getLongPool();
    /**
     * FIFO of pending tasks. Adds and polls happen under the thread monitor, but run reads size()
     * outside it, which this concurrent queue permits. For this queue size() walks the whole list.
     */
    protected ConcurrentLinkedQueue<DevApiRunnable> devTasks = new ConcurrentLinkedQueue<>();
    protected boolean isStartVideo;
    /**
     * Default value, changed by setRetryConnWaitTime. This class never reads it.
     */
    protected long retryConnWaitTime = 2000;
    /**
     * Defaults to true and is changed by setConnectEnable. This class never reads it.
     */
    protected boolean isConnEnable = true;
    /**
     * True while tasks are accepted. Once releaseTaskThread sets it to false, submit queues
     * nothing more, and the run loop exits as soon as the queue is empty.
     */
    protected boolean isThreadStart = true;

    /**
     * Field initializers have already run when thread.start() is called, so the queue exists
     * before the worker polls it. The worker finds the queue empty and waits until a task is
     * submitted.
     */
    public Connection() {
        thread = new Thread(this);
        thread.start();
    }


    public void setPlatDevOnline(boolean platDevOnline) {
        isPlatDevOnline = platDevOnline;
    }

    public void setRetryConnWaitTime(long retryConnWaitTime) {
        this.retryConnWaitTime = retryConnWaitTime;
    }

    public void setConnectEnable(boolean connEnable) {
        isConnEnable = connEnable;
    }


    public String getDeviceID() {
        return deviceID;
    }

    public void setConnType(ConnType type){
        
    }


    /**
     * Queues a task for the worker and returns without waiting for it to run. Tasks run in the
     * order their submit calls took the monitor.
     */
    protected void submit(DevApiRunnable task) {
        staticLogPrint("",deviceID+"::"+"addcmd start,cmd:"+task.cmd+",currCmd="+currRunCmd+"::----:all task:"+devTasks+";conn="+this);
        // After release no task is queued. The rejected task never runs, and the interrupt only
        // cuts short any wait the worker is in, so it can recheck its loop condition.
        if(!isThreadStart){
            thread.interrupt();
            LogUtil.d("conn","isThreadStart="+isThreadStart+";--addCmd="+task.cmd+",currCmd="+currRunCmd+"::---------:all task:"+devTasks+"::"+deviceID);
            return;
        }
        LogUtil.d("conn","--addCmd="+task.cmd+" will get thread lock,currCmd="+currRunCmd+"::---------:all task:"+devTasks+"::"+deviceID);
        synchronized (thread) {
            LogUtil.d("conn","--addCmd="+task.cmd+",currCmd="+currRunCmd+"::---------:all task:"+devTasks+"::"+deviceID);
            LogUtil.d("conn","--addCmd***ADD="+task.cmd+",currCmd="+currRunCmd+"::---------:all task:"+devTasks+"::"+deviceID);
            // The add happens while the monitor is held. This is what keeps a worker that has just
            // polled an empty queue from reaching wait after this notify has already fired.
            devTasks.add(task);
            staticLogPrint("",deviceID+"::"+"addcmd end,cmd:"+task.cmd+",currCmd="+currRunCmd+"::----:all task:"+devTasks);
            // Wakes a worker blocked in wait(5000) at once. Without it, the new task could sit for
            // up to five seconds before the timeout ends the wait.
            thread.notifyAll();
            LogUtil.d("conn","--addCmd***NOTIFYALL="+task.cmd+",currCmd="+currRunCmd+"::---------:all task:"+devTasks+"::"+deviceID);
        }
        
    }

    /**
     * Stops intake. The interrupt wakes a waiting worker straight away instead of after the
     * five-second timeout. If a task is running at that moment, the interrupt status is set and
     * that task may observe it. Tasks already queued still run. For example, with two tasks
     * pending, the loop keeps going until both are done and size() is 0, and only then exits.
     * Nothing in this class calls this method, so a subclass must call it for the worker ever to
     * stop.
     */
    protected void releaseTaskThread(){
        isThreadStart = false;
        if(thread != null)
            thread.interrupt();
    }

    @Override
    public void run() {
        
        // The loop continues while tasks remain, even after release, so queued work is drained
        // before exit. While the connection is running and the queue is empty, the worker wakes
        // every five seconds, logs a line and checks again.
        while(isThreadStart || devTasks.size()>0){
            DevApiRunnable apiRunnable;
            synchronized (thread){
                // Polling under the monitor pairs with the locked add in submit. When the poll
                // returns null, the wait releases the monitor so submit can get in.
                apiRunnable = devTasks.poll();
                if(apiRunnable == null){
                    try {
                        // An interrupt from submit or releaseTaskThread ends the wait through the
                        // exception, which is swallowed. Throwing it clears the interrupt status,
                        // and continue then leaves the synchronized block and rechecks the loop
                        // condition.
                        thread.wait(5000);
                    } catch (InterruptedException e) {
                    }
                    LogUtil.d("wait_conn","----run wait::currRunCmd="+currRunCmd+"::"+devTasks+"::"+deviceID);
                    continue;
                }
                // Set under the monitor, so the log lines in submit see the command that was just
                // taken.
                currRunCmd = apiRunnable.cmd;
            }
            if(apiRunnable != null) {
                LogUtil.d("conn","----run::" + apiRunnable.cmd+"::"+deviceID);
                staticLogPrint("",deviceID+"::"+"run START,cmd:"+apiRunnable.cmd+"::----:all task:"+devTasks+",thread="+Thread.currentThread().getId());
                // The task runs outside the monitor, so submit is never blocked while a command
                // executes. Tasks still run one at a time, in submit order, on this single thread.
                // A runtime exception thrown by a task is logged and the worker goes on with the
                // next task.
                try {
                    apiRunnable.run();
                } catch (RuntimeException e) {
                    LogUtil.e("conn", "----run failed::" + apiRunnable.cmd + "::" + e + "::" + deviceID);
                }
                staticLogPrint("",deviceID+"::"+"run END,cmd:"+apiRunnable.cmd+"::----:all task:"+devTasks);
                // Cleared after every task, including one that failed, so the logs show the worker
                // as idle between commands.
                currRunCmd = null;
                LogUtil.d("conn","----run::"+apiRunnable.cmd + " is empty....::"+deviceID);
            }
        }
        // The handler belongs to this connection, so this clears only its own callbacks and
        // messages.
        handler.removeCallbacksAndMessages(null);
        LogUtil.d("conn",deviceID+",thread exit...");
        staticLogPrint("",deviceID+"::"+"thread exit.........::----:all task:"+devTasks);
    }

    /**
     * The tag argument is not used; only msg goes to the shared sink. Because the method is
     * static, any connection, or code without a connection, can log through it.
     */
    public static void staticLogPrint(String tag,String msg){
        if(logPrint != null)
            logPrint.printLog(msg);
    }
    /**
     * Each abstract command returns a boolean. This class never interprets those results, so their
     * meaning is set by each subclass. Adding a method here forces every concrete subclass to
     * implement it.
     */
    public abstract boolean getDevNightSwitch(int chn);

    public abstract boolean setDevNightSwitch(int chn, int mode, int brightness);

    public abstract void init();

    /**
     * Takes a timeout for the attempt. This class neither calls connect nor uses retryConnWaitTime
     * or isConnEnable around it; any retry policy belongs to the subclass.
     */
    public abstract boolean connect(int timeOut);

    public abstract boolean isConnected();

    public abstract void setConnectStatus(int status);

    /**
     * The add and remove methods form a pair. Removing a listener that was never added is left to
     * each implementation.
     */
    public abstract void addOnEventCallbackListener(OnDevEventCallback callback);

    public abstract void removeOnEventCallbackListener(OnDevEventCallback callback);

    /**
     * Abstract and separate from releaseTaskThread. Only the latter ends the worker loop, so an
     * implementation that never calls it leaves the thread waiting in five-second rounds.
     */
    public abstract void release();

    public abstract boolean ptz(int ptzType, int speed);

    public abstract boolean getDevChnNum();

    public abstract int createDevChn(int chn);




    public abstract boolean pairIotStrobeSiren(int chn, int condition);

    public abstract boolean getIotStrobeSirenState(int chn);

    public abstract boolean setIotStrobeSirenState(int chn, int state);

    public abstract boolean stopIotStrobeSiren(int chn);

    public abstract boolean setDevMicSwitch(int chn, int switchStatus);

    public abstract boolean setDevLedSwitch(int chn, int switchStatus);

    /**
     * Takes the same parameters as sendTalkDataSyn; the two differ only by name. Callers choose
     * between them by name.
     */
    public abstract boolean sendTalkData(int dataType, int chn,int aSeq,int index, byte[] data, int len);


    public abstract boolean getDevRing(int chn);

    public abstract boolean setDevRing(int chn, int ringId);
    
    public abstract boolean getDevInfo(int chn);

    public abstract boolean setDevRecord(int chn, int status);

    public abstract boolean getDevSdInfo(int chn);

    public abstract boolean formatDevSdCard(int chn);

    /**
     * An overload with an extra formatType. Whether the one-argument version delegates to it is up
     * to the subclass.
     */
    public abstract boolean formatDevSdCard(int chn, int formatType);

    public abstract boolean devReset(int chn);

    public abstract boolean getDevTimeInfo(int chn);

    public abstract boolean resetDevTime(int chn, long extraData, DevTimeInfo devTimeInfo);

    public abstract boolean getDevParamInfo(int chn);

    public abstract boolean getDevWifiList(int chn);

    public abstract boolean setDevWifiInfo(int chn, String ssid, String wifiPwd, int wifiType, int wifiSecurity);

    public abstract boolean getDevWifiInfo(int chn);

    public abstract boolean getLightTimeInfo(int chn);

    public abstract boolean setLightTimeInfo(int chn, int enableTimer, int offHour, int offMin, int onDuration, boolean[] dispatchTime);

    public abstract boolean keepAlive(int chn);

    public abstract boolean getLightTime(int chn);

    public abstract boolean setLightTime(int chn, int startTime, int duration);

    public abstract boolean getPushAlarmInterval(int chn);

    public abstract boolean setPushAlarmInterval(int chn, int type);

    public abstract boolean setLightSwitch(int chn, int open);

    public abstract boolean getTlightSwitch(int chn);

    public abstract boolean setTlightSwitch(int chn, int open);

    public abstract boolean getTlightTime(int chn);

    public abstract boolean setTlightTime(int chn, int offHour);

    public abstract boolean getTlightStatus(int chn);

    public abstract boolean setSoundLightAlarm(int chn, int enable, int time, int lightEnable);

    public abstract boolean getSoundLightAlarm(int chn);

    public abstract boolean recStreamCtrl(int channelProductId, int aChnId, int action);

    /**
     * Same parameter list as sendTalkData; the split between the two is defined only by the
     * subclass.
     */
    public abstract boolean sendTalkDataSyn(int dataType, int chn, int aSeq, int index, byte[] data, int len);

    public abstract boolean startNvrVideo(int iotId, int cameraNum, int qualityType, IVideoPlay iVideoPlay);

    /**
     * startVideo has four overloads: by product id and uid, by an array of ids, and by a
     * port-and-key form. Java picks one by argument types at compile time, so changing a signature
     * can silently redirect existing calls.
     */
    public abstract boolean startVideo(int channelProductId, String uid, int channelNum, int qualityType, IVideoPlay iVideoPlay);

    public abstract boolean startVideo(int[] channelProductIds, int channelNum, int qualityType, IVideoPlay iVideoPlay);

    public abstract boolean stopNvrVideo(int iCameraNum, IVideoPlay iVideoPlay);

    /**
     * The stopVideo overloads mirror the startVideo forms: one id with a channel, one id alone, or
     * an array of ids. Only the first two take the IVideoPlay that was passed to start.
     */
    public abstract boolean stopVideo(int channelProductId, int channelNum, IVideoPlay iVideoPlay);

    public abstract boolean stopVideo(int channelProductId, IVideoPlay iVideoPlay);

    public abstract boolean stopVideo(int[] channelProductIds);

    /**
     * Returns void, unlike the commands around it, so the caller gets no status for it.
     */
    public abstract void removeIVideoPlay(IVideoPlay iVideoPlay);

    public abstract boolean getRefreshOldestTime(int iotId, int recordType, String startTime);

    /**
     * An overload without startTime. How it relates to the three-argument form is left to the
     * subclass.
     */
    public abstract boolean getRefreshOldestTime(int iotId, int recordType);


    public abstract boolean getRefreshRecordList(int iotId, int recordType, String endTime, String alarmType);

    public abstract boolean getRefreshAlarmRecordList(int iotId, int recordType, String endTime, String alarmType);

    public abstract boolean getRefreshRecordList(int iotId, int recordType, String endTime);

    public abstract boolean getRefreshAlarmRecordList(int iotId, int recordType, String endTime);

    public abstract boolean getAllRecordList(int recordType, int chn, String startTime, String endTime);

    public abstract boolean getAllAlarmList(int recordType, int chn, String startTime, String endTime);

    public abstract boolean getAllRecordList(int recordType, int chn, String startTime, String endTime, String fileType);

    public abstract boolean getAllAlarmList(int recordType, int chn, String startTime, String endTime, String fileType);

    public abstract boolean getFileForMonth(int recordType, int chn, String month);

    /**
     * The six-argument overload adds sortType, maxFileName and maxFileCount to the three-argument
     * day query.
     */
    public abstract boolean getFileForDay(int recordType, int chn, String day, int sortType, String maxFileName, int maxFileCount);

    public abstract boolean getFileForDay(int recordType, int chn, String day);

    public abstract boolean getFileForMonth(int recordType, int chn);


    /**
     * Starts a download under a caller-chosen taskId. cancelDownloadFile takes that same id, so
     * ids should stay unique while their downloads are active.
     */
    public abstract boolean startDownloadFile(int taskId, String savePath, String fileName);

    public abstract boolean cancelDownloadFile(int taskId);

    public abstract boolean deleteFileFromDev(int recordType, String filePath);

    /**
     * Batch form of the single-path delete. It takes a list of keys instead of one file path.
     */
    public abstract boolean deleteFileFromDev(int recordType, List<String> keys);

    /**
     * openRecJpeg and closeRecJpeg form a pair that share chn and the IVideoPlay sink.
     */
    public abstract boolean openRecJpeg(int chn, String filePath, int pos, int aOnlyFlag, IVideoPlay iVideoPlay);

    public abstract boolean closeRecJpeg(int chn, IVideoPlay iVideoPlay);

    public abstract boolean startRecPlay(String filePath, IVideoPlay iVideoPlay);

    public abstract boolean getRecJpeg(int chn, int[] dataInfo, int previewWidth);

    public abstract boolean startTalk(int chn);

    public abstract boolean sendSpeakFile(int deviceChn, String fileUrl);

    public abstract boolean sendSpeakFile(int deviceChn, String fileUrl, int chnMode);

    /**
     * The parameter is named deviceId, although startTalk takes chn or iotId.
     */
    public abstract boolean stopTalk(int deviceId);

    public abstract boolean startVideo(int chn, int pcPort, String pcChn, int pcKey, int qualityType, IVideoPlay videoPlay);

    public abstract boolean pasueRecvStream(int chn, boolean status);

    public abstract boolean startAudio(int chn);

    public abstract boolean stopAudio(int chn);

    public abstract boolean setVoiceOperatedSwitch(int enable, int time);

    /**
     * Although deprecated, it is still abstract, so every concrete subclass must still implement
     * it.
     */
    @Deprecated
    public abstract boolean getVoiceOperatedSwitch(int deviceId);

    public abstract boolean getDevWbgt(int type);

    public abstract boolean setDevWbgt(int chn, int enable, double min, double max);

    public abstract boolean setAutoFeedPlan(int eventType, List<AutoFeedPlan> plans);

    public abstract boolean getAutoFeedPlan(int eventType);

    public abstract boolean setManualFeed(int num, int alarmPlanCode);

    public abstract boolean getManualFeed(int chn);

    public abstract boolean getSocketStatus(int chn);

    /**
     * Deprecated but abstract, so it is still required of every subclass.
     */
    @Deprecated
    public abstract boolean getFeedRemain(int chn);

    public abstract boolean getHumidity();

    public abstract boolean setHumidity(int chn, int enable, int unit, double low, double high);

    public abstract boolean getStillCamTime(int chn);

    public abstract boolean setStillCamTime(int chn, int time);

    public abstract boolean setAudioDetect(int chn, int enable);

    public abstract boolean setAudioDetect(int chn, int enable, int sensitivity);

    public abstract boolean getAudioDetect(int chn);

    public abstract boolean getMotionDetect(int chn);

    /**
     * setMotionDetect has three overloads, with two, seven and eight parameters. The
     * eight-parameter one starts with alarmPlanCode, not chn. They are resolved by argument count
     * and types.
     */
    public abstract boolean setMotionDetect(int chn, int detectSwitch);

    public abstract boolean setPrepareNewIotSensor(int chn);

    public abstract boolean getIotSensorState(int chn, int condition, String sensors);

    public abstract boolean setIotSensorState(int chn, int condition, String sensorId, int status, int sensorType);

    public abstract boolean stopIotSensorAlarm(int chn, String sensorId, int sensorType);

    public abstract boolean setCheckNewIotSensor(int chn);

    public abstract boolean deleteIotSensor(int chn, String camParentNodeId);

    public abstract boolean iotGetTimeingTotal(int chn, int camStatus);

    public abstract boolean iotSetSwitch(int chn, int camStatus, int unUseParam2);

    public abstract boolean iotGetState(int chn, int condition);

    public abstract boolean iotDelCountdown(int chn, int condition);

    public abstract boolean iotGetCountdown(int chn, int condition);

    public abstract boolean iotValidTimeing(int chn, int condition, int openTime, int closeTime);

    public abstract boolean iotSetTimeing(int chn, int unUseParam, int camStatus, int unUseParam2, int unUseParam3, List<Integer> unUseParam4);

    public abstract boolean iotSetCountDown(int chn, int condition, int cmd, int status);

    public abstract boolean setAutoUpgrade(int openSwitch, int needAutoUpgradeOldVersion);

    public abstract boolean getAutoUpgrade(int channelProductId);

    public abstract boolean iotDelTimeing(int chn, int condition, int camStatus);

    public abstract boolean iotGetTimeing(int chn, int condition, int camStatus);

    public abstract boolean getPirDetect(int chn);

    public abstract boolean setPirDetect(int chn, int enable, int interval);

    public abstract boolean getChannelPirdetect(int chn);

    public abstract boolean setChannelPirdetect(int chn, int channel, int enable, int sensitivity, int interval);

    public abstract boolean getSpeakerVolume(int chn);

    public abstract boolean setSpeakerVolume(int chn, int volume);

    public abstract boolean getBatteryLevel(int cameraNum);

    public abstract boolean getTempHumWbgt(int enable);

    public abstract boolean setTempHumWbgt(int cmd, TempInfo tempInfo, HumInfo humInfo, WbgtInfo wbgtInfo);

    public abstract boolean startDevRing(int chn, int ringId);

    public abstract boolean stopDevRing(int chn);

    public abstract boolean getDevSwitch(int chn);

    public abstract boolean setDevSwitch(int chn, int status);

    public abstract boolean getSnapDistance(int chn);

    public abstract boolean setDevTemperature(int chn, int enable, int unit, double low, double high);

    public abstract boolean getDevTemperature(int chn);

    public abstract boolean setGatewayVolume(int chnProductId, int level);

    public abstract boolean getGatewayVolume(int chnProductId);

    public abstract boolean setCryAlarmInfo(int chnProductId, int eventPlanCode);

    public abstract boolean getCryAlarmInfo(int chnProductId);

    /**
     * These overloads take an iotId and a lanPwd string instead of a channel. They sit beside
     * startAudio(int), stopAudio(int) and startTalk(int) and are told apart by the extra String
     * parameter.
     */
    public abstract boolean startAudio(int iotId, String lanPwd);

    public abstract boolean stopAudio(int iotId, String lanPwd);

    public abstract boolean startTalk(int iotId, String lanPwd);

    /**
     * The seven-parameter motion overload takes weekday flags and a list of strings, alongside the
     * start and end hours.
     */
    public abstract boolean setMotionDetect(int chn, int detectSwitch, int sensitivity, int aStartHour, int aEndHour, boolean[] aWeekArr, List<String> aHotLockList);

    public abstract boolean setPirDetect(int chn, int sensitivity);

    public abstract boolean setPushMessagesParams(int chn, int type, int param1, int param2, int param3, int param4, int param5, int param6);

    public abstract boolean getPushMessagesParams(int chn);

    public abstract boolean setClientType(int pushClientNum, int participantType);

    public abstract boolean setProjectionLight(int chn, int alarmMsgType);

    public abstract boolean getNetlinkSignal(int cameraNum);

    public abstract boolean getUpgradeInfo(int iotId, int unUseParam1, String curSysVersion, String curFwVersion, String newSysVersion, int sysSize);

    public abstract boolean setUpdate(int iotId, String newSysVersion, int size);

    public abstract boolean getUpgradeStatus(int iotId);

    public abstract boolean cancelUpdate(int iotId, String unUseParam1, int unUseParam2);

    public abstract boolean getDoorbellBellsParam(int iotId);

    public abstract boolean checkDoorCamStatus(int iotId);

    public abstract boolean setDoorbellRingRemind(int iotId, int enable);

    public abstract boolean setDoorbellDells(int iotId, int bellingTime, int bellingVoiceId);

    public abstract boolean setDoorbellPir(int iotId, int enable);

    public abstract boolean setDoorbellPirSensitivity(int iotId, int sensitivity);

    public abstract boolean setDoorbellPirRecderuration(int iotId, int duration);

    public abstract boolean setDoorbellPirRecblank(int iotId, int blank);

    public abstract boolean setDoorbellLedRemind(int iotId, int enable);

    public abstract boolean setDoorbellRemoveAlarm(int iotId, int enable);

    public abstract boolean setDoorbellVolume(int iotId, int voice);

    public abstract boolean setDoorbellLed(int iotId, int enable);

    public abstract boolean setDoorbellLowPower(int iotId, int enable);

    public abstract boolean setDoorbellBandwidth(int gatewayProductId, int width);

    public abstract boolean iotSetReset(int gatewayProductId, int attDataDeviceId);

    public abstract boolean addSubDeviceSuccessfulMsg(int channelProductId);

    public abstract boolean deleteSubDeviceSuccessfulMsg(int subDeviceProductId);

    public abstract boolean getSubDeviceInfo(int productId);

    public abstract boolean setDeleteAllSensor(int productId);

    public abstract boolean addNewIotSensor(int channelProductId, String sensorId, int addMode);

    public abstract boolean setHumanTracking(int chn, int on);

    public abstract boolean getHumanTracking(int chn);

    public abstract boolean getCameraSigno(int iotId);

    public abstract boolean setVideoMode(int enable, int mode);

    public abstract boolean setBowlSetting(int websiteType, boolean showLogEnable, int soundSwitch);

    public abstract boolean setBowlSwitch(int websiteType, boolean enable);

    public abstract boolean getBowlSetting(int websiteType);

    public abstract boolean getDevCapability(int type);

    public abstract boolean aiDeleteFace(int channelProductId, int faceId);

    public abstract boolean aiGetEveryBody(int channelProductId, String faceName, int startIndex, int count, int faceType);

    public abstract boolean aiGetRelationList(int channelProductId);

    public abstract boolean aiSetFaceBack(int channelProductId, int faceId, String faceName, int relation);

    public abstract boolean aiStoreFaceImage(int channelProductId, String faceName, String imagePath, String imageData, int relation, int width, int height, int faceType);

    public abstract boolean getSmdAlarm(int channelProductId);

    public abstract boolean setSmdAlarm(int channelProductId, int sensitivity, int switchType, List<DetectionArea> list);

    public abstract boolean getSmdObjAlarm(int channelProductId);

    public abstract boolean setSmdObjAlarm(int channelProductId, int areaFlag);

    public abstract boolean setStreamQuality(int cameraNum, int streamNum);

    public abstract boolean getStreamQuailty(int cameraNum);

    public abstract boolean getDevRecordDuration(int cameraNum);

    public abstract boolean setDevRecordDuration(int cameraNum, int delayTime);

    public abstract boolean setDevNtscPal(int cameraNum, int fxcType);

    public abstract boolean localStorageLeave(int channelProductId);

    /**
     * Both setLocalStoreCfg overloads end in strSubDevId. The six-parameter one adds a password
     * and names its middle parameters differently.
     */
    public abstract boolean setLocalStoreCfg(int videoHour, int leaveTime, int enable, int localSwitch, String strSubDevId);

    public abstract boolean setLocalStoreCfg(int videoHour, int leaveTime, int localType, int storeChild, String strSubDevId, String password);

    public abstract boolean setLocalStoreStop(int channelProductId);

    public abstract boolean setDeductWeight(int channelProductId);

    public abstract boolean setFeedCalibration(int channelProductId);

    public abstract boolean setStationBells(int iotId, int num);

    public abstract boolean getStationBellsParam(int iotId);

    public abstract boolean setSnapDistance(int iotId, int type);

    public abstract boolean setMotionDetect(int alarmPlanCode, int sensitivity, int isAiMode, List<Integer> paramsLevel, int storeStartTime, int storeEndTime, int paramName, int paramType);

    public abstract boolean getSoundLightAlarmManual(int alarmPlanCode);

    /**
     * Both UTC bounds are plain ints.
     */
    public abstract boolean getRecDayList(int startUtcTime, int endUtcTime);

    public abstract boolean getRecDayEventList(int chn, int startUtcTime, int endUtcTime);

    public abstract boolean getRecDayEventRefresh(int chn, int utcTime, int dir, int eventNum);

    public abstract boolean getStreamBitRateLevel(int paramName);

    public abstract boolean setStreamBitRateLevel(int paramName, int level);

    public abstract boolean getStreamPsw(int paramName);

    /**
     * modifyStreamPsw takes both the old and new values, while setStreamPsw takes only the new
     * one.
     */
    public abstract boolean modifyStreamPsw(int paramName, String oldPwd, String newPwd);

    public abstract boolean setStreamPsw(int paramName, String nw);

    /**
     * The start and end times are passed as strings, so the subclass owns their format.
     */
    public abstract boolean getNvrRecFile(int chn, int type, String startTime,

                                          String endTime);

    /**
     * Returns void and takes a plain flag, so the caller learns nothing from this call.
     */
    public abstract void setPushEnable(boolean isPush);

    /**
     * Takes an int and an array of long values. Their meaning, and what an empty array does, are
     * defined by the subclass.
     */
    public abstract boolean deleteDeviceRecordFileByTime(int paramName, long[] paramName1);

}

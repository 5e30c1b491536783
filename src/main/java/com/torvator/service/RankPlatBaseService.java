/*
 * Queues ranking entries handed in as start-command extras in a database and uploads them in the
 * background on a timer. onStartCommand stores the entry and asks for an immediate send. send
 * walks the stored rows, creates a user key for an app key when none is stored, uploads each row,
 * then passes the row indexes to keep and to drop to the database manager in one call. The Timer,
 * its pending fire time and the connected flag are shared by send, the scheduling methods and the
 * connectivity receiver, and send and both scheduling paths hold the service's monitor. If the
 * network drops mid-run, sending pauses until a connectivity broadcast restarts it, and the
 * service stops itself once no rows remain.
 */
package com.torvator.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.torvator.util.RankPlatDataBaseManager;
import com.torvator.util.RankPlatException;
import com.torvator.util.RankPlatRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RankPlat送信の常駐Service
 * 
 * この抽象クラスを継承し、getRankPlatDataManager()を実装してください。
 * ランキング送信は、バックグラウンドでタイマー処理により実行されます。
 * 未接続で中断した場合は、「ConnectivityManager.CONNECTIVITY_ACTION」のブロードキャストを受け取り送信を再開します。
 */
public abstract class RankPlatBaseService extends Service{

    /**
     * スタートコマンド配列キー定義。
     */
    public interface START_COMMAND_BUNDLE {
        /** RankPlatアプリキー */
        String APP_KEY = "appKey";
        /** UserName */
        String USER_NAME = "userName";
        /** モード */
        String MODE = "mode";
        /** キャラ情報 */
        String CHARA_KEY = "charaKey";
        /** スコア */
        String SCORE = "score";
        /** コメント */
        String COMMENT = "comment";
    }

    /** タグ情報 */
    private static final String TAG = "RankPlatBaseService";

    /** 有効期間(日数) */
    private static final int EXPIRE_DAY = 7;
    /** 送信有効回数 */
    private static final int EXPIRE_COUNT = 3;
    /** タイマー処理間隔 */
    private static final int TIMER_SECOND = 60 * 60;

    /** ネットワーク接続可否 */
    private boolean connected = true;

    /** タイマー */
    private Timer timer = null;

    /** タイマー処理実行時刻 */
    private Date timerDate = null;

    /** ランキングDBマネージャ */
    private RankPlatDataBaseManager rankPlatDataManager = null;

    /**
     * コンストラクタ
     */
    public RankPlatBaseService() {
        super();
    }

    /**
     * ネットワーク接続可否取得
     * @return 接続可否
     */
    private boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager)this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null active network info means there is no network at all, so it yields false instead of
        // being dereferenced.
        return connectivityManager.getActiveNetworkInfo() != null ? connectivityManager.getActiveNetworkInfo().isConnected() : false;
    }

    /**
     * ランキング送信。
     * 送信できた場合はランキングテーブルから削除されます。
     * 未接続になった場合、処理を中断し、
     * 接続可能状態(BroadcastReceiverで変化を取得したとき)になったとき送信処理を再開します。
     * 通信失敗時、送信回数が3回未満なら保持して即時再送し、それ以外は有効期限切れの場合のみ削除します。
     * ※同期処理あり。
     */
    private void send() {
        synchronized (this) {
            Log.d(TAG, "send");
            // The timer that fired is no longer pending, so clearing this lets the reschedule at
            // the end of this run, or any later setTimerTask call, replace the schedule whatever
            // date it asks for.
            this.timerDate = null;

            // Offline at the start of a run: nothing is rescheduled here, and only the
            // connectivity receiver can restart sending, because it reacts only while connected is
            // false.
            if (!this.isConnected()) {
                this.connected = false;
            } else {
                this.connected = true;

                // Counted once before the loop, and the loop passes positions 0 to size-1 to
                // getRanking.
                int rankingListSize = this.rankPlatDataManager.getRankingListSize();

                if (rankingListSize >= 1) {
                    // 継続登録情報
                    List<Integer> continuationRankingKeys = new ArrayList<Integer>();
                    // 削除情報
                    List<Integer> dropTraceRankingKeys = new ArrayList<Integer>();

                    // 有効期間判定
                    Calendar expireDate = Calendar.getInstance();
                    expireDate.setTime(new Date());
                    // Cutoff is now minus EXPIRE_DAY days; a run at noon on day 10 gives noon on
                    // day 3, and a row whose sendDate is earlier counts as expired.
                    expireDate.add(Calendar.DATE, (EXPIRE_DAY * -1));
                    long dateExpire = expireDate.getTimeInMillis();

                    // isRetry marks a row that failed with an IOException while under the send
                    // limit; isWaitNetwork marks a loop cut short by losing the network.
                    boolean isRetry = false;
                    boolean isWaitNetwork = false;
                    // 送信処理
                    for (int i = 0; i < rankingListSize; i++) {
                        // Checked before every row so that no request is made offline; rows never
                        // reached are in neither list and stay as they are.
                        if (!this.isConnected()) {
                            // 未接続のため、途中でループから抜けるフラグをセットする。
                            isWaitNetwork = true;
                            break;
                        }

                        // 送信情報(JSON)
                        JSONObject jo = this.rankPlatDataManager.getRanking(i);

                        // The count and date are read before either network call, so an
                        // IOException from those calls is judged on the row's stored values.
                        int sendCount = 0;
                        long sendDate = 0L;
                        // APIコール
                        try {
                            String appKey = jo.getString(START_COMMAND_BUNDLE.APP_KEY);
                            String userKey = this.rankPlatDataManager.getUserKey(appKey);
                            sendCount = jo.getInt("count");
                            sendDate = jo.getLong("sendDate");

                            // With no stored user key for this app key, one is created on the
                            // server and saved through addUserKey before the ranking upload.
                            if (userKey == null) {
                                userKey = RankPlatRequest.createUser(appKey);
                                this.rankPlatDataManager.addUserKey(appKey, userKey);
                            }

                            // When this returns normally the index goes to the drop list, since
                            // the row has been delivered.
                            RankPlatRequest.saveRankingData(appKey, userKey, 
                                    jo.getString(START_COMMAND_BUNDLE.USER_NAME), jo.getString(START_COMMAND_BUNDLE.MODE), 
                                    jo.getString(START_COMMAND_BUNDLE.CHARA_KEY), jo.getString(START_COMMAND_BUNDLE.SCORE), 
                                    jo.getLong("playDate"), jo.getString(START_COMMAND_BUNDLE.COMMENT));
                            // 正常終了時の対象削除
                            dropTraceRankingKeys.add(i);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Worked cases with EXPIRE_COUNT 3: count 2 keeps the row and asks for
                            // an immediate retry; count 3 with a sendDate eight days old drops it;
                            // count 3 sent two days ago keeps it, but without an immediate retry.
                            if (sendCount < EXPIRE_COUNT) {
                                // 有効回数 < 最大有効回数＝保持
                                continuationRankingKeys.add(i);
                                isRetry = true;
                            } else {
                                if (sendDate < dateExpire) {
                                    // 有効期限切れ＝削除
                                    dropTraceRankingKeys.add(i);
                                } else {
                                    // 継続
                                    continuationRankingKeys.add(i);
                                }
                            }
                        } catch (JSONException e) {
                            // A row whose stored JSON lacks a field or has a wrong type is dropped
                            // rather than retried.
                            e.printStackTrace();
                            // jsonパースエラー＝削除
                            dropTraceRankingKeys.add(i);
                        } catch (RankPlatException e) {
                            // A protocol error reported by the request layer also drops the row.
                            e.printStackTrace();
                            // 対話プロトコルエラー＝削除
                            dropTraceRankingKeys.add(i);
                        }
                        // Checked again after each row, so a network lost during a request stops
                        // the loop before the next row.
                        if (!this.isConnected()) {
                            isWaitNetwork = true;
                            break;
                        }
                    }

                    // ランキング情報更新
                    this.rankPlatDataManager.updateRanking(continuationRankingKeys, dropTraceRankingKeys);

                    // No timer is set on this path; connected stays false, so the next
                    // connectivity broadcast that finds a network schedules a send.
                    if (isWaitNetwork) {
                        // 網羅処理が完了していないので回線がupされるまで待機する
                        this.connected = false;
                    } else {
                        // Re-read after updateRanking, so rows dropped in this run are no longer
                        // counted; zero rows stops the service, and onDestroy cancels the timer.
                        if (this.rankPlatDataManager.getRankingListSize() == 0) {
                            // 大本が無ければ終了
                            this.stopSelf();
                        } else {
                            // 再送対象があれば再度すぐに処理
                            // 他はこの処理間隔以後に再実行
                            Date d = null;
                            // Any retryable failure reschedules for now; otherwise the next run is
                            // TIMER_SECOND (3600) seconds ahead, e.g. a run at 10:00 next fires at
                            // 11:00.
                            if (isRetry) {
                                d = new Date();
                            } else {
                                Calendar tc = Calendar.getInstance();
                                tc.setTime(new Date());
                                tc.add(Calendar.SECOND, TIMER_SECOND);
                                d = tc.getTime();
                            }
                            // Already inside synchronized(this), so the unsynchronized variant is
                            // used; timerDate was cleared at the top, so this date is always
                            // taken.
                            this.setTimerTaskNotSync(d);
                        }
                    }
                } else {
                    // An empty table at the start of a run stops the service.
                    this.stopSelf();
                }
            }
        }
    }

    /**
     * タイマータスク設定呼び出し。
     * @param d 設定する日時。null不可。
     */
    private void setTimerTask(Date d) {
        // Locks the same monitor as send, so onStartCommand and the receiver on the main thread
        // cannot change the timer while a send runs on the timer thread.
        synchronized (this) {
            this.setTimerTaskNotSync(d);
        }
    }

    /**
     * タイマータスク設定。
     * @param d 設定する日時。null不可。
     */
    private void setTimerTaskNotSync(Date d) {
        // 現在のスケジュールが後だったら
        if (this.timerDate == null || !this.timerDate.before(d)) {
            // Only an earlier or equal date replaces a pending one: pending 11:00 and asked for
            // now, it reschedules for now; pending now and asked for 11:00, the earlier run is
            // kept.
            TimerTask t = new TimerTask() {
                @Override
                public void run() {
                    RankPlatBaseService.this.send();
                }

            };
            // タイマーのリセット
            if (this.timer != null) {
                // The old timer is always cancelled, so its thread ends; a run already going (the
                // caller itself when send() reschedules) still finishes.
                this.timer.cancel();
                this.timer = null;
            }

            // 設定
            this.timer = new Timer(true);
            // The stored fire time is what the check above compares against; send clears it when
            // the task runs.
            this.timerDate = d;
            // Timer(true) runs on a daemon thread, and a date already past, such as new Date(),
            // fires at once.
            this.timer.schedule(t, this.timerDate);
        }
    }

    /**
     * RankPlatDataBaseManagerを生成する抽象メソッド
     * @return RankPlatDataBaseManager
     */
    public abstract RankPlatDataBaseManager getRankPlatDataManager();

    // ----------------------------------------------------------------------------
    // Serviceオーバライド
    // ----------------------------------------------------------------------------
    /* (非 Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Null means clients cannot bind; the service is driven only through start commands.
        return null;
    }

    /* (非 Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // The subclass supplies the manager once, before any start command or send uses it.
        this.rankPlatDataManager = this.getRankPlatDataManager();
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the service.
        this.registerReceiver(this.connectivityActionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /* (非 Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        this.unregisterReceiver(this.connectivityActionReceiver);
        if (this.timer != null) {
            // Cancelling drops any pending send so it cannot run after the service is destroyed.
            this.timer.cancel();
        }
        super.onDestroy();
    }

    /* (非 Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every call, with or without extras, ends by requesting a send for now; START_STICKY has
        // the system recreate a killed service with a null intent, which is why the intent is
        // checked.
        Log.d(TAG, "onStartCommand");

        // パラメータは、スタートコマンド引数経由
        if (intent != null) {
            // Bundle取り出し
            Bundle bundle = intent.getExtras();
            // Bundleが無い場合何もしない
            if (bundle != null && !bundle.isEmpty()) {
                // APP_KEY, USER_NAME and COMMENT are read as strings and may be null when absent.
                String appKey = bundle.getString(START_COMMAND_BUNDLE.APP_KEY);
                String userName = bundle.getString(START_COMMAND_BUNDLE.USER_NAME);
                // MODE, CHARA_KEY and SCORE are stored as decimal strings of long values, e.g. a
                // score extra of 1200L becomes "1200"; an absent key becomes "", and an extra put
                // as an int reads back as 0 because Bundle.getLong returns its default on a type
                // mismatch.
                String mode = bundle.get(START_COMMAND_BUNDLE.MODE) != null ? 
                        Long.valueOf(bundle.getLong(START_COMMAND_BUNDLE.MODE)).toString() : "";
                String charaKey = bundle.get(START_COMMAND_BUNDLE.CHARA_KEY) != null ? 
                        Long.valueOf(bundle.getLong(START_COMMAND_BUNDLE.CHARA_KEY)).toString() : "";
                String score = bundle.get(START_COMMAND_BUNDLE.SCORE) != null ? 
                        Long.valueOf(bundle.getLong(START_COMMAND_BUNDLE.SCORE)).toString() : "";
                String comment = bundle.getString(START_COMMAND_BUNDLE.COMMENT);

                // DB登録
                this.rankPlatDataManager.addRanking(appKey, userName, mode, charaKey, score, comment);
            }
        }
        // 即時送信
        this.setTimerTask(new Date());

        // 強制終了後は再起動
        return START_STICKY;
    }

    // ----------------------------------------------------------------------------
    // ブロードキャスト
    // ----------------------------------------------------------------------------
    private BroadcastReceiver connectivityActionReceiver = new BroadcastReceiver() {
        /* (非 Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // 再接続
            if (!RankPlatBaseService.this.connected && RankPlatBaseService.this.isConnected()) {
                // Reacts only after a run has marked the service disconnected and a network is now
                // up; broadcasts while connected is true change nothing.
                RankPlatBaseService.this.setTimerTask(new Date());
            }
        }

    };
}

/*
 * Reads text aloud with the platform TextToSpeech engine while it holds audio focus, a partial
 * wake lock, a media session and a media-style foreground notification. A client binds through
 * LocalBinder, registers a PlaybackListener and calls setExpectedToken before it sends an
 * ACTION_SPEAK intent carrying text, token, title, book id and rate; the text is spoken only when
 * that token matches. Engine errors, focus loss, the noisy-audio broadcast, media buttons and
 * notification actions all lead into stopPlayback or setPlaying, and the outcome reaches the
 * client through the listener. Engine callbacks are checked against currentToken, so events from
 * flushed utterances are dropped. shutdown ends playback, removes the notification and stops the
 * service.
 */
package com.cyvivan.apk.reading;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.cyvivan.apk.Activity_readModel;

import java.util.Set;

public class ReadingAloudService extends Service {
    /**
     * Only ACTION_SPEAK is public; the other three actions are sent by the notification's own
     * PendingIntents, which actionIntent builds.
     */
    public static final String ACTION_SPEAK = "reading.aloud.SPEAK";
    private static final String ACTION_PAUSE = "reading.aloud.PAUSE";
    private static final String ACTION_RESUME = "reading.aloud.RESUME";
    private static final String ACTION_CLOSE = "reading.aloud.CLOSE";
    private static final String CHANNEL_ID = "reading_aloud";
    private static final int NOTIFICATION_ID = 93723;
    /**
     * Engine progress callbacks, focus changes, media session callbacks and engine init are all
     * posted here, so their state changes happen on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LocalBinder binder = new LocalBinder();
    private TextToSpeech tts;
    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    private PowerManager.WakeLock wakeLock;
    private MediaSession mediaSession;
    private PlaybackListener listener;
    /**
     * Shown in the notification and the media metadata, and replaced by the "title" extra of each
     * ACTION_SPEAK intent.
     */
    private String title = "小说朗读";
    private String errorMessage;
    private String bookUuid;
    /**
     * Set by the client through setExpectedToken. An ACTION_SPEAK intent is spoken only when its
     * token equals this value, and stopPlayback clears it.
     */
    private String expectedToken;
    /**
     * Utterance id of the text being spoken; isCurrentUtterance compares every engine callback
     * against it.
     */
    private String currentToken;
    /**
     * True once engine init has been handled, whether or not a voice was applied; errorMessage
     * tells which, and it stays null on success.
     */
    private boolean ready;
    private boolean destroyed;
    private boolean speaking;
    private boolean foreground;
    private boolean receiverRegistered;
    private boolean hasFocus;

    /**
     * Engine-driven calls arrive through mainHandler. The token arguments are the utterance ids
     * that were passed to speak.
     */
    public interface PlaybackListener {
        void onUtteranceStart(String token);

        void onRangeStart2(String token, int start);

        void onUtteranceDone(String token);

        void onError2(String message);

        void onPlayingChanged(boolean isPlaying);

        void onClose();

        void onVoiceApplied(String errorMessage);

        void onClientGone();
    }

    public class LocalBinder extends Binder {
        public ReadingAloudService getService() {
            return ReadingAloudService.this;
        }
    }

    /**
     * Runs when audio output is about to become noisy, for example when headphones are unplugged,
     * and pauses reading.
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            setPlaying(false);
        }
    };

    @Override
    public IBinder onBind(android.content.Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        // With setWillPauseWhenDucked(true) the system does not lower the volume itself, so a duck
        // reaches onAudioFocusChange as a negative change and stops playback.
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes)
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(focusChange -> onAudioFocusChange(focusChange), mainHandler)
                .build();

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial lock keeps the CPU running while the screen is off. It is acquired per
        // sentence with a timeout and released in stopPlayback.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":readingAloud");
        mediaSession = new MediaSession(this, "ReadingAloud");
        // Media buttons map onto setPlaying. Play only tells the listener; the client must send a
        // new ACTION_SPEAK for speech to start again.
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                setPlaying(true);
            }

            @Override
            public void onPause() {
                setPlaying(false);
            }

            @Override
            public void onStop() {
                setPlaying(false);
            }
        }, mainHandler);

        android.content.IntentFilter filter = new android.content.IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // The three-argument overload with RECEIVER_NOT_EXPORTED exists from API 33; older
        // releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(noisyReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(noisyReceiver, filter);
        }
        // onDestroy unregisters only when this flag is set.
        receiverRegistered = true;

        // Init completes asynchronously. Until onEngineInit sets ready, ACTION_SPEAK shuts the
        // service down instead of speaking.
        tts = new TextToSpeech(getApplicationContext(), status -> onEngineInit(status));
        tts.setAudioAttributes(attributes);
        // The engine calls these methods off the main thread. Each one re-posts to mainHandler and
        // drops events for ids other than currentToken, or any event once speaking has been
        // cleared.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                mainHandler.post(() -> {
                    if (isCurrentUtterance(utteranceId) && listener != null) {
                        listener.onUtteranceStart(utteranceId);
                    }
                });
            }

            @Override
            public void onDone(String utteranceId) {
                mainHandler.post(() -> {
                    if (isCurrentUtterance(utteranceId) && listener != null) {
                        listener.onUtteranceDone(utteranceId);
                    }
                });
            }

            @Override
            public void onError(String utteranceId) {
                mainHandler.post(() -> {
                    if (isCurrentUtterance(utteranceId)) {
                        // Stopping first releases focus and the wake lock and shows the paused
                        // notification before the client hears of the error.
                        stopPlayback();
                        if (listener != null) {
                            listener.onError2("离线朗读失败，请检查系统中文语音资源后重试");
                        }
                    }
                });
            }

            @Override
            public void onRangeStart(String utteranceId, int start, int end, int frame) {
                mainHandler.post(() -> {
                    if (isCurrentUtterance(utteranceId) && listener != null) {
                        listener.onRangeStart2(utteranceId, start);
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        // destroyed makes a still-pending onEngineInit post return early. Clearing foreground
        // keeps stopPlayback from posting a new foreground notification during teardown.
        destroyed = true;
        listener = null;
        foreground = false;
        stopPlayback();
        if (tts != null) tts.shutdown();
        if (mediaSession != null) mediaSession.release();
        if (receiverRegistered) unregisterReceiver(noisyReceiver);
        // Drops utterance callbacks that are still queued so none run against a destroyed service.
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        if (intent == null) {
            // A start with no intent carries no request, so the service stops itself.
            stopSelf();
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (ACTION_SPEAK.equals(action)) {
            title = intent.getStringExtra("title");
            bookUuid = intent.getStringExtra("bookUUID");
            // The notification is posted before any check, so the service is in the foreground on
            // every branch; a failed check then calls shutdown, which removes it.
            foreground = true;
            showNotification(true);
            // No client, engine not yet ready, or no usable Chinese voice: the service ends
            // instead of speaking.
            if (listener == null || !ready || errorMessage != null) {
                shutdown();
                return START_NOT_STICKY;
            }
            String token = intent.getStringExtra("token");
            // If expectedToken is null, because nothing was announced or a stop cleared it, the
            // service shuts down. Otherwise a request for a different token is ignored and current
            // playback continues.
            if (token == null || !token.equals(expectedToken)) {
                if (expectedToken == null) shutdown();
                return START_NOT_STICKY;
            }
            String text = intent.getStringExtra("text");
            if (text == null || text.isEmpty()) {
                shutdown();
                return START_NOT_STICKY;
            }
            // Focus is kept across consecutive sentences, so it is requested only while not held.
            if (!hasFocus) {
                hasFocus = audioManager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
            if (!hasFocus) {
                // On refusal the service stays in the foreground, paused, and the client is told
                // it can retry.
                stopPlayback();
                listener.onError2("当前无法获得音频播放权限，请稍后点击继续");
                return START_NOT_STICKY;
            }
            // Set before speak so that the engine's onStart callback passes isCurrentUtterance.
            currentToken = intent.getStringExtra("token");
            speaking = true;
            // 30 * 60_000L = 1,800,000 ms, which is 30 minutes. After the timeout lapses isHeld
            // turns false, and the next sentence acquires the lock again.
            if (!wakeLock.isHeld()) wakeLock.acquire(30 * 60_000L);
            tts.setSpeechRate(intent.getFloatExtra("rate", 1.0f));
            Bundle params = new Bundle();
            // QUEUE_FLUSH drops whatever is queued or speaking, so one sentence is active at a
            // time, and its utterance id is the token.
            int result = tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, currentToken);
            if (result == TextToSpeech.ERROR) {
                stopPlayback();
                listener.onError2("系统离线语音引擎暂时不可用，请稍后重试");
            }
        } else if (ACTION_PAUSE.equals(action)) {
            setPlaying(false);
        } else if (ACTION_RESUME.equals(action)) {
            setPlaying(true);
        } else if (ACTION_CLOSE.equals(action)) {
            // The client hears of the close before the service stops itself.
            if (listener != null) listener.onClose();
            shutdown();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(android.content.Intent rootIntent) {
        // Runs when the app's task is removed from recents; the client is told and the service
        // ends.
        if (listener != null) listener.onClientGone();
        shutdown();
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
        // If the engine is already initialized, the voice result is replayed at once; before that,
        // onEngineInit delivers it.
        if (listener != null && ready) listener.onVoiceApplied(errorMessage);
    }

    public void setExpectedToken(String token) {
        this.expectedToken = token;
    }

    /**
     * Leaves the service running with a paused notification. Because expectedToken is cleared, the
     * client must call setExpectedToken again before its next ACTION_SPEAK, or that request shuts
     * the service down.
     */
    public void stopPlayback() {
        speaking = false;
        currentToken = null;
        expectedToken = null;
        if (tts != null) tts.stop();
        if (hasFocus) audioManager.abandonAudioFocusRequest(focusRequest);
        hasFocus = false;
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        // The notification is refreshed only while in the foreground, so onDestroy and late stops
        // do not post a new one.
        if (foreground) showNotification(false);
    }

    public void shutdown() {
        stopPlayback();
        if (mediaSession != null) mediaSession.setActive(false);
        foreground = false;
        // STOP_FOREGROUND_REMOVE also takes down the notification that stopPlayback just switched
        // to paused.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void onEngineInit(int status) {
        mainHandler.post(() -> {
            // Init can finish after onDestroy, and then the result is discarded.
            if (destroyed) return;
            ready = true;
            // The failure message is preset and cleared only once a voice is chosen and setVoice
            // succeeds, so both init failure and a null voice set report it.
            errorMessage = "未找到可用的中文离线音色，请在系统文字转语音设置中下载中文语音资源";
            if (status == TextToSpeech.SUCCESS) {
                Set<Voice> voices = tts.getVoices();
                if (voices != null) {
                    Voice selected = null;
                    // Pick the best installed offline Chinese voice
                    for (Voice voice : voices) {
                        // Network voices, languages other than "zh" or "cmn", and voices flagged
                        // as not installed are skipped.
                        if (voice.isNetworkConnectionRequired()) continue;
                        String language = voice.getLocale().getLanguage();
                        if (!"zh".equals(language) && !"cmn".equals(language)) continue;
                        if (voice.getFeatures() != null && voice.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) {
                            continue;
                        }
                        // A strictly higher rank is required, so among ties the first voice the
                        // set yields is kept.
                        if (selected == null || voiceRank(voice) > voiceRank(selected)) selected = voice;
                    }
                    if (selected != null && tts.setVoice(selected) == TextToSpeech.SUCCESS) {
                        errorMessage = null;
                    }
                }
            }
            if (listener != null) listener.onVoiceApplied(errorMessage);
        });
    }

    private boolean isCurrentUtterance(String utteranceId) {
        return speaking && utteranceId != null && utteranceId.equals(currentToken);
    }

    // Mainland voices first, then Taiwan, then by engine quality
    private int voiceRank(Voice voice) {
        String country = voice.getLocale().getCountry();
        int score = 0;
        if ("CN".equals(country)) score += 10000;
        else if ("TW".equals(country)) score += 5000;
        // Quality constants are small, so country decides first: a CN voice of QUALITY_NORMAL
        // (300) scores 10300 and beats a TW voice of QUALITY_VERY_HIGH (500) at 5500.
        return score + voice.getQuality();
    }

    private void onAudioFocusChange(int focusChange) {
        // Every focus loss constant is negative (LOSS, LOSS_TRANSIENT, LOSS_TRANSIENT_CAN_DUCK).
        // Gains are positive and ignored, so playback never resumes on its own.
        if (focusChange < 0) {
            stopPlayback();
            if (listener != null) listener.onPlayingChanged(false);
        }
    }

    private void setPlaying(boolean playing) {
        // Only a pause stops anything; for play the listener is expected to send a new
        // ACTION_SPEAK.
        if (!playing) stopPlayback();
        if (listener != null) listener.onPlayingChanged(playing);
    }

    private void showNotification(boolean playing) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel that already exists does not duplicate it, so calling this on every
        // refresh is harmless.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "小说朗读", NotificationManager.IMPORTANCE_LOW);
        manager.createNotificationChannel(channel);

        mediaSession.setActive(true);
        mediaSession.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "墨页书房 · 离线朗读")
                .build());
        mediaSession.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP | PlaybackState.ACTION_PLAY_PAUSE)
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, playing ? 1f : 0f)
                .build());

        // Reopens the reading activity for this book. SINGLE_TOP with CLEAR_TOP brings an existing
        // instance forward instead of stacking another.
        android.content.Intent openIntent = new android.content.Intent(this, Activity_readModel.class)
                .putExtra("book_uuid", bookUuid)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras, so the intent always carries the latest
        // book_uuid.
        PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText(playing ? "正在离线朗读" : "朗读已暂停")
                .setContentIntent(contentIntent)
                .setOnlyAlertOnce(true)
                .setOngoing(playing)
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_pause, playing ? "暂停" : "继续", actionIntent(playing ? ACTION_PAUSE : ACTION_RESUME)).build())
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "关闭", actionIntent(ACTION_CLOSE)).build())
                .setDeleteIntent(actionIntent(ACTION_CLOSE))
                .setStyle(new Notification.MediaStyle().setMediaSession(mediaSession.getSessionToken()).setShowActionsInCompactView(0, 1));
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private PendingIntent actionIntent(String action) {
        android.content.Intent intent = new android.content.Intent(this, ReadingAloudService.class).setAction(action);
        // The action's hash serves as the request code, giving each action its own PendingIntent.
        return PendingIntent.getService(this, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}

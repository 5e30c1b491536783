package com.weldelix.damaging;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.velbeto.habit.R;

/**
 * Shared audio and tuning state. loadSound must run before any play, pause or stop method, because
 * those use the players and the sound pool without null checks.
 */
public class Global {
	// BGM and Sound
	private static SoundPool m_soundPool;

	public static MediaPlayer[] BGM = new MediaPlayer[3];
	public static MediaPlayer HOMEBGM;
	public static int CURRENT_BGM = 0; // Current BGM
	public static int EFF_SIGN = 0; // Sign when sliding
	public static int EFF_TOUCH = 0; // Sound when touches
	public static int EFF_GAMEOVER = 0; // GameOver
	public static int EFF_STAGECLEAR = 0; // StageClear
	public static int EFF_BUTTON = 0; // Button touch
	public static int EFF_BUBBLE = 0; // Bubble appearing and disappearing
	public static int EFF_LEVELUP = 0; // LEVEL UP!!!

	private static int streamVolume;

	// Layer values.
	public static int BG_LAYER = 0;
	public static int OBJ_LAYER = 100;
	public static int LAYER_UI = 2000;

	// Game starting values, at this moment.
	public static int INIT_JEWEL_TYPE_COUNT = 5;

	// This constant is used for changing from numbers become normal after
	// achieving the value.;
	public static float IDLE_ANIMATION_TIME = 2.0f;

	// NumberSprite increasing time.
	public static float SCORE_INC_TIME = 1.2f;

	// 总共多少关
	public static int LEVEL_COUNT = 40;

	public static int MENUPAGE_LEVEL_PER_PAGE = 20;
	public static int MENUPAGE_TOTAL_PAGE = 2;

	// Menu scroll speed.
	public static int MENUPAGE_SCROLL_SPEED_MIN = 200;
	public static int MENUPAGE_SCROLL_SPEED_MAX = 1400;
	public static float MENUPAGE_MOVE_DURATION = 0.2f;

	// Short click time.
	public static float SHORT_CLICK_TIME = 0.5f;

	private static Boolean START_FROM_TITLE = false;

	// 等级分数表
	public static int LEVEL_SCORE_COUNT = 15; // 等级分数表记录个数
	public static int LEVEL_SCORE_CONSTANT = 4000; // 之后每关增加的常数

	/**
	 * Score needed for levels 1 to 15, indexed by level minus one.
	 */
	public static int[] LEVEL_SCORE = { 1000, 3000, 5000, 8000, 10000, 13000,
			16000, 20000, 23000, 27000, 30000, 34000, 38000, 42000, 46000 };

	public static int[] LEVEL_BONUS_SCORE = { 2000, 1950, 1900, 1800, 1650,
			1500, 1200, 900, 600, 300 };

	// Function for achieve bonus score.
	public static int getLevelBonus(int step) {
		// Steps 0 to 9 read the table, so step 3 gives 1800. Step 10 and above earn no bonus.
		if (step < 10) {
			return LEVEL_BONUS_SCORE[step];
		} else {
			return 0;
		}
	}

	// Function for getting level score, each level has its own score compare
	// for upgrade.
	public static int getLevelScore(int nLevel) {
		// nLevel must be at least 1. Past the table, scores grow linearly: level 17 gives 46000 +
		// 2 * 4000 = 54000.
		if (nLevel <= LEVEL_SCORE_COUNT) {
			return LEVEL_SCORE[nLevel - 1];
		} else {
			return LEVEL_SCORE[LEVEL_SCORE_COUNT - 1]
					+ (nLevel - LEVEL_SCORE_COUNT) * LEVEL_SCORE_CONSTANT;
		}
	}

	// load all BGMs and sounds
	public static void loadSound(Context context) {

		BGM[0] = MediaPlayer.create(context, R.raw.bgm1);
		BGM[1] = MediaPlayer.create(context, R.raw.bgm2);
		BGM[2] = MediaPlayer.create(context, R.raw.bgm3);
		HOMEBGM = MediaPlayer.create(context, R.raw.homebgm);

		// An exception here is swallowed, so the sound pool below is still loaded even if a player
		// failed to be created.
		try {
			HOMEBGM.setLooping(true);
			for (int i = 0; i < 3; i++) {
				BGM[i].setLooping(true);
			}
		} catch (Exception e) {

		}
		// Up to 7 effects can play at once. They use STREAM_MUSIC, so they follow the same media
		// volume as the BGM.
		m_soundPool = new SoundPool(7, // max num streams
				AudioManager.STREAM_MUSIC, 0);
		// The returned IDs are what playEff expects. A sound that has not finished loading plays
		// nothing.
		EFF_BUTTON = m_soundPool.load(context, R.raw.button, 1);
		EFF_GAMEOVER = m_soundPool.load(context, R.raw.gameover, 1);
		EFF_SIGN = m_soundPool.load(context, R.raw.sign, 1);
		EFF_TOUCH = m_soundPool.load(context, R.raw.touch, 1);
		EFF_BUBBLE = m_soundPool.load(context, R.raw.bubble, 1);
		EFF_LEVELUP = m_soundPool.load(context, R.raw.levelup, 1);
		EFF_STAGECLEAR = m_soundPool.load(context, R.raw.stageclear, 1);

	}

	// pause music thread
	public static void pauseMusic() {
		for (int i = 0; i < 3; i++) {

			if (BGM[i].isPlaying())
				BGM[i].pause();

		}
		if (HOMEBGM.isPlaying())
			HOMEBGM.pause();

	}

	// Play sound effect.
	public static void playEff(int soundId) {
		if (MainData.getFlagSound()) {
			AudioManager mgr = (AudioManager) Puyoponyo.getInstance()
					.getSystemService(Context.AUDIO_SERVICE);
			// The volume is read on every play so effects track the current media volume.
			streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);

			m_soundPool.play(soundId, streamVolume, streamVolume, 0, 0, 1.0f);

		}
	}

	public static void playEffButton() {
		if (MainData.getFlagSound()) {
			AudioManager mgr = (AudioManager) Puyoponyo.getInstance()
					.getSystemService(Context.AUDIO_SERVICE);
			streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);

			m_soundPool.play(EFF_BUTTON, streamVolume, streamVolume, 0, 0,
					1.0f);
		}

	}

	// Play music for game scene only.
	public static void playGameMusic() {

		if (MainData.getFlagSound()) {
			// The chosen index is kept so that resume and stop act on the same player.
			// Util.getRand(3) must yield 0 to 2.
			CURRENT_BGM = Util.getRand(3);
			BGM[CURRENT_BGM].start();
		}

	}

	// Play music for main menu only
	public static void playMainMenuMusic() {
		if (MainData.getFlagSound()) {
			HOMEBGM.start();
		}

	}

	// Resume music thread.
	public static void resumeGameMusic() {
		if (MainData.getFlagSound()) {
			BGM[CURRENT_BGM].start();
		}

	}

	// Stop music thread.
	public static void stopGameMusic() {
		try {
			// stop() leaves the player unable to start, so prepare() readies it for the next
			// start(). A paused player is not playing and is left untouched.
			if (BGM[CURRENT_BGM].isPlaying()) {
				BGM[CURRENT_BGM].stop();
				BGM[CURRENT_BGM].prepare();
			}
		} catch (Exception e) {

		}
	}

	// Stop music thread.
	public static void stopMainMenuMusic() {
		try {
			// This is the same stop-then-prepare sequence, applied to the menu player.
			if (HOMEBGM.isPlaying()) {
				HOMEBGM.stop();
				HOMEBGM.prepare();
			}
		} catch (Exception e) {

		}
	}
}

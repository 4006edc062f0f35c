/*
 * Checks three helpers under Robolectric on the application context: RoomDao against its SQLite
 * table, MyDataUtils against stored typed values, and AudioUtils against a SoundPool. The
 * LastSoundPool shadow, installed through @Config, remembers the pool that loaded a path, so the
 * audio test can fire the load callback and inspect playback. It also records a release instead of
 * releasing. The row counts assume the database starts empty in each test.
 */
package com.dordenix.imili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;

import com.dordenix.imili.bean.RoomMsg;
import com.dordenix.imili.bean.User;
import com.dordenix.imili.smack.utils.AudioUtils;
import com.dordenix.imili.smack.utils.MyDataUtils;
import com.dordenix.imili.util.db.dao.RoomDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** RoomDao, MyDataUtils and AudioUtils on the app's own context. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalHelpersTest.LastSoundPool.class)
public class LocalHelpersTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Room and date are the only fields that differ between these messages; a null date shows that
     * the insert rejects undated messages.
     */
    private static RoomMsg msg(String room, Long date) {
        RoomMsg msg = new RoomMsg();
        msg.setRoom(room);
        msg.setContent("text");
        msg.setDate(date);
        return msg;
    }

    @Test
    public void roomDaoInsertsOnlyRoomMsgsWithADate() {
        RoomDao dao = new RoomDao(app);
        // insert returns the number of rows written: 1 for a dated RoomMsg, 0 for an undated one
        // or for another bean such as User.
        assertEquals(1, dao.insert(msg("a", 1L)));
        assertEquals(0, dao.insert(msg("a", null)));
        assertEquals(0, dao.insert(new User("1001")));
    }

    @Test
    public void roomDaoSelectsTheLastIdsOfOneRoomNewestFirst() {
        RoomDao dao = new RoomDao(app);
        dao.insert(msg("a", 1L));
        dao.insert(msg("b", 2L));
        dao.insert(msg("a", 3L));
        // Ids come back as strings, filtered by room and newest first: for "a" the ids of its 1L
        // and 3L rows, for "b" only the id of its 2L row.
        List<String> a = dao.selectLast100MsgIds("a");
        List<String> b = dao.selectLast100MsgIds("b");
        assertEquals(2, a.size());
        assertEquals(1, b.size());
        // Ids grow with each insert, so a's newest > b's only id > a's oldest proves the
        // newest-first order.
        assertTrue(Long.parseLong(a.get(0)) > Long.parseLong(b.get(0)));
        assertTrue(Long.parseLong(b.get(0)) > Long.parseLong(a.get(1)));
    }

    @Test
    public void myDataUtilsReadsBackEachTypeAndDefaultsWhenAbsent() {
        Map<String, Object> map = new HashMap<>();
        map.put("s", "text");
        map.put("b", true);
        map.put("f", 1.5f);
        map.put("l", 5L);
        map.put("i", 3);
        MyDataUtils.putData(app, "prefs", map);
        // Each typed read returns what was stored; an absent key gives the type's empty value: "",
        // false, 0f, 0L or 0.
        assertEquals("text", MyDataUtils.getData(app, "prefs", "s", String.class));
        assertEquals(true, MyDataUtils.getData(app, "prefs", "b", Boolean.class));
        assertEquals(1.5f, MyDataUtils.getData(app, "prefs", "f", Float.class));
        assertEquals(5L, MyDataUtils.getData(app, "prefs", "l", Long.class));
        assertEquals(3, MyDataUtils.getData(app, "prefs", "i", Integer.class));
        assertEquals("", MyDataUtils.getData(app, "prefs", "none", String.class));
        assertEquals(false, MyDataUtils.getData(app, "prefs", "none", Boolean.class));
        assertEquals(0f, MyDataUtils.getData(app, "prefs", "none", Float.class));
        assertEquals(0L, MyDataUtils.getData(app, "prefs", "none", Long.class));
        assertEquals(0, MyDataUtils.getData(app, "prefs", "none", Integer.class));
    }

    @Test
    public void audioUtilsPlaysAtTheMusicVolumeOnceLoadedAndReleasesThePreviousPool() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // AudioUtils passes the music stream volume, here 7, as both the left and the right volume
        // of play.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        AudioUtils.play("/sdcard/ding.mp3", app);
        // Nothing plays until the load completes.
        assertFalse(LastSoundPool.last.wasPathPlayed("/sdcard/ding.mp3"));
        LastSoundPool.last.notifyPathLoaded("/sdcard/ding.mp3", true);
        // The load callback runs through the main looper, so the looper is idled before the
        // playback is checked.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSoundPool.Playback playback = LastSoundPool.last.getPathPlaybacks("/sdcard/ding.mp3").get(0);
        assertEquals(7f, playback.leftVolume, 0f);
        assertEquals(7f, playback.rightVolume, 0f);

        LastSoundPool first = LastSoundPool.last;
        // A second play releases the first pool and makes a new one that stays unreleased.
        AudioUtils.play("/sdcard/dong.mp3", app);
        assertTrue(first.released);
        assertFalse(LastSoundPool.last.released);
    }

    /** Keeps the SoundPool that AudioUtils makes, to load and inspect it, and marks its release. */
    @Implements(SoundPool.class)
    public static class LastSoundPool extends ShadowSoundPool {
        /**
         * Static, so the test can reach the shadow of a pool that AudioUtils makes; each load
         * overwrites it.
         */
        static LastSoundPool last;
        boolean released;

        @Implementation
        @Override
        protected int load(String path, int priority) {
            // Set in load, so after a play it points at the pool that loaded the latest path.
            last = this;
            return super.load(path, priority);
        }

        @Implementation
        protected void release() {
            // Only marks the release; ShadowSoundPool's own release does not run.
            released = true;
        }
    }
}

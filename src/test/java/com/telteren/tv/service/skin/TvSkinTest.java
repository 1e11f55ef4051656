/*
 * Checks the TV skins against the in-memory TV service, which is registered as "tv_services" in
 * the shadow service manager before each test so that connect(null) can find it. Each test
 * connects a skin, sets values, and reads them back, including enum values at the count entry that
 * must be refused.
 */
package com.telteren.tv.service.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telteren.tv.service.aidl.EN_INPUT_SOURCE_TYPE;
import com.telteren.tv.service.aidl.EN_SOUND_MODE;
import com.telteren.tv.service.interfaces.ITvServiceServer;
import com.telteren.tv.service.interfaces.TvServiceServerMemory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

/** Drives the skins through the in-memory TV service registered as "tv_services". */
@RunWith(RobolectricTestRunner.class)
public class TvSkinTest {

    @Before
    public void registerService() {
        ShadowServiceManager.addBinderService("tv_services", ITvServiceServer.class, new TvServiceServerMemory());
    }

    @Test
    public void audioSkinKeepsVolumeAndRejectsSoundModeSentinel() {
        AudioSkin audio = new AudioSkin(RuntimeEnvironment.getApplication());
        assertTrue(audio.connect(null));
        assertTrue(audio.isConnectionOk());

        assertTrue(audio.setVolume(35));
        assertEquals(35, audio.getVolume());
        // Out-of-range volume still reports success; only the stored value is limited.
        assertTrue(audio.setVolume(130)); // the skin clamps to 100 before sending
        assertEquals(100, audio.getVolume());

        assertTrue(audio.setSoundMode(EN_SOUND_MODE.E_0));
        // SOUND_MODE_NUM is the count entry, not a mode: it is refused and E_0 stays.
        assertFalse(audio.setSoundMode(EN_SOUND_MODE.SOUND_MODE_NUM));
        assertEquals(EN_SOUND_MODE.E_0, audio.getSoundMode());
    }

    @Test
    public void commonSkinKeepsInputSourceAndRejectsSentinel() {
        CommonSkin common = new CommonSkin(RuntimeEnvironment.getApplication());
        assertTrue(common.connect(null));

        common.SetInputSource(EN_INPUT_SOURCE_TYPE.E_INPUT_SOURCE_ATV);
        assertEquals(EN_INPUT_SOURCE_TYPE.E_INPUT_SOURCE_ATV, common.GetCurrentInputSource());
        // SetInputSource returns nothing, so reading back ATV shows that the count entry was
        // ignored.
        common.SetInputSource(EN_INPUT_SOURCE_TYPE.E_INPUT_SOURCE_NUM);
        assertEquals(EN_INPUT_SOURCE_TYPE.E_INPUT_SOURCE_ATV, common.GetCurrentInputSource());
    }

    @Test
    public void pictureSkinSetsPhaseWithoutTouchingClock() {
        PictureSkin picture = new PictureSkin(RuntimeEnvironment.getApplication());
        assertTrue(picture.connect(null));

        // The clock is set first so the reads below show that setting the phase leaves it at 20.
        assertTrue(picture.setPCClock(20));
        assertTrue(picture.setPCPhase(7));
        assertEquals(7, picture.getPCPhase());
        assertEquals(20, picture.getPCClock());
    }

    @Test
    public void audioSkinBeforeConnectReturnsFallback() {
        AudioSkin audio = new AudioSkin(RuntimeEnvironment.getApplication());
        // Without connect, setters return false and getters return -1.
        assertFalse(audio.setBass(10));
        assertEquals(-1, audio.getBass());
    }
}

/*
 * Opens the notification settings screen through drawer row 11 with DrawerTest.tapRow, changes its
 * switches and sound spinner, saves, and reads back the values App stores. Every MediaPlayer the
 * app creates is recorded through ShadowMediaPlayer's create listener, so the list's size counts
 * the sounds started. Media info registered for the raw alert resource gives the shadow player a
 * source it can prepare and play.
 */
package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.DrawerTest.tapRow;
import static com.teldatec.ozom.app.StandInApp.logInToMainScreen;
import static com.teldatec.ozom.app.StandInApp.popupText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class NotificationSettingsTest {

    @Test
    public void notificationChoicesAreStoredAndAChosenSoundPlays() throws Exception {
        List<MediaPlayer> played = new ArrayList<>();
        // The create listener collects each new player, which is how the test sees whether
        // choosing a sound played anything.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(player));
        // the sound file as the device's player reads it: one second long
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + "com.teldatec.ozom.app" + "/" + R.raw.alert),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        MainActivity main = logInToMainScreen();
        View screen = tapRow(main, 11).getView();
        CompoundButton allow = screen.findViewById(R.id.button_settings_allow_notifications);
        CompoundButton vibration = screen.findViewById(R.id.button_settings_allow_vibrations);
        Spinner sound = screen.findViewById(R.id.spinner_settings_select_sound);
        View save = screen.findViewById(R.id.button_notification_settings_save);
        // On first opening, notifications and vibration are on and the sound is "Alert".
        assertTrue(allow.isChecked());
        assertTrue(vibration.isChecked());
        assertEquals("Alert", sound.getSelectedItem());

        vibration.setChecked(false);
        // Spinner position 1 is stored as "no sound", which also turns the sound-allowed flag off.
        sound.setSelection(1);
        // the next frame shows the choice
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        save.performClick();
        // Saving shows the settings-saved popup and writes the three values at once.
        assertEquals(main.getString(R.string.info_message_settings_saved_message), popupText());
        assertFalse(App.isVibrationAllowed());
        assertFalse(App.isSoundAllowed());
        assertEquals("no sound", App.getSoundChosen());
        // No player has been created, so choosing "no sound" plays nothing.
        assertEquals(0, played.size());

        // choosing a sound plays it from raw/
        sound.setSelection(0);
        // The spinner's selection callback runs on a later frame, so the looper is advanced before
        // counting players.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals(1, played.size());
        // Choosing "Alert" creates exactly one player, and it is playing the registered one-second
        // source.
        assertTrue(played.get(0).isPlaying());

        // switched off, the other choices hide and keep their stored values
        allow.setChecked(false);
        assertEquals(View.GONE, screen.findViewById(R.id.layout_settings_allow_sounds).getVisibility());
        save.performClick();
        assertFalse(App.isNotificationAllowed());
        // The "Alert" picked above was never saved, and saving with notifications off leaves the
        // stored "no sound" as it was.
        assertEquals("no sound", App.getSoundChosen());
    }
}

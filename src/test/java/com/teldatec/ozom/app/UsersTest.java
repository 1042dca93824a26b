package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.DrawerTest.tapRow;
import static com.teldatec.ozom.app.StandInApp.logInToMainScreen;
import static com.teldatec.ozom.app.StandInApp.popupText;
import static com.teldatec.ozom.app.StandInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.teldatec.ozom.app.settings.InviteUserFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class UsersTest {

    /** The names the user list shows, with "x" after those that have a remove button. */
    static List<String> shownUsers(ListView list) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as convertView forces a new row view, so no recycled view can carry
            // stale text or a stale button visibility.
            View row = list.getAdapter().getView(i, null, list);
            shown.add(((TextView) row.findViewById(R.id.textView_user_name)).getText()
                    + (row.findViewById(R.id.btn_delete_user).getVisibility() == View.VISIBLE ? " x" : ""));
        }
        return shown;
    }

    @Test
    public void usersAreListedInvitedAndRemoved() throws Exception {
        MainActivity main = logInToMainScreen();
        View users = tapRow(main, 5).getView();
        ListView list = users.findViewById(R.id.listView_users);
        assertEquals(List.of("Demo User", "Ana Garcia x", "Luis Perez x"), shownUsers(list));

        // remove Luis after the confirm dialog
        View luis = list.getAdapter().getView(2, null, list);
        luis.findViewById(R.id.btn_delete_user).performClick();
        // The delete tap must show App.infoPopup; tapping its agree button is what confirms the
        // removal.
        assertTrue(App.infoPopup.isShowing());
        App.infoPopup.getContentView().findViewById(R.id.button_custom_dialog_agree).performClick();
        // The removal goes through the server, so the list is polled until it drops to two rows.
        waitFor(() -> shownUsers(list).size() == 2);
        assertEquals(List.of("Demo User", "Ana Garcia x"), shownUsers(list));

        // invite: an empty or invalid e-mail is refused without asking the server
        users.findViewById(R.id.btn_settings_add_new_user).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View invite = ((InviteUserFragment) main.getSupportFragmentManager().findFragmentByTag("InviteUserFragment")).getView();
        EditText email = invite.findViewById(R.id.invite_user_input);
        // The invite count is taken before the attempts, so the later check shows that the two
        // refused texts sent nothing and the valid one sent exactly one.
        int sent = StandInApp.server.received("invite").size();
        for (String text : new String[]{"", "not an e-mail"}) {
            email.setText(text);
            invite.findViewById(R.id.button_invite).performClick();
            // popupText idles the main looper before reading, so the popup raised by the click can
            // be read without a wait.
            assertEquals(main.getString(R.string.error_message_user_invitation_email_not_valid_message), popupText());
        }
        email.setText("eva@example.com");
        invite.findViewById(R.id.button_invite).performClick();
        waitFor(() -> main.getString(R.string.info_message_user_invitation_message).equals(popupText()));
        assertEquals(sent + 1, StandInApp.server.received("invite").size());
        // the server refuses a second invitation of the same user
        invite.findViewById(R.id.button_invite).performClick();
        waitFor(() -> main.getString(R.string.error_message_user_invitation_email_failed_message).equals(popupText()));

        // the next login lists the invited user and not the removed one; the main screen is
        // behind the login screen then
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        MainActivity again = logInToMainScreen();
        ListView listAgain = tapRow(again, 5).getView().findViewById(R.id.listView_users);
        // The third row shows an empty name followed by " x", so it still has a remove button.
        assertEquals(List.of("Demo User", "Ana Garcia x", " x"), shownUsers(listAgain));
    }
}

package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.StandInApp.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Alert;

import java.util.List;

import org.robolectric.util.ReflectionHelpers;

/**
 * What a user does on the main screen, as the tests of the alert, activity-log and camera jobs
 * need it.
 */
public class Steps {

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a footer page button; the page is shown once the looper has run. */
    public static void openPage(MainActivity main, int footerButtonId) {
        main.findViewById(footerButtonId).performClick();
        idle();
    }

    /**
     * Pulls a list down from its top, as far as a finger goes, and lets the spinner settle. The
     * spinner's settle animation ends when it is drawn, which Robolectric does not do, so its end
     * is delivered here.
     */
    public static void pull(SwipeRefreshLayout list) {
        long start = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= 1000; y += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 1000, MotionEvent.ACTION_UP, x, 1000, 0));
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(list, "mCircleView"), "onAnimationEnd");
        idle();
    }

    /** Picks another gateway in the drawer's "my gateways" screen and waits for its devices. */
    public static void switchToGateway(MainActivity main, String gatewayId) throws InterruptedException {
        ListView drawer = (ListView) main.getNavigationDrawer().getView();
        drawer.performItemClick(null, 2, 2);
        idle();
        ListView gateways = main.findViewById(R.id.listView_gateways);
        for (int i = 0; i < gateways.getChildCount(); i++) {
            View row = gateways.getChildAt(i);
            if (gatewayId.equals(((TextView) row.findViewById(R.id.textView_gateway_description)).getText().toString())) {
                gateways.performItemClick(row, i, i);
            }
        }
        waitFor(() -> gatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId())
                && Account.getApiClient().getCurrentGateway().getDevices().size() > 0);
        idle();
    }

    /** Logs in and opens the alert page once the current gateway's alerts hold this one. */
    public static MainActivity alertPageWith(String alertId) throws InterruptedException {
        MainActivity main = StandInApp.logInToMainScreen();
        waitFor(() -> Account.getApiClient().getCurrentGateway().findAlert(alertId) != null);
        openPage(main, R.id.footer_button_alerts);
        return main;
    }

    /** The alert page's cell of this alert. */
    public static View alertCell(MainActivity main, String alertId) {
        GridView grid = main.findViewById(R.id.gridView_alerts);
        List<Alert> alerts = Account.getApiClient().getCurrentGateway().getAlerts();
        for (int i = 0; i < alerts.size(); i++) {
            if (alerts.get(i).getAlertId().equals(alertId)) {
                return grid.getChildAt(i - grid.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no alert " + alertId);
    }

    public static int headerColor(View alertCell) {
        return ((ColorDrawable) alertCell.findViewById(R.id.gridLayout_alert_header).getBackground()).getColor();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}

/*
 * Robolectric tests for announcements, covering the unread badge on the main screen and the list
 * shown by MessagesActivity. Announcements are fetched from the test server and kept in AppPrefs
 * together with an unread flag. Opening the messages screen clears that flag, and the main screen
 * hides its badge when it resumes. Two announcements are stored, but the list shows one title that
 * depends on the default locale, which is why the locale is saved before each test and restored
 * after it.
 */
package com.ixleto.thundervpn.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixleto.thundervpn.AppTestBase;
import com.ixleto.thundervpn.R;
import com.ixleto.thundervpn.data.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MessagesActivityTest extends AppTestBase {
    private Locale locale;

    @Before
    public void keepLocale() {
        locale = Locale.getDefault();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private static List<String> titles(Activity a) {
        // Idles 100 ms so the list can bind and lay out rows. Only attached children are read, so
        // rows outside the viewport would not be counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = a.findViewById(R.id.recyclerView);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.textMessageTitle)).getText().toString());
        return out;
    }

    @Test
    public void mainBadgeShowsNewAnnouncementsUntilMessagesOpened() {
        signIn("news@example.com", "secret1", null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        View badge = main.findViewById(R.id.viewNewAnnouncement);
        // The badge becomes visible only after the announcements arrive, so the test waits for it.
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertTrue(AppPrefs.isAnnouncementUnread());
        assertEquals(2, AppPrefs.getAnnouncements().size());
        click(main, R.id.buttonAnnouncement);
        Intent next = nextStarted();
        assertEquals(MessagesActivity.class.getName(), started(next));
        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class, next).setup().get();
        assertEquals(Arrays.asList("Welcome"), titles(messages));
        assertFalse(AppPrefs.isAnnouncementUnread());
        // Pausing and resuming the main screen is what makes it recheck the cleared flag and hide
        // the badge.
        controller.pause().resume();
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void messagesLoadFromServerWhenNoneSavedChineseOnes() {
        // Nothing is saved and no one is signed in, so the messages screen fetches the
        // announcements itself; the wait ends once both are stored.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        AppPrefs.saveDomain(DOMAIN);
        AppPrefs.saveAnnouncementUnread(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessagesActivity.class);
        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class, intent).setup().get();
        waitFor(() -> AppPrefs.getAnnouncements().size() == 2);
        assertEquals(Arrays.asList("欢迎使用"), titles(messages));
        assertFalse(AppPrefs.isAnnouncementUnread());
    }
}

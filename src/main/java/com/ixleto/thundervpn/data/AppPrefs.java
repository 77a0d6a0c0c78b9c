/*
 * Keeps app-wide settings behind static accessors over one lazily created Prefs store:
 * credentials, the remember-me, login, VPN and intelligent-route flags, the domain, the cached
 * user response, a default profile, and announcements with their unread flag. Each setter writes
 * under a fixed key and the matching getter reads it back, with false as the default for flags.
 * getAccountLevel and isCardUser work from the cached user, so until saveUser runs they report
 * ANONYMOUS and false.
 */
package com.ixleto.thundervpn.data;

import com.github.shadowsocks.App;
import com.github.shadowsocks.database.Profile;
import com.ixleto.thundervpn.model.Message;
import com.ixleto.thundervpn.network.response.ServerResponse;
import com.ixleto.thundervpn.util.Prefs;
import com.ixleto.thundervpn.util.ValidationUtil;

import java.util.ArrayList;

public class AppPrefs {
    /**
     * Created on first use by getPrefs and never reset.
     */
    private static Prefs prefs;

    public static void saveCredentials(String username, String password) {
        getPrefs().putString("USERNAME", username);
        getPrefs().putString("PASSWORD", password);
    }

    public static void saveRememberMe(boolean rememberMe) {
        getPrefs().putBoolean("REMEMBER_ME", rememberMe);
    }

    public static boolean isRememberMe() {
        return getPrefs().getBoolean("REMEMBER_ME", false);
    }

    //For intelligent route status only
    public static void saveIntelligentRoute(boolean intelligentRoute) {
        getPrefs().putBoolean("INTELLIGENT_ROUTE", intelligentRoute);
    }

    public static boolean isIntelligentRoute() {
        return getPrefs().getBoolean("INTELLIGENT_ROUTE", false);
    }

    //For login status only
    public static void saveLoggedIn(boolean loggedIn) {
        getPrefs().putBoolean("LOGGED_IN", loggedIn);
    }

    public static boolean isLoggedIn() {
        return getPrefs().getBoolean("LOGGED_IN", false);
    }

    //For services status only
    public static void saveVpnConnected(boolean vpnConnected) {
        getPrefs().putBoolean("VPN_CONNECTED", vpnConnected);
    }

    public static boolean isVpnConnected() {
        return getPrefs().getBoolean("VPN_CONNECTED", false);
    }

    //For current account level only
    public static enum AccountLevel {
        PLATINUM, GOLD, SILVER, CARD, ANONYMOUS
    }

    /**
     * Maps the stored user's VIP level string to a tier: "8" gives PLATINUM, "6" GOLD and "4"
     * SILVER. For "1" or any other value the result is CARD when the user has a non-empty name and
     * ANONYMOUS otherwise. No saved user, or one that fails to load, also gives ANONYMOUS. For
     * example, level "6" with an empty name still gives GOLD, because the name is checked only
     * after the three numbered tiers.
     */
    public static AccountLevel getAccountLevel() {
        AccountLevel accountLevel = AccountLevel.ANONYMOUS;
        ServerResponse user = getUser();
        if (user != null) {
            if ("8".equals(user.getVipLevel())) {
                accountLevel = AccountLevel.PLATINUM;
            } else if ("6".equals(user.getVipLevel())) {
                accountLevel = AccountLevel.GOLD;
            } else if ("4".equals(user.getVipLevel())) {
                accountLevel = AccountLevel.SILVER;
            } else if ("1".equals(user.getVipLevel())) {
                if (ValidationUtil.isNotEmpty(user.getName()))
                    accountLevel = AccountLevel.CARD;
                else
                    accountLevel = AccountLevel.ANONYMOUS;
            } else {
                if (ValidationUtil.isNotEmpty(user.getName())) {
                    accountLevel = AccountLevel.CARD;
                } else {
                    accountLevel = AccountLevel.ANONYMOUS;
                }
            }
        }
        return accountLevel;
    }

    public static void saveUser(ServerResponse user) {
        getPrefs().putObject("USER", user);
    }

    public static boolean isCardUser() {
        ServerResponse user = getUser();
        // Only the name matters here, so a GOLD user with a name also counts as a card user.
        return user!=null && ValidationUtil.isNotEmpty(user.getName());
    }

    public static ServerResponse getUser() {
        // Any exception while reading or casting the stored object becomes null, so callers see no
        // user instead of an error.
        try {
            return (ServerResponse) getPrefs().getObject("USER", ServerResponse.class);
        } catch (Exception ex) {
            return null;
        }
    }

    //For user name only
    public static String getUsername() {
        return getPrefs().getString("USERNAME");
    }

    //For password only
    public static String getPassword() {
        return getPrefs().getString("PASSWORD");
    }

    //For domain only
    public static void saveDomain(String domain) {
        getPrefs().putString("DOMAIN", domain);
    }

    public static String getDomain() {
        return getPrefs().getString("DOMAIN");
    }

    //For saving default profile only
    public static void saveDefaultProfile(Profile profile) {
        getPrefs().putObject("DEFAULT_PROFILE", profile);
    }

    public static Profile getDefaultProfile() {
        Profile profile = null;
        try {
            profile = (Profile) getPrefs().getObject("DEFAULT_PROFILE", Profile.class);
        } catch (NullPointerException ex) {
            profile = null;
        }
        return profile;
    }

    //For saving announcement only
    public static void saveAnnouncements(ArrayList<Message> messages) {
        // The messages are copied into an Object list because putObjectList takes
        // ArrayList<Object>.
        ArrayList<Object> messageObjects = new ArrayList<Object>();
        messageObjects.addAll(messages);
        getPrefs().putObjectList("ANNOUNCEMENT", messageObjects);
    }

    public static ArrayList<Message> getAnnouncements() {
        // Message.class tells the store which type to rebuild; each element is then cast back one
        // by one.
        ArrayList<Object> messageObjectList = getPrefs().getObjectList("ANNOUNCEMENT", Message.class);
        ArrayList<Message> messageList = new ArrayList<>();
        for (Object messageObject : messageObjectList) {
            messageList.add((Message) messageObject);
        }
        return messageList;
    }


    public static void saveAnnouncementUnread(boolean unread) {
        getPrefs().putBoolean("ANNOUNCEMENT_UNREAD", unread);
    }

    public static boolean isAnnouncementUnread() {
        return getPrefs().getBoolean("ANNOUNCEMENT_UNREAD", false);
    }

    private static Prefs getPrefs() {
        // Uses the application instance as the context, so the first call needs App.app to be set.
        if (prefs == null) prefs = new Prefs(App.app);
        return prefs;
    }
}

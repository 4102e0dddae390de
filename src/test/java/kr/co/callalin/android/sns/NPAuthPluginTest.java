/*
 * Tests NPAuthPlugin's shared behaviour through PagedPlugin, a subclass whose getFriends serves
 * prepared pages in order. The tests check that getFriendsAll merges every page into one callback,
 * that it stops at the first failing page, that getEditor writes to the "NPSNSPref" preferences,
 * and that the friend limit depends on the package name. Each getFriendsAll callback appends its
 * four arguments to results.
 */
package kr.co.callalin.android.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NPAuthPluginTest {
    private static final int CODE_FAIL = 500;

    /**
     * A caller's plugin whose friends come in the given pages; a null page fails.
     */
    static class PagedPlugin extends NPAuthPlugin {
        /**
         * One list per page; a null entry makes that request fail.
         */
        private final List<List<NPAuthUser>> pages;
        /**
         * Index of the next page to serve.
         */
        private int next;

        PagedPlugin(Context context, List<List<NPAuthUser>> pages) {
            super(context);
            this.pages = pages;
        }

        @Override
        public void getFriends(Context applicationContext, boolean nextPage, NPAuthFriendsListener listener) {
            // A request without nextPage starts over from the first page.
            if (!nextPage) {
                next = 0;
            }
            // next is advanced before replying, so next < pages.size() below says whether another
            // page remains; with three pages, after the second reply next is 2 and the flag is
            // true, after the third it is 3 and false.
            List<NPAuthUser> page = pages.get(next++);
            if (page == null) {
                // A failed page replies with CODE_FAIL and a null list.
                listener.onResult(CODE_FAIL, "page failed", false, null);
            } else {
                listener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", next < pages.size(), page);
            }
        }

        /**
         * The remaining abstract members are stubbed so that only getFriends drives these tests.
         */
        @Override public void login(Activity activity, NPAuthListener listener) { }
        @Override public void isConnect(Context applicationContext, NPAuthListener listener) { }
        @Override public void getUserInfo(Context applicationContext, NPAuthListener listener) { }
        @Override public void getAccessToken(Context applicationContext, NPAuthListener listener) { }
        @Override public void logout(Context applicationContext, NPAuthListener listener) { }
        @Override public boolean isConnected() { return true; }
        @Override public int getProviderCode() { return 1; }
        @Override public String getServiceName() { return "paged"; }
    }

    private final List<Object[]> results = new ArrayList<>();

    /**
     * Builds a fresh plugin per call over the given pages and logs each callback's code, message,
     * flag and list.
     */
    private void getFriendsAll(List<NPAuthUser>... pages) {
        new PagedPlugin(RuntimeEnvironment.getApplication(), Arrays.asList(pages)).getFriendsAll(
                RuntimeEnvironment.getApplication(),
                (code, message, isSNSFlag, list) -> results.add(new Object[] {code, message, isSNSFlag, list}));
    }

    @Test
    public void getFriendsAllGathersEveryPage() {
        NPAuthUser a = new NPAuthUser(), b = new NPAuthUser(), c = new NPAuthUser();
        // The empty middle page must not end the gathering early.
        getFriendsAll(List.of(a, b), List.of(), List.of(c));

        assertEquals(1, results.size());
        assertEquals(NXToyErrorCode.SUCCESS.getCode(), results.get(0)[0]);
        assertEquals(false, results.get(0)[2]);
        // One callback, no further pages, and the friends of all pages merged in page order.
        assertEquals(List.of(a, b, c), results.get(0)[3]);
    }

    @Test
    public void getFriendsAllReportsTheFirstFailureOnce() {
        // The second page fails, so the third is never merged.
        getFriendsAll(List.of(new NPAuthUser()), null, List.of(new NPAuthUser()));

        assertEquals(1, results.size());
        assertEquals(CODE_FAIL, results.get(0)[0]);
        assertEquals("page failed", results.get(0)[1]);
        // A single failure callback with the failing page's code and message and a null list.
        assertNull(results.get(0)[3]);
    }

    @Test
    public void pluginsShareOnePreferenceFile() {
        Context context = RuntimeEnvironment.getApplication();
        PagedPlugin plugin = new PagedPlugin(context, List.of());
        // commit writes synchronously, so the value can be read back at once through the Context.
        plugin.getEditor().putString("key", "value").commit();

        assertEquals("value", context.getSharedPreferences("NPSNSPref", Context.MODE_PRIVATE).getString("key", null));
    }

    @Test
    public void friendLimitDependsOnThePackage() {
        Context context = RuntimeEnvironment.getApplication();
        // Wraps the application Context and changes only the package name the plugin sees.
        Context sample = new ContextWrapper(context) {
            @Override
            public String getPackageName() {
                return "com.callalin.platform.sdk.sample";
            }
        };
        // The sample package gets a limit of 10, any other package such as the test application
        // gets 100.
        assertEquals(10, new PagedPlugin(sample, List.of()).getFriendLimitCount());
        assertEquals(100, new PagedPlugin(context, List.of()).getFriendLimitCount());
    }
}

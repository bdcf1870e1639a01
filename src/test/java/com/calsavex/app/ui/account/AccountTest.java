/*
 * Exercises the account page, reached from the home quick entry or from the mine tab's account
 * row, against the five accounts seeded for user 1. setUp resets TestServer and starts
 * MainActivity signed in. Each test then opens the page and reads the header counters, the
 * RecyclerView rows, or the bottom-sheet dialog that a row opens. Hand-offs to web pages are
 * checked by reading the url extra of the next started activity. The h2000dp qualifier makes the
 * screen tall enough for every row to be laid out, which row() needs because it searches only
 * attached children.
 */
package com.calsavex.app.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.app.R;
import com.calsavex.app.TestServer;
import com.calsavex.app.ui.MainActivity;
import com.calsavex.app.ui.Shell;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 我的账号 (AccountFragment) against the stand-in, opened from 首页's quick entry or 我的's row.
 * User 1 has five accounts: 知乎 and 小红书 online, 百家号 dropped, 微信公众号 bound and online,
 * 抖音 waiting for login.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AccountTest {

    private MainActivity main;

    @Before
    public void setUp() {
        TestServer.reset();
        // Started in setUp because every test works from the signed-in activity.
        main = Shell.start("13800000001");
    }

    private void openFromHome() {
        main.findViewById(R.id.quickAccounts).performClick();
        TestServer.settle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private RecyclerView list() {
        return main.findViewById(R.id.accountList);
    }

    private View row(String name) {
        RecyclerView list = list();
        // Walks the attached children rather than adapter positions; a name with no laid-out row
        // ends in an AssertionError that names it.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(Shell.text(list.getChildAt(i), R.id.accountItemName))) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    private Dialog openDetail(String name) {
        row(name).performClick();
        TestServer.settle();
        // Taken to be the sheet opened by the click; the settle beforehand lets its detail load
        // before the caller reads it.
        return ShadowDialog.getLatestDialog();
    }

    private String startedUrl() {
        // Robolectric's getNextStartedActivity removes the intent from its queue, so each call
        // checks a different launch.
        return shadowOf(main).getNextStartedActivity().getStringExtra("url");
    }

    @Test
    public void mineRowShowsTotalsAndOnlineOfflineCounts() {
        main.findViewById(R.id.nav_mine).performClick();
        TestServer.settle();
        main.findViewById(R.id.rowAccount).performClick();
        TestServer.settle();
        // The figures add up as 3 online + 1 dropped + 1 noted in accountStatNote = 5 in total.
        assertEquals("5", text(R.id.accountTotal));
        assertEquals("3", text(R.id.accountOnline));
        assertEquals("1", text(R.id.accountOfflineCount));
        assertTrue(text(R.id.accountStatNote).startsWith("另有 1 个"));
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void platformChipFiltersTheList() {
        openFromHome();
        ViewGroup chips = main.findViewById(R.id.accountChipRow);
        assertEquals(6, chips.getChildCount());   // 全部 + five platforms
        View zhihu = null;
        for (int i = 0; i < chips.getChildCount(); i++) {
            if ("知乎".contentEquals(((TextView) chips.getChildAt(i)).getText())) zhihu = chips.getChildAt(i);
        }
        // If no chip has the platform's text, zhihu stays null and this click throws, failing the
        // test.
        zhihu.performClick();
        TestServer.settle();
        assertTrue(zhihu.isSelected());
        // One row is left after the filter, because only one seeded account belongs to that
        // platform.
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("星桥科技官方", Shell.text(list().getChildAt(0), R.id.accountItemName));
    }

    @Test
    public void rowOpensDetailSheet() {
        openFromHome();
        Dialog sheet = openDetail("星桥科技官方");
        assertEquals("知乎", Shell.text(sheet, R.id.accountSheetTitle));
        assertEquals("星桥科技官方 · 已登录", Shell.text(sheet, R.id.accountSheetSub));
        assertEquals("96", Shell.text(sheet, R.id.accountSheetHealth));
        assertEquals("2 / 5", Shell.text(sheet, R.id.accountSheetToday));
        // This online account's sheet offers 去绑定; the dropped account in
        // droppedAccountReloginsOnTheWeb gets 重新登录 instead.
        assertEquals("去绑定", Shell.text(sheet, R.id.accountSheetLogin));
    }

    @Test
    public void syncOneAccountRefreshesItsRow() {
        openFromHome();
        Dialog sheet = openDetail("星桥科技官方");
        sheet.findViewById(R.id.accountSheetSync).performClick();
        TestServer.settle();
        assertEquals("已同步「星桥科技官方」的数据", ShadowToast.getTextOfLatestToast());
        assertFalse(sheet.isShowing());
        // The synced row's meta ends with 刚刚 while another online row's does not, so only the
        // synced account was refreshed.
        assertTrue(Shell.text(row("星桥科技官方"), R.id.accountItemMeta).endsWith("最近同步 刚刚"));
        assertFalse(Shell.text(row("星桥小满"), R.id.accountItemMeta).endsWith("刚刚"));
    }

    @Test
    public void syncRefusedKeepsSheetAndButton() {
        openFromHome();
        Dialog sheet = openDetail("星桥资讯");   // dropped login
        sheet.findViewById(R.id.accountSheetSync).performClick();
        TestServer.settle();
        assertEquals("账号已掉线，请重新登录后再同步", ShadowToast.getTextOfLatestToast());
        // A refused sync keeps the sheet open, and the button is enabled again with its normal
        // label, so any busy state shown during the call has been undone.
        assertTrue(sheet.isShowing());
        assertTrue(sheet.findViewById(R.id.accountSheetSync).isEnabled());
        assertEquals("同步数据", Shell.text(sheet, R.id.accountSheetSync));
    }

    @Test
    public void refreshAllRevalidatesEveryAccount() {
        // 小红书's session has ended: the refresh drops its login.
        TestServer.server().store().byId("accounts", 1102).addProperty("sessionExpireTime", "2020-01-01T00:00:00");
        openFromHome();
        main.findViewById(R.id.accountRefreshAll).performClick();
        TestServer.settle();
        // Online drops from 3 to 2 and offline rises from 1 to 2, because revalidation moved the
        // expired account into the dropped group.
        assertEquals("已校验 5 个账号，1 个需重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals("全部刷新", text(R.id.accountRefreshAll));
        assertEquals("2", text(R.id.accountOnline));
        assertEquals("2", text(R.id.accountOfflineCount));
        assertEquals("已掉线", Shell.text(row("星桥小满"), R.id.accountItemStatus));
        assertTrue(Shell.text(row("星桥科技官方"), R.id.accountItemMeta).endsWith("最近同步 刚刚"));
    }

    @Test
    public void bindShowsOnboardSheetThenTheWebPage() {
        openFromHome();
        main.findViewById(R.id.accountBind).performClick();
        TestServer.settle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Twelve platforms, five already enabled, and five that can be enabled; the chip row holds
        // exactly those five.
        assertEquals("12 个平台 · 已开通 5 个 · 可开通 5 个",
                Shell.text(sheet, R.id.accountBindSummary));
        ViewGroup chips = sheet.findViewById(R.id.accountBindPlatformRow);
        assertEquals(5, chips.getChildCount());
        assertEquals("今日头条", ((TextView) chips.getChildAt(0)).getText().toString());
        sheet.findViewById(R.id.accountBindGo).performClick();
        // The bind button opens the web page and closes the sheet as part of the same tap.
        assertEquals("https://web.example/accounts", startedUrl());
        assertFalse(sheet.isShowing());
    }

    @Test
    public void droppedAccountReloginsOnTheWeb() {
        openFromHome();
        Dialog sheet = openDetail("星桥资讯");
        assertEquals("登录已失效，需重新登录", Shell.text(sheet, R.id.accountSheetLoginState));
        assertEquals("登录已失效，请重新扫码登录", Shell.text(sheet, R.id.accountSheetAbnormal));
        TextView login = sheet.findViewById(R.id.accountSheetLogin);
        assertEquals("重新登录", login.getText().toString());
        login.performClick();
        // The account id 1103 is passed to the web page as a query parameter, so the page knows
        // which login to renew.
        assertEquals("https://web.example/accounts?id=1103", startedUrl());
    }
}

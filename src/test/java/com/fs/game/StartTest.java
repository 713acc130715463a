/*
 * Covers start-up in one shared emulator, with the tests in name order: the splash logo, the sound
 * prompt, the main menu's sound, help, about and portal items, pause and resume, and exit. Each
 * test begins in the main menu state the previous test left. The exit test ends the MIDlet, so it
 * has to run last.
 */
package com.fs.game;

import static com.fs.game.Phone.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** 开机：片头、声音提示、主菜单的各项、暂停。 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    private static int subState() {
        return (Integer) get("subState");
    }

    /** 主菜单向右翻到第 index 项并按确定。 */
    private static void choose(int index) {
        while ((Integer) get("mainMenuIndex") != index) {
            press(RIGHT);
        }
        press(SELECT);
    }

    @Test
    public void a_splashShowsTheLogoThenTheSoundPromptThenTheMainMenu() {
        // First run in this JVM: screenState 3 is the splash, drawn from a single logo image.
        start();
        assertEquals(3, game.screenState);
        assertEquals(1, ((Object[]) get("images")).length);
        assertNotNull(((Object[]) get("images"))[0]);
        waitUntil("the sound prompt", () -> game.screenState == 1 && subState() == 7);
        // BACK at the sound prompt leaves music disabled, with no player created.
        press(BACK);
        assertEquals(0, subState());
        assertFalse(MusicPlayer.getInstance().enabled);
        assertNull(MusicPlayer.getInstance().getPlayer());
    }

    @Test
    public void b_soundPromptOpenStartsTheTitleMusicAndCloseStopsIt() {
        // Item 2 reopens the sound prompt; OK turns sound on and starts the title music.
        choose(2);
        assertEquals(7, subState());
        press(OK);
        assertEquals(0, subState());
        waitUntil("main.mid playing", () -> MusicPlayer.getInstance().playing);
        assertEquals("main.mid", MusicPlayer.getInstance().currentName);
        choose(2);
        press(BACK);
        assertFalse(MusicPlayer.getInstance().enabled);
        assertFalse(MusicPlayer.getInstance().playing);
    }

    @Test
    public void c_menuCyclesAndShowsHelpAndAbout() {
        // The index runs over one more entry than mainMenuItems, so LEFT from 0 wraps to size − 1.
        int size = ((String[]) get("mainMenuItems")).length + 1;
        set("mainMenuIndex", 0);
        press(LEFT);
        assertEquals(size - 1, get("mainMenuIndex"));
        press(RIGHT);
        assertEquals(0, get("mainMenuIndex"));

        choose(3);
        assertEquals(8, subState());
        assertTrue(((String) get("helpText")).startsWith("《迪诺传说》游戏规则"));
        press(BACK);
        assertEquals(0, subState());

        choose(4);
        assertEquals(9, subState());
        assertEquals("《迪诺传说》|开发：FS工作室|版本：1.0", get("aboutText"));
        press(BACK);
        assertEquals(0, subState());
    }

    @Test
    public void d_portalItemAsksThenOpensTheStandInLink() {
        List<String> shown = new ArrayList<String>();
        // Collects the text of every message the emulator reports, which is where the platform
        // request appears.
        Message.addListener((level, title, text, e) -> shown.add(text));
        choose(5);
        assertEquals(12, subState());
        assertEquals("登录“游戏天地”，会自动打开网络链接，是否确定？", get("linkMessage"));
        press(BACK);
        assertEquals(0, subState());
        choose(5);
        press(OK);
        // OK on the confirmation makes a platform request for the link the billing class returns.
        waitUntil("the platform request", () -> shown.toString().contains("http://localhost/"));
        press(BACK);
    }

    @Test
    public void e_pauseShowsPressAnyKeyAndAnyKeyResumes() {
        // hideNotify sets paused, and the next frame draws the press-any-key screen; any key then
        // clears paused and returns to the menu.
        game.hideNotify();
        assertTrue((Boolean) get("paused"));
        waitUntil("按任意键继续 drawn", () -> (Boolean) get("pausedScreenDrawn"));
        press(LEFT);
        assertFalse((Boolean) get("paused"));
        assertEquals(0, subState());
    }

    @Test
    public void f_exitEndsTheMidlet() {
        choose(6);
        // The MIDlet counts as destroyed once the emulator's current MIDlet is no longer the one
        // Globals recorded.
        waitUntil("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != Globals.midlet);
    }
}

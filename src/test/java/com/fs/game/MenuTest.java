/*
 * JUnit tests that work the in-game system and attribute menus with simulated key presses and
 * check saving, loading, music, help, item use, equipment and the return to the title. Methods run
 * in name order and share the one game started in inScene1, so each test depends on the screen and
 * data the previous ones left: slot 1 written in a_ is loaded again in i_, and slot 3 is empty in
 * b_ and written in j_. menu() and slot() do the navigation, and game state is read and written
 * through the Phone helpers get and set.
 */
package com.fs.game;

import static com.fs.game.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 游戏中的系统菜单（存档、读档、音乐、帮助、回主菜单）与属性菜单（属性、装备、物品、任务）。 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void inScene1() {
        newGame();
    }

    private static int subState() {
        return (Integer) get("subState");
    }

    private static boolean shown(String flag) {
        return (Boolean) get(flag);
    }

    /** 打开系统菜单 (-22) 或属性菜单 (-21)，选第 item 项。 */
    private static void menu(int key, int item) {
        // Presses key, moves the cursor down item times and confirms; item counts from zero.
        press(key);
        for (int i = 0; i < item; i++) {
            press(DOWN);
        }
        press(OK);
    }

    /** 在存档界面选第 slot 个存档并确定。 */
    private static void slot(int slot) {
        // Fails unless the save-slot screen (sub-state 11) is open; slot also counts from zero.
        assertEquals(11, subState());
        for (int i = 0; i < slot; i++) {
            press(DOWN);
        }
        press(OK);
    }

    private static Script item(String field) {
        return (Script) get(field);
    }

    private static Npc headman() {
        return (Npc) ((Hashtable) get("enemies")).get("村长");
    }

    @Test
    public void a_saveWritesTheChosenSlotAndLoadRestoresEveryField() {
        // Moves the hero right so the saved x differs from the start position and its restoration
        // can be checked.
        hold(RIGHT, 500);
        arrange(() -> {
            set("gold", 1234);
            set("playerLevel", 3);
            set("armor", ((Script[]) get("itemTable"))[5]);
            ((int[]) get("itemCounts"))[0] = 4;
            game.player.hp = 150;
            game.player.defense = 11;
            game.setVar("kills", 1);
        });
        // Captured after the move; the loaded game must come back to exactly these values.
        int x = game.player.x, camX = (Integer) get("cameraX");
        menu(OK, 0);
        slot(1);
        assertTrue(shown("saveEmpty"));
        assertTrue((Boolean) ((boolean[]) get("saveSlotUsed"))[1]);
        press(SELECT);
        assertFalse(shown("saveEmpty"));
        press(BACK);
        assertEquals(2, subState());
        press(BACK);
        assertEquals(0, game.screenState);

        // Every field checked after loading is first set to a different value, so each passing
        // assert shows the value came from the slot.
        arrange(() -> {
            set("gold", 1);
            set("playerLevel", 1);
            set("armor", null);
            ((int[]) get("itemCounts"))[0] = 0;
            game.setActorPosition("迪诺", 60, 60);
            game.setActorPosition("村长", 40, 40);
            game.setVar("kills", 0);
            game.setVar("visited", 0);
            set("markerCount", 0);
            game.hotspotCount = 0;
            game.applyTaskState("别的", "x", 9);
            set("bannerText", "");
            set("musicName", "fight.mid");
            game.sp = 1;
            game.maxSp = 1;
            game.maxHp = 1;
            game.player.attack = 1;
        });
        menu(OK, 1);
        slot(1);
        waitUntil("play", () -> game.screenState == 0);
        assertEquals("map1.map", get("currentMapFile"));
        assertEquals(camX, get("cameraX"));
        assertEquals(1234, get("gold"));
        assertEquals(3, get("playerLevel"));
        assertEquals(x, game.player.x);
        assertEquals(100, game.player.y);
        assertEquals(150, game.player.hp);
        // maxHp, sp, maxSp and attack are set to 1 before loading but come back as 200, 50, 50 and
        // 15: 200 and 50 are roles.dat's values, and 15 is its attack of 10 plus the value 5 of
        // item id 5, the weapon checked below.
        assertEquals(200, game.maxHp);
        assertEquals(50, game.sp);
        assertEquals(50, game.maxSp);
        assertEquals(15, game.player.attack);
        assertEquals("新手村", get("bannerText"));
        assertEquals("main.mid", get("musicName"));
        assertEquals(11, game.player.defense);
        assertEquals(13, item("armor").id);
        assertEquals(5, item("weapon").id);
        assertNull(item("helmet"));
        assertEquals(4, ((int[]) get("itemCounts"))[0]);
        assertEquals(10, ((int[]) get("itemCounts"))[1]);
        // The village head's position and talk script are those set in scene1, not the (40, 40)
        // set above.
        assertEquals(100, headman().x);
        assertEquals(70, headman().y);
        assertEquals("talk1", headman().talkScript);
        assertEquals(1, game.getVar("kills"));
        assertEquals(2, game.getVar("visited"));
        assertEquals("消灭史莱姆", get("taskName"));
        assertEquals(2, get("taskGoal"));
        assertEquals(1, game.hotspotCount);
        assertEquals("scene2", ((String[]) get("hotspotScenes"))[0]);
        assertEquals(1, get("markerCount"));
        assertTrue(game.peaceMode);
        assertFalse(game.inputLocked);
    }

    @Test
    public void b_anEmptySlotSaysEmpty() {
        menu(OK, 1);
        // Slot 3 has not been written yet; j_ writes it later.
        slot(3);
        assertTrue(shown("saveEmpty"));
        assertFalse(shown("saveIsSave"));
        press(SELECT);
        press(BACK);
        // Leaving the slot screen returns to the system menu with the cursor still on the load
        // entry, index 1.
        assertEquals(1, get("menuCursor"));
        press(BACK);
        assertEquals(0, game.screenState);
    }

    @Test
    public void c_musicSwitchesOnAndOffAndHelpShows() {
        menu(OK, 2);
        // The music screen is sub-state 7 and help is 8; both return to the system menu, sub-state
        // 2.
        assertEquals(7, subState());
        press(OK);
        assertEquals(2, subState());
        assertTrue(MusicPlayer.getInstance().enabled);
        press(OK);
        press(BACK);
        assertFalse(MusicPlayer.getInstance().enabled);
        press(DOWN);
        press(OK);
        assertEquals(8, subState());
        press(BACK);
        assertEquals(2, subState());
        press(BACK);
        assertEquals(0, game.screenState);
    }

    @Test
    public void d_attributesAndTaskShowTheHerosState() {
        menu(BACK, 0);
        assertEquals(4, subState());
        press(BACK);
        assertEquals(3, subState());
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(OK);
        assertEquals(1, subState());
        assertEquals("消灭史莱姆", get("taskName"));
        // taskDesc holds a variable name; its value is the kills count of 1 that a_ restored.
        assertEquals(1, game.getVar((String) get("taskDesc")));
        press(BACK);
        assertEquals(3, subState());
        press(BACK);
        assertEquals(0, game.screenState);
    }

    @Test
    public void e_itemsAreUsedOrEquippedAndTooHighALevelIsRefused() {
        int[] counts = (int[]) get("itemCounts");
        arrange(() -> {
            set("playerLevel", 1);
            set("armor", ((Script[]) get("itemTable"))[4]);
            // Counts {0, 10, 0, 1, 0, 1} make rows 1, 3 and 5 visible, as the visibleItems check
            // expects.
            System.arraycopy(new int[]{0, 10, 0, 1, 0, 1}, 0, counts, 0, 6);
            game.player.hp = 100;
            game.player.defense = 8;
        });
        menu(BACK, 2);
        assertEquals(6, subState());
        assertArrayEquals(new int[]{1, 3, 5}, (int[]) get("visibleItems"));
        press(OK);
        assertTrue(shown("itemMenuVisible"));
        // Using the potion (row 1, value 80) raises hp from 100 to 180 and lowers its count from
        // 10 to 9.
        press(OK);
        assertEquals(180, game.player.hp);
        assertEquals(9, counts[1]);

        press(RIGHT);
        // Row 3 is the iron sword of level 2, above player level 1, so a warning replaces the item
        // menu.
        press(OK);
        assertTrue(shown("itemWarningVisible"));
        assertFalse(shown("itemMenuVisible"));
        press(OK);
        assertFalse(shown("itemWarningVisible"));

        press(RIGHT);
        press(OK);
        // Row 5, the iron armor, replaces the equipped cloth armor: its count drops to 0, the
        // cloth armor's rises to 1, and defense goes from 8 to 8 - 3 + 6 = 11.
        press(OK);
        assertEquals(13, item("armor").id);
        assertEquals(11, game.player.defense);
        assertEquals(1, counts[4]);
        assertEquals(0, counts[5]);
        press(BACK);
        assertEquals(3, subState());
        press(BACK);
    }

    @Test
    public void f_theEquipmentScreenOpensTheItemListAndRefusesConsumables() {
        menu(BACK, 1);
        assertEquals(5, subState());
        press(RIGHT);
        assertEquals(1, get("shopCursor"));
        press(OK);
        assertEquals(6, subState());
        assertEquals(5, get("returnSubState"));
        // Counts are now {0, 9, 0, 1, 1, 0}, so the first visible entry is row 1, a consumable,
        // which the equipment screen must refuse.
        while ((Integer) get("itemCursor") > 0) {
            press(LEFT);
        }
        press(OK);
        assertTrue(shown("itemWarningVisible"));
        press(OK);
        press(BACK);
        assertEquals(5, subState());
        press(BACK);
        press(BACK);
        assertEquals(0, game.screenState);
    }

    @Test
    public void g_savingIsRefusedInABossFight() {
        // Places the hero just above (100, 150), the point scene1 passes with "scene2", and holds
        // DOWN until the map changes.
        arrange(() -> game.setActorPosition("迪诺", 100, 130));
        game.keyPressed(DOWN);
        waitUntil("scene2", () -> "map2.map".equals(get("currentMapFile")) && game.screenState == 0);
        game.keyReleased(DOWN);
        menu(OK, 0);
        slot(2);
        // Scene2 has the boss, so the save is refused and slot 2 stays unused; k_ relies on that.
        assertTrue(shown("bossBlocksSave"));
        assertFalse(((boolean[]) get("saveSlotUsed"))[2]);
        press(SELECT);
        press(BACK);
        press(BACK);
    }

    @Test
    public void h_backToTheTitleAsksThenClearsThePlay() {
        // Entry 4 asks first; BACK cancels to the system menu, then the first OK reopens the entry
        // and the second confirms.
        menu(OK, 4);
        assertTrue(shown("confirmMainMenu"));
        press(BACK);
        assertFalse(shown("confirmMainMenu"));
        assertEquals(2, subState());
        press(OK);
        press(OK);
        assertEquals(1, game.screenState);
        assertEquals(0, subState());
        assertNull(game.player);
        assertTrue(((Hashtable) get("enemies")).isEmpty());
        assertTrue(((Hashtable) get("vars")).isEmpty());
    }

    @Test
    public void i_continueFromTheTitleRestoresTheSlot() throws Exception {
        // 下次启动时重读存档列表，存档仍在原来的位置
        Method loadSaveSlots = GameCanvas.class.getDeclaredMethod("loadSaveSlots");
        loadSaveSlots.setAccessible(true);
        loadSaveSlots.invoke(game);
        press(RIGHT);
        assertEquals(1, get("mainMenuIndex"));
        press(SELECT);
        slot(1);
        waitUntil("play", () -> game.screenState == 0);
        assertEquals("map1.map", get("currentMapFile"));
        assertEquals(1234, get("gold"));
        assertEquals(2, game.getVar("visited"));
    }

    @Test
    public void j_aSaveBeforeAnyTaskIsWrittenAndLoadsWithNoTask() {
        // Clears the task before saving; the different task set before loading must then be
        // replaced by no task.
        arrange(() -> game.applyTaskState(null, null, 0));
        menu(OK, 0);
        slot(3);
        assertTrue(shown("saveEmpty"));
        assertTrue(((boolean[]) get("saveSlotUsed"))[3]);
        press(SELECT);
        press(BACK);
        press(BACK);
        arrange(() -> game.applyTaskState("别的", "x", 9));
        menu(OK, 1);
        slot(3);
        waitUntil("play", () -> game.screenState == 0);
        assertNull(get("taskName"));
    }

    @Test
    public void k_aSaveThatFailsIsNotReportedAsSaved() throws Exception {
        // Deleting the record store makes this save fail, so slot 2, which g_ left unused, must
        // still read as unused.
        RecordStore.deleteRecordStore("you120.fs");
        menu(OK, 0);
        slot(2);
        assertFalse(shown("saveEmpty"));
        assertFalse(((boolean[]) get("saveSlotUsed"))[2]);
        press(BACK);
        press(BACK);
        assertEquals(0, game.screenState);
    }
}

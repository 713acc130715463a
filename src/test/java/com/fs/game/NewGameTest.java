/*
 * Drives one new game through the shared emulator in Phone and then checks the rules under it.
 * JUnit runs the tests in name order, and a to f build on each other's state: a starts the game, b
 * plays through the scene1 intro, c walks, d and e talk and shop, and f walks into the hotspot
 * that loads scene2. Tests g to j are self-contained: they encode a condition or a short bytecode
 * program into the static buffer that begin() resets, feed it through a ByteReader to Condition or
 * ScriptRunner, and also check draw-list ordering and resource lookup.
 */
package com.fs.game;

import static com.fs.game.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Condition;
import unnamed.ScriptRunner;

/** 新游戏：场景脚本、行走、热点、对话与商店，以及它们依靠的规则。 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    /**
     * Looks the actor up by name in the canvas's "enemies" table, so it gives null once the actor
     * has been removed, as b and f expect.
     */
    private static Npc enemy(String name) {
        return (Npc) ((Hashtable) get("enemies")).get(name);
    }

    /**
     * A missing or null flag throws when it is unboxed, and waitUntil treats that as not ready
     * yet.
     */
    private static boolean shown(String flag) {
        return (Boolean) get(flag);
    }

    @Test
    public void a_newGameLoadsScene1WithTheHeroAndTheNpcAndTheCameraOnTheHero() {
        toMainMenu();
        // Calls keyPressed directly, without press's delays, so screenState 2 can be read at once
        // before loading moves on.
        game.keyPressed(SELECT);
        assertEquals(2, game.screenState);
        waitUntil("scene1", () -> game.screenState == 0 && shown("storyVisible"));
        assertEquals("map1.map", get("currentMapFile"));
        assertEquals("main.mid", get("musicName"));
        assertTrue(GameCanvas.mapBufferReady);
        assertTrue((Integer) get("drawCount") > 0);
        assertEquals(100, game.player.x);
        assertEquals(100, game.player.y);
        Npc headman = enemy("村长");
        assertEquals(100, headman.x);
        assertEquals(70, headman.y);
        assertEquals("talk1", headman.talkScript);
        // Counts every view in every depth node of the world list; scene1 is expected to hold
        // exactly three.
        int views = 0;
        for (KeyNode n = game.world.head; n != null; n = n.next) {
            for (SpriteView v = n.head; v != null; v = v.next) {
                views++;
            }
        }
        assertEquals(3, views);
        // Camera x follows the hero at x=100, which gives 100 − 88 = 12.
        assertEquals(100 - 88, get("cameraX"));
        assertEquals(0, get("cameraY"));
        // While the intro script runs, the scene is in peace mode and player input is locked.
        assertTrue(game.peaceMode);
        assertTrue(game.inputLocked);
    }

    @Test
    public void b_sceneInstructionsPauseAndResumeWhereTheCodeSays() {
        // The fade from scene loading is still on screen until the story pages are done.
        assertTrue(shown("fadeVisible"));
        // Each SELECT turns a story page; the fade goes when the story closes.
        while (shown("storyVisible")) {
            press(SELECT);
        }
        assertFalse(shown("fadeVisible"));
        // A screen shake runs together with a timed wait, and the text box only appears after that
        // wait ends.
        assertTrue(shown("shaking"));
        assertTrue((Integer) get("waitTimer") > 0);
        waitUntil("the timed wait to end", () -> shown("textBoxVisible"));
        assertFalse(shown("shaking"));
        assertTrue(shown("bannerVisible"));
        assertEquals("新手村", get("bannerText"));
        assertEquals(1, get("markerCount"));
        int[] markers = (int[]) get("markers");
        // Checks only the first three ints of the single marker: position (100,150) and kind 1.
        assertArrayEquals(new int[]{100, 150, 1}, new int[]{markers[0], markers[1], markers[2]});

        Npc guard = enemy("卫兵");
        // Closing the text box lets the script walk the guard, and the guard stays frozen while it
        // is scripted.
        press(SELECT);
        assertFalse(shown("textBoxVisible"));
        assertTrue(guard.frozen);
        // The local reference outlives removal from the table, so the guard's final position
        // (140,82) can still be read.
        waitUntil("the guard to arrive and be removed", () -> enemy("卫兵") == null);
        assertEquals(140, guard.x);
        assertEquals(82, guard.y);
        assertFalse(guard.frozen);

        waitUntil("the message after the one-shot action", () -> shown("messageVisible"));
        assertEquals(0, game.player.direction);
        assertFalse(game.player.scripted);
        assertEquals("按5键与村长对话。", get("messageText"));
        // The script has set the variable "visited" to 2 by the time the message shows.
        assertEquals(2, game.getVar("visited"));
        assertTrue(game.inputLocked);
        // Any key closes the script's last message, and only then is input unlocked.
        press(LEFT);
        assertFalse(shown("messageVisible"));
        assertFalse(game.inputLocked);
    }

    @Test
    public void c_walkingMovesByStepStopsAtBlocksAndActorsAndScrollsTheCamera() {
        // The hero moves in 4-pixel steps from x=100, so x − 100 must stay a multiple of 4.
        hold(RIGHT, 1500);
        assertTrue(game.player.x > 138);
        assertEquals(0, (game.player.x - 100) % 4);
        assertTrue((Integer) get("cameraX") > 12);
        // Three seconds to the left is enough to reach a block at x=80; the camera is then at 80 −
        // 50 = 30.
        hold(LEFT, 3000);
        assertEquals(80, game.player.x);
        assertEquals(80 - 50, get("cameraX"));
        // The test expects key 54 to move the hero right as well.
        hold(54, 300);
        assertTrue(game.player.x > 80);

        // 命中框为 x±3：与村长 (x=100) 相差 8 时从旁走过
        game.setActorPosition("迪诺", 108, 100);
        // At x=108 the hero is 8 from the headman at x=100, outside the ±3 hit box, so it walks
        // past him up to y<60.
        hold(UP, 1500);
        assertTrue(game.player.y < 60);
        // Lined up at x=100, the hero stops at y=84, 14 below the headman at y=70.
        game.setActorPosition("迪诺", 100, 100);
        hold(UP, 1500);
        assertEquals(84, game.player.y);
    }

    @Test
    public void d_talkingNextToTheNpcRunsItsScript() {
        // After c the hero stands below the headman, so SELECT starts his talk1 script, which
        // opens a choice.
        press(SELECT);
        assertTrue(shown("choiceVisible"));
        assertEquals("要买东西吗？", get("messageText"));
        // The second option sets the script variable buy to 1 and leads to a text box.
        press(DOWN);
        press(SELECT);
        assertEquals(1, game.getVar("buy"));
        assertTrue(shown("textBoxVisible"));
        press(SELECT);
        assertFalse(shown("textBoxVisible"));
    }

    @Test
    public void e_shopBuysWithEnoughGoldRefusesWithoutAndGoesOnAfterBack() {
        // Talking again reopens the choice with the cursor back on index 0.
        press(SELECT);
        assertEquals(0, get("choiceIndex"));
        press(UP);
        press(SELECT);
        // The first option sets buy to 0 and opens the shop.
        assertEquals(0, game.getVar("buy"));
        assertTrue(shown("shopVisible"));
        int gold = (Integer) get("gold");
        // The counts array is kept by reference, so the counts[0] check after buying sees the
        // in-place update without a second get.
        int[] counts = (int[]) get("itemCounts");
        int herbs = counts[0];
        // The first OK asks for confirmation and the second buys one herb for 20 gold; a third OK
        // closes the purchase.
        press(OK);
        assertTrue(shown("purchasePending"));
        press(OK);
        assertTrue(shown("purchaseDone"));
        assertEquals(herbs + 1, counts[0]);
        assertEquals(gold - 20, get("gold"));
        press(OK);
        assertFalse(shown("purchaseStarted"));

        press(RIGHT);
        press(RIGHT);
        assertEquals(2, get("shopItemCursor"));
        // At cursor 2 the purchase starts but never reaches confirmation, so neither gold nor the
        // count changes.
        press(OK);
        assertTrue(shown("purchaseStarted"));
        assertFalse(shown("purchasePending"));
        press(OK);
        assertFalse(shown("purchaseStarted"));
        assertEquals(0, counts[3]);
        assertEquals(gold - 20, get("gold"));

        // Leaving the shop lets the talk script go on to its farewell message.
        press(BACK);
        assertFalse(shown("shopVisible"));
        assertEquals("欢迎再来！", get("messageText"));
        press(SELECT);
        assertFalse(shown("messageVisible"));
        assertFalse(shown("textBoxVisible"));
    }

    @Test
    public void f_hotspotLoadsTheOtherSceneAndClearsTheOldEnemies() {
        // DOWN is held across the wait so the hero keeps walking until it steps on the hotspot; it
        // is released only after scene2 has loaded.
        game.keyPressed(DOWN);
        waitUntil("scene2", () -> "map2.map".equals(get("currentMapFile")) && game.screenState == 0);
        game.keyReleased(DOWN);
        // Loading scene2 clears scene1's actors, switches to battle music, turns peace mode off
        // and empties the markers.
        assertNull(enemy("村长"));
        assertEquals("fight.mid", get("musicName"));
        assertNotNull(enemy("史莱姆1"));
        assertNotNull(enemy("魔王"));
        assertEquals(60, game.player.x);
        assertEquals(100, game.player.y);
        assertFalse(game.peaceMode);
        assertEquals(0, get("markerCount"));
    }

    // ---------------------------------------------------------------- 规则

    private static ByteArrayOutputStream bytes;
    private static DataOutputStream out;

    private static DataOutputStream begin() {
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        return out;
    }

    /**
     * Encodes one condition as operand tag 0 with an int literal, the operator as a short, then
     * tag 0 with a second int literal.
     */
    private static int evaluate(int left, int operator, int right) throws IOException {
        begin();
        out.writeShort(0);
        out.writeInt(left);
        out.writeShort(operator);
        out.writeShort(0);
        out.writeInt(right);
        return evaluate();
    }

    /**
     * Condition.load consumes the encoding from the reader, and evaluate() returns 1 or 0 as the
     * tests expect.
     */
    private static int evaluate() {
        ByteReader reader = new ByteReader();
        reader.setData(bytes.toByteArray());
        Condition c = new Condition();
        c.load(reader);
        return c.evaluate();
    }

    @Test
    public void g_conditionsEvaluateEachOperatorAndNestedConditions() throws IOException {
        // The true and false pairs fix each operator: 0 ==, 1 !=, 2 <, 3 <=, 4 >, 5 >=, 6 and, 7
        // or; for example, row 2 gives 3<4 → 1 and 4<3 → 0.
        int[][] cases = {
                // 运算符, 成立的一对, 不成立的一对
                {0, 3, 3, 3, 4}, {1, 3, 4, 3, 3}, {2, 3, 4, 4, 3}, {3, 4, 4, 5, 4},
                {4, 5, 4, 4, 4}, {5, 4, 4, 3, 4}, {6, 1, 2, 1, 0}, {7, 0, 1, 0, 0},
        };
        for (int[] c : cases) {
            assertEquals("operator " + c[0], 1, evaluate(c[1], c[0], c[2]));
            assertEquals("operator " + c[0], 0, evaluate(c[3], c[0], c[4]));
        }

        game.setVar("n", 7);
        begin();
        out.writeShort(2);          // (n == 7) AND (2 < n)
        // Tag 1 followed by a UTF name reads a variable, tag 0 followed by an int is a literal,
        // and tag 2 nests a whole condition.
        out.writeShort(1);
        out.writeUTF("n");
        out.writeShort(0);
        out.writeShort(0);
        out.writeInt(7);
        // Operator 6 joins the two nested conditions; the second one has the literal on the left:
        // 2 < n.
        out.writeShort(6);
        out.writeShort(2);
        out.writeShort(0);
        out.writeInt(2);
        out.writeShort(2);
        out.writeShort(1);
        out.writeUTF("n");
        assertEquals(1, evaluate());
        // The same bytes are evaluated again, so the variable is read at evaluation time: with
        // n=1, n == 7 fails.
        game.setVar("n", 1);
        assertEquals(0, evaluate());
    }

    /** 运行一段字节码：{操作码, 变量名或跳转目标} 的列表，0x04 为赋值，0x0C 为 “变量==1 否则跳转”，0x4B 为 goto。 */
    private static void run(Object[][] program) throws Exception {
        // Layout: two header shorts (0 and the count), then each instruction as a short length
        // that covers the opcode byte, the opcode byte, and then its payload.
        begin();
        out.writeShort(0);
        out.writeShort(program.length);
        for (Object[] op : program) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            int opcode = (Integer) op[0];
            if (opcode == 0x04) {
                o.writeUTF((String) op[1]);
                // The trailing byte 1 is the value assigned, so every 0x04 sets its variable to 1.
                o.writeByte(1);
            } else if (opcode == 0x0C) {
                o.writeShort(1);
                o.writeUTF((String) op[1]);
                o.writeShort(0);
                o.writeShort(0);
                o.writeInt(1);
                // The jump target is an instruction index within the program, not a byte offset.
                o.writeShort((Integer) op[2]);
            } else if (opcode == 0x4B) {
                o.writeShort((Integer) op[1]);
            }
            out.writeShort(b.size() + 1);
            out.writeByte(opcode);
            out.write(b.toByteArray());
        }
        ScriptRunner runner = new ScriptRunner();
        ByteReader reader = new ByteReader();
        reader.setData(bytes.toByteArray());
        // Skips the two header shorts so the runner's reader starts at the first instruction.
        reader.readShort();
        reader.readShort();
        // Sets the runner's private reader and codeLength by reflection so run() executes exactly
        // program.length instructions.
        setField(runner, "reader", reader);
        setField(runner, "codeLength", program.length);
        runner.run();
    }

    private static void setField(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    @Test
    public void h_jumpsSkipForwardToTheTargetInstruction() throws Exception {
        // With go unset, instruction 0 jumps to 4, which sets j4; instruction 5 then jumps to 7,
        // which sets j7. With go=1, it falls through 1 to 4, and the goto still skips 6.
        Object[][] program = {
                {0x0C, "go", 4}, {0x04, "j1"}, {0x04, "j2"}, {0x04, "j3"},
                {0x04, "j4"}, {0x4B, 7}, {0x04, "j6"}, {0x04, "j7"},
        };
        run(program);
        assertArrayEquals(new int[]{0, 0, 0, 1, 0, 1}, new int[]{game.getVar("j1"), game.getVar("j2"),
                game.getVar("j3"), game.getVar("j4"), game.getVar("j6"), game.getVar("j7")});
        // Variables live on the shared canvas and persist between runs, so j4 is cleared to show
        // that the second run sets it again.
        game.setVar("go", 1);
        game.setVar("j4", 0);
        run(program);
        assertEquals(1, game.getVar("j1"));
        assertEquals(1, game.getVar("j3"));
        assertEquals(1, game.getVar("j4"));
        assertEquals(0, game.getVar("j6"));
    }

    @Test
    public void i_drawListOrdersByDepthThenXAndRemoves() {
        TimerQueue list = new TimerQueue();
        int[][] at = {{50, 30}, {10, 20}, {40, 20}, {20, 20}, {5, 60}};
        SpriteView[] views = new SpriteView[at.length];
        for (int i = 0; i < at.length; i++) {
            views[i] = new SpriteView();
            views[i].screenX = at[i][0];
            views[i].screenY = at[i][1];
            list.add(views[i]);
        }
        // Views are grouped by screenY in ascending order and ordered by screenX within a group:
        // the three at y=20 come first as 10, 20, 40.
        assertEquals("10,20 20,20 40,20 50,30 5,60", order(list));
        list.remove(views[3]);
        list.remove(views[0]);
        assertEquals("10,20 40,20 5,60", order(list));
        list.remove(views[4]);
        list.remove(views[1]);
        list.remove(views[2]);
        // Removing every view leaves head null, so a node with no views left is dropped from the
        // list.
        assertNull(list.head);
    }

    private static String order(TimerQueue list) {
        StringBuffer s = new StringBuffer();
        for (KeyNode n = list.head; n != null; n = n.next) {
            for (SpriteView v = n.head; v != null; v = v.next) {
                s.append(s.length() == 0 ? "" : " ").append(v.screenX).append(',').append(v.screenY);
            }
        }
        return s.toString();
    }

    @Test
    public void j_resourcePackFindsScriptsByNameAndAMissingNameGivesNull() {
        // Both files are read from the classpath; getBytes finds entries by name and gives null
        // for a name that is not in the index.
        ResourcePack pack = new ResourcePack("/out.idx", "/out.pkg");
        assertNotNull(pack.getBytes("scene1"));
        assertNull(pack.getBytes("scene9"));
        assertTrue(pack.entries.containsKey("talk1"));
    }
}

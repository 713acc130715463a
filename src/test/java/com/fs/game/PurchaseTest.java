/*
 * Each test plays a new game into scene2, sets things up so the boss falls at once, pages its last
 * words and stops at the purchase question. The tests then cover each billing outcome: an unpaid
 * answer, BACK, progress answers sent to remindProcess, and a paid answer after Cost.setPaid(true)
 * that goes on to the ending. Every failed path ends at the title with the scene's list callback
 * still paused.
 */
package com.fs.game;

import static com.fs.game.Phone.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import cost.Cost;

/** 购买后续剧情：魔王的死亡脚本走到 0x3D，短信计费的替身默认回答未付款。 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {

    private static int subState() {
        return (Integer) get("subState");
    }

    private static boolean shown(String flag) {
        return (Boolean) get(flag);
    }

    /** 新游戏，在场景二一击打倒魔王，过完它的遗言，停在购买提问。 */
    private static void toTheGate() {
        newGameInScene2();
        // While the loop is paused, the slimes are moved away, the boss is weakened and placed 15
        // pixels to the right of the hero, facing it.
        arrange(() -> {
            game.setActorPosition("迪诺", 60, 100);
            game.setActorPosition("史莱姆1", 260, 40);
            game.setActorPosition("史莱姆2", 260, 160);
            game.setEnemyStats("魔王", 30, 20, 5);
            game.setActorPosition("魔王", 75, 100);
        });
        // SELECT attacks until the boss's death text appears; one more SELECT closes it and runs
        // on to the question.
        while (!shown("textBoxVisible")) {
            press(SELECT);
            sleep(200);
        }
        press(SELECT);
        waitUntil("the purchase question", () -> shown("confirmPurchase"));
        assertEquals("是否购买后续剧情？", get("messageText"));
    }

    private static boolean scenePaused() {
        // Reads the paused field of the canvas's listCallback object; true means the scene script
        // was halted, not finished.
        return (Boolean) get(get("listCallback"), "paused");
    }

    @Test
    public void a_unpaidTheSendFailsAndEndsAtTheTitleWithTheScenePaused() {
        toTheGate();
        // OK opens the SMS screen (subState 10), whose prompt text is passed back through
        // changeSmsData.
        press(OK);
        assertEquals(1, game.screenState);
        assertEquals(10, subState());
        assertTrue(((String) get("smsPrompt")).startsWith("尊敬的用户，您将购买后续剧情。"));
        // DOWN and then UP scroll the prompt back to position 0.
        press(DOWN);
        press(UP);
        assertEquals(0, get("textScrollPos"));
        // The send is answered with 1, so the failure text shows and the story stays locked.
        press(OK);
        assertTrue(shown("smsResultShown"));
        assertEquals("短信发送失败！", get("smsResultText"));
        assertFalse(shown("storyUnlocked"));
        press(OK);
        assertEquals(0, subState());
        assertTrue(scenePaused());
    }

    @Test
    public void b_theSdksOtherAnswersAndBackReturnToTheTitle() {
        toTheGate();
        press(BACK);
        assertEquals(1, game.screenState);
        assertEquals(0, subState());
        assertTrue(scenePaused());

        toTheGate();
        press(OK);
        // Calls remindProcess directly on the canvas, as the billing side would, which shows the
        // sent count and a waiting state.
        game.remindProcess(1, 1, 2);
        assertEquals("1条信息发送成功！", get("smsResultText"));
        assertTrue(shown("smsWaiting"));
        press(OK);
        assertFalse(shown("smsResultShown"));
        // Continuing after the wait is answered unpaid again, which ends in the failure text.
        press(OK);
        assertEquals("短信发送失败！", get("smsResultText"));
        press(OK);
        assertEquals(0, subState());

        toTheGate();
        press(OK);
        game.remindProcess(1, 1, 2);
        press(OK);
        // BACK while waiting gives up the purchase and returns to the title with the scene paused.
        press(BACK);
        assertEquals(0, subState());
        assertFalse(shown("storyUnlocked"));
        assertTrue(scenePaused());
    }

    @Test
    public void c_paidTheStoryIsUnlockedAndTheSceneGoesOnToTheEnd() {
        toTheGate();
        press(OK);
        // The finally block resets the answer to unpaid even if press throws, so later tests and
        // toTheGate calls see failures again.
        Cost.setPaid(true);
        try {
            press(OK);
        } finally {
            Cost.setPaid(false);
        }
        assertTrue(shown("storyUnlocked"));
        assertEquals("发送成功，继续游戏！", get("smsResultText"));
        press(OK);
        assertEquals(0, game.screenState);
        waitUntil("the rest of the story", () -> shown("storyVisible"));
        // The unlocked script plays the rest of the story; paging through it leads to the game-end
        // message.
        while (shown("storyVisible")) {
            press(SELECT);
        }
        assertTrue(shown("gameEndShown"));
        assertEquals("恭喜你通关了", get("messageText"));
        press(SELECT);
        assertEquals(0, game.screenState);
        // After the ending is closed, BACK returns to the title menu.
        press(BACK);
        assertEquals(1, game.screenState);
        assertEquals(0, subState());
    }
}

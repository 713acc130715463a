/*
 * JUnit tests that drive the running game in scene2 through the Phone helpers and check enemy
 * movement and attacks, hit damage, rewards, levelling, automatic healing, game over and the boss.
 * Methods run in name order (NAME_ASCENDING), and each one starts from the state the previous one
 * left, so the a_ to f_ prefixes matter: c_ reads the rewards of b_'s kill, and d_ relies on c_'s
 * level-up. inScene2 captures the enemy references once, and f_ calls it again to restart the
 * scene.
 */
package com.fs.game;

import static com.fs.game.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 战斗：敌人的行动、攻击与伤害、击败敌人的奖励、升级、魔王、自动补血、游戏结束。 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {

    /**
     * Captured before any test runs; b_ keeps checking slime1 after it has left the enemies table.
     */
    static Npc slime1, slime2, boss;

    @BeforeClass
    public static void inScene2() {
        newGameInScene2();
        slime1 = enemy("史莱姆1");
        slime2 = enemy("史莱姆2");
        boss = enemy("魔王");
        // 只留下要测的敌人在近处
        arrange(() -> {
            game.setActorPosition("迪诺", 60, 100);
            game.setActorPosition("史莱姆1", 260, 40);
            game.setActorPosition("史莱姆2", 260, 160);
            game.setActorPosition("魔王", 260, 280);
        });
    }

    private static Npc enemy(String name) {
        // Returns null once the named enemy has been removed, which the waits below use to detect
        // a defeat.
        return (Npc) ((Hashtable) get("enemies")).get(name);
    }

    private static String log() {
        return Arrays.toString((String[]) get("messageLog"));
    }

    @Test
    public void a_enemiesWanderWhenFarChaseWithin50AndAttackWithin16WithACooldown() {
        // Measured from the hero at x 60: slime2 is 200 away and wanders, while slime1 moved to x
        // 100 is 40 away, inside 50, so it chases to the left and attacks once within 16.
        waitUntil("the far slime to wander", () -> slime2.wandering);
        int hp = game.player.hp;
        arrange(() -> game.setActorPosition("史莱姆1", 100, 100));
        waitUntil("the slime to chase", () -> slime1.state == 1 && slime1.x < 100);
        assertEquals(2, slime1.direction);
        waitUntil("the slime to attack", () -> slime1.state == 2);
        assertTrue(slime1.x - game.player.x <= 16);
        waitUntil("the hit", () -> game.player.hp < hp);
        // Assumes an enemy attack of 12, the second value in scene2's stats line for all enemies.
        assertEquals(hp - (12 - game.player.defense), game.player.hp);
        assertTrue(game.player.showDamage);
        waitUntil("the attack to end", () -> slime1.state == 0);
        assertTrue(slime1.isCoolingDown());
        // 300 ms into the cooldown the slime must still not be attacking.
        sleep(300);
        assertTrue(slime1.state != 2);
        waitUntil("the next attack after the cooldown", () -> slime1.state == 2);
    }

    @Test
    public void b_heroAttackHitsTheEnemyAndTheDamageNumberFloatsAndFades() throws Exception {
        set("random", new Random() {
            public int nextInt() {
                return 0;
            }
        });
        arrange(() -> {
            game.setVar("kills", 0);
            set("experience", 146);
            game.player.hp = game.maxHp;
            // x 75 is 15 from the hero at 60, inside the 16 that a_ checks for an attack.
            game.setActorPosition("史莱姆1", 75, 100);
        });
        press(SELECT);
        waitUntil("the hit", () -> slime1.showDamage);
        assertEquals(2 * game.player.attack, slime1.damageValue);
        assertTrue(slime1.isDead());
        int y = slime1.damageY;
        waitUntil("the number to float up", () -> slime1.damageY < y);
        waitUntil("the slime removed", () -> enemy("史莱姆1") == null);
        assertFalse(slime1.showDamage);
    }

    @Test
    public void c_aDefeatGivesExperienceGoldDropsAndAKillAndEnoughExperienceLevelsUp() {
        // Reads the log left by b_'s kill, so this test cannot pass on its own.
        String log = log();
        assertTrue(log, log.contains("获得经验:18"));
        assertTrue(log, log.contains("获得金钱:60"));
        assertTrue(log, log.contains("获得物品药草1个"));
        assertEquals(164, get("experience"));
        assertEquals(1, get("playerLevel"));
        assertEquals(1, ((int[]) get("itemCounts"))[0]);
        assertEquals(1, game.getVar("kills"));

        int attack = game.player.attack;
        int defense = game.player.defense;
        arrange(() -> {
            game.setEnemyDrops("史莱姆2", 0, new int[]{1}, new int[]{1});
            game.setActorPosition("史莱姆2", 75, 100);
        });
        press(SELECT);
        waitUntil("the slime removed", () -> enemy("史莱姆2") == null);
        // The second kill reaches level 2; maxHp rises from roles.dat's 200 to 250 and hp is
        // refilled to it.
        assertEquals(2, get("playerLevel"));
        assertEquals(250, game.maxHp);
        assertEquals(250, game.player.hp);
        assertEquals(attack + 5, game.player.attack);
        assertEquals(defense + 3, game.player.defense);
        assertEquals(1, ((int[]) get("itemCounts"))[0]);
        assertEquals(2, game.getVar("kills"));
        log = log();
        assertTrue(log, log.contains("升级到第2级"));
        assertTrue(log, log.contains("攻击+5"));
    }

    @Test
    public void d_underAThirdOfHpAConsumableIsUsedByItself() {
        int[] counts = (int[]) get("itemCounts");
        int herbs = counts[0];
        // With c_'s maxHp of 250 the threshold is 83, so hp is set to 82.
        arrange(() -> game.player.hp = game.maxHp / 3 - 1);
        waitUntil("the herb used", () -> counts[0] == herbs - 1);
        assertTrue(game.player.hp >= game.maxHp / 3);
    }

    @Test
    public void e_damageHasAFloorOf1AndHpAt0EndsTheGame() {
        int[] counts = (int[]) get("itemCounts");
        arrange(() -> {
            // All item counts are cleared so no consumable heals the hero during this test.
            Arrays.fill(counts, 0);
            game.player.hp = 3;
            // Role type 2 is the slime in roles.dat's enemy order. Attack 1 tests the minimum hit,
            // then attack 50 removes the remaining 2 HP.
            game.addEnemy(2, "史莱姆3");
            game.setEnemyStats("史莱姆3", 30, 1, 0);
            game.setActorPosition("史莱姆3", 75, 100);
        });
        waitUntil("a hit of 1", () -> game.player.hp == 2);
        arrange(() -> game.setEnemyStats("史莱姆3", 30, 50, 0));
        waitUntil("game over", () -> (Boolean) get("gameOverShown"));
        assertEquals("游戏结束！请返回主菜单.", get("messageText"));
        press(SELECT);
        assertEquals(0, game.screenState);
        press(BACK);
        assertEquals(1, game.screenState);
        assertEquals(0, get("subState"));
    }
    @Test
    public void f_theBossBarShrinksAndTheBossDeathScriptRuns() {
        // Restarts scene2 because e_ ended the game; this also refreshes slime1, slime2 and boss.
        inScene2();
        assertSame(boss, get("bossEnemy"));
        arrange(() -> game.setActorPosition("魔王", 75, 100));
        press(SELECT);
        waitUntil("the boss hit", () -> boss.hp < boss.maxHp);
        assertNotNull(get("bossEnemy"));
        // Attacks every 300 ms until the boss leaves the enemies table; the loop has no limit of
        // its own.
        while (enemy("魔王") != null) {
            press(SELECT);
            sleep(300);
        }
        assertNull(get("bossEnemy"));
        assertTrue(log().contains("获得金钱:1000"));
        waitUntil("the death script's text box", () -> (Boolean) get("textBoxVisible"));
        assertEquals("魔王", new String((char[]) get("textBoxTitle")));
    }

}

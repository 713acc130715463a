/*
 * A test fixture that starts the MIDlet once per JVM in MicroEmulator's headless host and reaches
 * the canvas through Globals.game. Input goes straight to keyPressed and keyReleased, with sleeps
 * so the game loop sees each key. waitUntil polls a condition every 20 ms for up to 10 s and
 * counts any exception as not ready yet. get and set read and write private fields by reflection,
 * searching up the class chain.
 */
package com.fs.game;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * 测试夹具：在本进程中用 MicroEmulator 的无窗口宿主启动 GameMidlet（每个测试类一个 JVM），
 * 按游戏的键码按键，读取画布的状态。
 */
final class Phone {

    /**
     * Key codes are passed straight to the canvas's keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, BACK = -21, OK = -22;

    /**
     * Set once by start() and shared by every test class through static import.
     */
    static GameCanvas game;

    /** 启动 MIDlet 并等到画布创建（只在本 JVM 中启动一次）。 */
    static synchronized GameCanvas start() {
        // The null check inside a synchronized method makes sure the emulator starts only once,
        // even if callers race.
        if (game == null) {
            // The MIDlet loads through the system class loader, so the Globals read here is the
            // same class the game writes to.
            Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory",
                    "--propertiesjad", "game.jad", "com.fs.game.GameMidlet"});
            waitUntil("the canvas", () -> Globals.game != null);
            game = Globals.game;
        }
        return game;
    }

    /** 从片头一路进入主菜单（声音关闭）。 */
    static GameCanvas toMainMenu() {
        start();
        // The title can settle either on the sound prompt (7) or on the menu (0); BACK at the
        // prompt leaves sound off.
        waitUntil("the title", () -> game.screenState == 1 && ((Integer) get("subState") == 7 || (Integer) get("subState") == 0));
        if ((Integer) get("subState") == 7) {
            press(BACK);
        }
        waitUntil("the main menu", () -> (Integer) get("subState") == 0);
        return game;
    }

    /** 按一下键（按住约一帧，游戏循环才看得到）；之前等一帧，让画面先画出来（如文本框的分页）。 */
    /** 新游戏，过完场景一的开场。 */
    static GameCanvas newGame() {
        toMainMenu();
        press(SELECT);
        waitUntil("scene1", () -> game.screenState == 0 && (Boolean) get("storyVisible"));
        // Keeps paging with SELECT until the intro unlocks input, giving up after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (game.inputLocked && System.currentTimeMillis() < end) {
            press(SELECT);
        }
        return game;
    }

    /** 新游戏：过完场景一的开场，走到热点进入场景二（战斗）。 */
    static GameCanvas newGameInScene2() {
        newGame();
        // DOWN is held until scene2 has loaded, then released.
        game.keyPressed(DOWN);
        waitUntil("scene2", () -> "map2.map".equals(get("currentMapFile")) && game.screenState == 0);
        game.keyReleased(DOWN);
        return game;
    }

    /** 暂停游戏循环（hideNotify）时摆好场面，再按任意键继续。 */
    static void arrange(Runnable setup) {
        // hideNotify pauses the game loop; the 250 ms sleep lets it stop before setup changes
        // positions, and any key then resumes.
        game.hideNotify();
        sleep(250);
        setup.run();
        game.keyPressed(0);
        sleep(50);
    }

    static void press(int key) {
        // Waits one frame first so the screen is drawn before the key, then holds the key for 120
        // ms.
        sleep(150);
        hold(key, 120);
    }

    /** 按住一个键 ms 毫秒。 */
    static void hold(int key, int ms) {
        game.keyPressed(key);
        sleep(ms);
        game.keyReleased(key);
        // The 200 ms after release lets the loop act on the key before the next check.
        sleep(200);
    }

    /**
     * Unlike Runnable, holds() may throw, so probes can cast fields that are not set yet.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitUntil(String what, Condition c) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                if (c.holds()) {
                    return;
                }
            } catch (Exception e) {
                // 还未就绪
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrows an interrupt as an unchecked exception so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** 读取画布的私有字段。 */
    static Object get(String name) {
        return get(game, name);
    }

    /**
     * Any reflection failure, including a field that cannot be found, is rethrown as a
     * RuntimeException.
     */
    static Object get(Object o, String name) {
        try {
            Field f = field(o.getClass(), name);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String name, Object value) {
        try {
            field(game.getClass(), name).set(game, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Walks up from the class to its superclasses; past Object the last NoSuchFieldException is
     * rethrown.
     */
    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }
}

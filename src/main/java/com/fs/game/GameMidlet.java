/*
 * Handles the app lifecycle. startApp publishes the MIDlet through Globals, builds the canvas only
 * once and shows it, so a resume reuses the same canvas; pauseApp forwards to that canvas.
 */
package com.fs.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏入口类 (MIDlet)。
 * 负责初始化游戏画布并处理应用生命周期（启动、暂停）。
 */
public class GameMidlet extends MIDlet {

    /**
     * 游戏主画布
     */
    private GameCanvas screen;

    @Override
    protected void startApp() {
        // 保存 MIDlet 实例引用到 Globals，供其他类访问
        Globals.midlet = this;

        // 仅在第一次启动时创建画布
        if (screen == null) {
            screen = new GameCanvas();
        }

        // 将画布设置为当前显示项
        Display d = Display.getDisplay(this);
        d.setCurrent(screen);
    }

    /**
     * Relies on startApp having run first; otherwise screen is still null.
     */
    @Override
    protected void pauseApp() {
        // 当应用程序进入后台时，调用画布的暂停逻辑
        screen.pause();
    }

    @Override
    protected void destroyApp(boolean unconditional) {
    }
}

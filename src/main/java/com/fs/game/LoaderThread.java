/*
 * Runs on its own thread: it preloads items through GameCanvas.loadItemsOf, then sets the canvas
 * variable "progess" to 0 and loads "scene1"; a preload exception is only printed, so the scene
 * still loads.
 */
package com.fs.game;

/**
 * 启动加载线程，用于预加载资源并进入第一个场景。
 */
final class LoaderThread extends Thread {
    /**
     * 绑定游戏引用
     */
    private final GameCanvas canvas;

    /**
     * 构造函数
     *
     * @param s 游戏引用
     */
    LoaderThread(GameCanvas s) {
        canvas = s;
    }

    /**
     * 加载线程
     */
    public final void run() {
        try {
            //资源预加载
            GameCanvas.loadItemsOf(canvas);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // 清除进度
        canvas.setVar("progess", 0);

        // 首场景
        canvas.loadScene("scene1");
    }
}

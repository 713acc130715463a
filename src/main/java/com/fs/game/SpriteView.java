package com.fs.game;

import javax.microedition.lcdui.Graphics;

/**
 * 动画节点。
 * <p>
 * 包装精灵（Entity），记录其屏幕位置并负责绘制。
 */
public final class SpriteView {
    // 精灵数据引用
    private Entity sprite = null;

    // 子节点
    SpriteView next;

    // 在屏幕上的绘制位置（同步自 sprite）
    public int screenX;
    public int screenY;

    /**
     * 构造一个不带精灵的节点，并更新实例计数。
     */
    public SpriteView() {
        // The counter wraps to 0 at Integer.MAX_VALUE. Only this constructor counts.
        new Rect();
        ++instanceCount;
        if (instanceCount == Integer.MAX_VALUE) {
            instanceCount = 0;
        }
    }

    /**
     * 使用指定的精灵构造动画节点，并同步屏幕位置。
     */
    public SpriteView(Entity s) {
        new Rect();
        sprite = s;

        // 初始化时同步屏幕位置
        update();
    }

    /**
     * 更新屏幕坐标
     */
    public final void update() {
        // Requires a non-null sprite. Nodes made with the no-argument constructor must not call
        // this.
        screenX = sprite.x;
        screenY = sprite.y;
    }

    /**
     * 绘制
     *
     * @param g  画布
     * @param cx 水平滚动坐标
     * @param cy 垂直滚动坐标
     */
    public final void draw(Graphics g, int cx, int cy) {
        if (sprite == null) {
            return;
        }

        // 画面剪除
        if (cy > screenY) {
            return;
        }

        sprite.draw(g, cx, cy);
    }

    // 创建屏幕范围矩形（结果未被使用）
    static {
        new Rect(0, 0, 176, 204);
    }

    /**
     * 实例数量，用于计数。
     */
    private static int instanceCount = 0;

}

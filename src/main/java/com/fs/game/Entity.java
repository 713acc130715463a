/*
 * Models one map actor: its stats, its position, and an animation position given by action and
 * frame inside its TileMap sprite, where the action is picked from animTable by state and facing.
 * Movement starts with walkTo, and each updateFrozen call then moves one clamped step along a
 * single axis towards the target, reporting each new point and the arrival to Globals.game by
 * name. tick steps through frames and, at the end of a scripted or state-2 action, returns to idle
 * and stamps the time that isCoolingDown measures. takeDamage and tickDamage drive a rising damage
 * marker, while writeTo and readFrom save and restore a fixed subset of fields.
 */
package com.fs.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 地图上的实体 Entity。
 * <p>
 * 核心作用：
 * - 管理单位的位置、状态、动作与动画；
 * - 与地图的 TileMap 交互以获取碰撞矩形与绘制帧；
 * - 负责单位的移动、受击与存档。
 */
public class Entity {
    /**
     * 常规属性
     */
    public int hp = 0;
    public int maxHp = 0;
    public int attack = 0;
    public int defense = 0;
    public String name = "";
    /**
     * 单位坐标
     */
    public int x = 0;
    public int y = 0;
    /**
     * 动画/碰撞
     */
    public TileMap sprite;
    public int action = 0;
    public int frame = 0;
    public int[] animTable = null;
    /**
     * 水平朝向（2 为左，3 为右）
     */
    public int facing = 3;
    /**
     * 当前动作方向（0 上，1 下，2 左，3 右）
     */
    public int direction = 10;
    /**
     * 动作阶段（0 待机，1 移动）
     */
    public int state = 0;
    /**
     * 每次移动的步长
     */
    public int stepX = 0;
    public int stepY = 0;
    /**
     * 移动标记（true 表示处于移动状态）
     */
    public boolean frozen;
    /**
     * 目标点（移动到）
     */
    private int targetX;
    private int targetY;
    /**
     * 屏幕范围，用于剪切动画播放帧区域
     */
    private static Rect screenBounds = new Rect(0, 0, 176, 204);
    /**
     * 遭受攻击状态/受击返回效果
     */
    public boolean showDamage = false;
    /**
     * 本次攻击所受伤害
     */
    int damageValue = 0;

    /**
     * 受击效果位置
     */
    public int damageY = 0;
    public int damageX = 0;
    /**
     * 上次动作结束的时间
     */
    private long lastActionTime = 0;

    /**
     * 动作间隔 ms
     */
    long attackCooldown = 300;
    /**
     * 动作是否播放一次
     */
    public boolean scripted;

    /**
     * 初始化移动步长（默认）
     */
    public Entity() {
        // Default step of 4 units per updateFrozen call on each axis.
        stepX = 4;
        stepY = 4;
    }

    /**
     * 判断是否死亡
     */
    public final boolean isDead() {
        // Dead at zero or below; takeDamage never clamps hp, so it can go negative.
        if (hp <= 0) {
            return true;
        }
        return false;
    }

    /**
     * 受击处理：扣血并触发受击效果。
     *
     * @param n 本次攻击所受伤害
     */
    public final void takeDamage(int n) {
        // 更新状态
        showDamage = true;
        damageValue = n;

        // n is subtracted exactly as passed, so any reduction must happen before the call.
        hp -= n;

        // 初始位置
        damageY = y - 20;
        // The marker starts 20 above and 3 left of the entity's anchor point and rises from there
        // in tickDamage.
        damageX = x - 3;
    }

    /**
     * 受击动画播放
     */
    public void tickDamage() {
        // Rises 4 per call and ends once it is 24 above its start: after 6 calls y - 20 - damageY
        // is 24, so showDamage turns false.
        damageY -= 4;
        if (y - 20 - damageY < 24) {
            return;
        }

        // 受击动画结束
        showDamage = false;
    }

    /**
     * 绘制该 Sprite
     *
     * @param g       目标画布
     * @param scrollX 水平滚动坐标
     * @param scrollY 垂直滚动坐标
     */
    public final void draw(Graphics g, int scrollX, int scrollY) {
        // World coordinates become screen coordinates by subtracting the scroll.
        int ax = x - scrollX;
        int ay = y - scrollY;

        // This is the sprite's shared bounds Rect, so offsetting it here is harmless; the next
        // getFrameRect call refills it. Frames whose shifted bounds miss screenBounds are skipped.
        Rect rect = sprite.getFrameRect(action, frame);

        // 作为绘制边框
        rect.offset(ax, ay);

        // 画面剪除
        if (screenBounds.intersects(rect)) {
            sprite.draw(g, action, frame, ax, ay);
        }
    }

    /**
     * 设置单位方向。
     * <p>
     * 仅在方向变化时处理；只有左右方向会改变朝向并刷新动画。
     *
     * @param newDirection 新方向
     */
    public final void setDirection(int newDirection) {
        // Repeating the same direction returns early, so the animation is not reset to frame 0 on
        // every walking step.
        if (direction == newDirection) {
            return;
        }

        direction = newDirection;

        // Up and down (0, 1) change only direction; facing and the current action are kept.
        switch (direction) {
            // 左右运动改变水平朝向
            case 2:
            case 3:
                this.facing = direction;
                updateAnimation();
                break;
        }
    }

    /**
     * 设置移动目标
     *
     * @param x 新目标 x
     * @param y 目标 y
     */
    public final void walkTo(int x, int y) {
        targetX = x;
        targetY = y;

        // updateFrozen needs both frozen and state 1 before it moves anything; updateAnimation
        // then switches to the walking action.
        frozen = true;

        // 进入移动状态
        this.state = 1;
        updateAnimation();
    }

    /**
     * 复用的命中矩形
     */
    private Rect hitBox = new Rect();

    /**
     * 获取当前位置的命中矩形。
     */
    public final Rect getBounds() {
        // Returns a box 6 wide and 10 tall, with its bottom centred on the point: x=50, y=80 gives
        // (47, 70, 53, 80). getBoundsAt fills the same hitBox, so each call overwrites the
        // previous result.
        hitBox.set(x - (6 >> 1), y - 10, x + (6 >> 1), y);
        return hitBox;
    }

    /**
     * 测试在指定坐标处的命中矩形。
     */
    public final Rect getBoundsAt(int px, int py) {
        hitBox.set(px - (6 >> 1), py - 10, px + (6 >> 1), py);
        return hitBox;
    }

    /**
     * 获取当前帧的碰撞框，并平移到单位位置。
     * <p>
     * 如果不存在这样的矩形，则返回空矩形。
     */
    public final Rect getAttackRect() {
        // Returns the sprite's shared clip Rect; an empty one is passed back untouched, otherwise
        // it is shifted from frame-local coordinates to world x, y.
        Rect r = sprite.getClipRect(action, frame);
        if (r.isEmpty()) {
            return r;
        }
        r.offset(x, y);
        return r;
    }

    public final Rect getBodyRect() {
        // Same as getAttackRect but uses the frame's alternate rectangle.
        Rect r = sprite.getAltCellRect(action, frame);
        if (r.isEmpty()) {
            return r;
        }
        r.offset(x, y);
        return r;
    }

    /**
     * 刷新动画
     */
    public final void updateAnimation() {
        // 动画表中的索引
        int d;

        // animTable slot depends on state and facing: state 1 facing left (2) uses animTable[3],
        // facing right uses animTable[4]. animTable must be set and large enough for the state in
        // use.
        switch (state) {
            // 待机
            case 0:
                d = facing == 2 ? 1 : 2;
                break;

            case 1:
                d = facing == 2 ? 3 : 4;
                break;

            case 2:
                d = facing == 2 ? 5 : 6;
                break;

            default:
                d = 0;
                break;
        }

        action = animTable[d];
        // Frame goes back to 0 because the old index may be beyond the new action's length.
        frame = 0;
    }

    /**
     * 将单位向目标点前进一步（每帧调用）。
     * 根据目标所在方向设置动作，更新坐标，并在到达后恢复待机帧。
     */
    public final void updateFrozen() {
        if (!frozen) {
            return;
        }
        if (state != 1) {
            return;
        }

        // 判断移动是否完成
        if (x == targetX && y == targetY) {
            // 恢复到待机
            frozen = false;
            state = 0;
            updateAnimation();

            // The entity is already idle when the arrival is reported by name.
            Globals.game.onActorArrived(this.name);
            return;
        }

        // 根据目标所在方向选择动作
        if (x == targetX && y < targetY) {
            // Direction comes from the single differing axis; when both x and y differ no branch
            // matches, so the current direction is kept.
            setDirection(1);
        } else if (x == targetX && y > targetY) {
            setDirection(0);
        } else if (y == targetY && x < targetX) {
            setDirection(3);
        } else if (y == targetY && x > targetX) {
            setDirection(2);
        }

        int newX = x;
        int newY = y;

        // 原始坐标
        int ox = x;
        int oy = y;

        int step;

        switch (direction) {
            case 0:
                step = stepY;
                newY = y - step;
                break;

            case 1:
                step = stepY;
                newY = y + step;
                break;

            case 2:
                step = stepX;
                newX = x - step;
                break;

            case 3:
                step = stepX;
                newX = x + step;
                break;
        }

        // 边界调整
        switch (direction) {
            // Clamps so the last step lands exactly on the target: moving right from x=10 towards
            // 12 with step 4 gives 14, clamped to 12.
            case 0: // 上
                if (newY <= targetY) {
                    newY = targetY;
                }
                break;

            case 1: // 下
                if (newY >= targetY) {
                    newY = targetY;
                }
                break;

            case 2: // 左
                if (newX <= targetX) {
                    newX = targetX;
                }
                break;

            case 3: // 右
                if (newX >= targetX) {
                    newX = targetX;
                }
                break;
        }

        // 位置有变化时移动
        if (newX != ox || newY != oy) {
            ox = newX;
            oy = newY;

            // x and y are not assigned here; the new point goes to Globals.game.setActorPosition
            // under this entity's name, and the arrival test above compares x and y with the
            // target.
            Globals.game.setActorPosition(this.name, ox, oy);
        }
    }

    /**
     * 是否处于动作冷却状态
     *
     * @return 冷却返回 true
     */
    public final boolean isCoolingDown() {
        // lastActionTime is stamped when a scripted or state-2 action ends, so with the default
        // 300 ms a new action is blocked for 300 ms after that.
        return (System.currentTimeMillis() - lastActionTime) < attackCooldown;
    }

    /**
     * 推进动画到下一帧，并处理 looping / scripted 行为。
     */
    public final void tick() {
        int f = frame;
        // l is the frame count of the current action; frames 0 to l-1 play before the end case.
        int l = sprite.cells[action].length;
        if (++f < l) {
            frame = f;
            return;
        }

        // 一次播放
        if (scripted) {
            // 清空
            scripted = false;

            // 重置
            state = 0;
            // A scripted one-shot goes back to idle, stamps the cooldown time and resumes
            // Globals.game.actionCallback.
            updateAnimation();
            lastActionTime = System.currentTimeMillis();
            frame = 0;

            // 处理动画结束时的后续动作
            Globals.game.actionCallback.resume();

            return;
        }

        // 循环播放
        f = 0;
        // A state-2 action also plays only once, then falls back to idle; every other state loops
        // from frame 0.
        if (state == 2) {
            state = 0;
            updateAnimation();

            lastActionTime = System.currentTimeMillis();
        }

        frame = f;
    }

    /**
     * 将单位状态写入流（用于存档）。
     */
    public void writeTo(DataOutputStream os) throws IOException {
        // Stats and coordinates are written as 16-bit shorts and direction and action as single
        // bytes, so values outside those ranges wrap; readFrom must read in this same order.
        os.writeShort(hp);
        os.writeShort(maxHp);
        os.writeShort(attack);
        os.writeShort(defense);
        os.writeShort(x);
        os.writeShort(y);
        os.writeByte(direction);
        os.writeByte(action);
        os.writeUTF(name);
    }

    /**
     * 从流中读取单位状态（用于读档）。
     */
    public void readFrom(DataInputStream is) throws IOException {
        // Mirrors writeTo field for field; readShort and readByte sign-extend, and facing, state
        // and frame are left as they were.
        hp = is.readShort();
        maxHp = is.readShort();
        attack = is.readShort();
        defense = is.readShort();
        x = is.readShort();
        y = is.readShort();
        direction = is.readByte();
        action = is.readByte();
        name = is.readUTF();
    }
}

/*
 * Adds per-unit data on top of Entity: drop tables, script names and a wander target.
 * pickWanderTarget chooses one random straight-line target and switches to the moving state.
 * tickDamage animates the hit effect and reports a defeat to the game once that effect finishes.
 * writeTo and readFrom serialise these fields after Entity's own data, in matching order.
 */
package com.fs.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.ScriptRunner;

/**
 * Npc 表示地图上的 NPC 或敌方单位。
 * Npc 可以随机移动、保存/加载状态，并在受击死亡时通知游戏。
 */
public final class Npc extends Entity {
    int type = 0;

    /**
     * These are parallel arrays: dropCounts[i] is the count for dropItems[i], so writeTo needs
     * dropCounts to be at least as long as dropItems.
     */
    int[] dropItems = null;
    int[] dropCounts = null;

    SpriteView view = null;

    // 是否已开始随机移动
    boolean wandering = false;
    /**
     * 目标坐标（随机移动时使用）
     */
    int targetX = 0;
    int targetY = 0;

    String killVar = null;
    String talkScript = null;
    String deathScript = null;

    ScriptRunner script;

    int dropChance = 0;
    int tick = 0;

    public Npc() {
        stepX = 3;
        stepY = 3;
    }

    /**
     * 更新受击效果，并在效果结束后执行死亡检测
     */
    public final void tickDamage() {
        damageY -= 4;
        // Returns while the offset leaves less than 24 pixels; for example, with y = 100 the
        // effect ends once damageY drops to 56 or below.
        if (y - 20 - damageY < 24) {
            return;
        }

        // 击中特效结束
        showDamage = false;

        if (isDead()) {
            Globals.game.onEnemyDefeated(this);
        }
    }

    /**
     * 随机选择方向并开始移动
     */
    public final void pickWanderTarget() {
        // Keeps a target already being walked to from being replaced; this method never clears the
        // flag.
        if (wandering) {
            return;
        }
        wandering = true;

        // 选择方向并在地图内随机移动
        int dir = Globals.game.nextRandom() & 3;

        // 随机 0~63
        int dis = (Globals.game.nextRandom() & 63);

        // Caps the 0-63 roll at 50, so rolls from 51 to 63 all become 50.
        if (dis > 50) {
            dis = 50;
        }

        // Both coordinates start at the current position, so the switch moves only one axis.
        targetX = x;
        targetY = y;

        switch (dir) {
            case 0: // 上
                targetY = y - dis;
                // The top edge clamps at 20 rather than 0.
                if (targetY < 20) {
                    targetY = 20;
                }
                break;

            case 1: // 下
                targetY = y + dis;
                if (targetY > Globals.game.mapPixelHeight) {
                    targetY = Globals.game.mapPixelHeight;
                }
                break;

            case 2: // 左
                targetX = x - dis;
                if (targetX < 0) {
                    targetX = 0;
                }
                break;

            case 3: // 右
                targetX = x + dis;
                if (targetX > Globals.game.mapPixelWidth) {
                    targetX = Globals.game.mapPixelWidth;
                }

                break;
        }

        setDirection(dir);

        // 进入移动状态
        state = 1;
        updateAnimation();
    }

    /**
     * 将 NPC 状态写入流。
     * @param os 输出数据流
     * @throws java.io.IOException 输出异常
     */
    public final void writeTo(DataOutputStream os) throws IOException {
        // Entity data comes first, and readFrom must consume the fields in this same order.
        super.writeTo(os);

        os.writeShort(dropChance);
        os.writeByte(type);

        if (dropItems != null) {
            os.writeBoolean(true);

            int len = dropItems.length;
            // readFrom reads this length back as a signed byte, so the list length must stay
            // within 0-127 to round-trip.
            os.writeByte(len);

            for (int i = 0; i < len; i++) {
                os.writeShort(dropItems[i]);
                os.writeShort(dropCounts[i]);
            }
        } else {
            os.writeBoolean(false);
        }

        // Each optional string is written as a boolean presence flag, followed by writeUTF data
        // when present.
        if (killVar != null) {
            os.writeBoolean(true);
            os.writeUTF(killVar);
        } else {
            os.writeBoolean(false);
        }

        if (talkScript != null) {
            os.writeBoolean(true);
            os.writeUTF(talkScript);
        } else {
            os.writeBoolean(false);
        }

        if (deathScript != null) {
            os.writeBoolean(true);
            os.writeUTF(deathScript);
        } else {
            os.writeBoolean(false);
        }
    }

    /**
     * 从流中读取 NPC 状态。
     * @param is 输入数据流
     * @throws java.io.IOException 读取异常
     */
    public final void readFrom(DataInputStream is) throws IOException {
        super.readFrom(is);

        // readShort sign-extends, so values written above 32767 come back negative.
        dropChance = is.readShort();
        type = is.readByte();

        boolean exist;
        exist = is.readBoolean();

        // A false flag leaves the current arrays or strings untouched instead of clearing them.
        if (exist) {
            int len = is.readByte();
            dropItems = new int[len];
            dropCounts = new int[len];

            for (int i = 0; i < len; i++) {
                dropItems[i] = is.readShort();
                dropCounts[i] = is.readShort();
            }
        }

        exist = is.readBoolean();

        if (exist) {
            killVar = is.readUTF();
        }

        exist = is.readBoolean();

        if (exist) {
            talkScript = is.readUTF();
        }

        exist = is.readBoolean();

        if (exist) {
            deathScript = is.readUTF();
        }
    }
}

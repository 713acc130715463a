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
    int direction = 0;

    int[] itemIds = null;
    int[] itemCounts = null;

    SpriteView target = null;

    // 是否已开始随机移动
    boolean active = false;
    /**
     * 目标坐标（随机移动时使用）
     */
    int targetX2 = 0;
    int targetY2 = 0;

    String message = null;
    String message2 = null;
    String message3 = null;

    ScriptRunner effect;

    int speed = 0;
    int tick = 0;

    public Npc() {
        stepX = 3;
        stepY = 3;
    }

    /**
     * 更新受击效果，并在效果结束后执行死亡检测
     */
    public final void updateHurt() {
        hitTop -= 4;
        if (y - 20 - hitTop < 24) {
            return;
        }

        // 击中特效结束
        hurt = false;

        if (isDead()) {
            Globals.game.onEnemyDefeated(this);
        }
    }

    /**
     * 随机选择方向并开始移动
     */
    public final void think() {
        if (active) {
            return;
        }
        active = true;

        // 选择方向并在地图内随机移动
        int dir = Globals.game.nextRandom() & 3;

        // 随机 0~63
        int dis = (Globals.game.nextRandom() & 63);

        if (dis > 50) {
            dis = 50;
        }

        targetX2 = x;
        targetY2 = y;

        switch (dir) {
            case 0: // 上
                targetY2 = y - dis;
                if (targetY2 < 20) {
                    targetY2 = 20;
                }
                break;

            case 1: // 下
                targetY2 = y + dis;
                if (targetY2 > Globals.game.mapPixelHeight) {
                    targetY2 = Globals.game.mapPixelHeight;
                }
                break;

            case 2: // 左
                targetX2 = x - dis;
                if (targetX2 < 0) {
                    targetX2 = 0;
                }
                break;

            case 3: // 右
                targetX2 = x + dis;
                if (targetX2 > Globals.game.mapPixelWidth) {
                    targetX2 = Globals.game.mapPixelWidth;
                }

                break;
        }

        setAction(dir);

        // 进入移动状态
        phase = 1;
        applyFrame();
    }

    /**
     * 将 NPC 状态写入流。
     * @param os 输出数据流
     * @throws java.io.IOException 输出异常
     */
    public final void save(DataOutputStream os) throws IOException {
        super.save(os);

        os.writeShort(speed);
        os.writeByte(direction);

        if (itemIds != null) {
            os.writeBoolean(true);

            int len = itemIds.length;
            os.writeByte(len);

            for (int i = 0; i < len; i++) {
                os.writeShort(itemIds[i]);
                os.writeShort(itemCounts[i]);
            }
        } else {
            os.writeBoolean(false);
        }

        if (message != null) {
            os.writeBoolean(true);
            os.writeUTF(message);
        } else {
            os.writeBoolean(false);
        }

        if (message2 != null) {
            os.writeBoolean(true);
            os.writeUTF(message2);
        } else {
            os.writeBoolean(false);
        }

        if (message3 != null) {
            os.writeBoolean(true);
            os.writeUTF(message3);
        } else {
            os.writeBoolean(false);
        }
    }

    /**
     * 从流中读取 NPC 状态。
     * @param is 输入数据流
     * @throws java.io.IOException 读取异常
     */
    public final void load(DataInputStream is) throws IOException {
        super.load(is);

        speed = is.readShort();
        direction = is.readByte();

        boolean exist;
        exist = is.readBoolean();

        if (exist) {
            int len = is.readByte();
            itemIds = new int[len];
            itemCounts = new int[len];

            for (int i = 0; i < len; i++) {
                itemIds[i] = is.readShort();
                itemCounts[i] = is.readShort();
            }
        }

        exist = is.readBoolean();

        if (exist) {
            message = is.readUTF();
        }

        exist = is.readBoolean();

        if (exist) {
            message2 = is.readUTF();
        }

        exist = is.readBoolean();

        if (exist) {
            message3 = is.readUTF();
        }
    }
}

package com.fs.game;

import java.io.DataInputStream;
import java.io.IOException;

public final class Script
{
    final void load(DataInputStream in) throws IOException {
        this.x                             = in.readShort();
        this.y                             = in.readShort();
        this.name                          = in.readUTF();
        in.readUTF();
        this.kind                          = in.read();
        this.flags                          = in.readShort() & '\uffff';
        in.read();
        in.readShort();
        this.count                         = in.readShort();
        this.opcodes                           = new int[this.count];
        this.operands                        = new int[this.count];

        for(int index = 0; index < this.count; ++index) {
            int operand = 0;
            in.readShort();
            short opcode = in.readShort();
            // only opcodes 0..7 carry an int operand
            switch (opcode) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    operand = in.readInt();
            }

            this.opcodes[index]   = opcode;
            this.operands[index] = operand;
        }

        boolean hasArea = in.readBoolean();
        if (hasArea) {
            in.readShort();
            this.areaX         = in.readShort();
            this.areaY         = in.readShort();
            this.areaWidth     = in.readShort();
            this.areaHeight    = in.readShort();
        }

    }

    // applies only the first entry with a known opcode
    public final void applyEffects() {
        if (this.x != 0) {
        } else {
            int i = 0;

            while(i < this.count) {
                int opcode = this.opcodes[i];
                int operand = this.operands[i];
                switch (opcode) {
                    case 0:
                        Globals.game.setFlag(operand);
                        return;
                    case 1:
                        Globals.game.player.hp = Globals.game.maxHp;
                        return;
                    case 2:
                        Globals.game.setLevel(operand);
                        return;
                    case 3:
                        Globals.game.sp = Globals.game.maxSp;
                        return;
                    case 4:
                        Globals.game.maxHp += operand;
                        return;
                    case 5:
                        Globals.game.maxSp += operand;
                        return;
                    case 6:
                        Globals.game.player.maxHp += operand;
                        return;
                    case 7:
                        Globals.game.player.power += operand;
                        return;
                    default:
                        ++i;
                }
            }

        }
    }

    public final void applyDeltas() {
        int i = 0;

        while(i < this.count) {
            int opcode = this.opcodes[i];
            int operand = this.operands[i];
            switch (opcode) {
                case 4:
                    Globals.game.maxHp += operand;
                    return;
                case 5:
                    Globals.game.maxSp += operand;
                    return;
                case 6:
                    Globals.game.player.maxHp += operand;
                    return;
                case 7:
                    Globals.game.player.power += operand;
                    return;
                default:
                    ++i;
            }
        }

    }

    public final void revertDeltas() {
        int i = 0;

        while(i < this.count) {
            int opcode = this.opcodes[i];
            int operand = this.operands[i];
            operand = -operand;
            switch (opcode) {
                case 4:
                    Globals.game.maxHp += operand;
                    return;
                case 5:
                    Globals.game.maxSp += operand;
                    return;
                case 6:
                    Globals.game.player.maxHp += operand;
                    return;
                case 7:
                    Globals.game.player.power += operand;
                    return;
                default:
                    ++i;
            }
        }

    }

    String name                               = "";
    int flags                               = 0;
    int kind                               = 0;
    int count                       = 0;
    int[] opcodes                           = null;
    int[] operands                          = null;
    int x                                   = 0;
    int y                                   = 0;
    int areaX                               = 0;
    int areaY                               = 0;
    int areaWidth                           = 0;
    int areaHeight                          = 0;
}

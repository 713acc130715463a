/*
 * Describes an item read from a binary stream and applies its stat effects to the shared game
 * state. readFrom must run first. It fills the name, level, price and type, the parallel arrays of
 * effect opcodes and operands, and an optional icon rectangle. use() acts only on items of type 0,
 * while equip() and unequip() add and remove permanent bonuses. Each of those three scans the
 * effects in order and stops after the first one it recognises. equip and unequip recognise the
 * same opcodes with opposite signs, so a matched pair of calls leaves maxHp, maxSp, attack and
 * defense unchanged.
 */
package com.fs.game;

import java.io.DataInputStream;
import java.io.IOException;

public final class Script
{
    /**
     * Fields are read in strict stream order, and the discarded reads (a second string, a byte, a
     * short) must stay so the later fields remain aligned.
     */
    final void readFrom(DataInputStream in) throws IOException {
        this.type                             = in.readShort();
        this.id                             = in.readShort();
        this.name                          = in.readUTF();
        in.readUTF();
        this.level                          = in.read();
        // Masking with 0xffff reads price as unsigned, so a stored -1 becomes 65535.
        this.price                          = in.readShort() & '\uffff';
        in.read();
        in.readShort();
        this.effectCount                         = in.readShort();
        // A negative count throws NegativeArraySizeException here.
        this.effectTypes                           = new int[this.effectCount];
        this.effectValues                        = new int[this.effectCount];

        for(int index = 0; index < this.effectCount; ++index) {
            int operand = 0;
            // Each entry begins with a short that is discarded, then the opcode short.
            in.readShort();
            short opcode = in.readShort();
            // only effectTypes 0..7 carry an int operand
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

            // Opcodes outside 0..7 store operand 0 and consume no further bytes for that entry.
            this.effectTypes[index]   = opcode;
            this.effectValues[index] = operand;
        }

        // The icon fields are set only when this flag is true; otherwise they keep their prior
        // values, which are 0 on a fresh object.
        boolean hasArea = in.readBoolean();
        if (hasArea) {
            in.readShort();
            this.iconX         = in.readShort();
            this.iconY         = in.readShort();
            this.iconW     = in.readShort();
            this.iconH    = in.readShort();
        }

    }

    // applies only the first entry with a known opcode
    public final void use() {
        // Items of any type other than 0 have no effect when used.
        if (this.type != 0) {
        } else {
            int i = 0;

            // Example: with effects {9:5, 0:30}, the unknown 9 is skipped, the player heals 30,
            // and the method returns.
            while(i < this.effectCount) {
                int opcode = this.effectTypes[i];
                int operand = this.effectValues[i];
                switch (opcode) {
                    case 0:
                        Globals.game.healPlayer(operand);
                        return;
                    case 1:
                        // Opcode 1 ignores its operand and restores hp fully to maxHp.
                        Globals.game.player.hp = Globals.game.maxHp;
                        return;
                    case 2:
                        Globals.game.addSp(operand);
                        return;
                    case 3:
                        Globals.game.sp = Globals.game.maxSp;
                        return;
                    case 4:
                        // Opcodes 4 to 7 raise a cap or stat permanently when used, with no
                        // matching removal.
                        Globals.game.maxHp += operand;
                        return;
                    case 5:
                        Globals.game.maxSp += operand;
                        return;
                    case 6:
                        Globals.game.player.attack += operand;
                        return;
                    case 7:
                        Globals.game.player.defense += operand;
                        return;
                    default:
                        ++i;
                }
            }

        }
    }

    /**
     * Applies only the first entry among opcodes 4..7; entries with opcodes 0..3 are skipped, not
     * applied.
     */
    public final void equip() {
        int i = 0;

        while(i < this.effectCount) {
            int opcode = this.effectTypes[i];
            int operand = this.effectValues[i];
            switch (opcode) {
                case 4:
                    Globals.game.maxHp += operand;
                    return;
                case 5:
                    Globals.game.maxSp += operand;
                    return;
                case 6:
                    Globals.game.player.attack += operand;
                    return;
                case 7:
                    Globals.game.player.defense += operand;
                    return;
                default:
                    ++i;
            }
        }

    }

    /**
     * Mirrors equip with the operand negated, so an item that gave defense +5 removes exactly 5,
     * because the same first matching entry is found.
     */
    public final void unequip() {
        int i = 0;

        while(i < this.effectCount) {
            int opcode = this.effectTypes[i];
            int operand = this.effectValues[i];
            operand = -operand;
            switch (opcode) {
                case 4:
                    Globals.game.maxHp += operand;
                    return;
                case 5:
                    Globals.game.maxSp += operand;
                    return;
                case 6:
                    Globals.game.player.attack += operand;
                    return;
                case 7:
                    Globals.game.player.defense += operand;
                    return;
                default:
                    ++i;
            }
        }

    }

    String name                               = "";
    int price                               = 0;
    int level                               = 0;
    int effectCount                       = 0;
    /**
     * effectTypes and effectValues are parallel arrays, and both hold effectCount elements after
     * readFrom.
     */
    int[] effectTypes                           = null;
    int[] effectValues                          = null;
    int type                                   = 0;
    int id                                   = 0;
    /**
     * These hold the icon rectangle, read only when the stream flags an area.
     */
    int iconX                               = 0;
    int iconY                               = 0;
    int iconW                           = 0;
    int iconH                          = 0;
}

/*
 * Writes every resource file the game loads into the directory given as the first argument, each
 * in the binary layout its reader expects. main sets the shared output directory and then calls
 * one generator per resource kind; each builds its bytes through a Body lambda over a
 * DataOutputStream and writes them with save. Several files are linked by numbers and names: the
 * IMG_ ids in images.dat are used by anis.dat and by each map, the ANI_ ids by roles.dat, and the
 * script, scene and map names must match keys and file names written elsewhere in this class. The
 * images, animations and scripts go out through pack as an index file plus a data file.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * 游戏数据生成器：构建时运行（mvn generate-resources），把游戏读取的全部资源写入输出目录。
 * 每种格式都由读取它的代码决定：
 * images.dat/imgs.* (GameCanvas.loadImages, ResourcePack)，anis.dat/anis.* (loadAnimations, TileMap)，
 * out.* (ScriptRunner 字节码)，roles.dat (loadRoles)，items.dat (Script.readFrom)，*.map (loadMap)，
 * font.dat (BitmapFont)，sms.fs/info.fs/logo.fs (readCipherStream)，*.mid (MusicPlayer)。
 * 图像都是纯色矩形占位图。
 *
 * 用法：java src/data/GameData.java 输出目录
 */
public final class GameData {

    /**
     * Output directory. main must set it before any generator runs, because every save resolves
     * its file name against it.
     */
    static File dir;

    public static void main(String[] args) throws IOException {
        // args[0] is required; with no argument this line throws ArrayIndexOutOfBoundsException.
        // mkdirs also creates missing parent directories.
        dir = new File(args[0]);
        dir.mkdirs();
        // Each generator reads only the static constants and tables of this class, not files
        // written earlier, so these calls do not depend on each other's output.
        images();
        animations();
        roles();
        items();
        maps();
        scripts();
        font();
        texts();
        music("main.mid", 60);
        music("fight.mid", 64);
    }

    // ---------------------------------------------------------------- 输出工具

    interface Body {
        /**
         * Writes one resource's content into the stream supplied by bytes(), which collects it in
         * memory.
         */
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * Runs body against an in-memory DataOutputStream and returns everything written; the Code
     * assembler also uses it for its final script image.
     */
    static byte[] bytes(Body body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        body.write(out);
        out.flush();
        return b.toByteArray();
    }

    /**
     * Overwrites any file of that name in dir; try-with-resources closes the stream even when
     * write throws.
     */
    static void save(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            f.write(data);
        }
    }

    static void save(String name, Body body) throws IOException {
        save(name, bytes(body));
    }

    /** ResourcePack：name.idx 为索引（名称、大小、偏移），name.pkg 为按顺序连接的数据。 */
    static void pack(String name, Map<String, byte[]> entries) throws IOException {
        // Index layout: short entry count, then per entry a UTF name, a 16-bit length and a 32-bit
        // offset into the .pkg. Offsets are running sums of the earlier lengths, so entries of 100
        // and 40 bytes get offsets 0 and 100.
        save(name + ".idx", out -> {
            out.writeShort(entries.size());
            int offset = 0;
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                out.writeUTF(e.getKey());
                // writeShort keeps only the low 16 bits of the length.
                out.writeShort(e.getValue().length);
                out.writeInt(offset);
                offset += e.getValue().length;
            }
        });
        // Data is written in the same iteration order as the index, which keeps the offsets
        // correct; every caller passes a LinkedHashMap, so that order is insertion order.
        save(name + ".pkg", out -> {
            for (byte[] data : entries.values()) {
                out.write(data);
            }
        });
    }

    // ---------------------------------------------------------------- 图像

    static byte[] png(int w, int h, int rgb) throws IOException {
        // Fills a w-by-h image with one colour (new Color(rgb) makes it fully opaque) and returns
        // it PNG-encoded.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /** 图块表：每格 16x16，各列一种颜色（0 草地，1 墙，2 路，3 水）。 */
    static byte[] tileSheet() throws IOException {
        // The tile index equals the column: colour i is drawn at x = i * 16, giving a 64x16 sheet.
        // map() writes 1 for walls and its ground argument for all other cells.
        int[] colors = {0x3c8c3c, 0x6e5a46, 0xc8b482, 0x3c64c8};
        BufferedImage img = new BufferedImage(16 * colors.length, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < colors.length; i++) {
            g.setColor(new Color(colors[i]));
            g.fillRect(i * 16, 0, 16, 16);
        }
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /**
     * Image ids written to images.dat; anis.dat pairs animation ids with them, and map() stores
     * IMG_TILES as its tile sheet.
     */
    static final int IMG_UI = 18, IMG_ITEMS = 19, IMG_TILES = 20, IMG_HERO = 21, IMG_NPC = 22,
            IMG_SLIME = 23, IMG_BOSS = 24, IMG_TITLE = 25;

    /**
     * ids must stay parallel to the insertion order of pkg: the loop below pairs ids[i] with the
     * i-th key, so a new image needs its id at the same position.
     */
    static void images() throws IOException {
        Map<String, byte[]> pkg = new LinkedHashMap<>();
        pkg.put("ui.png", png(8, 8, 0xffd700));
        // 16 pixels per item, 96 for the six ITEMS rows; items() points row i at x = i * 16 in
        // this sheet.
        pkg.put("items.png", png(16 * ITEMS.length, 16, 0xb0b0ff));
        pkg.put("tiles.png", tileSheet());
        pkg.put("hero.png", png(24, 24, 0x2060e0));
        pkg.put("npc.png", png(24, 24, 0xe0a020));
        pkg.put("slime.png", png(24, 24, 0x40c040));
        pkg.put("boss.png", png(24, 24, 0xc02020));
        pkg.put("title.png", png(120, 40, 0x8040c0));
        int[] ids = {IMG_UI, IMG_ITEMS, IMG_TILES, IMG_HERO, IMG_NPC, IMG_SLIME, IMG_BOSS, IMG_TITLE};
        // images.dat: short count, then per image a short id, its name inside imgs.pkg and an
        // empty UTF string.
        save("images.dat", out -> {
            out.writeShort(ids.length);
            int i = 0;
            for (String name : pkg.keySet()) {
                out.writeShort(ids[i++]);
                out.writeUTF(name);
                out.writeUTF("");
            }
        });
        pack("imgs", pkg);
        // 片头图（加密，由 logo.fs 指定）
        save("logo1.fs", cipher(png(120, 60, 0x2080ff), true));
    }

    // ---------------------------------------------------------------- 动画 (TileMap)

    static final int ANI_HERO = 1, ANI_NPC = 2, ANI_SLIME = 3, ANI_BOSS = 4, ANI_TITLE = 9;

    /** 帧：边界、攻击矩形（clip，可为 null）、身体矩形（altClip）、绘制分量 {源矩形, 变换, x, y}。 */
    static void frame(DataOutputStream out, int[] bounds, int[] attack, int[] body, int[]... parts) throws IOException {
        // Layout: four bound shorts (left, top, right, bottom); for the attack and then the body
        // rectangle, a presence flag followed by four shorts only when present; then the part
        // count and, per part, a short source-rectangle index, a byte transform and short x and y.
        for (int v : bounds) out.writeShort(v);
        for (int[] r : new int[][]{attack, body}) {
            out.writeBoolean(r != null);
            if (r != null) for (int v : r) out.writeShort(v);
        }
        out.writeShort(parts.length);
        for (int[] p : parts) {
            out.writeShort(p[0]);
            out.writeByte(p[1]);
            out.writeShort(p[2]);
            out.writeShort(p[3]);
        }
    }

    /** 动作：名称与帧号列表。 */
    static void cell(DataOutputStream out, String name, int... frames) throws IOException {
        // Each frame reference is a zero byte followed by a short index into the animation's frame
        // list.
        out.writeUTF(name);
        out.writeShort(frames.length);
        for (int f : frames) {
            out.writeByte(0);
            out.writeShort(f);
        }
    }

    /**
     * 角色动画：源矩形 0 为身体 16x24，1 为武器 8x4。锚点在脚下。
     * 动作 0 站立左、1 站立右、2 行走左、3 行走右、4 攻击左、5 攻击右（roles.dat 的 animTable[1..6]）。
     * 攻击帧带攻击矩形，每帧带身体矩形。
     */
    static byte[] actor() throws IOException {
        // Layout: source rectangles (count, then x, y, w, h each), then frames, then actions.
        // Frame 1 lifts the body by one pixel (y -25), so walking alternates frames 0 and 1.
        // Frames 3 and 4 add the weapon on the right (x 8) or left (x -16) and widen the bounds to
        // cover it.
        return bytes(out -> {
            out.writeShort(2);
            // Rectangle 0 is the 16x24 body at (0, 0), rectangle 1 the 8x4 weapon at (16, 0); both
            // fit inside the 24x24 sprite images.
            for (int v : new int[]{0, 0, 16, 24, 16, 0, 8, 4}) out.writeShort(v);
            // Body rectangle relative to the anchor at the feet: 12 wide and 20 tall.
            int[] body = {-6, -20, 6, 0};
            out.writeShort(5);
            frame(out, new int[]{-8, -24, 8, 0}, null, body, new int[]{0, 0, -8, -24});
            frame(out, new int[]{-8, -25, 8, 0}, null, body, new int[]{0, 0, -8, -25});
            frame(out, new int[]{-8, -24, 8, 0}, null, body, new int[]{0, 0, -8, -24});
            // The attack rectangle reaches x 20, beyond the weapon drawn at x 8 to 16.
            frame(out, new int[]{-8, -24, 16, 0}, new int[]{0, -18, 20, -2}, body,
                    new int[]{0, 0, -8, -24}, new int[]{1, 0, 8, -14});
            frame(out, new int[]{-16, -24, 8, 0}, new int[]{-20, -18, 0, -2}, body,
                    new int[]{0, 0, -8, -24}, new int[]{1, 0, -16, -14});
            out.writeShort(6);
            cell(out, "idle_left", 0);
            cell(out, "idle_right", 0);
            cell(out, "walk_left", 0, 1);
            cell(out, "walk_right", 0, 1);
            // Attacks play frames 2, 4, 2 (left) or 2, 3, 2 (right), so the weapon shows only in
            // the middle step.
            cell(out, "attack_left", 2, 4, 2);
            cell(out, "attack_right", 2, 3, 2);
        });
    }

    /**
     * One 120x40 source rectangle matching title.png, drawn at x -60 so it is centred on the
     * anchor, with no attack or body rectangle.
     */
    static byte[] title() throws IOException {
        return bytes(out -> {
            out.writeShort(1);
            for (int v : new int[]{0, 0, 120, 40}) out.writeShort(v);
            out.writeShort(1);
            frame(out, new int[]{-60, 0, 60, 40}, null, null, new int[]{0, 0, -60, 0});
            out.writeShort(1);
            cell(out, "title", 0);
        });
    }

    static void animations() throws IOException {
        Map<String, byte[]> pkg = new LinkedHashMap<>();
        pkg.put("title.ani", title());
        pkg.put("hero.ani", actor());
        pkg.put("npc.ani", actor());
        pkg.put("slime.ani", actor());
        pkg.put("boss.ani", actor());
        // Pairs of {animation id, image id}; as in images(), row i belongs to the i-th key of pkg.
        int[][] ids = {{ANI_TITLE, IMG_TITLE}, {ANI_HERO, IMG_HERO}, {ANI_NPC, IMG_NPC},
                {ANI_SLIME, IMG_SLIME}, {ANI_BOSS, IMG_BOSS}};
        // anis.dat entry: short id, name in anis.pkg, a zero byte, the image id and a false flag.
        save("anis.dat", out -> {
            out.writeShort(ids.length);
            int i = 0;
            for (String name : pkg.keySet()) {
                out.writeShort(ids[i][0]);
                out.writeUTF(name);
                out.writeByte(0);
                out.writeShort(ids[i][1]);
                out.writeBoolean(false);
                i++;
            }
        });
        pack("anis", pkg);
    }

    // ---------------------------------------------------------------- 角色与物品

    /** 敌人类型（脚本 addEnemy 的 roleN）：0 村民，1 魔王，2 史莱姆。 */
    static void roles() throws IOException {
        // Player record first: HP, SP, attack and defense, then seven shorts: the animation id
        // followed by the action indices 0 to 5 that actor() defines.
        save("roles.dat", out -> {
            out.writeShort(200);   // HP
            out.writeShort(50);    // SP
            out.writeShort(10);    // 攻击
            out.writeShort(5);     // 防御
            for (int v : new int[]{ANI_HERO, 0, 1, 2, 3, 4, 5}) out.writeShort(v);
            // Enemy types in roleN order; the script names role0.npc, role1.boss and role2.slime
            // rely on this order, and CombatTest's addEnemy(2, ...) gets a slime.
            int[] types = {ANI_NPC, ANI_BOSS, ANI_SLIME};
            out.writeShort(types.length);
            for (int ani : types) {
                for (int v : new int[]{ani, 0, 1, 2, 3, 4, 5}) out.writeShort(v);
            }
        });
    }

    /** 物品：{id, 类型, 等级, 价格, 效果, 数值}，名称另列；按 id 排序。类型 0 消耗品，1 武器，2 防具。 */
    static final int[][] ITEMS = {
            {1, 0, 0, 20, 0, 30},
            {2, 0, 0, 50, 0, 80},
            {5, 1, 1, 100, 6, 5},
            {6, 1, 2, 5000, 6, 10},
            {12, 2, 1, 100, 7, 3},
            {13, 2, 1, 600, 7, 6},
    };
    /**
     * Indexed by ITEMS row, not by item id, so both arrays must change together.
     */
    static final String[] ITEM_NAMES = {"药草", "药水", "木剑", "铁剑", "布甲", "铁甲"};

    /**
     * Each record is type, id, name, empty string, byte level, short price, a run of constant
     * fields, short effect, int value, a true flag and the sprite rectangle x, y, w, h. The type
     * is written before the id, although ITEMS stores the id first.
     */
    static void items() throws IOException {
        save("items.dat", out -> {
            out.writeShort(ITEMS.length);
            for (int i = 0; i < ITEMS.length; i++) {
                int[] it = ITEMS[i];
                out.writeShort(it[1]);
                out.writeShort(it[0]);
                out.writeUTF(ITEM_NAMES[i]);
                out.writeUTF("");
                out.writeByte(it[2]);
                out.writeShort(it[3]);
                out.writeByte(0);
                out.writeShort(0);
                out.writeShort(1);
                out.writeShort(0);
                out.writeShort(it[4]);
                out.writeInt(it[5]);
                out.writeBoolean(true);
                out.writeShort(0);
                // Sprite x is the row index times 16; the fifth row (id 12) sits at x 64 in
                // items.png.
                out.writeShort(i * 16);
                out.writeShort(0);
                out.writeShort(16);
                out.writeShort(16);
            }
        });
    }

    // ---------------------------------------------------------------- 地图

    /** 地图：20x20 格，四周是墙；blocks 为另外的阻挡格 {列, 行}。 */
    static void map(String name, int ground, int[]... blocks) throws IOException {
        // Cells are stored column-major in wall[c][r], and every section below loops columns
        // outside and rows inside. cols and rows are written as single bytes.
        int cols = 20, rows = 20;
        boolean[][] wall = new boolean[cols][rows];
        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < rows; r++) {
                wall[c][r] = c == 0 || r == 0 || c == cols - 1 || r == rows - 1;
            }
        }
        for (int[] b : blocks) {
            // Block coordinates must lie within 0 to 19 or the array access throws; a block on the
            // border changes nothing because that cell is already a wall.
            wall[b[0]][b[1]] = true;
        }
        save(name, out -> {
            out.writeUTF(name);
            // Header: name, tile size 16, column and row counts, and the tile sheet's image id.
            out.writeByte(16);
            out.writeByte(cols);
            out.writeByte(rows);
            out.writeShort(IMG_TILES);
            for (int c = 0; c < cols; c++) {
                for (int r = 0; r < rows; r++) {
                    // Three bytes per cell: the tile index (1 for a wall, else ground) and two
                    // zeros.
                    out.writeByte(wall[c][r] ? 1 : ground);
                    out.writeByte(0);
                    out.writeByte(0);
                }
            }
            out.writeShort(0);
            // After a zero short, a second layer of identical triples for each cell.
            for (int i = 0; i < cols * rows; i++) {
                out.writeByte(31);
                out.writeByte(31);
                out.writeByte(0);
            }
            out.writeShort(0);
            int count = 0;
            // Counted first because the wall list is length-prefixed: map1 has 76 border cells
            // plus the block at (4, 6), 77 in all, and map2 has 76.
            for (int c = 0; c < cols; c++) for (int r = 0; r < rows; r++) if (wall[c][r]) count++;
            out.writeShort(count);
            for (int c = 0; c < cols; c++) {
                for (int r = 0; r < rows; r++) {
                    if (wall[c][r]) {
                        out.writeByte(c);
                        out.writeByte(r);
                        out.writeByte(0);
                    }
                }
            }
            out.writeByte(0);
            out.writeBoolean(false);
        });
    }

    static void maps() throws IOException {
        // Ground 0 is grass and 2 is road in tileSheet's colour order.
        map("map1.map", 0, new int[]{4, 6});
        map("map2.map", 2);
    }

    // ---------------------------------------------------------------- 场景脚本

    /** ScriptRunner 字节码的汇编器：每条指令为 short 长度（操作码 + 操作数）、byte 操作码、操作数。 */
    static final class Code {
        /**
         * Finished instructions in order; an instruction's index in this list is what jumps store
         * as their target.
         */
        final List<byte[]> ops = new ArrayList<>();
        /**
         * Label name to the index of the instruction that follows the label.
         */
        final Map<String, Integer> labels = new HashMap<>();
        /**
         * Pending patches: {instruction index, byte offset inside that instruction, label name}.
         */
        final List<Object[]> jumps = new ArrayList<>();
        /**
         * Instruction being assembled, null between instructions. out wraps it without buffering,
         * so s8's direct cur.write stays in order with out's writes.
         */
        ByteArrayOutputStream cur;
        DataOutputStream out;

        /**
         * Commits the previous instruction, then starts a new one with its opcode byte. Operand
         * writers must follow an op call, since cur and out are unset before the first one.
         */
        Code op(int opcode) {
            end();
            cur = new ByteArrayOutputStream();
            out = new DataOutputStream(cur);
            cur.write(opcode);
            return this;
        }

        void end() {
            // Repeated calls add nothing once cur is null, so label() and bytes() can commit
            // without checking.
            if (cur != null) ops.add(cur.toByteArray());
            cur = null;
        }

        Code str(String s) throws IOException { out.writeUTF(s); return this; }
        /**
         * Writes only the low 8 bits of v.
         */
        Code s8(int v) { cur.write(v); return this; }
        Code s16(int v) throws IOException { out.writeShort(v); return this; }
        Code s32(int v) throws IOException { out.writeInt(v); return this; }
        Code bool(boolean v) throws IOException { out.writeBoolean(v); return this; }

        /** 指令序号形式的跳转目标，在 bytes() 中填入。 */
        Code to(String label) throws IOException {
            // ops.size() is the index this instruction will get when end() commits it, and
            // cur.size() is where the placeholder starts, counting the opcode byte. In scene1 the
            // conditional instruction is index 14 and its placeholder sits at offset 20 (opcode 1,
            // variable tag 2 and name 9, EQ 2, number tag 2 and value 4).
            jumps.add(new Object[]{ops.size(), cur.size(), label});
            return s16(0);
        }

        /** 下一条指令的序号记作 label。 */
        Code label(String name) {
            end();
            // Committing first makes ops.size() the index of the next instruction; in scene1 "end"
            // becomes 33, the final 0x1D.
            labels.put(name, ops.size());
            return this;
        }

        // 条件操作数：0 整数，1 变量，2 嵌套条件
        Code num(int v) throws IOException { return s16(0).s32(v); }
        Code var(String name) throws IOException { return s16(1).str(name); }
        Code nested() throws IOException { return s16(2); }

        byte[] bytes() throws IOException {
            end();
            // Writes each target index big-endian over its placeholder. A label that was never
            // defined makes labels.get return null, and the unboxing throws NullPointerException.
            for (Object[] j : jumps) {
                byte[] op = ops.get((Integer) j[0]);
                int at = (Integer) j[1];
                int target = labels.get((String) j[2]);
                op[at] = (byte) (target >> 8);
                op[at + 1] = (byte) target;
            }
            // Script layout: a zero short, the instruction count, then each instruction with its
            // byte length in front.
            return GameData.bytes(o -> {
                o.writeShort(0);
                o.writeShort(ops.size());
                for (byte[] op : ops) {
                    o.writeShort(op.length);
                    o.write(op);
                }
            });
        }
    }

    static final int EQ = 0, GE = 5, AND = 6;

    /**
     * Builds four scripts and packs them as out.idx and out.pkg under the keys scene1, talk1,
     * scene2 and bossdie. The names passed to opcodes 0x15 and 0x16 are these same keys, so
     * renaming a key means renaming those strings too.
     */
    static void scripts() throws IOException {
        Map<String, byte[]> pkg = new LinkedHashMap<>();

        // 场景一：村庄（和平模式）
        Code c = new Code();
        c.op(0x49).str("main.mid");
        // The map name must match a file written by maps(); the music name above must match one
        // written by main.
        c.op(0x50).str("map1.map");
        c.op(0x03).str("role0.npc").str("村长").s8(0);
        c.op(0x03).str("role0.npc").str("卫兵").s8(0);
        c.op(0x05).str("迪诺").s16(100).s16(100).bool(false);
        c.op(0x05).str("村长").s16(100).s16(70).bool(false);
        c.op(0x05).str("卫兵").s16(140).s16(100).bool(false);
        c.op(0x4D).s16(100).s16(100);
        c.op(0x30).bool(false).s8(0);
        c.op(0x15).str("scene2").s8(1).s16(100).s16(150);
        c.op(0x16).str("村长").s8(0).str("talk1");
        c.op(0x4A).str("消灭史莱姆").str("kills").s16(2);
        c.op(0x3C).s16(1);
        c.op(0x0A).bool(true);
        c.op(0x0C).var("visited").s16(EQ).num(0).to("end");
        c.op(0x09).bool(true);
        c.op(0x26).bool(true).s32(0);
        c.op(0x4F).s32(0).s32(0).str("很久以前，魔王占据了北方。&少年迪诺踏上了旅程。");
        c.op(0x26).bool(false).s32(0);
        c.op(0x24).bool(true);
        c.op(0x2A).s16(1000);
        c.op(0x24).bool(false);
        c.op(0x25).bool(false).str("\"新手村\"");
        c.op(0x4C).s16(100).s16(150).s8(1);
        c.op(0x08).str("卫兵").str("村长在北边等你。").s16(0).s8(0).bool(false);
        c.op(0x07).s16(1).str("卫兵").s8(1).s16(140).s16(82);
        c.op(0x1B).str("卫兵").str("");
        c.op(0x11).str("迪诺").s32(0);
        c.op(0x14).bool(false).s16(1).str("迪诺").s16(0).s16(5).bool(false).bool(false);
        c.op(0x04).str("visited").s8(1);
        c.op(0x10).str("visited").s32(1);
        c.op(0x2D).str("按5键与村长对话。").bool(false);
        c.op(0x09).bool(false);
        c.label("end");
        c.op(0x1D);
        pkg.put("scene1", c.bytes());

        // 村长的对话：选择买东西则打开商店
        c = new Code();
        c.op(0x1C).str("要买东西吗？").str("buy").s8(2).str("买").str("不买");
        // Two nested conditions joined by AND, jumping to "bye". In this script "bye" resolves to
        // 5 and "end" to 6.
        c.op(0x0C).nested().var("buy").s16(EQ).num(0).s16(AND).nested().var("visited").s16(GE).num(1)
                .to("bye");
        c.op(0x32).s16(4).s16(1).s16(2).s16(6).s16(13);
        c.op(0x2D).str("欢迎再来！").bool(false);
        c.op(0x4B).to("end");
        c.label("bye");
        c.op(0x08).str("村长").str("路上小心。").s16(0).s8(0).bool(false);
        c.label("end");
        c.op(0x1D);
        pkg.put("talk1", c.bytes());

        // 场景二：野外（战斗）
        c = new Code();
        c.op(0x49).str("fight.mid");
        c.op(0x50).str("map2.map");
        c.op(0x03).str("role2.slime").str("史莱姆1").s8(0);
        c.op(0x03).str("role2.slime").str("史莱姆2").s8(0);
        c.op(0x03).str("role1.boss").str("魔王").s8(0);
        c.op(0x05).str("迪诺").s16(60).s16(100).bool(false);
        c.op(0x05).str("史莱姆1").s16(150).s16(60).bool(false);
        c.op(0x05).str("史莱姆2").s16(150).s16(140).bool(false);
        c.op(0x05).str("魔王").s16(250).s16(250).bool(false);
        c.op(0x47).str("所有敌人").s16(30).s16(12).s16(2);
        c.op(0x47).str("魔王").s16(90).s16(20).s16(5);
        c.op(0x48).str("所有敌人").s8(100).s8(1).s16(1).s8(1);
        c.op(0x78).str("所有敌人").str("kills");
        c.op(0x78).str("魔王").str("boss");
        c.op(0x16).str("魔王").s8(1).str("bossdie");
        c.op(0x4A).str("消灭史莱姆").str("kills").s16(2);
        c.op(0x15).str("scene1").s8(1).s16(40).s16(40);
        c.op(0x0A).bool(false);
        c.op(0x4D).s16(60).s16(100);
        c.op(0x1D);
        pkg.put("scene2", c.bytes());

        // 魔王的死亡脚本：后续剧情需要购买
        c = new Code();
        c.op(0x08).str("魔王").str("我还会回来的……").s16(0).s8(0).bool(false);
        c.op(0x3D).s8(0);
        c.op(0x4F).s32(0).s32(0).str("迪诺回到了村庄，大家欢呼起来。");
        c.op(0x04).str("GameEnd").s8(1);
        c.op(0x1D);
        pkg.put("bossdie", c.bytes());

        pack("out", pkg);
    }

    // ---------------------------------------------------------------- 点阵字体

    /** 数字 0-9 的 5x7 点阵，每行 5 位。 */
    static final int[][] DIGITS = {
            {14, 17, 19, 21, 25, 17, 14}, {4, 12, 4, 4, 4, 4, 14}, {14, 17, 1, 2, 4, 8, 31},
            {31, 2, 4, 2, 1, 17, 14}, {2, 6, 10, 18, 31, 2, 2}, {31, 16, 30, 1, 1, 17, 14},
            {6, 8, 16, 30, 17, 17, 14}, {31, 1, 2, 4, 8, 8, 8}, {14, 17, 17, 14, 17, 17, 14},
            {14, 17, 17, 15, 1, 2, 12},
    };

    /** font.dat：ASCII 字宽 6、行数 12（9 字节），汉字字宽 12、行数 12（18 字节）。 */
    static void font() throws IOException {
        // Header: glyph count, then 12 wide, 12 high and 18 bytes per glyph (12 * 12 = 144 bits),
        // then 6, 12 and 9 bytes (6 * 12 = 72 bits), then a zero int. Only 9-byte glyphs follow,
        // one for each of '0' to '9'.
        save("font.dat", out -> {
            out.writeShort(DIGITS.length);
            out.writeByte(12);
            out.writeByte(12);
            out.writeShort(18);
            out.writeByte(6);
            out.writeByte(12);
            out.writeShort(9);
            out.writeInt(0);
            for (int d = 0; d < DIGITS.length; d++) {
                out.writeShort('0' + d);
                byte[] bits = new byte[9];
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 5; col++) {
                        // Bit 4 of a row value is the leftmost column. Glyph rows are shifted down
                        // 3 inside the 12-row cell and each row is 6 bits wide, so bit i = (row +
                        // 3) * 6 + col is packed high bit first. For digit 1, row 0 has value 4,
                        // which sets column 2: i = 20, byte 2, mask 0x08.
                        if ((DIGITS[d][row] >> (4 - col) & 1) != 0) {
                            int i = (row + 3) * 6 + col;
                            bits[i / 8] |= 0x80 >> (i % 8);
                        }
                    }
                }
                out.write(bits);
            }
        });
    }

    // ---------------------------------------------------------------- 加密文本

    /** GameCanvas.xorCipher 的逆运算；firstKeyed 对应其第二个参数。 */
    static byte[] cipher(byte[] plain, boolean firstKeyed) {
        // Output: the plain length in two bytes, low byte first (so at most 65535), then the plain
        // bytes zero-padded to a multiple of 8 and transformed in 8-byte blocks. For example, 13
        // bytes pad to 16, giving 18 bytes in all.
        int len = plain.length;
        byte[] padded = new byte[(len + 7) / 8 * 8];
        System.arraycopy(plain, 0, padded, 0, len);
        byte[] out = new byte[padded.length + 2];
        out[0] = (byte) len;
        out[1] = (byte) (len >> 8);
        for (int i = 0; i < padded.length; i += 8) {
            // Each block is read as two big-endian ints, and each is XORed with its own constant.
            int p1 = int32(padded, i) ^ 0x76f74372;
            int p2 = int32(padded, i + 4) ^ 0x1244fd19;
            int a, b;
            // firstKeyed chooses which half is also XORed with the other: true mixes the second
            // half into the first, false mixes the first into the second.
            if (firstKeyed) {
                b = p2;
                a = p1 ^ b;
            } else {
                a = p1;
                b = p2 ^ a;
            }
            put32(out, 2 + i, a);
            put32(out, 6 + i, b);
        }
        return out;
    }

    /**
     * Big-endian read; & 255 stops negative bytes from sign-extending.
     */
    static int int32(byte[] b, int i) {
        return (b[i] & 255) << 24 | (b[i + 1] & 255) << 16 | (b[i + 2] & 255) << 8 | b[i + 3] & 255;
    }

    /**
     * Big-endian write; the byte casts keep only the low 8 bits of each shift.
     */
    static void put32(byte[] b, int i, int v) {
        b[i] = (byte) (v >>> 24);
        b[i + 1] = (byte) (v >> 16);
        b[i + 2] = (byte) (v >> 8);
        b[i + 3] = (byte) v;
    }

    /** readTextResource 的格式：2 字节（跳过），再是加密的 UTF-8 文本。 */
    static byte[] text(String s) {
        // The text is UTF-8 encoded first, so each Chinese character counts as several bytes in
        // the stored length.
        return text(s.getBytes(StandardCharsets.UTF_8));
    }

    /** 同上，sms.fs 也是这个格式（其内容为二进制）。 */
    static byte[] text(byte[] plain) {
        // Two zero bytes go in front of the cipher output, which moves the stored length to
        // offsets 2 and 3.
        byte[] c = cipher(plain, false);
        byte[] out = new byte[c.length + 2];
        System.arraycopy(c, 0, out, 2, c.length);
        return out;
    }

    static void texts() throws IOException {
        save("info.fs", text("《迪诺传说》&《迪诺传说》|开发：FS工作室|版本：1.0"));
        // Names logo1.fs, the image written by images(); the fields end with ';'.
        save("logo.fs", text("logo1.fs;游戏天地;"));
        // A binary record built with DataOutputStream, then stored with the same layout as the
        // texts.
        byte[] sms = bytes(out -> {
            out.writeShort(1);
            out.writeShort(1);
            out.writeUTF("尊敬的用户，您将购买后续剧情。|信息费2元，通过短信代收。|按发送键确认购买。");
            out.writeUTF("10660000");
            out.writeUTF("FS001");
            out.writeShort(1);
            out.writeShort(2);
            out.writeBoolean(false);
        });
        save("sms.fs", text(sms));
    }

    // ---------------------------------------------------------------- 音乐

    /** 一个音符的 MIDI 文件（格式 0）。 */
    static void music(String name, int note) throws IOException {
        // Track events: delta 0 and a program change to 0, delta 0 and a note-on at velocity 100,
        // then delta 0x83 0x60, a variable-length number equal to 3 * 128 + 96 = 480 ticks, a
        // note-off, and the end-of-track meta event.
        byte[] track = {0, (byte) 0xC0, 0, 0, (byte) 0x90, (byte) note, 100, (byte) 0x83, 0x60,
                (byte) 0x80, (byte) note, 0, 0, (byte) 0xFF, 0x2F, 0};
        save(name, out -> {
            out.writeBytes("MThd");
            out.writeInt(6);
            // Header chunk of length 6: format 0, one track, 96 ticks per quarter note, so the
            // note lasts 480 / 96 = 5 quarter notes.
            out.writeShort(0);
            out.writeShort(1);
            out.writeShort(96);
            out.writeBytes("MTrk");
            // The chunk length is the exact byte count of the track, 16.
            out.writeInt(track.length);
            out.write(track);
        });
    }
}

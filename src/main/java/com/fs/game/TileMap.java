/*
 * Parses a sprite sheet description from a stream and answers draw and rectangle queries for it.
 * The stream holds three tables in order: source rectangles in the image, frames (bounds, an
 * optional clip rectangle, an optional alternate rectangle and a list of parts), and actions, each
 * a sequence of frame references. Every query maps an action and frame index through cells to a
 * frame id, then uses that id to index the frame tables. Drawing puts the frame's parts together
 * from image regions, and each rectangle getter fills one reused Rect, so a call overwrites that
 * getter's previous result.
 */
package com.fs.game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 精灵图集 (TileMap)。
 * 负责解析动画数据，管理图像切片、动画帧以及碰撞矩形。
 */
public final class TileMap {

    /**
     * 动作组。
     * 每个动作是一组帧引用，cells[i][j][1] 为帧索引，cells[i][j][0] 为附带的字节值。
     */
    short[][][] cells = null;

    /**
     * 帧。
     * 每帧是一组绘制分量，frames[i][j][0] 为源矩形索引，[1]=变换，[2]=x偏移，[3]=y偏移。
     */
    private short[][][] frames = null;

    // 每帧是否带有对应的碰撞矩形
    private boolean[] hasClip = null;
    private boolean[] hasAltClip = null;

    // 每帧的两组可选碰撞矩形（left, top, right, bottom）
    private short[][] clipRects = null;
    private short[][] altClipRects = null;

    // 每帧的绘制边界矩形
    private short[][] bounds = null;

    /**
     * 源矩形映射。
     * sourceRects[i] 对应图像中的一个切片区域（x,y,width,height）。
     */
    private short[][] sourceRects = null;

    /**
     * 资源图像，用于绘制切片。
     */
    Image image = null;

    int imageId;
    int spriteId;

    // 复用的矩形对象，便于外部访问无须重复分配
    private Rect cellRect = null;
    private Rect altCellRect = null;
    private Rect clipCellRect = null;

    /**
     * 从流中解析地图资源。
     *
     * @param is 输入流
     */
    public TileMap(DataInputStream is) {
        try {
            // Order must match the stream layout; each reader sizes its arrays from a leading
            // short count.
            readSourceRects(is);
            readFrames(is);
            readCells(is);

            is.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Created after the try, so the rectangle getters have objects to fill even if parsing
        // failed.
        cellRect = new Rect();
        altCellRect = new Rect();
        clipCellRect = new Rect();
    }

    /**
     * 读取源矩形集合。
     */
    private void readSourceRects(DataInputStream is) throws IOException {
        short n = is.readShort();
        sourceRects = new short[n][4];

        for (int i = 0; i < n; i++) {
            short[] m = sourceRects[i];
            m[0] = is.readShort();
            m[1] = is.readShort();
            m[2] = is.readShort();
            m[3] = is.readShort();
        }
    }

    /**
     * 读取帧数据与碰撞矩形
     */
    private void readFrames(DataInputStream is) throws IOException {
        short n = is.readShort();
        frames = new short[n][][];

        hasClip = new boolean[n];
        hasAltClip = new boolean[n];

        clipRects = new short[n][4];
        altClipRects = new short[n][4];

        bounds = new short[n][4];

        for (int i = 0; i < n; i++) {
            // bounds
            bounds[i][0] = is.readShort();
            bounds[i][1] = is.readShort();
            bounds[i][2] = is.readShort();
            bounds[i][3] = is.readShort();

            // clip
            hasClip[i] = is.readBoolean();
            if (hasClip[i]) {
                clipRects[i][0] = is.readShort();
                clipRects[i][1] = is.readShort();
                clipRects[i][2] = is.readShort();
                clipRects[i][3] = is.readShort();
            }

            // altClip
            hasAltClip[i] = is.readBoolean();
            if (hasAltClip[i]) {
                altClipRects[i][0] = is.readShort();
                altClipRects[i][1] = is.readShort();
                altClipRects[i][2] = is.readShort();
                altClipRects[i][3] = is.readShort();
            }

            // frame components
            short m = is.readShort();
            frames[i] = new short[m][4];

            for (int j = 0; j < m; j++) {
                // x/y 保留为有符号 16-bit
                frames[i][j][0] = is.readShort(); // srcRectidx
                // The transform is one signed byte widened to short, so each part takes 7 stream
                // bytes: 2 for the source index, 1 for the transform, 2 each for x and y.
                frames[i][j][1] = is.readByte(); // trans
                frames[i][j][2] = is.readShort(); // x
                frames[i][j][3] = is.readShort(); // y
            }
        }
    }

    /**
     * 读取动作组（cells）数据
     */
    private void readCells(DataInputStream is) throws IOException {
        short cellCount = is.readShort();
        cells = new short[cellCount][][];

        for (int i = 0; i < cellCount; i++) {
            // 动作名称不保存
            is.readUTF();
            short k = is.readShort();
            cells[i] = new short[k][2];

            for (int j = 0; j < k; j++) {
                // Each entry is a byte followed by a short frame id; draw and the rectangle
                // getters read only index 1.
                cells[i][j][0] = is.readByte();
                cells[i][j][1] = is.readShort();
            }
        }
    }

    /**
     * 绘制指定动作和帧对应的图像（按 frameIdx 组合、翻转和偏移）
     */
    public final void draw(Graphics g, int action, int frameIdx, int x, int y) {
        // Two-level lookup: if cells[2][1][1] is 5, drawing action 2, frame 1 uses the parts in
        // frames[5].
        short frameId = cells[action][frameIdx][1];
        short[][] parts = frames[frameId];

        short[] part;
        int anchor;

        for (int i = 0, len = parts.length; i < len; i++) {
            part = parts[i];

            short srcIdx = part[0];
            short flip = part[1];
            short tx = part[2];
            short ty = part[3];

            // 根据变换决定绘制锚点
            switch (flip) {
                // Each listed transform maps to a fixed corner anchor, passed to
                // GameCanvas.drawFrame together with x + tx, y + ty; any other value, including no
                // transform, anchors at top-left.
                case Sprite.TRANS_MIRROR:
                    anchor = Graphics.TOP | Graphics.RIGHT;
                    break;
                case Sprite.TRANS_MIRROR_ROT180:
                    anchor = Graphics.BOTTOM | Graphics.LEFT;
                    break;
                case Sprite.TRANS_MIRROR_ROT270:
                    anchor = Graphics.TOP | Graphics.LEFT;
                    break;
                case Sprite.TRANS_MIRROR_ROT90:
                    anchor = Graphics.BOTTOM | Graphics.RIGHT;
                    break;
                case Sprite.TRANS_ROT90:
                    anchor = Graphics.TOP | Graphics.RIGHT;
                    break;
                case Sprite.TRANS_ROT180:
                    anchor = Graphics.BOTTOM | Graphics.RIGHT;
                    break;
                case Sprite.TRANS_ROT270:
                    anchor = Graphics.BOTTOM | Graphics.LEFT;
                    break;
                default:
                    anchor = Graphics.TOP | Graphics.LEFT;
                    break;
            }

            // srcIdx selects a sourceRects row whose four values are passed as region x, y, width
            // and height.
            short[] srcRect = sourceRects[srcIdx];

            GameCanvas.drawFrame(
                    g, image,
                    // 源区域 x, y, 宽, 高
                    srcRect[0], srcRect[1], srcRect[2], srcRect[3],
                    flip,
                    x + tx, y + ty,
                    anchor
            );
        }
    }

    /**
     * 获取指定动作和帧对应的绘制边界矩形
     */
    public final Rect getFrameRect(int action, int frameIdx) {
        short frameId = cells[action][frameIdx][1];
        // The bounds are frame-local; callers shift the shared cellRect in place, as Entity.draw
        // does, and the next call refills it.
        fillRect(bounds[frameId], cellRect);
        return cellRect;
    }

    /**
     * 获取备用碰撞矩形（altClip），不存在时返回空矩形
     */
    public final Rect getAltCellRect(int action, int frameIdx) {
        short frameId = cells[action][frameIdx][1];
        if (!hasAltClip[frameId]) {
            // clear() sets left to Integer.MIN_VALUE, so isEmpty is true and Rect.offset leaves it
            // unchanged.
            altCellRect.clear();
            return altCellRect;
        }
        fillRect(altClipRects[frameId], altCellRect);
        return altCellRect;
    }

    /**
     * 获取碰撞矩形（clip），不存在时返回空矩形
     */
    public final Rect getClipRect(int action, int frameIdx) {
        short frameId = cells[action][frameIdx][1];
        if (!hasClip[frameId]) {
            clipCellRect.clear();
            return clipCellRect;
        }
        fillRect(clipRects[frameId], clipCellRect);
        return clipCellRect;
    }

    /**
     * Rect.set orders the corners, so a stored row (10, 4, 2, 8) becomes left 2, top 4, right 10,
     * bottom 8.
     */
    private static void fillRect(short[] rs, Rect rect) {
        rect.set(rs[0], rs[1], rs[2], rs[3]);
    }

}

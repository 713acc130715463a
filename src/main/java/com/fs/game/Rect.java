package com.fs.game;

/**
 * 矩形类，用于表示两点（左上、右下）。
 */
public final class Rect {
    // 左上角
    private int left;
    public int top;
    // 右下角
    private int right;
    public int bottom;

    /**
     * 构造一个空矩形。
     */
    public Rect() {
        clear();
    }

    /**
     * 构造屏幕大小 (0, 0, 176, 204) 的矩形，参数不被使用。
     *
     * @param lt 未使用
     * @param tt 未使用
     * @param rb 未使用
     * @param bb 未使用
     */
    public Rect(int lt, int tt, int rb, int bb) {
        set(0, 0, 176, 204);
    }

    /**
     * 设置矩形参数。
     *
     * @param lt 左上角点 x 坐标，即：left
     * @param tt 左上角点 y 坐标，即：top
     * @param rb 右下角点 x 坐标，即：right
     * @param bb 右下角点 y 坐标，即：bottom
     */
    public final void set(int lt, int tt, int rb, int bb) {
        if (lt < rb) {
            left = lt;
            right = rb;
        } else {
            left = rb;
            right = lt;
        }

        if (tt < bb) {
            top = tt;
            bottom = bb;
        } else {
            top = bb;
            bottom = tt;
        }
    }

    /**
     * 清空矩形。使之成为空矩形。
     */
    public final void clear() {
        left = top = right = bottom = Integer.MIN_VALUE;
    }

    /**
     * 判断是否为空矩形。
     *
     * @return 空矩形返回 true
     */
    public final boolean isEmpty() {
        if (left == Integer.MIN_VALUE) {
            return true;
        }
        return false;
    }

    /**
     * 平移。
     *
     * @param dx 水平偏移量
     * @param dy 垂直偏移量
     */
    public final void offset(int dx, int dy) {
        if (left == Integer.MIN_VALUE) {
            return;
        }
        left += dx;
        right += dx;
        top += dy;
        bottom += dy;
    }

    /**
     * 判断两个矩形是否相交（重叠）。
     *
     * @param r 另一个矩形
     * @return 相交或包含返回 true
     */
    public final boolean intersects(Rect r) {
        // 任一矩形为空则不相交
        if (isEmpty() || r.isEmpty()) {
            return false;
        }

        if (left <= r.right && r.left <= right && top <= r.bottom && r.top <= bottom) {
            return true;
        }
        return false;
    }

    /**
     * 获取矩形宽度。
     *
     * @return 宽度
     */
    public final int getWidth() {
        return right - left;
    }

}

/*
 * Callback whose create method receives a SwipeMenu for the implementer to fill.
 */
package com.solvatro.xiaozhitiao.entity;

public interface SwipeMenuCreator {
    /**
     * 创建SwipeList按钮
     * @param menu
     */
    void create(SwipeMenu menu);
}

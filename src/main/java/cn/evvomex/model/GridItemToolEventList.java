/*
 * Event wrapper that holds a tool list by reference; the getter returns that same list, not a
 * copy.
 */
package cn.evvomex.model;

import java.util.ArrayList;

/**
 * EventBus 事件: 首页定制后的工具列表
 */
public class GridItemToolEventList {

    private ArrayList<GridItemTool> m_list;

    public GridItemToolEventList(ArrayList<GridItemTool> list) {
        m_list = list;
    }

    public ArrayList<GridItemTool> getM_list() {
        return m_list;
    }
}

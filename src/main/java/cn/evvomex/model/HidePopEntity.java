package cn.evvomex.model;

/**
 * EventBus 事件: 收起列表行上展开的更多面板; id 为 "-1" 时立即收起
 */
public class HidePopEntity {

    private String id = "";

    /**
     * Leaves the id empty rather than "-1".
     */
    public HidePopEntity() {
    }

    public HidePopEntity(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

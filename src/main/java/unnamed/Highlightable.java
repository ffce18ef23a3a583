/*
 * Lets a component be marked, unmarked, and have its link followed.
 */
package unnamed;

/**
 * 高亮显示接口
 */
public interface Highlightable {

    void highlight();
    
    void unhighlight();
    
    void applyLink();
}

package unnamed;

/**
 * 提供文本和提示文本的接口
 */
public interface Labeled {

    /**
     * 文本内容
     */
    String getLabel();

    /**
     * 提示文本
     */
    String getHint();
}

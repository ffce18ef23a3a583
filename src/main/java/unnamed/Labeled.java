package unnamed;

/**
 * 提供表单字段名和值的接口
 */
public interface Labeled {

    /**
     * 字段名
     */
    String getName();

    /**
     * 字段值
     */
    String getValue();
}

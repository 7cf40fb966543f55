/* Stand-in for the host platform's operation options (none are used). */
package kd.bos.dataentity;

public class OperateOption {
    private OperateOption() {
    }

    public static OperateOption create() {
        return new OperateOption();
    }
}

/*
 * Stand-in for the phone's SMS billing SDK (cost.CostListener), which can't be had.
 * Only the members the game uses; see README.md.
 */
package cost;

public interface CostListener {

    /** UTF-8 bytes of the left soft-key label of the SMS screen: 发送 */
    byte[] sendLeftSoftKey = {(byte) 0xE5, (byte) 0x8F, (byte) 0x91, (byte) 0xE9, (byte) 0x80, (byte) 0x81};

    /** UTF-8 bytes of the right soft-key label of the SMS screen: 返回 */
    byte[] sendRightSoftKey = {(byte) 0xE8, (byte) 0xBF, (byte) 0x94, (byte) 0xE5, (byte) 0x9B, (byte) 0x9E};

    /** One message of several was sent. */
    void remindProcess(int sent, int total, int price);

    /** The purchase ended: 0 paid, 1 or 2 failed, 4 cancelled, 5 a note to show. */
    void remindResult(int code, String message);

    /** The prompt of the SMS screen and its fee. */
    void changeSmsData(int count, String prompt, int fee);
}

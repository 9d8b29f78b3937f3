package app.parser;

import protocol.CommandEncoder;
import protocol.CommandIds;

/**
 * エスケープシーケンス解析クラス
 */
public final class EscapeSequenceParser {
    /** ESC 'P' に続くIDが不明 */
    public static final int UNKNOWN = 1;
    /** 長さバイトとデータが続くフレーム */
    public static final int FRAME = 2;

    private final CommandEncoder encoder = new CommandEncoder();

    /**
     * コマンド種別の識別
     * @param header ESCから始まる3バイト
     * @return UNKNOWN:不明/FRAME:可変長フレーム
     */
    public int identifyCommand(byte[] header) {
        if (CommandIds.toId(encoder.decodeCommand(header)) == CommandIds.UNKNOWN) {
            return UNKNOWN;
        }
        return FRAME;
    }

    /**
     * コマンド長
     * @param commandType identifyCommandの結果
     * @return -1:4バイト目がデータ長/0:長さなし
     */
    public int getCommandLength(int commandType) {
        return commandType == FRAME ? -1 : 0;
    }
}

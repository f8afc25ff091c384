package unnamed;

// static tables: title menu, help texts, party level curves and skills, payment texts
public final class FighterTable {
    // title menu: labels, sub-menu each opens (GameScreen: 1 save slots, 2 help, 3 volume, 5 about),
    // label frame in /other/15, action (1 new game, 2 load, 3 volume, 9 help, 12 about, 11 exit)
    public static String[] titleLabels = { "开始游戏", "继续游戏", "声音设置", "游戏帮助", "关于游戏", "退出游戏" };
    /**
     * -1 means the label opens no sub-menu. Entries line up by index with titleLabels.
     */
    public static int[] titleSubMenus = { -1, 1, 3, 2, 5, -1 };
    public static int[] titleLabelFrames = { 0, 1, 2, 3, 4, 5 };
    public static int[] actionCodes = { 1, 2, 3, 9, 12, 11 };
    public static String serverAddress = null;

    // help (menu level 2) and about (menu level 5); '|' breaks the line
    public static String helpText = "游戏帮助||方向键或2/4/6/8键:行走,选择|5键或确定键:确认|走到人物面前即可对话|左软键:确认|右软键:取消,打开游戏菜单|7键:战斗中自动战斗|9键:隐身斗篷,战斗中自动撤退|上下键翻页";
    public static String aboutText = "关于游戏||一款中文角色扮演游戏.|在游戏菜单的系统中可以存档,读档和调节音量.|上下键翻页,右软键返回.";

    // party fighters 1..4: base level, then per level: exp needed, +maxHP, +maxSP, +stats 6..10
    public static int[][] levelTable = new int[4][];
    // by fighterId: pairs (level, skill item id) learned on level-up
    public static short[][] skillUnlocks = { {}, { 3, 8, 6, 10 }, { 4, 10 }, { 5, 8 }, { 7, 10 } };

    // payment dialogs (ScriptRunner.update): 0 revive, 1 level cap, 2 cloak, 4 money, 5 money granted,
    // 6 money cap reached, 7 cloak granted, 8+slot level cap per slot, 11 skill books, 12 skill books granted
    public static String[] payTexts = {
        "队伍全灭!仅需[$]元即可原地复活.",
        "开启后等级上限提升,仅需[$]元.",
        "隐身斗篷可以避开随机遇敌,仅需[$]元即可开启.",
        "",
        "仅需[$]元即可提升金钱上限并得到全部金钱.",
        "金钱上限已提升!",
        "金钱已达上限!",
        "隐身斗篷已开启,按9键使用.",
        "等级上限提升至10级,仅需[$]元.",
        "等级上限提升至10级,仅需[$]元.",
        "等级上限提升至10级,仅需[$]元.",
        "学习心经需要开启心经功能,仅需[$]元.",
        "心经功能已开启!"
    };
    public static boolean perItemText = false;
    // say -2 face N
    public static String[] systemTexts = { "什么也没有发现.", "前方的路被挡住了.", "任务已更新." };
    public static boolean loaded = false;
    public static boolean debugMode = false;
    // the cap never waives a payment
    public static boolean limitEnabled = false;
    public static int payLimit = 0;

    static {
        for (int f = 0; f < levelTable.length; f++) {
            // 81 values are 1 base level plus 10 levels of 8 values each.
            int[] row = levelTable[f] = new int[81];
            row[0] = 1;
            for (int level = 1; level <= 10; level++) {
                // Level n's block starts at (n-1)*8+1. Level 1 uses slots 1..8, and level 10 uses
                // 73..80, the last slots of the row.
                int offset = ((level - 1) << 3) + 1;
                // The experience needed grows with the square of the level, so level 3 needs 180.
                row[offset] = 20 * level * level;
                // The maxHP gain rises by 5 per row: 20, 25, 30, 35.
                row[offset + 1] = 20 + 5 * f;
                row[offset + 2] = 6;
                // Slots 3..7 are the five stat gains, each +2 per level.
                for (int stat = 3; stat < 8; stat++) {
                    row[offset + stat] = 2;
                }
            }
        }
    }
}

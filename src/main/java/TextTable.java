/**
 * Holds the game's display strings in one static array, filled once with 58 entries written in the
 * code, and returns them by index. formatText can fill %U placeholders in order. loadTexts must
 * run before getText or formatText, because both read texts directly. The url argument is not read
 * anywhere here.
 */
public final class TextTable {

    public static String texts[];

    public static final int loadTexts(String url) throws Exception {
        // initTexts only fills the array when texts is null, so clearing it first makes every
        // loadTexts call rebuild the table.
        texts = null;
        texts = initTexts(url);
        return texts.length;
    }

    public static final String[] initTexts(String url) throws Exception {
        // If the table is already loaded, the existing array is returned unchanged.
        if(texts != null) {
            
        } else {
            // The size of 58 matches the indices 0 to 57 assigned below.
            texts = new String[58];
            texts[0] = "蚩尤和他的爪牙们毁掉了人类和神仙都平静的生活，黄帝啊！请你救救这个世界，推翻蚩尤这个邪恶的统治者吧！";
            texts[1] = "前面大水拦路，我为你准备了一个小船，请继续前行!";
            texts[2] = "这个地方已被蚩尤所控制，这里已经全是他的爪牙，相当危险啊！";
            texts[3] = "是时候了~,蚩尤已经醒来,你必须乘坐这个小船到达罪恶的魔窟!";
            texts[4] = "带上我的圣剑,可以帮人击败恶魔";
            texts[5] = "黄帝别以为你是中位上帝之尊我就会怕你，等着去死吧!";
            texts[6] = "...河很宽,有本天书藏在附近，可以助你练成身轻如燕的神功.";
            texts[7] = "黄帝!!!，这里简直就是龙潭虎穴,除了这儿没有其它出路...";
            texts[8] = "传说上古时候，黄帝以中位上帝之尊统领四方，人仙相处，和平共存，当时炎帝位处南方，其后裔蚩尤为九黎族首领，野心勃勃欲人替天地之位，遂联合魔结大军，南犯炎帝，进逼逐鹿......";
            texts[9] = "蚩尤被打败了，天下又恢复了昔日的宁静。";
            texts[10] ="邪恶魔窟";
            texts[11] ="肩负使命";
            texts[12] ="刺破邪恶";
            texts[13] ="颠峰绝战";
            texts[14] ="菜单";
            texts[15] ="新游戏";
            texts[16] ="读取游戏";
            texts[17] ="高分排名";
            texts[18] ="分数上传";
            texts[19] ="设置";
            texts[20] ="帮助";
            texts[21] ="关于";
            texts[22] ="退出";
            texts[23] ="确定";
            texts[24] ="取消";
            texts[25] ="选择";
            texts[26] ="你在魔窟战斗的过程中，要不断收集补给，武器和盔甲.";
            texts[27] ="版本：V1.0 版权所有：示例工作室  客服电话：000-00000000. 客服email:services@studio.example";
            texts[28] ="音乐";
            texts[29]="声音";
            texts[30]="振动";
            texts[31]="开";
            texts[32] ="关 ";
            texts[33] ="ACROSPACE";
            texts[34]="NEW";
            texts[35]="新高分!";
            texts[36]="排名:%U 娄数 %U";
            texts[37]="名字为空.";
            texts[38] ="Score upload";
            texts[39]="Do you want to upload your score?";
            texts[40]="Upload failed.Would you like to try again?";
            texts[41]="Uploading your score, please wait...";
            texts[42] ="Retrieving online scores please wait...";
            texts[43]="Failed to retrieve online scores.";
            texts[44] ="Local";
            texts[45] ="Online";
            texts[46] ="是";
            texts[47]="否";
            texts[48]="返回";
            texts[49]="游戏结束";
            texts[50] ="胜利过关!";
            texts[51] = "游戏装载中...";
            texts[52] = "按任意键继续";
            texts[53] = "游戏中 左软键：确定 左软键：菜单 4：左 6：右 2：向上爬 8：向下爬 5，#：跳 1，3：左上和右上跳 0：攻击 导航键对应数字键";
            texts[54] = "关 %U";
            texts[55] = "清除";
     texts[56] = "Directional keys: MovementLeft Softkey: jump Select Key: throw axe";
     texts[57] = "暂停(*)";
        }
        return texts;
    }

    public static final String getText(int i) {
        // Any index at or past the end returns a marker string instead of throwing. For example,
        // getText(60) returns "No text: 60".
        if(i < texts.length)
            return texts[i];
        else
            return new StringBuffer().append("No text: ").append(i).toString();
    }

    public static final String formatText(int id, String s[]) {
        String ret = new String(getText(id));
        // Both branches replace placeholders left to right, one argument per %U. For example,
        // formatText(36, {"3","1200"}) gives "排名:3 娄数 1200". Extra arguments change nothing, and a
        // %U with no argument stays in the text.
        if(s.length == 1) {
            ret = replaceFirst(ret, "%U", s[0]);
        } else {
            for(int i = 0; i < s.length; i++)
                ret = replaceFirst(ret, "%U", s[i]);

        }
        return ret;
    }

    public static final String replaceFirst(String base, String pattern, String replacement) {
        String ret = null;
        // Only the first match is replaced. For example, replaceFirst("关 %U", "%U", "2") gives "关
        // 2". With no match, the original string is returned.
        int i = base.indexOf(pattern);
        if(i != -1)
            ret = new StringBuffer().append(base.substring(0, i)).append(replacement).append(base.substring(i + pattern.length())).toString();
        else
            ret = base;
        return ret;
    }
}

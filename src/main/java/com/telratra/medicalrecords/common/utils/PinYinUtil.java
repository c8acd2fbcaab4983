/*
 * Turns Chinese hospital and department names into pinyin strings for search, using a small
 * built-in table. A static block turns TABLE into SPELLS once at class load, listing every reading
 * of each character. getPinyin takes each character's first reading. getHanziSpellList builds, for
 * each name, every combination of readings both as full spellings and as initials, with each kind
 * capped at MAX_SPELLS. Characters missing from the table pass through unchanged in both forms.
 */
package com.telratra.medicalrecords.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 汉字转拼音，供医院、科室名称的拼音搜索使用。只带一张医院和科室名称常用字的小字表，
 * 表里没有的字（包括字母和数字）原样保留。
 */
public class PinYinUtil {

    /**
     * "拼音:读这个音的字"。多音字在它的每个读音下各出现一次，如长、重、行、藏、朝、调、乐、血、厦、参、查。
     */
    private static final String[] TABLE = {
            "a:阿", "ai:爱艾", "an:安", "ao:奥澳",
            "ba:八巴", "bai:白百", "ban:办半班", "bang:帮邦", "bao:保宝包", "bei:北贝背", "ben:本",
            "bi:鼻比必碧", "bian:变边", "biao:表", "bin:滨宾", "bing:病兵冰", "bo:博波泊", "bu:部不步布",
            "cai:财彩", "can:残参", "cang:藏仓", "cao:曹草", "ce:测", "cha:查茶察", "chan:产",
            "chang:长常肠厂场昌", "chao:超朝潮", "che:车", "chen:陈晨郴", "cheng:成城程承",
            "chi:齿池赤", "chong:重崇冲", "chu:出初处楚", "chuan:传川", "chuang:创疮", "chun:春",
            "ci:磁慈", "cong:从丛", "cun:村",
            "da:大达", "dai:代带戴", "dan:丹单胆", "dang:当党", "dao:道岛导", "de:德", "deng:邓登",
            "di:第地帝迪", "dian:电店点滇", "diao:调", "ding:定顶丁", "dong:东动洞董",
            "du:都杜独毒", "duan:段", "dui:队", "dun:敦",
            "e:额鄂", "en:恩", "er:二儿耳尔",
            "fa:法发", "fan:范番樊", "fang:方放房防芳", "fei:肺非飞", "fen:分芬汾",
            "feng:风丰封峰冯奉凤", "fo:佛", "fu:复附妇福府服肤阜富腹辅抚扶浮涪傅",
            "gai:盖", "gan:肝甘感赣干", "gang:港肛钢岗", "gao:高", "ge:格葛", "gong:工公共宫",
            "gu:骨古谷固", "guan:管关冠观馆", "guang:光广胱", "gui:贵桂归", "guo:国郭果",
            "ha:哈", "hai:海", "han:汉韩寒邯", "hang:杭航行", "hao:好号浩", "he:和合河核荷贺鹤菏",
            "hei:黑", "heng:恒衡", "hong:红洪虹宏", "hou:喉后侯", "hu:护呼湖沪胡虎互葫",
            "hua:华化花滑", "huai:怀淮", "huan:环欢", "huang:黄皇", "hui:惠汇会辉徽回", "huo:活火霍",
            "ji:急疾济集基吉机计技肌级脊冀际记积", "jia:家佳嘉甲加贾", "jian:检健建监简剑鉴坚间",
            "jiang:江将蒋姜疆", "jiao:交教角胶焦", "jie:结接解介街节界洁", "jin:金津锦晋进近今",
            "jing:京经精静景井荆晶颈警", "jiu:九久酒救", "ju:局巨居聚", "jun:军君菌",
            "ka:卡", "kai:开凯", "kang:康", "ke:科克可客柯", "kong:空孔控", "kou:口", "kuang:矿",
            "kun:昆",
            "la:拉", "lai:莱来", "lan:兰蓝", "lang:廊朗", "lao:老劳", "le:乐", "lei:雷类",
            "li:理立里李利丽力礼黎历", "lian:连联莲廉", "liang:梁良凉两", "liao:疗辽廖",
            "lin:林临淋琳", "ling:灵岭陵玲领凌", "liu:六刘流柳瘤留", "long:龙隆", "lou:楼娄",
            "lu:路鲁卢陆庐露泸芦颅", "luan:卵", "lun:仑伦", "luo:洛罗骆", "lv:绿吕旅律",
            "ma:马麻玛", "man:满曼", "mao:毛茂", "mei:美梅眉煤", "men:门", "meng:蒙孟梦",
            "mi:泌米密秘", "mian:免面绵", "miao:苗", "min:民闽敏", "ming:明名铭", "mu:木母牡穆",
            "na:纳那", "nan:南男", "nao:脑", "nei:内", "ni:尼泥", "nian:年", "ning:宁凝",
            "niu:牛纽", "nong:农", "nv:女",
            "pan:盘潘攀", "pang:膀庞", "pei:培配", "pi:皮脾", "pin:贫品", "ping:平萍屏评",
            "pu:普浦莆蒲埔",
            "qi:七齐其奇启气器期祁旗", "qian:前千黔钱潜迁", "qiang:强腔羌", "qiao:桥乔",
            "qin:秦钦亲", "qing:青清庆轻", "qiu:秋丘球", "qu:区曲渠衢", "quan:全泉权",
            "que:确", "qun:群",
            "ran:染", "re:热", "ren:人仁任", "ri:日", "rong:容荣融蓉", "rou:肉", "ru:乳如儒",
            "rui:瑞", "run:润",
            "san:三", "sang:桑", "sha:沙厦", "shan:山陕汕善珊", "shang:上商尚伤", "shao:少绍邵韶",
            "she:社射摄", "shen:神深肾申沈身审参", "sheng:省生圣胜盛声",
            "shi:市十石师视实室世事施史士试食式识时示", "shou:手首寿", "shu:属术书树舒枢数输蜀",
            "shuang:双", "shui:水", "shun:顺", "si:四思司斯丝寺", "song:松宋嵩", "su:苏素宿",
            "sui:遂随绥", "sun:孙", "suo:所索",
            "ta:塔", "tai:台太泰胎", "tan:谈坦", "tang:唐糖塘堂", "tao:桃陶涛", "teng:疼腾滕",
            "ti:体提", "tian:天田", "tiao:调条", "tie:铁", "ting:听亭廷庭", "tong:同通童桐统铜痛潼",
            "tou:头透", "tu:图土突", "tuan:团",
            "wai:外", "wan:万湾宛皖", "wang:王望", "wei:卫威维潍微胃围位委魏伟渭",
            "wen:文温", "wo:沃", "wu:五武无吴乌芜梧务午伍婺",
            "xi:西锡希息溪习喜系细析膝吸", "xia:下夏峡厦霞", "xian:县先仙咸显线腺现贤",
            "xiang:湘乡香襄祥翔项相", "xiao:消小孝萧校效晓", "xie:协谢血", "xin:新心信欣鑫辛忻",
            "xing:兴星行形性邢杏", "xiong:胸熊雄", "xiu:修秀", "xu:徐许序续旭",
            "xuan:宣玄", "xue:学血雪", "xun:讯寻",
            "ya:牙雅亚", "yan:眼炎延盐岩研烟严颜燕沿", "yang:阳杨养扬羊洋", "yao:药姚腰耀",
            "ye:叶业液野", "yi:一医宜义益沂伊依艺乙遗仪移疫意易", "yin:银音阴因尹",
            "ying:影营英应鹰迎颍婴", "yong:永勇雍", "you:友油优右有幼游", "yu:玉余于渝榆豫育域预愈宇禹",
            "yuan:院元园源远原员袁援苑圆", "yue:月越岳粤乐", "yun:云运郧",
            "zai:再在", "zang:藏脏臧", "zao:早造枣", "ze:泽", "zeng:曾增",
            "zhan:站湛展詹", "zhang:张章长漳彰障樟", "zhao:赵朝照昭肇", "zhe:浙哲",
            "zhen:诊镇珍真针振", "zheng:正郑政整症证", "zhi:治职志支直知指枝制智质芝",
            "zhong:中重肿种钟忠众", "zhou:州周洲舟", "zhu:住珠朱竹主助驻诸株", "zhuan:专转",
            "zhuang:庄壮", "zhuo:卓涿", "zi:自资子紫淄梓", "zong:总宗综", "zou:邹",
            "zu:组足祖族", "zun:遵", "zuo:左作座"
    };

    /** 一个名称最多保留的全拼组合数，防止多音字多时组合爆炸 */
    private static final int MAX_SPELLS = 16;

    /**
     * Maps a character to its readings in TABLE order. TABLE is sorted by pinyin, so for 长 the
     * list is ["chang", "zhang"] and get(0) is "chang". The map is filled only in the static block
     * and only read afterwards.
     */
    private static final Map<Character, List<String>> SPELLS = new HashMap<Character, List<String>>();

    static {
        for (String entry : TABLE) {
            // Everything before the first colon is the reading. Every later character is treated
            // as a separate character that has that reading.
            int colon = entry.indexOf(':');
            String spell = entry.substring(0, colon);
            for (int i = colon + 1; i < entry.length(); i++) {
                char c = entry.charAt(i);
                // A character listed under several readings collects one entry per reading, in
                // table order.
                List<String> spells = SPELLS.get(c);
                if (spells == null) {
                    spells = new ArrayList<String>();
                    SPELLS.put(c, spells);
                }
                spells.add(spell);
            }
        }
    }

    /**
     * 为每个名称生成它的拼音写法：全拼和首字母，多音字的每种读法都算。
     * 如"中心医院"得到{"zhongxinyiyuan", "zxyy"}，"长城医院"得到{"changchengyiyuan", "zhangchengyiyuan", "ccyy", "zcyy"}。
     * 结果与传入列表一一对应。
     */
    public static List<Set<String>> getHanziSpellList(List<String> hanziList) {
        // The output has the same size and order as hanziList. A null element gives an empty set,
        // and a null list throws in the for-each.
        List<Set<String>> spellList = new ArrayList<Set<String>>();
        for (String hanzi : hanziList) {
            spellList.add(getHanziSpell(hanzi));
        }
        return spellList;
    }

    /**
     * 名称的全拼，多音字取表里的第一个读音，如"北京"得到"beijing"。null 得到""。
     */
    public static String getPinyin(String hanzi) {
        StringBuilder pinyin = new StringBuilder();
        // The null check sits in the loop condition, so null gives "" without a separate branch.
        for (int i = 0; hanzi != null && i < hanzi.length(); i++) {
            char c = hanzi.charAt(i);
            List<String> spells = SPELLS.get(c);
            // For "重庆", 重 is listed under chong before zhong, so the result is "chongqing".
            pinyin.append(spells == null ? String.valueOf(c) : spells.get(0));
        }
        return pinyin.toString();
    }

    /**
     * Returns the full spellings followed by the initials, in insertion order, with duplicates
     * merged. null gives an empty set, and "" gives {""}.
     */
    private static Set<String> getHanziSpell(String hanzi) {
        Set<String> fullSpells = new LinkedHashSet<String>();
        Set<String> initials = new LinkedHashSet<String>();
        if (hanzi == null) {
            return fullSpells;
        }
        // The single empty prefix lets the first character's readings be appended like any later
        // character's.
        fullSpells.add("");
        initials.add("");
        for (int i = 0; i < hanzi.length(); i++) {
            char c = hanzi.charAt(i);
            List<String> spells = SPELLS.get(c);
            // An untabled character becomes a one-item list of itself, so "3" stays "3" in both
            // the full spelling and the initials.
            if (spells == null) {
                spells = new ArrayList<String>();
                spells.add(String.valueOf(c));
            }
            fullSpells = append(fullSpells, spells, false);
            initials = append(initials, spells, true);
        }
        // Full spellings and initials are capped separately, so one name can yield up to 32
        // strings. Readings that share an initial merge: "血" gives {"xie", "xue", "x"}.
        fullSpells.addAll(initials);
        return fullSpells;
    }

    /**
     * Builds every prefix followed by every reading, prefix by prefix and then reading by reading.
     * For example, 16 prefixes with two readings each keep only the first eight prefixes' pairs.
     */
    private static Set<String> append(Set<String> prefixes, List<String> spells, boolean initialOnly) {
        Set<String> result = new LinkedHashSet<String>();
        for (String prefix : prefixes) {
            for (String spell : spells) {
                // The check comes before the add, so a set never exceeds MAX_SPELLS and later
                // combinations are dropped.
                if (result.size() >= MAX_SPELLS) {
                    return result;
                }
                // Initials take only the first letter, so "zhang" gives "z" and not "zh". Every
                // reading and every pass-through character is at least one character long.
                result.add(prefix + (initialOnly ? spell.substring(0, 1) : spell));
            }
        }
        return result;
    }
}

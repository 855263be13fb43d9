/*
 * Keeps process-wide static settings: a numeric code for each brand variant, the selected type,
 * feature switches, and title colors held both as "#rrggbb" strings and as packed RGB ints. init
 * reads type and rewrites bleEnable and the color fields for that variant. type must therefore be
 * set before init runs, and code that reads the colors should run after it.
 */
package ObveRa;

public class ObveRa_2 {
    public static int ble_debug = 0;
    public static boolean nouser = false;
    public static int OFFLINE_VERSION=1;
    public static int bleEnable=1;
    public static int YINGLONG = 1;
    public static int OMKER = 2;
    public static int JETWAY = 3;
    public static int VSAFE = 4;
    public static int JUGUANG = 5;
    public static int JINSHANG = 6;
    public static int FUCHANG = 7;
    public static int ZHONGTIAN = 8;
    public static int CALIMET = 9;
    public static int AIDOOR = 10;
    public static int LINKCRAFT = 11;
    public static int ALCANO = 12;
    public static int SMARTDOOR;
    public static int ISEEALL = 14;

    public static int code_times = 60;
    public static String appkey;
    /**
     * The default, CALIMET (9), matches no branch in init, so init takes the final else: a gray
     * "#5a5c59" title and the "#2a5aaf" list title.
     */
    public static int type = CALIMET;
    public static int sub_type = CALIMET;
    public static int PUSH_ENABLE = 0;

    public static String titleColor = "#2a5aaf";
    public static String listTitleColor = "#2a5aaf";
    /**
     * The same colors as the strings above, as 0xRRGGBB ints with no alpha byte.
     */
    public static int nTitleColor = 0x2a5aaf;
    public static int nListTitleColor = 0x2a5aaf;
    public static int countryCode = 86;
    public static String appTitle;

    /**
     * bleEnable is reset to 1 first, so only the LINKCRAFT and ISEEALL branches leave it at 0.
     * Branches that never assign nListTitleColor (OMKER, VSAFE, FUCHANG, ZHONGTIAN and the else)
     * keep its current value, which is 0x2a5aaf unless an earlier call changed it.
     */
    public static  void  init(){
        bleEnable=1;
        if(type==JINSHANG){
            titleColor="#97573b";
            nTitleColor= 0x97573b;
            nListTitleColor = nTitleColor;
            listTitleColor = "#97573b";
        }else if(type==OMKER){
            titleColor="#296ed1";
            nTitleColor= 0x296ed1;
            listTitleColor = "#296ed1";
        }else if(type==VSAFE){
            titleColor="#27a661";
            nTitleColor= 0x27a661;
            listTitleColor = "#2a5aaf";
        }else if(type==FUCHANG){
            titleColor="#45cb99";
            nTitleColor= 0x45cb99;
            listTitleColor = "#45cb99";
        }else if(type==ZHONGTIAN){
            titleColor="#156ccd";
            nTitleColor= 0x156ccd;
            listTitleColor = "#156ccd";
        }else if(type==AIDOOR){
            titleColor="#1e1e1e";
            nTitleColor= 0xec464a;
            listTitleColor = "#ec464a";
            nListTitleColor=nTitleColor;
        }else if(type==LINKCRAFT){
            bleEnable=0;
            titleColor="#33302e";
            nTitleColor= 0x33302e;
            listTitleColor = "#ec464a";
            nListTitleColor = 0xec464a;
        }else if(type==ALCANO){
            titleColor="#1b3986";
            nTitleColor= 0x1b3986;
            listTitleColor = "#ec464a";
            nListTitleColor = 0x1b3986;
        }else if(type==ISEEALL){
            bleEnable=0;
            titleColor="#1e1e1e";
            nTitleColor= 0x15aaae;
            listTitleColor = "#15aaae";
            nListTitleColor = 0x15aaae;
        }else {
            titleColor="#5a5c59";
            nTitleColor= 0x5a5c59;
            listTitleColor = "#2a5aaf";
        }
    }
}

package syronor.execreate.dimensioncross.resources;

public final class R {
    public static final class array {
        public static final int kb_item_code=0x7f020000;
        public static final int kb_item_detail=0x7f020001;
        public static final int kb_item_icon=0x7f020002;
        public static final int kb_item_name=0x7f020003;
        public static final int kb_item_point=0x7f020004;
        public static final int kb_item_price=0x7f020005;
    }
    public static final class bool {
        public static final int kb_monthly_limit=0x7f040003;
    }
    public static final class drawable {
        public static final int app_banner=0x7f070054;
        public static final int small_icon=0x7f070071;
        public static final int unity_static_splash=0x7f070074;
    }
    public static final class id {
        public static final int BTextView00=0x7f080001;
        public static final int Blist=0x7f080002;
        public static final int TextView00=0x7f080008;
        public static final int eula_bt_close=0x7f080042;
        public static final int eula_webview=0x7f080043;
        public static final int list=0x7f080063;
    }
    public static final class integer {
        public static final int kb_item_add_point=0x7f090004;
    }
    public static final class layout {
        public static final int b_list=0x7f0a001c;
        public static final int b_listtext=0x7f0a001d;
        public static final int billing=0x7f0a001e;
        public static final int eula_activity=0x7f0a0024;
        public static final int list=0x7f0a002c;
        public static final int listtext=0x7f0a002d;
        public static final int main=0x7f0a002e;
    }
    public static final class string {
        public static final int app_name=0x7f0c0027;
        public static final int error000=0x7f0c004a;
        public static final int error010=0x7f0c004b;
        public static final int error020=0x7f0c004c;
        public static final int error030=0x7f0c004d;
        public static final int error040=0x7f0c004e;
        public static final int error050=0x7f0c004f;
        public static final int error060=0x7f0c0050;
        public static final int error070=0x7f0c0051;
        public static final int error080=0x7f0c0052;
        public static final int error090=0x7f0c0053;
        public static final int error100=0x7f0c0054;
        public static final int error110=0x7f0c0055;
        public static final int error120=0x7f0c0056;
        public static final int error130=0x7f0c0057;
        public static final int error140=0x7f0c0058;
        public static final int error150=0x7f0c0059;
        public static final int error160=0x7f0c005a;
        public static final int error180=0x7f0c005b;
        public static final int error190=0x7f0c005c;
        public static final int error200=0x7f0c005d;
        public static final int error210=0x7f0c005e;
        public static final int error999=0x7f0c005f;
        public static final int hello=0x7f0c0060;
        public static final int hello_world=0x7f0c0061;
        public static final int kb_point_unit=0x7f0c009b;
        public static final int kb_point_unit_front=0x7f0c009c;
        public static final int menu_settings=0x7f0c00c0;
        public static final int title_activity_billing_unity=0x7f0c00cc;
        public static final int xperiaplayoptimized_content=0x7f0c00ce;
    }
    public static final class style {
        public static final int Theme_IAPTheme=0x7f0d0110;
        public static final int UnityThemeSelector=0x7f0d0118;
    }
    public static final class xml {
        public static final int analytics=0x7f0f0000;
    }
}

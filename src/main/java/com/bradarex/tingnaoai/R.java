package com.bradarex.tingnaoai;

public final class R {
    private R() {}
    public static final class anim {
        public static int dcloud_unimp_close_exit=0x7f010026;
        public static int dcloud_unimp_host_close_exit=0x7f010028;
        public static int dcloud_unimp_host_open_enter=0x7f010029;
        public static int dcloud_unimp_open_enter=0x7f01002a;
        public static int slide_in_down=0x7f010053;
        public static int slide_in_up=0x7f010054;
        public static int slide_out_down=0x7f010055;
        public static int slide_out_up=0x7f010056;
        private anim() {}
    }
    public static final class color {
        public static int black=0x7f050021;
        public static int colorAccent=0x7f050035;
        public static int colorBl=0x7f050036;
        public static int colorPrimary=0x7f050037;
        public static int colorPrimaryDark=0x7f050038;
        public static int purple_200=0x7f0503a8;
        public static int purple_500=0x7f0503a9;
        public static int purple_700=0x7f0503aa;
        public static int splash_window_bg=0x7f0503b1;
        public static int teal_200=0x7f0503b8;
        public static int teal_700=0x7f0503b9;
        public static int white=0x7f0503cc;
        private color() {}
    }
    public static final class drawable {
        public static int bg_fast_login_privacy_sheet_cancel=0x7f07007a;
        public static int bg_fast_login_privacy_sheet_confirm=0x7f07007b;
        public static int bg_fast_login_privacy_sheet_panel=0x7f07007c;
        public static int dcloud_wxpay_circle_white_progress=0x7f0700da;
        public static int dcloud_wxpay_longding_bg=0x7f0700db;
        public static int ic_qs_record=0x7f070100;
        public static int icon=0x7f070102;
        public static int launch_background=0x7f07010a;
        public static int login_btn_normal=0x7f07010b;
        public static int login_checkbox_bg=0x7f07010c;
        public static int picture_image_placeholder=0x7f070159;
        public static int privacy_button_selector=0x7f07015b;
        public static int radius_bg_fff=0x7f07019c;
        public static int tn_tab_assistant=0x7f0701b0;
        public static int tn_tab_assistant_select=0x7f0701b1;
        public static int tn_tab_folder=0x7f0701b2;
        public static int tn_tab_folder_select=0x7f0701b3;
        public static int tn_tab_home=0x7f0701b4;
        public static int tn_tab_home_select=0x7f0701b5;
        public static int tn_tab_profile=0x7f0701b6;
        public static int tn_tab_profile_select=0x7f0701b7;
        private drawable() {}
    }
    public static final class id {
        public static int centerView=0x7f0800ac;
        public static int cl_main_root=0x7f0800bb;
        public static int dcloud_pd_root=0x7f0800f0;
        public static int dcloud_wxpay_iv_loading=0x7f080100;
        public static int dcloud_wxpay_pb_loading=0x7f080101;
        public static int dcloud_wxpay_tv_loading=0x7f080102;
        public static int dcloud_wxpay_view_seaparator=0x7f080103;
        public static int ivLogo=0x7f0801e4;
        public static int loginButton=0x7f080215;
        public static int mProtocol=0x7f080219;
        public static int main=0x7f08021b;
        public static int negtive=0x7f080268;
        public static int otherLogin=0x7f08028d;
        public static int positive=0x7f0802a5;
        public static int privacyCheckbox=0x7f0802ad;
        public static int privacySheetAgreement=0x7f0802ae;
        public static int privacySheetCancel=0x7f0802af;
        public static int privacySheetConfirm=0x7f0802b0;
        public static int privacySheetPanel=0x7f0802b1;
        public static int privacyTextview=0x7f0802b2;
        public static int privacyWeb=0x7f0802b3;
        public static int qrLayout=0x7f0802d5;
        public static int rlBack=0x7f0802ef;
        public static int rlClose=0x7f0802f2;
        public static int tvNumber=0x7f0803ca;
        public static int tvSlogan=0x7f0803cc;
        private id() {}
    }
    public static final class layout {
        public static int activity_main=0x7f0b001d;
        public static int activity_privacy_web=0x7f0b001e;
        public static int activity_second=0x7f0b001f;
        public static int activity_tn_login=0x7f0b0021;
        public static int dcloud_wxshare_mutli_layout=0x7f0b0048;
        public static int popup_protocol=0x7f0b00b9;
        public static int second_popup_protocol=0x7f0b00e3;
        public static int view_fast_login_privacy_alert=0x7f0b00f8;
        private layout() {}
    }
    public static final class mipmap {
        public static int com_icon_back=0x7f0e0000;
        public static int ic_close=0x7f0e0010;
        public static int ic_lanucher_groun=0x7f0e0016;
        public static int ic_launcher=0x7f0e0017;
        public static int icon_fallback=0x7f0e002f;
        public static int icon_forward=0x7f0e0036;
        public static int icon_login_logo=0x7f0e0037;
        public static int icon_logo=0x7f0e0038;
        public static int icon_pause=0x7f0e0039;
        public static int icon_playing=0x7f0e003a;
        public static int icon_quick_record=0x7f0e003b;
        public static int icon_quick_record_vivo=0x7f0e003c;
        public static int icon_tile_record=0x7f0e003d;
        public static int icon_tile_record_copy=0x7f0e003e;
        public static int login_bg=0x7f0e0047;
        public static int login_btn_normal=0x7f0e0048;
        public static int privacy_checked=0x7f0e0049;
        public static int privacy_close=0x7f0e004a;
        public static int privacy_unchecked=0x7f0e004b;
        public static int splash=0x7f0e004d;
        public static int tn_tab_assistant=0x7f0e004e;
        public static int tn_tab_assistant_select=0x7f0e004f;
        public static int tn_tab_folder=0x7f0e0050;
        public static int tn_tab_folder_select=0x7f0e0051;
        public static int tn_tab_home=0x7f0e0052;
        public static int tn_tab_home_select=0x7f0e0053;
        public static int tn_tab_profile=0x7f0e0054;
        public static int tn_tab_profile_select=0x7f0e0055;
        public static int tn_tab_record=0x7f0e0056;
        public static int tn_tab_recording=0x7f0e0057;
        private mipmap() {}
    }
    public static final class string {
        public static int agc_02CAC09AC82718922B7A47188A3EF7CB928CA8D0EBE456FE3A763223DC25E33E=0x7f110020;
        public static int agc_039385256A8E064A3FBA0E5DC382B8F03961789D7A12A9D0BB248FFEDD6D1470=0x7f110021;
        public static int agc_0692DAD5D21427E7CCE627E8DC1ED71FDB307EBDC4DFB3A554BC60FCCE38E034=0x7f110022;
        public static int agc_0DC3A56C1AC03D404A409264B0AED075A38F9EB082F5057704EA33D4B5B9B9C9=0x7f110023;
        public static int agc_109B7B0344C0EDE50A1F3332C0015C78281E801719F522B4F20FDF815A5BCC3F=0x7f110024;
        public static int agc_1DAF2070F644F3B6CEA88178D5DA98CE4A7A380B545F415B1A228519B1E134C8=0x7f110025;
        public static int agc_1F79ACBA9BD8A7666759524C3052C88689CBB5873811854517CBBE65DC268EAA=0x7f110026;
        public static int agc_2CF9BE2236D08368B0649449A8546AA52B2038D467F630312C146F9EA821AC2E=0x7f110027;
        public static int agc_346F273384FE025F17324187A93E7E3BFB08DD081290E00F942EE066625A31DD=0x7f110028;
        public static int agc_35623988AD86DCDA34F1257D6E93F34177702C6302115D897E60D38E0816CD35=0x7f110029;
        public static int agc_3C5E7223FA10AEB1FFA081C86F85F3C23A0526877FBC6A3A77C4D36A7BA9AAB3=0x7f11002a;
        public static int agc_3D7A0A63AA0374539D58FF4B3034CF00D2353E3A780A0F85C35566E329358934=0x7f11002b;
        public static int agc_3FC6CD8093B4922272D7E36E11F6576A13C3767B8DFE7E7C806E0B096B233E18=0x7f11002c;
        public static int agc_42CFA4FE0F87541B3B3F9793F5D829BE381703BB99853CCC25D018996F251536=0x7f11002d;
        public static int agc_432BA784B7D2E3A6C73AB69659D3300DC6258E318543A10B50EA4B770C67DAB3=0x7f11002e;
        public static int agc_4A1001369614B0D938752C6AB4967DE352A3ADD13CAE741A7DF78EE728F74136=0x7f11002f;
        public static int agc_4D79CE1E9E81D44FFC3CBFEC80D073F18409AAC96E2DAFB11951005E99B02EDB=0x7f110030;
        public static int agc_4E59F3D37D339A997CACA4A0C457DAA94A1F044555D950F1F9835B0B6F600D38=0x7f110031;
        public static int agc_52C6C717F2BEA9936D7DEDC27E412B9E7AC9A6642A6D0AEE353B2B14737100F5=0x7f110032;
        public static int agc_55A14C88686718883C90D427958F540EC05210E430ED915D772D8F34C350D08B=0x7f110033;
        public static int agc_56BB9FCDF7DAFDC12F18BE8BF765769B14E090D615353A1FF24238CC17EF2F2F=0x7f110034;
        public static int agc_5B1EF301F6E8D26793B9699E972C1FE3B4563543360C2A380F9C42CED9967B7B=0x7f110035;
        public static int agc_5B5AF298A58B98DB86A04DB0E3B1924F7EAC7A14CA781F042E5F999BD413CC9E=0x7f110036;
        public static int agc_63F3255D837430EC4C799B2B5A8091A554A101C6FAC114907463E723AF33B544=0x7f110037;
        public static int agc_66412D70318648FA3BDD00A3CB2E73EE439F788EBA8010232B3B145A1ADE18F4=0x7f110038;
        public static int agc_69589FA8E5257AA8E3C477503B5586F4B4981C77F69B612318E3FC7AF1B00890=0x7f110039;
        public static int agc_6D239E4C2FF1354F6DBB62ED715B0B2A4058A2C1B368EB9F5FAF8B457ED28FA6=0x7f11003a;
        public static int agc_6DC2F1E7B3508CE97B8A34B184EAD19FADAAC83160422DE0BA2F78B0438C6A98=0x7f11003b;
        public static int agc_7946AE46AB6C7F8CBDCAF61B99109C7C5309E95125FEA7458FBF603EC34F79F0=0x7f11003c;
        public static int agc_7AE336DAB422A03E8E8A5A88C60ACA96939FAAC47AFC07F2870F0CAD9FB9C952=0x7f11003d;
        public static int agc_82EF8D63B2BE36159522C21C4D086D73D713FEEEE73A9F1FAF569DFCE12A4EAD=0x7f11003e;
        public static int agc_836CE23119A6E21FA622B66B25341D1D32735FAA2839B33D60C4D59B7AD62151=0x7f11003f;
        public static int agc_840FE2348B9312C51373EFB2E2F030D10C43688DDE98467C8DD63AC7DC1855AB=0x7f110040;
        public static int agc_864E57EAF6D5DB70BE861700AFF6C17A93A9D202732BCB4048B0CDBB6EBF578F=0x7f110041;
        public static int agc_8CBEB54DD45F5D2D07C517A93D2C07AC37E088876F07FDDF2D74CEFF5500AE68=0x7f110042;
        public static int agc_8EC943399EB9730C69A7B8E4E46D24911E8F900AC2F52A3DF251327694CD8EFA=0x7f110043;
        public static int agc_921057513A7C8EA60A9AB168E9BE65F5A2A40F47A2725FF4CDDC8793353BD4D3=0x7f110044;
        public static int agc_943F28EFD067BBA193A2BABED8B2DCC2AB346B483A7A7FFE4EEF97B6A6E8E95B=0x7f110045;
        public static int agc_9DC49C8F80976A4BBF66BAEB9E45411D48B9FF330496D999644E7835EBBC949C=0x7f110046;
        public static int agc_A957AA80726AF0C438189B1E3703E5FF6FE072D7AEA1E90C98FC5AD863C11F19=0x7f110047;
        public static int agc_B1D468BFE76734080F76B2B7AFCD4E74561AE0CB6D3E48BC35857EFB95EA0BA0=0x7f110048;
        public static int agc_B27AF20A9C5C1AF5C9321B038A090D4201968080E00BC532C796B6B908962865=0x7f110049;
        public static int agc_B306EDA810E24A85B9E96B29457CBA22E7AB7624F9F2D241D325EAA1B74DAB4B=0x7f11004a;
        public static int agc_B67855847386884DB0CC7F366F0BDBE5590016B80BB3F5DD82FCAB6DA71B308E=0x7f11004b;
        public static int agc_B9EAB77AB7FDFB9A9577EEAC5B15C13D00CD198883FD8D2BCF6CD048B1DB8EAC=0x7f11004c;
        public static int agc_BBDF9F0726A01601D4E4BF9E72773A433618FB3F7514B54A33FF474E7DAB506D=0x7f11004d;
        public static int agc_BC901C8B36CDC03EBB04723478E129DF780D638FD72D54B370EA8D3B66E0F004=0x7f11004e;
        public static int agc_C3DED0D7C90067F30C634C6CDEFFC61344FA2694CC52ECE824A3F70C8CDFA666=0x7f11004f;
        public static int agc_C4330BAE8FC09BD4A959CF04DAEE8EFE115C9EDA57BA69F3289EE86FD4D9202E=0x7f110050;
        public static int agc_C5B898FED8EB426373F5B7236223347292A472BFE8B3AF180298BA6A87272CB5=0x7f110051;
        public static int agc_C614C7C98C4CAB19398311B2C2FE838A2E7F3C715B230710A5E58E3E578F45BB=0x7f110052;
        public static int agc_C84FA3884427F8CBBA6C61F1A49F27195E388EEB48D06EBE4BF55B847BA24A19=0x7f110053;
        public static int agc_D96112F0F656550C8068DE16CF313478D253DDAF4E18EEE01F6D94CA6DD5013F=0x7f110054;
        public static int agc_E0F2A5F770721323CD9E494601CD2DD641D0544D4AD53BF2F693C48164005168=0x7f110055;
        public static int agc_EB3381D0A0BF05A68A3A3BB3A0A5F32CA98503EC69D0CA217FC3A1403801B633=0x7f110056;
        public static int agc_EE001E9D3CDF6CA23C0A5C2EBFBC2CBC03C17F2BF79DC1B5241B449FE461874D=0x7f110057;
        public static int agc_F56D9E20C47154729D3F411FD73FA2BDDF0330EB0A9873ACC352CC371FC5A767=0x7f110058;
        public static int agc_F8EBEB2E04C248348C1BA7F1864FC2965663846860E09D6B39E6EA5DE4E88862=0x7f110059;
        public static int agc_FD0DD1D94F57432D9B43A79F2E139F3DEFAF32FD2DEAB955F17285863E78F8A5=0x7f11005a;
        public static int agc_plugin_02CAC09AC82718922B7A47188A3EF7CB928CA8D0EBE456FE3A763223DC25E33E=0x7f11005b;
        public static int agc_plugin_039385256A8E064A3FBA0E5DC382B8F03961789D7A12A9D0BB248FFEDD6D1470=0x7f11005c;
        public static int agc_plugin_0692DAD5D21427E7CCE627E8DC1ED71FDB307EBDC4DFB3A554BC60FCCE38E034=0x7f11005d;
        public static int agc_plugin_0DC3A56C1AC03D404A409264B0AED075A38F9EB082F5057704EA33D4B5B9B9C9=0x7f11005e;
        public static int agc_plugin_109B7B0344C0EDE50A1F3332C0015C78281E801719F522B4F20FDF815A5BCC3F=0x7f11005f;
        public static int agc_plugin_1DAF2070F644F3B6CEA88178D5DA98CE4A7A380B545F415B1A228519B1E134C8=0x7f110060;
        public static int agc_plugin_20C39C427C0DC45EDDE623F1961B39EF8692D82E13D5C53E83B87FE9C2545BE3=0x7f110061;
        public static int agc_plugin_2CF9BE2236D08368B0649449A8546AA52B2038D467F630312C146F9EA821AC2E=0x7f110062;
        public static int agc_plugin_346F273384FE025F17324187A93E7E3BFB08DD081290E00F942EE066625A31DD=0x7f110063;
        public static int agc_plugin_35623988AD86DCDA34F1257D6E93F34177702C6302115D897E60D38E0816CD35=0x7f110064;
        public static int agc_plugin_3C5E7223FA10AEB1FFA081C86F85F3C23A0526877FBC6A3A77C4D36A7BA9AAB3=0x7f110065;
        public static int agc_plugin_3D7A0A63AA0374539D58FF4B3034CF00D2353E3A780A0F85C35566E329358934=0x7f110066;
        public static int agc_plugin_3FC6CD8093B4922272D7E36E11F6576A13C3767B8DFE7E7C806E0B096B233E18=0x7f110067;
        public static int agc_plugin_42CFA4FE0F87541B3B3F9793F5D829BE381703BB99853CCC25D018996F251536=0x7f110068;
        public static int agc_plugin_432BA784B7D2E3A6C73AB69659D3300DC6258E318543A10B50EA4B770C67DAB3=0x7f110069;
        public static int agc_plugin_4A1001369614B0D938752C6AB4967DE352A3ADD13CAE741A7DF78EE728F74136=0x7f11006a;
        public static int agc_plugin_4D79CE1E9E81D44FFC3CBFEC80D073F18409AAC96E2DAFB11951005E99B02EDB=0x7f11006b;
        public static int agc_plugin_4E59F3D37D339A997CACA4A0C457DAA94A1F044555D950F1F9835B0B6F600D38=0x7f11006c;
        public static int agc_plugin_52C6C717F2BEA9936D7DEDC27E412B9E7AC9A6642A6D0AEE353B2B14737100F5=0x7f11006d;
        public static int agc_plugin_55A14C88686718883C90D427958F540EC05210E430ED915D772D8F34C350D08B=0x7f11006e;
        public static int agc_plugin_56BB9FCDF7DAFDC12F18BE8BF765769B14E090D615353A1FF24238CC17EF2F2F=0x7f11006f;
        public static int agc_plugin_5B1EF301F6E8D26793B9699E972C1FE3B4563543360C2A380F9C42CED9967B7B=0x7f110070;
        public static int agc_plugin_5B5AF298A58B98DB86A04DB0E3B1924F7EAC7A14CA781F042E5F999BD413CC9E=0x7f110071;
        public static int agc_plugin_63F3255D837430EC4C799B2B5A8091A554A101C6FAC114907463E723AF33B544=0x7f110072;
        public static int agc_plugin_66412D70318648FA3BDD00A3CB2E73EE439F788EBA8010232B3B145A1ADE18F4=0x7f110073;
        public static int agc_plugin_69589FA8E5257AA8E3C477503B5586F4B4981C77F69B612318E3FC7AF1B00890=0x7f110074;
        public static int agc_plugin_6D239E4C2FF1354F6DBB62ED715B0B2A4058A2C1B368EB9F5FAF8B457ED28FA6=0x7f110075;
        public static int agc_plugin_6DC2F1E7B3508CE97B8A34B184EAD19FADAAC83160422DE0BA2F78B0438C6A98=0x7f110076;
        public static int agc_plugin_7946AE46AB6C7F8CBDCAF61B99109C7C5309E95125FEA7458FBF603EC34F79F0=0x7f110077;
        public static int agc_plugin_7AE336DAB422A03E8E8A5A88C60ACA96939FAAC47AFC07F2870F0CAD9FB9C952=0x7f110078;
        public static int agc_plugin_82EF8D63B2BE36159522C21C4D086D73D713FEEEE73A9F1FAF569DFCE12A4EAD=0x7f110079;
        public static int agc_plugin_836CE23119A6E21FA622B66B25341D1D32735FAA2839B33D60C4D59B7AD62151=0x7f11007a;
        public static int agc_plugin_840FE2348B9312C51373EFB2E2F030D10C43688DDE98467C8DD63AC7DC1855AB=0x7f11007b;
        public static int agc_plugin_864E57EAF6D5DB70BE861700AFF6C17A93A9D202732BCB4048B0CDBB6EBF578F=0x7f11007c;
        public static int agc_plugin_8CBEB54DD45F5D2D07C517A93D2C07AC37E088876F07FDDF2D74CEFF5500AE68=0x7f11007d;
        public static int agc_plugin_8EC943399EB9730C69A7B8E4E46D24911E8F900AC2F52A3DF251327694CD8EFA=0x7f11007e;
        public static int agc_plugin_921057513A7C8EA60A9AB168E9BE65F5A2A40F47A2725FF4CDDC8793353BD4D3=0x7f11007f;
        public static int agc_plugin_943F28EFD067BBA193A2BABED8B2DCC2AB346B483A7A7FFE4EEF97B6A6E8E95B=0x7f110080;
        public static int agc_plugin_9DC49C8F80976A4BBF66BAEB9E45411D48B9FF330496D999644E7835EBBC949C=0x7f110081;
        public static int agc_plugin_A957AA80726AF0C438189B1E3703E5FF6FE072D7AEA1E90C98FC5AD863C11F19=0x7f110082;
        public static int agc_plugin_B1D468BFE76734080F76B2B7AFCD4E74561AE0CB6D3E48BC35857EFB95EA0BA0=0x7f110083;
        public static int agc_plugin_B27AF20A9C5C1AF5C9321B038A090D4201968080E00BC532C796B6B908962865=0x7f110084;
        public static int agc_plugin_B306EDA810E24A85B9E96B29457CBA22E7AB7624F9F2D241D325EAA1B74DAB4B=0x7f110085;
        public static int agc_plugin_B67855847386884DB0CC7F366F0BDBE5590016B80BB3F5DD82FCAB6DA71B308E=0x7f110086;
        public static int agc_plugin_BBDF9F0726A01601D4E4BF9E72773A433618FB3F7514B54A33FF474E7DAB506D=0x7f110087;
        public static int agc_plugin_BC901C8B36CDC03EBB04723478E129DF780D638FD72D54B370EA8D3B66E0F004=0x7f110088;
        public static int agc_plugin_C3DED0D7C90067F30C634C6CDEFFC61344FA2694CC52ECE824A3F70C8CDFA666=0x7f110089;
        public static int agc_plugin_C4330BAE8FC09BD4A959CF04DAEE8EFE115C9EDA57BA69F3289EE86FD4D9202E=0x7f11008a;
        public static int agc_plugin_C5B898FED8EB426373F5B7236223347292A472BFE8B3AF180298BA6A87272CB5=0x7f11008b;
        public static int agc_plugin_C614C7C98C4CAB19398311B2C2FE838A2E7F3C715B230710A5E58E3E578F45BB=0x7f11008c;
        public static int agc_plugin_C84FA3884427F8CBBA6C61F1A49F27195E388EEB48D06EBE4BF55B847BA24A19=0x7f11008d;
        public static int agc_plugin_DA2F073E06F78938166F247273729DFE465BF7E46105C13CE7CC651047BF0CA4=0x7f11008e;
        public static int agc_plugin_E0F2A5F770721323CD9E494601CD2DD641D0544D4AD53BF2F693C48164005168=0x7f11008f;
        public static int agc_plugin_EB3381D0A0BF05A68A3A3BB3A0A5F32CA98503EC69D0CA217FC3A1403801B633=0x7f110090;
        public static int agc_plugin_EE001E9D3CDF6CA23C0A5C2EBFBC2CBC03C17F2BF79DC1B5241B449FE461874D=0x7f110091;
        public static int agc_plugin_F8EBEB2E04C248348C1BA7F1864FC2965663846860E09D6B39E6EA5DE4E88862=0x7f110092;
        public static int agc_plugin_FD0DD1D94F57432D9B43A79F2E139F3DEFAF32FD2DEAB955F17285863E78F8A5=0x7f110093;
        public static int app_name=0x7f110095;
        public static int dcloud_feature_share_wechat_error_auth_fail=0x7f11014c;
        public static int dcloud_feature_share_wechat_error_client_not_installed=0x7f11014d;
        public static int dcloud_feature_share_wechat_error_param_not_complete=0x7f11014e;
        public static int dcloud_feature_share_wechat_error_param_type_error=0x7f11014f;
        public static int dcloud_feature_share_wechat_plugin_desc=0x7f110150;
        public static int dcloud_feature_share_wechat_plugin_name=0x7f110151;
        public static int dcloud_feature_wxshare_loading=0x7f11015c;
        public static int fastLogin=0x7f110225;
        public static int otherLogin=0x7f1102b7;
        public static int shortcut_quick_record_long=0x7f110317;
        public static int shortcut_quick_record_short=0x7f110318;
        public static int tile_quick_record_label=0x7f110324;
        public static int tile_subtitle_idle=0x7f110325;
        public static int tile_subtitle_paused=0x7f110326;
        public static int tn_first_name=0x7f110333;
        private string() {}
    }
    public static final class style {
        public static int AppTheme=0x7f12000f;
        public static int CustomDialog=0x7f12012a;
        public static int FlutterShellTheme=0x7f120134;
        public static int FullScreenTheme=0x7f120135;
        public static int LaunchTheme=0x7f12013a;
        public static int ProjectDialogTheme=0x7f120189;
        public static int Theme_TingNaoAI=0x7f1202bc;
        public static int Theme_Transparent=0x7f1202bd;
        private style() {}
    }
    public static final class xml {
        public static int backup_rules=0x7f140002;
        public static int data_extraction_rules=0x7f140004;
        private xml() {}
    }
}

package com.quatenor.wnl.cc;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int fortune_orange = 2131034204;
        public static int holiday_red = 2131034207;
        public static int mine_switch_track = 2131034777;
        public static int white = 2131034857;
        public static int work_green = 2131034858;

        private color() {
        }
    }

    public static final class dimen {
        public static int wheel_height = 2131100443;
        public static int wheel_item_height = 2131100444;
        public static int wheel_padding = 2131100445;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int bg_date_pill_off = 2131165305;
        public static int bg_date_pill_on = 2131165306;
        public static int bg_date_sheet = 2131165307;
        public static int bg_fortune_add = 2131165308;
        public static int bg_fortune_avatar = 2131165309;
        public static int bg_fortune_card = 2131165310;
        public static int bg_fortune_chip = 2131165311;
        public static int bg_fortune_dot = 2131165312;
        public static int bg_fortune_input = 2131165313;
        public static int bg_fortune_seg = 2131165314;
        public static int bg_fortune_seg_on = 2131165315;
        public static int bg_fortune_view = 2131165316;
        public static int bg_ji_tag = 2131165317;
        public static int bg_mine_card = 2131165318;
        public static int bg_radio_off = 2131165319;
        public static int bg_radio_on = 2131165320;
        public static int bg_today_circle = 2131165321;
        public static int bg_update_button = 2131165322;
        public static int bg_update_dialog = 2131165323;
        public static int bg_wheel_bar = 2131165324;
        public static int bg_widget_badge_white = 2131165325;
        public static int bg_widget_ban = 2131165326;
        public static int bg_widget_box_green = 2131165327;
        public static int bg_widget_box_red = 2131165328;
        public static int bg_widget_cal_card = 2131165329;
        public static int bg_widget_cal_header = 2131165330;
        public static int bg_widget_card_green = 2131165331;
        public static int bg_widget_card_red = 2131165332;
        public static int bg_widget_clear = 2131165333;
        public static int bg_widget_hour_green = 2131165334;
        public static int bg_widget_hour_red = 2131165335;
        public static int bg_widget_inner_green = 2131165336;
        public static int bg_widget_inner_red = 2131165337;
        public static int bg_widget_mark_green = 2131165338;
        public static int bg_widget_mark_red = 2131165339;
        public static int bg_widget_rest = 2131165340;
        public static int bg_widget_seal_green = 2131165341;
        public static int bg_widget_seal_red = 2131165342;
        public static int bg_widget_sheet = 2131165343;
        public static int bg_yi_tag = 2131165344;
        public static int bg_ze_chip = 2131165345;
        public static int bg_ze_chip_ji = 2131165346;
        public static int bg_zeji_on_left = 2131165347;
        public static int bg_zeji_on_right = 2131165348;
        public static int bg_zeji_switch = 2131165349;
        public static int bg_zhi_ring = 2131165350;
        public static int ic_arrow_drop = 2131165365;
        public static int ic_back = 2131165366;
        public static int ic_bell = 2131165367;
        public static int ic_chevron_right = 2131165368;
        public static int ic_fortune = 2131165371;
        public static int ic_fortune_check = 2131165372;
        public static int ic_history = 2131165373;
        public static int ic_launcher_foreground = 2131165375;
        public static int ic_launcher_full = 2131165376;
        public static int ic_nav_calendar = 2131165384;
        public static int ic_nav_mine = 2131165385;
        public static int ic_share = 2131165387;
        public static int ic_taiji = 2131165388;
        public static int update_rocket = 2131165464;

        private drawable() {
        }
    }

    public static final class id {
        public static int aboutBody = 2131230734;
        public static int aboutName = 2131230735;
        public static int aboutPage = 2131230736;
        public static int aboutTitle = 2131230737;
        public static int aboutVersion = 2131230738;
        public static int badgeText = 2131230806;
        public static int baguaImage = 2131230807;
        public static int bellButton = 2131230812;
        public static int birthCancel = 2131230813;
        public static int birthConfirm = 2131230814;
        public static int birthDay = 2131230815;
        public static int birthHour = 2131230816;
        public static int birthMinute = 2131230817;
        public static int birthMonth = 2131230818;
        public static int birthYear = 2131230819;
        public static int bottomNav = 2131230822;
        public static int caiText = 2131230825;
        public static int calBadge = 2131230826;
        public static int calGrid = 2131230827;
        public static int calHeader = 2131230828;
        public static int calJiMark = 2131230829;
        public static int calJiText = 2131230830;
        public static int calLunar = 2131230831;
        public static int calSolar = 2131230832;
        public static int calYiMark = 2131230833;
        public static int calYiText = 2131230834;
        public static int calendarGrid = 2131230835;
        public static int calendarJi = 2131230836;
        public static int calendarPage = 2131230837;
        public static int calendarYi = 2131230838;
        public static int card = 2131230840;
        public static int chongBox = 2131230850;
        public static int chongImage = 2131230851;
        public static int chongText = 2131230852;
        public static int chongTitle = 2131230853;
        public static int confirmButton = 2131230862;
        public static int constellationBox = 2131230864;
        public static int constellationImage = 2131230865;
        public static int constellationText = 2131230866;
        public static int dateButton = 2131230878;
        public static int dayBody = 2131230880;
        public static int dayGzText = 2131230881;
        public static int dayText = 2131230882;
        public static int dayWheel = 2131230883;
        public static int detailBox = 2131230894;
        public static int festivalText = 2131230924;
        public static int fortuneAdd = 2131230938;
        public static int fortuneAvatar = 2131230939;
        public static int fortuneBirth = 2131230940;
        public static int fortuneBody = 2131230941;
        public static int fortuneCaiwei = 2131230942;
        public static int fortuneCard = 2131230943;
        public static int fortuneChart = 2131230944;
        public static int fortuneColor = 2131230945;
        public static int fortuneContent = 2131230946;
        public static int fortuneDailyText = 2131230947;
        public static int fortuneFinanceBar = 2131230948;
        public static int fortuneFinanceText = 2131230949;
        public static int fortuneGender = 2131230950;
        public static int fortuneHealthBar = 2131230951;
        public static int fortuneHealthTab = 2131230952;
        public static int fortuneHealthText = 2131230953;
        public static int fortuneHint = 2131230954;
        public static int fortuneLoveBar = 2131230955;
        public static int fortuneLoveTab = 2131230956;
        public static int fortuneLoveText = 2131230957;
        public static int fortuneLuck = 2131230958;
        public static int fortuneMoneyTab = 2131230959;
        public static int fortuneName = 2131230960;
        public static int fortunePeach = 2131230961;
        public static int fortuneRing = 2131230962;
        public static int fortuneUserAvatar = 2131230963;
        public static int fortuneUserBirthText = 2131230964;
        public static int fortuneUserCheck = 2131230965;
        public static int fortuneUserContent = 2131230966;
        public static int fortuneUserDelete = 2131230967;
        public static int fortuneUserDivider = 2131230968;
        public static int fortuneUserFemale = 2131230969;
        public static int fortuneUserFemaleMark = 2131230970;
        public static int fortuneUserItemBirth = 2131230971;
        public static int fortuneUserItemGender = 2131230972;
        public static int fortuneUserItemName = 2131230973;
        public static int fortuneUserList = 2131230974;
        public static int fortuneUserMale = 2131230975;
        public static int fortuneUserMaleMark = 2131230976;
        public static int fortuneUserName = 2131230977;
        public static int fortuneUserPage = 2131230978;
        public static int fortuneUserTitle = 2131230979;
        public static int fortuneUserView = 2131230980;
        public static int fuText = 2131230982;
        public static int ganZhiText = 2131230984;
        public static int godText = 2131230987;
        public static int hour0 = 2131230998;
        public static int hour1 = 2131230999;
        public static int hour10 = 2131231000;
        public static int hour11 = 2131231001;
        public static int hour2 = 2131231002;
        public static int hour3 = 2131231003;
        public static int hour4 = 2131231004;
        public static int hour5 = 2131231005;
        public static int hour6 = 2131231006;
        public static int hour7 = 2131231007;
        public static int hour8 = 2131231008;
        public static int hour9 = 2131231009;
        public static int hourRow = 2131231010;
        public static int jiMark = 2131231024;
        public static int jiShenText = 2131231025;
        public static int jiShenTitle = 2131231026;
        public static int jiTerms = 2131231027;
        public static int jiText = 2131231028;
        public static int jiTitle = 2131231029;
        public static int jianChuLabel = 2131231030;
        public static int jieQiText = 2131231031;
        public static int liuYaoText = 2131231044;
        public static int lunarDayText = 2131231045;
        public static int lunarMonthText = 2131231046;
        public static int lunarTab = 2131231047;
        public static int lunarText = 2131231048;
        public static int lunarTitle = 2131231049;
        public static int mineAbout = 2131231077;
        public static int mineAboutText = 2131231078;
        public static int mineHoliday = 2131231079;
        public static int mineHolidayText = 2131231080;
        public static int mineHolidayValue = 2131231081;
        public static int mineName = 2131231082;
        public static int minePage = 2131231083;
        public static int mineShare = 2131231084;
        public static int mineShareText = 2131231085;
        public static int mineSlogan = 2131231086;
        public static int mineStart = 2131231087;
        public static int mineStartText = 2131231088;
        public static int mineStartValue = 2131231089;
        public static int mineTraditional = 2131231090;
        public static int mineTraditionalRow = 2131231091;
        public static int mineTraditionalText = 2131231092;
        public static int mineWidgets = 2131231093;
        public static int mineWidgetsText = 2131231094;
        public static int monthEnText = 2131231096;
        public static int monthSizeText = 2131231097;
        public static int monthText = 2131231098;
        public static int monthWheel = 2131231099;
        public static int naYinText = 2131231131;
        public static int navAlmanac = 2131231132;
        public static int navAlmanacIcon = 2131231133;
        public static int navAlmanacText = 2131231134;
        public static int navCalendar = 2131231135;
        public static int navCalendarIcon = 2131231136;
        public static int navCalendarText = 2131231137;
        public static int navMine = 2131231138;
        public static int navMineIcon = 2131231139;
        public static int navMineText = 2131231140;
        public static int pager = 2131231174;
        public static int pengText = 2131231184;
        public static int pengTitle = 2131231185;
        public static int pengZuText = 2131231186;
        public static int pickerRoot = 2131231188;
        public static int ruleChongLeft = 2131231207;
        public static int ruleChongRight = 2131231208;
        public static int ruleDay = 2131231209;
        public static int ruleFoot = 2131231210;
        public static int ruleHour = 2131231211;
        public static int ruleJi = 2131231212;
        public static int ruleSplit1 = 2131231213;
        public static int ruleSplit2 = 2131231214;
        public static int ruleTop = 2131231215;
        public static int ruleYi = 2131231216;
        public static int shiBody = 2131231240;
        public static int shiChenList = 2131231241;
        public static int shiChenTitle = 2131231242;
        public static int shiDivider = 2131231243;
        public static int shiGods = 2131231244;
        public static int shiJi = 2131231245;
        public static int shiLuck = 2131231246;
        public static int shiTitle = 2131231247;
        public static int shiYi = 2131231248;
        public static int solarTab = 2131231260;
        public static int solarText = 2131231261;
        public static int splashName = 2131231264;
        public static int splashRoot = 2131231265;
        public static int subText = 2131231283;
        public static int taiText = 2131231300;
        public static int taiTitle = 2131231301;
        public static int titleArrow = 2131231320;
        public static int titleText = 2131231322;
        public static int todayButton = 2131231324;
        public static int todayTab = 2131231325;
        public static int toolbar = 2131231327;
        public static int updateBody = 2131231343;
        public static int updateClose = 2131231344;
        public static int updateNow = 2131231345;
        public static int updateTitle = 2131231346;
        public static int weekCnText = 2131231355;
        public static int weekEnText = 2131231356;
        public static int weekText = 2131231357;
        public static int wheelLabel = 2131231358;
        public static int widgetCard = 2131231359;
        public static int widgetHint = 2131231360;
        public static int widgetInner = 2131231361;
        public static int widgetList = 2131231362;
        public static int widgetRoot = 2131231363;
        public static int widgetsPage = 2131231364;
        public static int widgetsTitle = 2131231365;
        public static int wuXingLabel = 2131231371;
        public static int wuXingText = 2131231372;
        public static int xiText = 2131231373;
        public static int xiongText = 2131231374;
        public static int xiongTitle = 2131231375;
        public static int xiuDetailColumn = 2131231376;
        public static int xiuNameColumn = 2131231377;
        public static int yearGzText = 2131231378;
        public static int yearText = 2131231379;
        public static int yearWheel = 2131231380;
        public static int yiMark = 2131231381;
        public static int yiTerms = 2131231382;
        public static int yiText = 2131231383;
        public static int yiTitle = 2131231384;
        public static int zeChipBed = 2131231385;
        public static int zeChipDig = 2131231386;
        public static int zeChipEngage = 2131231387;
        public static int zeChipMarry = 2131231388;
        public static int zeChipMove = 2131231389;
        public static int zeChipOpen = 2131231390;
        public static int zejiBack = 2131231391;
        public static int zejiCount = 2131231392;
        public static int zejiDayPage = 2131231393;
        public static int zejiDays = 2131231394;
        public static int zejiEnd = 2131231395;
        public static int zejiEndText = 2131231396;
        public static int zejiEntry = 2131231397;
        public static int zejiExplain = 2131231398;
        public static int zejiJi = 2131231399;
        public static int zejiList = 2131231400;
        public static int zejiPage = 2131231401;
        public static int zejiResultPage = 2131231402;
        public static int zejiResultTitle = 2131231403;
        public static int zejiStart = 2131231404;
        public static int zejiStartText = 2131231405;
        public static int zejiSwitch = 2131231406;
        public static int zejiWeekend = 2131231407;
        public static int zejiWeekendMark = 2131231408;
        public static int zejiYi = 2131231409;
        public static int zh_source = 2131231410;
        public static int zhiMark = 2131231411;
        public static int zhiShenText = 2131231412;
        public static int zhiXingColumn = 2131231413;
        public static int zodiacImage = 2131231414;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_splash = 2131427357;
        public static int dialog_date_picker = 2131427374;
        public static int dialog_update = 2131427375;
        public static int fortune_section = 2131427376;
        public static int item_calendar_day = 2131427377;
        public static int item_fortune_user = 2131427378;
        public static int item_shi_chen = 2131427379;
        public static int item_wheel_label = 2131427380;
        public static int page_about = 2131427438;
        public static int page_almanac = 2131427439;
        public static int page_calendar = 2131427440;
        public static int page_fortune_user = 2131427441;
        public static int page_mine = 2131427442;
        public static int page_widgets = 2131427443;
        public static int page_zeji = 2131427444;
        public static int page_zeji_result = 2131427445;
        public static int sheet_birth_time = 2131427449;
        public static int widget_almanac_compact = 2131427451;
        public static int widget_almanac_full = 2131427452;
        public static int widget_almanac_small = 2131427453;
        public static int widget_calendar_banner = 2131427454;
        public static int widget_calendar_large = 2131427455;
        public static int widget_calendar_month = 2131427456;
        public static int widget_calendar_week = 2131427457;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int already_today = 2131689499;
        public static int app_name = 2131689501;
        public static int back_today = 2131689503;
        public static int close = 2131689514;
        public static int mine_about = 2131689561;
        public static int mine_about_body = 2131689562;
        public static int mine_about_version = 2131689563;
        public static int mine_holiday = 2131689564;
        public static int mine_holiday_hk = 2131689565;
        public static int mine_holiday_mainland = 2131689566;
        public static int mine_holiday_mo = 2131689567;
        public static int mine_holiday_tw = 2131689568;
        public static int mine_name = 2131689569;
        public static int mine_ok = 2131689570;
        public static int mine_share = 2131689571;
        public static int mine_slogan = 2131689572;
        public static int mine_start = 2131689573;
        public static int mine_traditional = 2131689574;
        public static int mine_widgets = 2131689575;
        public static int nav_almanac = 2131689638;
        public static int nav_calendar = 2131689639;
        public static int nav_mine = 2131689640;
        public static int pick_date = 2131689646;
        public static int share = 2131689651;
        public static int splash_name = 2131689654;
        public static int today_yiji = 2131689656;
        public static int widget_add_body = 2131689657;
        public static int widget_desc_cal_banner = 2131689658;
        public static int widget_desc_cal_day = 2131689659;
        public static int widget_desc_cal_large = 2131689660;
        public static int widget_desc_cal_month = 2131689661;
        public static int widget_desc_cal_week = 2131689662;
        public static int widget_desc_compact = 2131689663;
        public static int widget_desc_full = 2131689664;
        public static int widget_desc_small = 2131689665;
        public static int widget_hint = 2131689666;
        public static int widget_pin = 2131689667;
        public static int ze_ji = 2131689668;
        public static int ze_ji_back = 2131689669;
        public static int ze_ji_end = 2131689670;
        public static int ze_ji_start = 2131689671;
        public static int ze_ji_weekend = 2131689672;

        private string() {
        }
    }

    public static final class style {
        public static int AboutLogo = 2131755008;
        public static int MineLogo = 2131755319;
        public static int SplashLogo = 2131755413;
        public static int Theme_黄历 = 2131755636;
        public static int Theme_黄历_Splash = 2131755637;
        public static int ZeChip = 2131756128;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int widget_almanac_compact = 2131886082;
        public static int widget_almanac_full = 2131886083;
        public static int widget_almanac_small = 2131886084;
        public static int widget_calendar_banner = 2131886085;
        public static int widget_calendar_large = 2131886086;
        public static int widget_calendar_month = 2131886087;
        public static int widget_calendar_week = 2131886088;

        private xml() {
        }
    }
}

package nz.melredex.onlineorder;

/**
 * Автогенерированный класс со ссылками на ресурсы модуля.
 * Не редактировать.
 */
public final class R {
  private R() {}

  public static final class color {
    public static int gb_bad = 2131034216;
    public static int gb_bg = 2131034217;
    public static int gb_card = 2131034218;
    public static int gb_icon_bg = 2131034219;
    public static int gb_muted = 2131034220;
    public static int gb_ok = 2131034221;
    public static int gb_orange = 2131034222;
    public static int gb_orange_dark = 2131034223;
    public static int gb_text = 2131034224;
    public static int pos_icon_bg = 2131034883;

    private color() {}
  }

  public static final class drawable {
    public static int dot = 2131165337;
    public static int ic_stat_print = 2131165358;

    private drawable() {}
  }

  public static final class id {
    public static int addPrinter = 2131230788;
    public static int awakeSwitch = 2131230804;
    public static int backButton = 2131230805;
    public static int batteryButton = 2131230808;
    public static int batteryCard = 2131230809;
    public static int bookings = 2131230813;
    public static int btDevice = 2131230816;
    public static int btGroup = 2131230817;
    public static int chooseBt = 2131230829;
    public static int chooseFood = 2131230830;
    public static int connBt = 2131230840;
    public static int connScreen = 2131230841;
    public static int connTcp = 2131230842;
    public static int connection = 2131230843;
    public static int copies = 2131230849;
    public static int deviceKey = 2131230868;
    public static int deviceKeyHelp = 2131230869;
    public static int deviceKeyLayout = 2131230870;
    public static int emptyText = 2131230893;
    public static int foodRow = 2131230915;
    public static int foodText = 2131230916;
    public static int host = 2131230933;
    public static int jobList = 2131230947;
    public static int jobOrder = 2131230948;
    public static int jobReprint = 2131230949;
    public static int jobResult = 2131230950;
    public static int jobTime = 2131230951;
    public static int jobWhat = 2131230952;
    public static int language = 2131230956;
    public static int lockButton = 2131230967;
    public static int name = 2131231027;
    public static int newOrders = 2131231036;
    public static int pairCode = 2131231062;
    public static int pairConnect = 2131231063;
    public static int port = 2131231075;
    public static int printerEdit = 2131231079;
    public static int printerInfo = 2131231080;
    public static int printerList = 2131231081;
    public static int printerName = 2131231082;
    public static int printerTest = 2131231083;
    public static int remove = 2131231089;
    public static int role = 2131231096;
    public static int save = 2131231099;
    public static int saveConnect = 2131231100;
    public static int screenHelp = 2131231106;
    public static int settingsButton = 2131231125;
    public static int shopUrl = 2131231126;
    public static int soundLoud = 2131231138;
    public static int soundRepeat = 2131231139;
    public static int soundSwitch = 2131231140;
    public static int statusDetail = 2131231158;
    public static int statusDot = 2131231159;
    public static int statusText = 2131231160;
    public static int stopButton = 2131231162;
    public static int tcpGroup = 2131231180;
    public static int testPrint = 2131231181;
    public static int textAsImage = 2131231184;
    public static int tillOrders = 2131231199;
    public static int title = 2131231201;
    public static int versionText = 2131231224;
    public static int width = 2131231233;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;
    public static int activity_printer = 2131427357;
    public static int activity_settings = 2131427358;
    public static int item_job = 2131427377;
    public static int item_printer = 2131427378;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;
    public static int ic_launcher_foreground = 2131558401;

    private mipmap() {}
  }

  public static final class string {
    public static int add_printer = 2131689499;
    public static int allow = 2131689500;
    public static int app_name = 2131689502;
    public static int back = 2131689504;
    public static int battery_button = 2131689505;
    public static int battery_text = 2131689506;
    public static int battery_title = 2131689507;
    public static int bluetooth = 2131689508;
    public static int bookings = 2131689509;
    public static int channel_orders = 2131689523;
    public static int channel_service = 2131689524;
    public static int choose_bt = 2131689528;
    public static int choose_food = 2131689529;
    public static int connect_title = 2131689549;
    public static int connection = 2131689550;
    public static int copies = 2131689551;
    public static int device_key = 2131689552;
    public static int device_key_help = 2131689553;
    public static int device_key_saved = 2131689554;
    public static int edit = 2131689555;
    public static int food = 2131689561;
    public static int ip_address = 2131689564;
    public static int keep_awake = 2131689566;
    public static int language = 2131689567;
    public static int lock = 2131689568;
    public static int network = 2131689669;
    public static int new_online_orders = 2131689670;
    public static int new_orders = 2131689671;
    public static int no_jobs = 2131689672;
    public static int options = 2131689673;
    public static int pair_code = 2131689674;
    public static int pair_connect = 2131689675;
    public static int pair_help = 2131689676;
    public static int port = 2131689682;
    public static int printer = 2131689683;
    public static int printer_name = 2131689684;
    public static int printers = 2131689685;
    public static int printers_help = 2131689686;
    public static int recent_jobs = 2131689687;
    public static int remove = 2131689688;
    public static int reprint = 2131689689;
    public static int role = 2131689690;
    public static int save = 2131689691;
    public static int save_connect = 2131689692;
    public static int screen_test = 2131689693;
    public static int screen_test_help = 2131689694;
    public static int settings = 2131689699;
    public static int shop_address = 2131689700;
    public static int sound = 2131689703;
    public static int sound_loud = 2131689704;
    public static int sound_repeat = 2131689705;
    public static int stop_app = 2131689707;
    public static int tagline = 2131689708;
    public static int test = 2131689709;
    public static int test_print = 2131689710;
    public static int text_as_image = 2131689711;
    public static int till_orders = 2131689712;
    public static int width_mm = 2131689713;

    private string() {}
  }

  public static final class style {
    public static int GbCard = 2131755298;
    public static int GbHeader = 2131755299;
    public static int GbHeaderButton = 2131755300;
    public static int GbHeaderTitle = 2131755301;
    public static int GbHelp = 2131755302;
    public static int GbSection = 2131755303;
    public static int Theme_OnlineOrder = 2131755642;

    private style() {}
  }
}

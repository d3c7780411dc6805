package eye;

import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.StringUtil;
import eye.util.collection.ListUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EyeConstants {
  final static String PYTHON_IMPORT_SERVER="http://10.0.0.3:8980/";
      
  final static String PYTHON_TEST_IMPORT_SERVER="http://10.0.0.19:8980/";
  static String PYTHON_TEST_SERVER="http://10.0.0.10:8980/";
  final static String PYTHON_PROD_SERVER="http://10.0.0.19:8980/";  

  public static DateFormat dateFormat=DateFormat.getDateInstance(DateFormat.MEDIUM);
  
  /**
   * The pattern is month-day-minute-second: "MM" is month and lowercase "m" is minute, so the hour
   * and year are not part of the extension.
   */
  public static DateFormat fileDateExt=new SimpleDateFormat("MM-dd-m-s");
  
  public static String GLOBAL = "Global";
  
  public static String VERSION = "5.7";

  /** Names that python code treats as numbers */
  public static List<String> specialNums;
	public static ArrayList<String> specialBooleans;
  
  private static String EQ_DIR;

  public static Date firstDate;
  
  public static double VERSION_NUM;
  
  public static String SORT_BY="customGroup"; // field name
  public static String SORT_BY_MAX="customGroupMax";
  public static String SORT_BY_LIST="customGroupList";
  public static String CUSTOM_SIZE="customSize";
  public static String CUSTOM_GROUP_SECTOR="Sector";
  public static String UNUSED="default";
  public static String CUSTOM_SIZE_EQUALS="equal";

  public static final String REF_REBALANCE = "ref-rebalance";
  public static final String REF_GAIN = "ref-stop_gain";
  public static final String REF_STOP = "ref-stop_loss";
  public static final String TRADING_COST = "trading-cost";
  public static final String TRADING_MODEL="tradingModel";
  public static final String MAX_HOLDINGS = "max-holdings";
  public static final String META_HOMEWORK_GRADE = "meta-homework-grade";
  
  public static final String BACKTEST_DATE_KEY = "date-started";
  public static final String TIMEOUT_MESSAGE = "Your query is now being run in the background. Try back in 10 minutes to see if it is finished.";

  public static final String WARNING_MESSAGE = "user-warning-message";

  public static String BACKTEST_TABLE_NAME="backtest-table";

  public static class Brokerage {
    public final static String SIMULATOR = "Simulator";
		public final static String ALLY = "Ally Invest";
  }

	public static Path getCapturePath() {
		return Paths.get(getEqDir() + "/batch/capture");
	}

	/**
	 * Computed once and cached; later changes to user.home do not affect it. An empty home falls
	 * back to the working directory ".".
	 */
	public static String getEqDir() {
		if (EQ_DIR==null) {
			String home=System.getProperty("user.home");
			if (StringUtil.isEmpty(home))
				home=".";
			if (FileUtil.isMac()) // work around sandboxing in MacOS
				EQ_DIR= home+"/Library/Containers/equitieslab.com.EquitiesLab/Data/Library/Application Support/EquitiesLab";
			else
				EQ_DIR= home+"/.equitieslab";
		}
		return EQ_DIR;
	}

	/** For cases when formatting get to be more complicated. Makes code cleaner to read to have this helper. */
	public static String getMsg(String pattern, Object... args) {
		return String.format(pattern, args);
	}

	/**
	 * On macOS this is the same as getEqDir(); elsewhere it is a separate folder under the home
	 * directory, and a null user.home yields "null/Equities Lab/".
	 */
	public static String getPublicEqDir() {
		String home=System.getProperty("user.home");
		if (FileUtil.isMac()) // work around sandboxing in MacOS
			return getEqDir();
		return home +"/Equities Lab/";
	}

	/**
	 * Checked in this order: a python.port system property wins, then the exact test host name
	 * (case-insensitive), then any host name containing one of the listed names, which uses a
	 * local server on port 8980.
	 */
	public static String getPythonServer() {
		String computerName;
		try {
			computerName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			// An unresolvable local host name is rethrown unchecked rather than falling through to
			// the default server.
			throw ExceptionUtil.wrap(e);
		}
		String overridePort = System.getProperty("python.port",null);
		String[] safeRunOnMac = {"host-a.example","host-b.example","host-c.example","host-d.example", "host-e.example", "host-f.example", "host-g.example", "host-h.example"};

		if (overridePort!=null)
			return "http://localhost:"+overridePort+"/";
		
		else if (StringUtil.equalsIgnoreCase("host-test.example", computerName))
			return PYTHON_TEST_SERVER;
		else {
			for (String name : safeRunOnMac ) {
				if (computerName.contains(name))
					return "http://localhost:8980/";
			}
		}
		// The default is the same address as PYTHON_PROD_SERVER.
		return "http://10.0.0.19:8980/";
	}
  
  static {
    init();
  }
  
  /**
   * Public so the derived values can be rebuilt; it reassigns firstDate, VERSION_NUM and both
   * special lists.
   */
  static public void init() {

    Calendar pureCal = DateUtil.getPureCal();
    // Calendar months are zero-based, so 0 is January; firstDate becomes 1973-01-02 on the
    // calendar from DateUtil.getPureCal().
    pureCal.set(Calendar.YEAR, 1973);
    pureCal.set(Calendar.MONTH, 0);
    pureCal.set(Calendar.DAY_OF_MONTH, 2);
    firstDate=pureCal.getTime();

    // Throws NumberFormatException if VERSION is not a plain decimal; "5.7" gives 5.7.
    VERSION_NUM = Double.parseDouble(VERSION);
    
    // number strings
    specialNums = ListUtil.asStringList("buy_price sell_price max_holdings inflation try_goal dividend_payments" +
        " try_interval num_tries try_delay which_try num_montes which_montes" +
        " time_min_hold time_max_hold time_cooldown" +
        " trading_cost holding_cost score" +
        " buy sell stop_loss stop_gain stop_loss buy_limit" +
        " trailing_stop_gain trailing_stop_loss sell_limit" +
        " max_holdings order_by position_weights initial_cash");

    // strings taking boolean type, plus prefix 'eq_' makes it a boolean
    specialBooleans = ListUtil.asStringList("universe rebalance delist_bankrupt " +
        "rebalance_stop_gains rebalance_stop_losses panic_sell panic_buy restrictions nocache");

  }

	/**
	 * True when the cached data directory path contains "testuser", ignoring case.
	 */
	public static boolean isEmily() {
		return  StringUtil.containsIgnoreCase(getEqDir(), "testuser");
	}
  /**
   * For processing python code which treats certain strings as booleans.
   * The rule is, any value without the eq_ prefix and in the specialList
   * is a boolean. Additionally, anything with the prefix (other than eq_num) is a boolean.<p>
   */
  public static boolean isSpecialBoolean(String key) {
    // TODO: REFACTOR: this code is not good
    if (key==null)
      return false;
    else if (specialBooleans.contains(key))
      return true;
    else if (key.startsWith("eq_") && !key.startsWith("eq_num"))
      return true;
    else
      return false;
  }

  /**
   * For python code which is insistent that certains strings
   * should be converted to numbers. See EyeConstants.specialNums
   * plus anything ending in '_weight' or with the prefix 'eq_' (other than eq_num)
   */
  public static boolean isSpecialNum(String key) {
    // TODO: REFACTOR: this code is not good
    if (key==null)
      return false;
    else if (specialNums.contains(key))
      return true;
    else if (key.endsWith("_weight"))
      return true;
    else if (key.startsWith("eq_") && !key.startsWith("eq_num"))
      return true;
    else
      return false;
  }
}

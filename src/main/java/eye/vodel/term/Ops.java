/*
 * Creates the built-in expression operators and keeps each one in a public static field: root
 * categories, leaf values, arithmetic, comparison and logic operators, time-window and ranking
 * operators, and cross-sectional aggregates. init() runs the superclass init first, then builds
 * the roots and the value family, then builds every other operator. After that it attaches HTML
 * descriptions parsed from StockData by matching each "op" element's id against allOperators, and
 * finally numbers the user-facing operators. Helper factories build related groups: the three
 * timing builders pair a sequence operator with -within and -since template companions, and the
 * cousin builders make wildcard, num, bool, date and string variants that all point at one
 * another. getFunctionFor, getInfixFor and getValueFor only read the static fields, so they see
 * null until init() has run.
 */
package eye.vodel.term;

import eye.data.stock.StockData;
import eye.prop.OpType;
import eye.swing.Colors;
import eye.util.ExceptionUtil;
import eye.util.StringUtil;
import eye.util.logging.Log;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * The static operator fields below are all assigned inside init() or initRoot(), so every one of
 * them is null until this service has been initialised.
 */
public class Ops extends OpService {
    /**
     * Only two inherited flags are set here; no operator is built in the constructor, because all
     * construction is left to init().
     */
    public Ops() {
        globalService = true;
        useLazyInit = true;

    }

    /**
     * Maps an operand type to its default function-style operator. wildcardOp falls through to the
     * numOp case and gets AVG, and boolOp gets NOT. Any other OpType, such as dateOp or stringOp,
     * leaves the switch without returning and reaches the exception below. The value returned is
     * whatever init() stored in the field.
     */
    public static Operator getFunctionFor(OpType opType) {
        switch (opType) {
            case wildcardOp:
            case numOp:
                return AVG;
            case boolOp:
                return NOT;
        }
        throw new IllegalStateException("No default for " + opType);
    }

    /**
     * Uses the same scheme for infix operators: wildcardOp falls through to boolOp and both get
     * LESS_THAN, numOp gets MULT, and every other type throws. LESS_THAN is declared with numOp
     * operands and a boolOp result, and MULT with numOp for both.
     */
    public static Operator getInfixFor(OpType opType) {
        switch (opType) {
            case wildcardOp:
            case boolOp:
                return LESS_THAN;

            case numOp:
                return MULT;
        }
        throw new IllegalStateException("No default for " + opType);
    }

    /**
     * Finds the leaf-value operator for a type by asking VALUE, the wildcard member of the family
     * built by createStructuralCousins, for its cousin. The cast relies on that cousin being one
     * of the ValueOp instances the family was created from.
     */
    public static ValueOp getValueFor(OpType opType) {
        return (ValueOp) VALUE.getCousin(opType);
    }

    /**
     * These root operators are assigned in initRoot(). Every other operator field below is
     * assigned in init().
     */
    public static RootOp CUZ_ROOT;
    public static RootOp VAR_ROOT;
    public static RootOp BUY_ROOT;
    public static RootOp SELL_ROOT;
    public static RootOp FILTER_ROOT;
    public static RootOp CLIPBOARD_ROOT;
    public static RootOp WATCHLIST_ROOT;
    public static ValueOp VALUE;
    public static TemplateOp DIV;
    public static TemplateOp ROUND_MULT;
    public static TemplateOp ROUND_POWER;
    public static InfixOp PLUS;
    public static SeqOp PREDICT;
    public static InfixOp MULT;
    public static TemplateOp MINUS;
    public static TemplateOp POWER;
    public static TemplateOp CHANGE;
    public static TemplateOp LOGARITHM;
    public static InfixOp LESS_THAN;
    public static InfixOp GREATER_THAN;
    public static InfixOp AND;
    public static InfixOp OR;
    public static InfixOp EQUALS;
    public static InfixOp NOT_EQUALS;
    /**
     * These are template tails shared by the -within and -since variants. Appended to a prefix,
     * they give for example "sum of first:num within interval:num days" for SUM_WITHIN, or "zscore
     * of value:num since startDate:date" for ZSCORE_SINCE.
     */
    private static String within = "within interval:num days";
    private static String since = "since startDate:date";
    public static String time = "time sensitive operator where ";
    public static TemplateOp ONLYIF;
    public static TemplateOp EVER_SINCE;
    public static TemplateOp EVER_WITHIN;
    public static TemplateOp WHEN_SINCE;
    public static TemplateOp WHEN_WITHIN;
    public static TemplateOp ALWAYS_SINCE;
    public static TemplateOp ALWAYS_WITHIN;
    public static TemplateOp THEN_SINCE;
    public static TemplateOp THEN_WITHIN;
    public static TemplateOp EMA;
    public static TemplateOp AS_OF;
    public static TemplateOp FUTURE;
    public static TemplateOp AT;
    public static CompoundOp MIN;
    public static CompoundOp STDDEV;
    public static CompoundOp VARIANCE;
    public static CompoundOp AVG;
    public static CompoundOp MAX;
    public static CompoundOp SUM;
    public static CompoundOp RANK;
    public static TemplateOp RANK_TOP;
    public static TemplateOp RANK_BOTTOM;
    public static CompoundOp ODDS;
    public static CompoundOp COUNT;
    public static TemplateOp PERCENTILE_SINCE;
    public static TemplateOp PERCENTILE_WITHIN;
    public static TemplateOp CORRELATION_SINCE;
    public static TemplateOp CORRELATION_WITHIN;
    public static TemplateOp COVARIANCE_SINCE;
    public static TemplateOp COVARIANCE_WITHIN;
    public static TemplateOp ZSCORE_SINCE;
    public static TemplateOp ZSCORE_WITHIN;
    public static TemplateOp SUM_SINCE;
    public static TemplateOp SUM_WITHIN;
    public static TemplateOp RANGE;
    public static TemplateOp PERCENT;
    public static ClassifyOp CLASSIFY;
    public static ClassifyOp TICKER;
    public static SeqOp VALUE_ELSE;


    public static SeqOp HAS_VALUE;
    public static TemplateOp NOT;
    public static TemplateOp ABS;
    public static TemplateOp ABSRAT;
    public static TemplateOp POSITION_ACROSS;
    public static TemplateOp PERCENTILE_ACROSS;
    public static TemplateOp MIN_ACROSS;
    public static TemplateOp MAX_ACROSS;
    public static TemplateOp MEDIAN_ACROSS;
    public static TemplateOp TOTAL_ACROSS;
    public static TemplateOp AVERAGE_ACROSS;
    public static TemplateOp ODDS_ACROSS;
    public static TemplateOp COUNT_ACROSS;
    public static TemplateOp WEIGHTED_AVERAGE_ACROSS;
    public static TemplateOp RANK_ACROSS;
    public static TemplateOp VARIANCE_ACROSS;
    public static TemplateOp STDDEV_ACROSS;
    public static TemplateOp SKEWNESS_ACROSS;
    public static TemplateOp ZSCORE_ACROSS;
    public static TemplateOp MARKET_RANK;

    public static TemplateOp BACKTEST;
    public static SeqOp CHOOSE_ONE;

    public static SeqOp PLACEHOLDER;
    public static SeqOp MONTE_CARLO_SET;
    public static TemplateOp MONTE_CARLO_RANGE;
    public static TemplateOp GROWTH_YEARLY;
    public static TemplateOp AVERAGE_YEARLY;

    /**
     * Builds a CompareOp with numeric operands and a numeric result, then stores two TemplateOp
     * companions on it, named name-within and name-since. When wincarnate is non-null it becomes
     * firstSep and minArgs is raised to 3. For example, RANK calls this with ("rank", null, "in"),
     * which gives firstSep "in", minArgs 3, the signature "rank of w in (x,y,z...)" and the
     * companion template "rank value:num within interval:num days".
     */
    private static CompoundOp compareSeqTiming(String name, String synonym, String wincarnate) {

        CompareOp op = new CompareOp(name, OpType.numOp,
                OpType.numOp, synonym);
        op.firstSep = wincarnate;
        if (op.firstSep != null)
            op.minArgs = 3;
        op.setSignature(name + " of w in (x,y,z...)");

        op.opWithin = new TemplateOp(name + "-within", OpType.numOp,
                name + " value:num " + within, name + " of X within last n days");

        op.opSince = new TemplateOp(name + "-since", OpType.numOp,
                name + " value:num " + since, name + " of X since mm/dd/yyyy");

        return op;
    }


    /**
     * Works like compareSeqTiming, but the CompareOp takes boolOp operands and still yields a
     * number. firstSep is forced to null, no synonym is passed, minArgs keeps whatever the
     * constructor set, and both companions take value:bool. ODDS and COUNT are built this way; for
     * example, COUNT gets "count-within" with the template "count value:bool within interval:num
     * days".
     */
    private static CompoundOp numSeqBoolTiming(String name, String wincarnate) {

        CompareOp op = new CompareOp(name, OpType.numOp,
                OpType.boolOp, null);
        op.firstSep = null;

        op.setSignature(name + " of x,y,z...");
        op.opWithin = new TemplateOp(name + "-within", OpType.numOp,
                name + " value:bool " + within, name + " of X within last n days");
        op.opSince = new TemplateOp(name + "-since", OpType.numOp,
                name + " value:bool " + since, name + " of X since mm/dd/yyyy");


        return op;
    }


    /**
     * Builds a SeqOp over numeric operands with a numeric result, passing synonym and wincarnate
     * straight to its constructor, and attaches the same -within and -since companions as the
     * CompareOp builders. For example, AVG comes from ("average", "avg", "average of") and gets
     * the companions "average-within" and "average-since".
     */
    private static CompoundOp numSeqTiming(String name, String synonym, String wincarnate) {

        SeqOp op = new SeqOp(name, OpType.numOp,
                OpType.numOp, synonym, wincarnate);
        op.opWithin = new TemplateOp(name + "-within", OpType.numOp,
                name + " value:num " + within, name + " X within n days");
        op.opSince = new TemplateOp(name + "-since", OpType.numOp,
                name + " value:num " + since, name + " X since mm/dd/yyyy");
        return op;
    }

    @Override
    public boolean isCritical() {
        return true;
    }

    @Override
    protected void init() {
        super.init();
        initRoot();

        // VALUE is the wildcard member "x" of a five-member family ("x", "x-num", "x-bool",
        // "x-date", "x-string") built by reflection from ValueOp. label() is applied only to the
        // returned wildcard member.
        VALUE = (ValueOp) createStructuralCousins("x", "x", ValueOp.class)
                .label("A leaf value");
        AS_OF = new TemplateOp("as_of", OpType.wildcardOp, "target:wildcard as_of interval:num days ago",
                "X as_of n days ago");
        AS_OF.setAlias("as-of");

        // Builds the short display text. It is "as of" on its own, or "as of" followed by the
        // second child's value when there are at least two children and that value is a Number.
        // For example, a second child holding 30 gives "as of 30", while a second child holding a
        // string, or no second child, leaves just "as of".
        AS_OF.toHandle = (vodel) -> {
            String display = "as of";
            if (vodel.getChildCount() > 1) {
                Object o = vodel.getChild(1).getValue();
                if (o instanceof Number)
                    display += " " + o;
            }
            return display;
        };
        // The result is boolean and any operand type is accepted. At least one operand is
        // required, and the leading separator is " a value of ".
        HAS_VALUE = new SeqOp("has-value", OpType.boolOp, OpType.wildcardOp,
                "not null", "Has");
        HAS_VALUE.minArgs = 1;
        HAS_VALUE.leadingSep = " a value of ";
        HAS_VALUE.setDescription("Has a non null value");

        // Both operands and result are numeric, and at least two operands are required. The
        // separators "of" and "else" are set as the leading and middle text.
        VALUE_ELSE = new SeqOp("value-else", OpType.numOp, OpType.numOp,
                "", "has else");
        VALUE_ELSE.minArgs = 2;
        VALUE_ELSE.setDescription("returns the first non-null value that exists in the list");
        VALUE_ELSE.middleSep = "else";
        VALUE_ELSE.leadingSep = "of";


        CLASSIFY = new ClassifyOp("classify-as", OpType.boolOp, OpType.stringOp,
                "belongs to, industry, SIC", "Classified as one of");
        CLASSIFY.setSignature("classify as");

        FUTURE = new TemplateOp("future", OpType.wildcardOp, "target:wildcard in the future interval:num days",
                "X in the future n days");
        // Uses the same text rule as AS_OF's handler, including the "as of" prefix, applied to
        // FUTURE's second child.
        FUTURE.toHandle = (vodel) -> {
            String display = "as of";
            if (vodel.getChildCount() > 1) {
                Object o = vodel.getChild(1).getValue();
                if (o instanceof Number)
                    display += " " + o;
            }
            return display;
        };
        FUTURE.isInstitutional = true;
        AT = new TemplateOp("at", OpType.wildcardOp, "target:wildcard at date:date",
                "X at mm/dd/yyyy");

        // POWER, DIV and MINUS are fixed two-operand templates. MULT and PLUS are InfixOp
        // instances declared with numeric result and operands. DIV and MULT get the symbols ÷ and
        // × as display labels.
        POWER = new TemplateOp("**", OpType.numOp,
                "x:num ** y:num", "x ** y", "power");
        DIV = new TemplateOp("/", OpType.numOp,
                "x:num / y:num", "x / y", "divide, division, div");
        DIV.setLabel("÷");
        MULT = new InfixOp("*", OpType.numOp, OpType.numOp, "x * y",
                "multiply,multiplication,mult", "multiply all (*)");
        MULT.setLabel("×");


        ROUND_MULT = new TemplateOp("round", OpType.numOp,
                "x:num round to nearest multiple of y:num", "x round to nearest multiple of y");
        ROUND_POWER = new TemplateOp("round-power", OpType.numOp,
                "x:num round to nearest power of y:num", "x round to nearest power of y");

        PLUS = new InfixOp("+", OpType.numOp, OpType.numOp, "x + y",
                "plus", "add all (+)");

        MINUS = new TemplateOp("-", OpType.numOp,
                "x:num - y:num", "x - y", "minus");

        PREDICT = new SeqOp("predict", OpType.numOp, OpType.wildcardOp,
                "predict", "predict");


        PREDICT.isInstitutional = true;

        ABS = new TemplateOp("abs", OpType.numOp, "abs x:num",
                "abs x");
        ABS.setAlias("absolute value");
        ABSRAT = new TemplateOp("abs-ratio", OpType.numOp, "abs ratio x:num",
                "absrat x");
        ABSRAT.setAlias("absolute ratio");


        LOGARITHM = new TemplateOp("logarithm", OpType.numOp, "logarithm x:num",
                "logarithm of x");

        LESS_THAN = new InfixOp("<", OpType.boolOp, OpType.numOp, "x < y",
                "less than", "smallest to largest (<)");
        // The ≤ and ≥ operators live only in locals, so no static field refers to them and
        // getInfixFor never returns them. They get their aliases and symbol labels here.
        InfixOp lessE = new InfixOp("<=", OpType.boolOp, OpType.numOp, "x ≤ y",
                "less than or equal", "smallest to largest (≤)");
        lessE.setAlias("less than or equal,<=");
        lessE.setLabel("≤");
        GREATER_THAN = new InfixOp(">", OpType.boolOp, OpType.numOp, "x > y",
                "greater than", "largest to smallest (>)");
        InfixOp largerE = new InfixOp(">=", OpType.boolOp, OpType.numOp, "x ≥ y",
                "greater than or equal", "largest to smallest (≥)");
        largerE.setAlias("greater than or equal, >=");
        largerE.setLabel("≥");


        // AND and OR combine boolean operands. EQUALS and NOT_EQUALS accept operands of any type
        // and yield a boolean, and they get = and ≠ as labels.
        AND = new InfixOp("and", OpType.boolOp, OpType.boolOp, "a and b",
                "&,&&,all", "match all ");
        OR = new InfixOp("or", OpType.boolOp, OpType.boolOp, "a or b",
                "||,any", "match any");
        EQUALS = new InfixOp("equals", OpType.boolOp, OpType.wildcardOp, "x equals y",
                "=,~", "all equals");
        EQUALS.setLabel("=");
        NOT_EQUALS = new InfixOp("not_equals", OpType.boolOp, OpType.wildcardOp, "x not equal to y",
                "not equals, !=", "All Different");
        NOT_EQUALS.setLabel("≠");
        NOT = new TemplateOp("not", OpType.boolOp, "not x:bool", "not x");


        // Each SINCE/WITHIN pair below shares its prefix and differs only in the tail appended
        // from since or within.
        SUM_SINCE = new TemplateOp("sum-since", OpType.numOp,
                "sum of first:num " + since, " sum of X since mm/dd/yyyy");
        SUM_WITHIN = new TemplateOp("sum-within", OpType.numOp,
                "sum of first:num " + within, "sum of X within last n days");
        CHANGE = new TemplateOp("change-over", OpType.numOp,
                "change of x:num over y:num days", "change","change");
        RANK = compareSeqTiming("rank", null, "in");

        PERCENTILE_WITHIN = new TemplateOp("percentile-within", OpType.numOp,
                "value:num at the rank:num percentile " + within, "percentile X within n days");
        PERCENTILE_SINCE = new TemplateOp("percentile-since", OpType.numOp,
                "value:num at the rank:num percentile " + since, "percentile X since mm/dd/yyyy");

        COVARIANCE_SINCE = new TemplateOp("covariance-since", OpType.numOp,
                "covariance of value:num with other:num " + since, "covariance of X with Y since mm/dd/yyyy");
        COVARIANCE_WITHIN = new TemplateOp("covariance-within", OpType.numOp,
                "covariance of value:num with other:num " + within, "covariance of x with Y within last n days");

        CORRELATION_SINCE = new TemplateOp("correlation-since", OpType.numOp,
                "correlation of value:num with other:num " + since, "correlation of X with Y since mm/dd/yyyy");
        CORRELATION_WITHIN = new TemplateOp("correlation-within", OpType.numOp,
                "correlation of value:num with other:num " + within, "correlation of x with Y within last n days");

        ZSCORE_SINCE = new TemplateOp("zscore-since", OpType.numOp,
                "zscore of value:num " + since, "zscore of X since mm/dd/yyyy");
        ZSCORE_WITHIN = new TemplateOp("zscore-within", OpType.numOp,
                "zscore of value:num " + within, "zscore of X within last n days");


        // RANGE is declared as a TemplateOp but built as a TemplateChoiceOp. Because it is flagged
        // isInstitutional, the description loop appends the institutional note to its description.
        RANGE = new TemplateChoiceOp("choose-range", OpType.numOp,
                "choose from start:num-1 to end:num-20 step step:num-1", "choose from x to y step z");
        RANGE.isInstitutional = true;

        // PLACEHOLDER, CHOOSE_ONE and MONTE_CARLO_SET are SeqChoiceOp instances held in SeqOp
        // fields. Only the last two are flagged institutional.
        PLACEHOLDER = new SeqChoiceOp("placeholder-op", OpType.wildcardOp,
                OpType.wildcardOp, "placeholder op", "placeholder op");
        PLACEHOLDER.setDescription("This is a placeholder for a real operator");
        CHOOSE_ONE = new SeqChoiceOp("choose-set", OpType.wildcardOp,
                OpType.wildcardOp, "choose one of x,y,z", "choice, select");
        CHOOSE_ONE.isInstitutional = true;
        MONTE_CARLO_SET = new SeqChoiceOp("monte-carlo-set", OpType.numOp,
                OpType.numOp, "monte ", "experiment simulate");
        MONTE_CARLO_SET.isInstitutional = true;
        MONTE_CARLO_SET.setSignature("monte carlo {x,y,z}");

        MONTE_CARLO_RANGE = new TemplateChoiceOp("monte-carlo-range", OpType.numOp,
                "monte-carlo start:num-1 to end:num-10 , step step:num-1", "monte carlo  from x to y");
        MONTE_CARLO_RANGE.setSignature("monte carlo x to y");

        MONTE_CARLO_RANGE.isInstitutional = true;

        TICKER = new TickerOp();
        // The cross-sectional templates share one shape: a value, a wildcard set to range over,
        // and a boolean where-condition. COUNT_ACROSS and ODDS_ACROSS differ in taking a boolean
        // value instead of a number.
        POSITION_ACROSS = new TemplateOp("position-across", OpType.numOp,
                "position of x:num across y:wildcard where w:bool", "position-across");

        RANK_ACROSS = new TemplateOp("rank-across", OpType.numOp,
                "rank of x:num across y:wildcard where w:bool", "rank-across");

        MARKET_RANK = new TemplateOp("market-rank", OpType.numOp,
                "market rank of x:num", "market-rank");

        GROWTH_YEARLY = new TemplateOp("growth-yearly", OpType.numOp,
                "growth of x:num over y:num years", "growth of X yearly");
        AVERAGE_YEARLY = new TemplateOp("average-yearly", OpType.numOp,
                "average of x:num over y:num years", "average X yearly");

        new TemplateOp("decreasing-over", OpType.boolOp,
                "decreasing x:num over n:num-252 days", "decreasing x over n days");
        new TemplateOp("increasing-over", OpType.boolOp,
                "increasing x:num over n:num-252 days", "increasing x over n days");

        PERCENTILE_ACROSS = new TemplateOp("percentile-across", OpType.numOp,
                "x:num at y:num percentile across z:wildcard where w:bool", "percentile across");
        MEDIAN_ACROSS = new TemplateOp("median-across", OpType.numOp,
                "median of y:num across z:wildcard where w:bool", "median x across");
        MIN_ACROSS = new TemplateOp("min-across", OpType.numOp,
                "min of y:num across z:wildcard where w:bool", "min-across");
        MAX_ACROSS = new TemplateOp("max-across", OpType.numOp,
                "max of y:num across z:wildcard where w:bool", "max-across");
        TOTAL_ACROSS = new TemplateOp("total-across", OpType.numOp,
                "total of y:num across z:wildcard where w:bool", "total-across");
        AVERAGE_ACROSS = new TemplateOp("average-across", OpType.numOp,
                "average of y:num across z:wildcard where w:bool", "average X across ");
        COUNT_ACROSS = new TemplateOp("count-across", OpType.numOp,
                "count of y:bool across z:wildcard where w:bool", "count-across");
        ODDS_ACROSS = new TemplateOp("odds-across", OpType.numOp,
                "odds of y:bool across z:wildcard where w:bool", "odds-across");
        // This is the only across template with four parameters, the extra one being the weight
        // z:num. Its template text also carries a suffix after the type of the set, the weight and
        // the condition.
        WEIGHTED_AVERAGE_ACROSS = new TemplateOp("weighted-average-across",
                OpType.numOp,
                "weighted-average of x:num across y:wildcard-MorningstarIndustryCode " +
                        "weighted by z:num-MarketCap where w:bool-true",
                "weighted average of PROPERTY");

        VARIANCE_ACROSS = new TemplateOp("variance-across", OpType.numOp,
                "variance of y:num across z:wildcard where w:bool", "variance X across ");
        STDDEV_ACROSS = new TemplateOp("stddev-across", OpType.numOp,
                "stddev of y:num across z:wildcard where w:bool", "stddev X across ");
        SKEWNESS_ACROSS = new TemplateOp("skewness-across", OpType.numOp,
                "skewness of y:num across z:wildcard where w:bool", "skewness X across ");
        ZSCORE_ACROSS = new TemplateOp("zscore-across", OpType.numOp,
                "zscore of y:num across z:wildcard where w:bool", "zscore X across ");


        EMA = new TemplateOp("ema", OpType.numOp,
                "ema of target:num over interval:num days", "ema of X over n days");
        EMA.setAlias("exponential moving average");


        // Both take a numeric value and a numeric percentage and yield a boolean.
        RANK_TOP = new TemplateOp("rank-top", OpType.boolOp,
                "rank x:num is in top y:num %", "rank X is in the top y%");
        RANK_BOTTOM = new TemplateOp("rank-bottom", OpType.boolOp,
                "rank x:num is in bottom y:num %", "rank X is in the bottom y%");


        // Registered under the name "if". The template pairs a boolean condition with two numeric
        // branches and yields a number. The when, ever, always and then templates below pair a
        // boolean condition with a since or within tail.
        ONLYIF = new TemplateOp("if", OpType.numOp,
                "if cond:bool then a:num else b:num", "if cond then A else B");
        WHEN_SINCE = new TemplateOp("when-since", OpType.numOp,
                "value:num when cond:bool " + since, "X when Y since mm/dd/yyyy");
        WHEN_WITHIN = new TemplateOp("when-within", OpType.numOp,
                "value:num when cond:bool " + within, "X when Y within last n days");

        EVER_SINCE = new TemplateOp("ever-since", OpType.boolOp,
                "ever cond:bool " + since, "ever X since mm/dd/yyyy");

        EVER_WITHIN = new TemplateOp("ever-within", OpType.boolOp,
                "ever cond:bool " + within, "ever X within last n days");

        ALWAYS_SINCE = new TemplateOp("always-since", OpType.boolOp,
                "always cond:bool " + since, "always X since mm/dd/yyyy");

        ALWAYS_WITHIN = new TemplateOp("always-within", OpType.boolOp,
                "always cond:bool " + within, "always X within last n days");


        THEN_SINCE = new TemplateOp("then-since", OpType.boolOp,
                "first:bool then second:bool until stop:bool " + since,
                "X then Y until Z since mm/dd/yyyy");
        THEN_WITHIN = new TemplateOp("then-within", OpType.boolOp,
                "first:bool then second:bool until stop:bool " + within,
                "X then Y until Z within last n days");

        // Takes a boolean operand and yields a number. It is flagged institutional, so it gets the
        // institutional note in the description loop.
        BACKTEST = new TemplateOp("backtest", OpType.numOp,
                "backtest of x:bool", "backtest");

        BACKTEST.isInstitutional = true;

        // The sequence aggregates are built by the factories above. After the factory returns,
        // STDDEV's syn is set to "standard deviation".
        STDDEV = numSeqTiming("stddev", "stddev", "standard deviation of");
        STDDEV.syn = "standard deviation";
        VARIANCE = numSeqTiming("variance", "variance", "variance of");
        MIN = numSeqTiming("min", "minimum", "minimum of");
        AVG = numSeqTiming("average", "avg", "average of");
        MAX = numSeqTiming("max", "maximum", "maximum of");
        ODDS = numSeqBoolTiming("odds", "in");
        COUNT = numSeqBoolTiming("count", "in");


        // Only elements with class "op" are used from the parsed description HTML, and each
        // element's id names the operator it describes.
        Document doc = Jsoup.parse(StockData.getOperatorDescriptions());
        // This note replaces the plain closing tag for institutional operators, so it carries its
        // own </HTML>. Its heading colour comes from Colors.institutionalOpText.
        String institutionalNote = "<h3 title='This operator is only available for " +
                "institutional subscribers' style='color:"
                + Colors.institutionalOpText
                + "'> Available at Institutional Membership Level </h3> </HTML>";

        for (Element div : doc.getElementsByClass("op")) {
            // The id is HTML-unescaped before the lookup, so an id written with entities can still
            // match an operator name. An empty result is only logged, and the lookup below still
            // runs with it.
            String id = StringEscapeUtils.unescapeHtml4(div.id());
            if (StringUtil.isEmpty(id)) {
                Log.warning(div + "'s id was not escaped correctly");
            }
            // When an operator matches, its inner HTML is wrapped between <HTML> and the chosen
            // ending; for example, an element with id "rank" sets RANK's description. An id with
            // no matching operator is logged and otherwise skipped.
            Operator handle = allOperators.get(id);
            if (handle != null) {
                String start = "<HTML>";
                String end = "</HTML>";
                if (handle.isInstitutional) {
                    end = institutionalNote;
                }
                handle.setDescription(start + div.html() + end);
            } else {
                Log.warning(id + "   ");
            }
        }
        // Numbers user operators 1, 2, 3 and so on, in the order allOperators iterates. Operators
        // that are not user operators do not use up a number, so if the first and third operators
        // are user operators they get ranks 1 and 2.
        int rank = 0;
        for (Operator opHandle : allOperators) {
            if (opHandle.isUserOp()) {
                opHandle.rank = ++rank;
                // This check runs only when assertions are enabled. Every user operator must have
                // received an HTML description above, so a new user operator needs a matching "op"
                // element.
                assert opHandle.getDescription() != null : "We need a description for " + opHandle.getName();
                // Any name containing "-within", such as the companions built by the timing
                // factories, gets the extra day-related keywords.
                if (opHandle.getName().contains("-within")) {
                    opHandle.addKeyword("daily, number of days");
                }
            }
        }
    }

    /**
     * Turns the given operator into the wildcard member of a cousin family. It makes four more
     * instances of the same class by reflection, so that class needs an accessible no-argument
     * constructor; otherwise the checked exceptions are wrapped and rethrown. The new instances
     * are named with the suffixes -num, -bool, -date and -string and given the matching OpType,
     * and the original operator is returned.
     */
    Operator createCousins(Operator cousin) {
        try {

            Class cls = cousin.getClass();
            String name = cousin.getName();
            String label = cousin.getLabel();
            String type = cousin.getType();
            Operator cousinNum = (Operator) cls.newInstance();
            Operator cousinBool = (Operator) cls.newInstance();
            Operator cousinDate = (Operator) cls.newInstance();
            Operator cousinString = (Operator) cls.newInstance();

            cousin.setName(name);
            cousin.opType = OpType.wildcardOp;
            cousinNum.setName(name + "-num");
            cousinNum.opType = OpType.numOp;
            cousinBool.setName(name + "-bool");
            cousinBool.opType = OpType.boolOp;
            cousinDate.setName(name + "-date");
            cousinDate.opType = OpType.dateOp;

            cousinString.setName(name + "-string");
            cousinString.opType = OpType.stringOp;

            // Only these four members are linked, labelled, given the type and passed to register.
            // The string cousin is referenced from each of them but gets nothing set here beyond
            // its name and OpType. type is copied only when it is non-null, so each member
            // otherwise keeps its own value.
            for (Operator cul : new Operator[]{cousin, cousinNum, cousinBool, cousinDate}) {
                cul.wildcardCousin = cousin;
                cul.numCousin = cousinNum;
                cul.boolCousin = cousinBool;
                cul.dateCousin = cousinDate;
                cul.stringCousin = cousinString;
                cul.setLabel(label);
                if (type != null) {
                    cul.setType(type);
                }
                register(cul);
            }
            return cousin;

        } catch (InstantiationException e) {
            throw ExceptionUtil.wrap(e);
        } catch (IllegalAccessException e) {
            throw ExceptionUtil.wrap(e);
        }


    }


    // ROOT CATEGORIES are created here
    void initRoot() {


        // Each root is built with its OpType and display text, most get a type string, and they
        // are then passed to globalRegister. This runs before any other operator is created in
        // init().
        BUY_ROOT = new RootOp("buy-after", OpType.boolOp,
                "Buy after");
        globalRegister(BUY_ROOT);

        SELL_ROOT = new RootOp("sell-after", OpType.boolOp,
                "Sell after");
        globalRegister(SELL_ROOT);


        FILTER_ROOT = new RootOp("filter-stocks", OpType.wildcardOp,
                "Editor");
        FILTER_ROOT.setType("PickFilterRoot");
        globalRegister(FILTER_ROOT);

        WATCHLIST_ROOT = new RootOp("watchlist-stocks", OpType.boolOp,
                "Watch List");
        WATCHLIST_ROOT.setType("WatchRoot");

        globalRegister(WATCHLIST_ROOT);

        // CLIPBOARD_ROOT is built and typed, but unlike the other roots it is not passed to
        // globalRegister in this method.
        CLIPBOARD_ROOT = new RootOp("clipboard", OpType.wildcardOp,
                "Clipboard");
        CLIPBOARD_ROOT.setType("ClipboardRoot");


        VAR_ROOT = new RootOp("var", OpType.wildcardOp,
                "variable");
        // The VAR_ROOT root is the only one that sets mustBeLocal.
        VAR_ROOT.mustBeLocal = true;
        VAR_ROOT.setType("VarRoot");
        globalRegister(VAR_ROOT);


        CUZ_ROOT = new RootOp("cuz-root", OpType.wildcardOp,
                "customize");
        CUZ_ROOT.setType("CustomizeRoot");
        globalRegister(CUZ_ROOT);

    }


    /**
     * Builds a fresh five-member family from clz by reflection: the wildcard member is named varX,
     * and the others add -num, -bool, -date and -string. For example, ("x", "x", ValueOp.class)
     * yields members named "x" through "x-string", and the "x" member is returned as VALUE.
     * Reflection failures are wrapped and rethrown.
     */
    private Operator createStructuralCousins(String varX, String label, Class<? extends Operator> clz) {
        try {
            Operator cousinWildcard = clz.newInstance();
            Operator cousinNum = clz.newInstance();
            Operator cousinBool = clz.newInstance();
            Operator cousinDate = clz.newInstance();
            Operator cousinString = clz.newInstance();

            cousinWildcard.setName(varX);
            cousinWildcard.opType = OpType.wildcardOp;
            cousinNum.setName(varX + "-num");
            cousinNum.opType = OpType.numOp;
            cousinBool.setName(varX + "-bool");
            cousinBool.opType = OpType.boolOp;
            cousinDate.setName(varX + "-date");
            cousinDate.opType = OpType.dateOp;

            cousinString.setName(varX + "-string");
            cousinString.opType = OpType.stringOp;


            // The members are linked the same way as in createCousins, but they go to
            // globalRegister, and every member gets the given label. The string cousin is again
            // left out of the loop.
            for (Operator cul : new Operator[]{cousinWildcard, cousinNum, cousinBool, cousinDate}) {
                cul.wildcardCousin = cousinWildcard;
                cul.numCousin = cousinNum;
                cul.boolCousin = cousinBool;
                cul.dateCousin = cousinDate;
                cul.stringCousin = cousinString;
                cul.setLabel(label);
                globalRegister(cul);
            }
            return cousinWildcard;
        } catch (InstantiationException e) {
            throw ExceptionUtil.wrap(e);
        } catch (IllegalAccessException e) {
            throw ExceptionUtil.wrap(e);
        }


    }
}
